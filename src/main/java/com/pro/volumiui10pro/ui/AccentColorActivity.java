/*
 * Lets the user pick an accent colour and a transparency value, saves them to the
 * VoluMIUIPreference shared preferences as accentColorKey and accentTransparencyKey, and toggles
 * VoluMIUIService from a floating button. onCreate loads the saved values into the CardLayout.
 * setColor then fills the card's grid with one swatch button per entry of material_accent_colors
 * and wires the hex entry button. Each change goes through the single editor and is followed by a
 * broadcast with action "preferences", so listeners can re-read the stored values. On Android 6.0
 * and later, the play button checks permissions before startService toggles the service.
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

public class AccentColorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * BackgroundColorActivity opens a file with this same name, so both screens write into one
     * preferences store.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";

    SharedPreferences preferences;
    /**
     * One editor, created in onCreate and reused by every listener; each change is committed with
     * apply(), which writes in the background without blocking the UI thread.
     */
    SharedPreferences.Editor editor;

    CardLayout accentColor;

    /**
     * A fresh "preferences" intent is put here before each send; the field carries nothing from
     * one send to the next.
     */
    Intent broadcast;

    /**
     * Saved seek bar progress, 0 when nothing has been stored yet; it also feeds the percentage
     * label.
     */
    int accentTransparencyKey;
    int accentColorKey;

    /**
     * Filled from the default display in onCreate; its widthPixels sets the swatch grid's column
     * count and is handed to the service as width_key.
     */
    DisplayMetrics displayMetrics;

    FloatingActionButton playService;
    NotificationManager notificationManager;

    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accent_color);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        displayMetrics = new DisplayMetrics();
        // Must run before setColor, which divides widthPixels to size the grid.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE).edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        accentTransparencyKey = preferences.getInt("accentTransparencyKey", 0);

        // Falls back to the colorAccent colour resource when no accent colour has been saved.
        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));

        accentColor = findViewById(R.id.accent_color);
        accentColor.getTransparencyPercentage().setText("Transparency Percentage: " + accentTransparencyKey);
        accentColor.getTransparency().setProgress(accentTransparencyKey);
        // Every progress change rewrites the label, saves the value and broadcasts; the listener
        // is attached after setProgress above, so restoring the saved value does not trigger a
        // save.
        accentColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                accentColor.getTransparencyPercentage().setText("Transparency Percentage: " + progress);
                editor.putInt("accentTransparencyKey", progress);
                editor.apply();
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shows the saved colour on the card preview before the swatches are built.
        accentColor.setCardImageColor(accentColorKey);
        setColor(accentColor, "accentColorKey", R.array.material_accent_colors);

        playService = findViewById(R.id.play_service_accent);
        playService.setOnClickListener(this);

        if (isMyServiceRunning()) playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        else playService.setImageDrawable(getDrawable(R.drawable.ic_play));

    }

    /**
     * Adds one 48dp round button with 4dp margins per colour in colorArray to the card's grid;
     * tapping one saves that colour under the key in name, repaints the card preview and
     * broadcasts "preferences". The hex button does the same with a typed code. An empty array
     * adds no buttons but still wires the hex button.
     */
    public void setColor(final CardLayout card, final String name, int colorArray) {

        for (final int color : getResources().getIntArray(colorArray)) {

            Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            // MULTIPLY tints the circle drawable with the swatch colour.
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

            // Columns are the screen width divided by 64dp in pixels, truncated: a 1080 px wide
            // screen at density 3.0 gives 1080 / 192 = 5 columns. The same value is set again on
            // every pass.
            card.getGridLayout().setColumnCount(displayMetrics.widthPixels / ((int) stringToDimension("64dp", getResources().getDisplayMetrics())));

            card.getGridLayout().addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // color is a final per-iteration value, so each button saves its own swatch
                    // colour.
                    editor.putInt(name, color);
                    editor.apply();

                    card.setCardImageColor(color);

                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            });
        }

        card.getHexButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only exactly six hex digits are accepted. Anything else is ignored with no
                // feedback. The hex_hashtag string is prefixed before parsing.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow closes the screen, running any shared-element exit
            // transition.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the service if it is running, otherwise starts it with the screen width in pixels as
     * width_key; the button icon is swapped to match the new state.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(AccentColorActivity.this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class).putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    /**
     * Looks for VoluMIUIService by class name among running services. Since Android 8.0,
     * getRunningServices reports only the caller's own services.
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
        if (v.getId() == R.id.play_service_accent) {
            // From Android 6.0, overlay permission, notification policy access and
            // READ_PHONE_STATE are all required; if any is missing a toast is shown and the
            // service is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(AccentColorActivity.this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Below Android 6.0 these are not run-time grants, so the service is toggled
                // without checks.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }

}
