/*
 * Lets the user pick the color and transparency stored under "selectedIconsColorKey" and
 * "selectedIconsColorTransparencyKey" in the "VoluMIUIPreference" shared preferences, and start or
 * stop VoluMIUIService. onCreate loads the saved values into the CardLayout and wires its seek
 * bar. It then calls setColor, which fills the card's grid with one round button per color in
 * material_accent_colors and hooks up the hex entry button. Every change goes through the one
 * shared editor and is followed by a "preferences" broadcast. The floating button toggles the
 * service through startService, and isMyServiceRunning decides both the icon shown and whether the
 * next tap stops or starts it.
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
import com.pro.volumiui10pro.DimensionConverter;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.service.VoluMIUIService;

/**
 * Implements View.OnClickListener so the floating play button can use the activity itself as its
 * listener; onClick filters by view id.
 */
public class SelectedColorActivity extends AppCompatActivity implements View.OnClickListener{

    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    /**
     * Created once in onCreate and shared by the seek bar, swatch and hex listeners; every writer
     * calls apply right after its put.
     */
    SharedPreferences.Editor editor;
    NotificationManager notificationManager;
    /**
     * Filled once in onCreate from the default display; widthPixels sizes the color grid and is
     * passed to the service as "width_key".
     */
    DisplayMetrics displayMetrics;
    /**
     * Reassigned to a fresh "preferences" intent before each send, so it only holds the latest
     * broadcast.
     */
    Intent broadcast;

    /**
     * Saved transparency progress, 0 when nothing has been stored yet.
     */
    int selectedIconsColorTransparencyKey;
    /**
     * Saved color as a packed ARGB int, falling back to the settingsColorLight resource when
     * unset.
     */
    int selectedIconsColorKey;

    CardLayout selectedColor;

    FloatingActionButton playService;

    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_color);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE);
        // Opens the same preference file by name and mode as the line above, so the editor writes
        // where preferences reads.
        editor = getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE).edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        selectedIconsColorTransparencyKey = preferences.getInt("selectedIconsColorTransparencyKey", 0);
        selectedIconsColorKey = preferences.getInt("selectedIconsColorKey", getResources().getColor(R.color.settingsColorLight));

        selectedColor = findViewById(R.id.selected_icons_color);

        selectedColor.getTransparencyPercentage().setText("Transparency Percentage: "+ selectedIconsColorTransparencyKey);
        // The listener is attached only after this call, so restoring the saved progress neither
        // rewrites the preference nor sends a broadcast.
        selectedColor.getTransparency().setProgress(selectedIconsColorTransparencyKey);

        selectedColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so every progress step, from a drag or from code, is stored
                // and broadcast immediately.
                selectedColor.getTransparencyPercentage().setText("Transparency Percentage: "+ progress);
                editor.putInt("selectedIconsColorTransparencyKey", progress);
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

        // Shows the saved color before the palette is built, so the preview is right even if no
        // swatch is tapped.
        selectedColor.setCardImageColor(selectedIconsColorKey);

        setColor(selectedColor, "selectedIconsColorKey", R.array.material_accent_colors);

        playService = findViewById(R.id.play_service_selected);
        playService.setOnClickListener(this);

        // The icon shows the action a tap will take: stop while the service runs, play otherwise.
        if (isMyServiceRunning()){
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }else {
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        }
    }

    /**
     * Adds one button per int in the given color array resource to the card's grid, each saving
     * its color under key, then wires the card's hex button to the same key. A second call would
     * append another full set of buttons.
     */
    public void setColor(CardLayout card, String key, int array){

        // Each entry is final so the click listener below captures that exact color.
        for (final int entry : getResources().getIntArray(array)){

            Drawable circle = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            // MULTIPLY tints the circle drawable with the entry color, producing the round swatch.
            circle.setColorFilter(entry, PorterDuff.Mode.MULTIPLY);


            Button button = new Button(getApplicationContext());
            // Each swatch is 48dp square with a 4dp margin on every side.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            layoutParams.setMargins((int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            button.setLayoutParams(layoutParams);

            button.setBackground(circle);
            // Integer division of screen width by 64dp in pixels; if 64dp is 192 px on a 1080 px
            // wide screen, the grid gets 5 columns. It is recomputed for each entry with the same
            // result.
            card.getGridLayout().setColumnCount(displayMetrics.widthPixels/(int)DimensionConverter.stringToDimension("64dp",getResources().getDisplayMetrics()));
            card.getGridLayout().addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the captured color, repaints the card preview, then broadcasts.
                    editor.putInt(key, entry);
                    editor.apply();
                    card.setCardImageColor(entry);
                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            });

        }

        card.getHexButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only input of exactly six hex digits is accepted. It is prefixed with the
                // hex_hashtag string before parsing. Any other input is ignored without feedback.
                if (card.getHexEditText().getText().toString().matches("[0-9A-Fa-f]{6}")) {
                    // The text is read and parsed twice, once for the preference and once for the
                    // preview, both from the same prefixed string.
                    editor.putInt(key, Color.parseColor(getResources().getString(R.string.hex_hashtag) + card.getHexEditText().getText()));
                    editor.apply();
                    card.setCardImageColor(Color.parseColor(getResources().getString(R.string.hex_hashtag) + card.getHexEditText().getText()));
                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The toolbar's up arrow finishes via supportFinishAfterTransition so any shared-element
        // transition can run back; other items go to the superclass.
        if (menuItem.getItemId() == android.R.id.home){
            supportFinishAfterTransition();
            return true;
        }

        else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Toggles VoluMIUIService: if running, stops it and shows play; otherwise starts it with the
     * screen width in pixels as "width_key" and shows stop. Permission checks are left to the
     * caller.
     */
    public void startService(){

        if (isMyServiceRunning()) {
            stopService(new Intent(this, VoluMIUIService.class));
            playService.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
        else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class).putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service ActivityManager reports, with Integer.MAX_VALUE as the
        // limit, and matches by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_service_selected) {

            // From API 23 on, the toggle needs all three grants listed below; missing any one
            // shows the before_to_start toast and leaves both the service and the icon unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Requires overlay permission, notification policy access and READ_PHONE_STATE.
                if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();

                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Below API 23 no runtime grants are checked; the stop icon is set here, and
                // startService then sets the icon again from the actual running state.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
