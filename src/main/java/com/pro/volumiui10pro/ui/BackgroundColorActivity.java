/*
 * Lets the user pick the background colour and its transparency, saving them to the
 * VoluMIUIPreference shared preferences under backgroundColorKey and backgroundTransparencyKey,
 * and toggles VoluMIUIService. onCreate reads the stored values, shows them on the CardLayout and
 * calls setColor. setColor turns each entry of the material_colors array into a tappable swatch
 * and wires the hex entry button. Each change is written through one shared editor and announced
 * with a "preferences" broadcast. The floating button starts or stops the service once the needed
 * permissions are in place on Android 6.0 and later.
 */
package com.pro.volumiui10pro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.service.VoluMIUIService;

import static com.pro.volumiui10pro.DimensionConverter.stringToDimension;

public class BackgroundColorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * AccentColorActivity uses the same file name, so both screens share one preferences store.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";

    SharedPreferences preferences;
    /**
     * Created once in onCreate and used by every listener; apply() saves asynchronously, so rapid
     * seek bar moves do not block the UI thread.
     */
    SharedPreferences.Editor editor;

    CardLayout backgroundColor;

    /**
     * Overwritten with a new "preferences" intent before each send from the swatch and hex
     * listeners.
     */
    Intent broadcast;

    /**
     * Saved seek bar progress, 0 when nothing has been stored yet.
     */
    int backgroundTransparencyKey;
    int backgroundColorKey;

    /**
     * Taken from the default display in onCreate; widthPixels sizes the swatch grid and is sent to
     * the service as width_key.
     */
    DisplayMetrics displayMetrics;

    FloatingActionButton playService;
    NotificationManager notificationManager;

    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_color);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        displayMetrics = new DisplayMetrics();
        // Has to come before setColor, which divides widthPixels to get the column count.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE).edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        backgroundTransparencyKey = preferences.getInt("backgroundTransparencyKey", 0);

        // Uses the light_gray colour resource until a background colour has been saved.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.light_gray));

        backgroundColor = findViewById(R.id.background_color);
        backgroundColor.getTransparencyPercentage().setText("Transparency Percentage: " + backgroundTransparencyKey);
        backgroundColor.getTransparency().setProgress(backgroundTransparencyKey);
        // Attached after setProgress, so restoring the stored value neither saves nor broadcasts;
        // later changes update the label, save the value and broadcast.
        backgroundColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundColor.getTransparencyPercentage().setText("Transparency Percentage: " + progress);
                editor.putInt("backgroundTransparencyKey", progress);
                editor.apply();
                // A local intent here, so this listener leaves the broadcast field untouched.
                Intent broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Paints the saved colour on the card preview before swatches are added.
        backgroundColor.setCardImageColor(backgroundColorKey);
        setColor(backgroundColor, "backgroundColorKey", R.array.material_colors);

        playService = findViewById(R.id.play_service_bg);
        playService.setOnClickListener(this);

        if (isMyServiceRunning()) playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        else playService.setImageDrawable(getDrawable(R.drawable.ic_play));
    }

    /**
     * Builds one 48dp circular button with 4dp margins per colour in colorArray inside the card's
     * grid. Tapping a swatch saves its colour under the key passed in name, updates the card
     * preview and broadcasts "preferences".
     */
    public void setColor(final CardLayout card, final String name, int colorArray) {

        for (final int color : getResources().getIntArray(colorArray)) {

            Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            // The swatch colour is multiplied into the circle drawable to tint it.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            Button button = new Button(getApplicationContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) stringToDimension("48dp", getResources().getDisplayMetrics()),
                    (int) stringToDimension("48dp", getResources().getDisplayMetrics()));
            params.setMargins((int) stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) stringToDimension("4dp", getResources().getDisplayMetrics()));
            button.setLayoutParams(params);

            button.setBackground(drawable);

            // Integer division of screen width by 64dp in pixels: a 720 px wide screen at density
            // 2.0 gives 720 / 128 = 5 columns. The same count is reapplied on each pass.
            card.getGridLayout().setColumnCount(displayMetrics.widthPixels / ((int) stringToDimension("64dp", getResources().getDisplayMetrics())));

            card.getGridLayout().addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // color is final for each iteration, so every button keeps its own colour.
                    editor.putInt(name, color);
                    editor.apply();

                    card.setCardImageColor(color);

                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            });

            // Assigned inside the loop, once per colour; each assignment replaces the previous
            // one, so the last remains, and an empty material_colors array leaves the hex button
            // with no listener from here.
            card.getHexButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Text other than six hex digits is ignored silently. Accepted text gets
                    // the hex_hashtag string in front before parsing.
                    if (card.getHexEditText().getText().toString().matches("[0-9A-Fa-f]{6}")) {

                        editor.putInt(name, Color.parseColor(getResources().getString(R.string.hex_hashtag) + card.getHexEditText().getText()));
                        editor.apply();

                        card.setCardImageColor(Color.parseColor(getResources().getString(R.string.hex_hashtag) + card.getHexEditText().getText()));

                        broadcast = new Intent("preferences");
                        sendBroadcast(broadcast);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow finishes the screen, running any shared-element exit transition.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts as a toggle: a running service is stopped, otherwise it is started with the screen
     * width in pixels as width_key; the icon shows ic_play after a stop and ic_stop after a start.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(BackgroundColorActivity.this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class).putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    /**
     * Checks the running services for VoluMIUIService's class name; from Android 8.0 that list
     * holds only this app's own services.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_service_bg) {
            // On Android 6.0 and newer the service is toggled only with overlay permission,
            // notification policy access and READ_PHONE_STATE all granted; otherwise a toast asks
            // the user to grant them first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(BackgroundColorActivity.this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Older versions do not grant these at run time, so the toggle runs without
                // checks.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }

}
