/*
 * Lets the user choose the color and transparency saved as "unselectedIconsColorKey" and
 * "unselectedIconsColorTransparencyKey" in the "VoluMIUIPreference" preferences, and toggle
 * VoluMIUIService. onCreate restores both values into the CardLayout and attaches a seek bar
 * listener. setColor then populates the card's grid with round swatch buttons from
 * material_accent_colors and connects the hex entry button. Each edit is applied through a shared
 * editor and announced with a "preferences" broadcast. The play button's onClick checks
 * permissions and calls startService, which uses isMyServiceRunning to decide between stopping and
 * starting.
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
 * The activity is its own click listener; onClick only reacts to the play_service_unselected view.
 */
public class UnselectedColorActivity extends AppCompatActivity implements View.OnClickListener{

    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    /**
     * Single editor made in onCreate and used by all three kinds of listener, each applying
     * straight after writing.
     */
    SharedPreferences.Editor editor;
    NotificationManager notificationManager;
    /**
     * Read once from the default display; its widthPixels drives the grid column count and the
     * "width_key" extra.
     */
    DisplayMetrics displayMetrics;
    /**
     * Overwritten with a new "preferences" intent before every send.
     */
    Intent broadcast;

    /**
     * Stored transparency progress, defaulting to 0.
     */
    int unselectedIconsColorTransparencyKey;
    /**
     * Stored color int, defaulting to the settingsColorDark resource when no value is saved.
     */
    int unselectedIconsColorKey;

    CardLayout unselectedColor;

    FloatingActionButton playService;

    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unselected_color);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE);
        // Same file name and mode as preferences, so edits land in the file the reads come from.
        editor = getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE).edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        unselectedIconsColorTransparencyKey = preferences.getInt("unselectedIconsColorTransparencyKey", 0);
        unselectedIconsColorKey = preferences.getInt("unselectedIconsColorKey", getResources().getColor(R.color.settingsColorDark));

        unselectedColor = findViewById(R.id.accent_color);

        unselectedColor.getTransparencyPercentage().setText("Transparency Percentage: "+ unselectedIconsColorTransparencyKey);
        // Set before the listener exists, so loading the stored progress triggers no write or
        // broadcast.
        unselectedColor.getTransparency().setProgress(unselectedIconsColorTransparencyKey);

        unselectedColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, user-driven or not, updates the label, is saved and is
                // broadcast at once.
                unselectedColor.getTransparencyPercentage().setText("Transparency Percentage: "+ progress);
                editor.putInt("unselectedIconsColorTransparencyKey", progress);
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

        // Paints the stored color into the preview before any swatch exists.
        unselectedColor.setCardImageColor(unselectedIconsColorKey);

        setColor(unselectedColor, "unselectedIconsColorKey", R.array.material_accent_colors);

        playService = findViewById(R.id.play_service_unselected);
        playService.setOnClickListener(this);

        // Picks stop or play to match whether the service is running right now.
        if (isMyServiceRunning()){
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }else {
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        }
    }

    /**
     * Fills the card's grid from the color array resource with one button per value, each writing
     * that value under key, and binds the hex button to the same key. Calling it again duplicates
     * the swatches.
     */
    public void setColor(CardLayout card, String key, int array){

        // The final loop variable lets each button's listener keep its own color.
        for (final int entry : getResources().getIntArray(array)){

            Drawable circle = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            // Tints the circle drawable with the entry color using MULTIPLY.
            circle.setColorFilter(entry, PorterDuff.Mode.MULTIPLY);


            Button button = new Button(getApplicationContext());
            // Swatches measure 48dp by 48dp, with 4dp margins on all four sides.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            layoutParams.setMargins((int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            button.setLayoutParams(layoutParams);

            button.setBackground(circle);
            // Columns equal screen width divided by 64dp in pixels, rounded down; a 1080 px screen
            // where 64dp is 192 px gets 5. The same value is set on every iteration.
            card.getGridLayout().setColumnCount(displayMetrics.widthPixels/(int)DimensionConverter.stringToDimension("64dp",getResources().getDisplayMetrics()));
            card.getGridLayout().addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persists the captured color, updates the preview, then notifies via
                    // broadcast.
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

                // Input is parsed only when it is exactly six hex digits, after prefixing it with
                // the hex_hashtag string. Any other input does nothing.
                if (card.getHexEditText().getText().toString().matches("[0-9A-Fa-f]{6}")) {
                    // The prefixed text is parsed separately for storage and for the preview; both
                    // calls see the same string.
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

        // Up navigation finishes with supportFinishAfterTransition; any other menu item is passed
        // to the superclass.
        if (menuItem.getItemId() == android.R.id.home){
            supportFinishAfterTransition();
            return true;
        }

        else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops VoluMIUIService and shows play when it is running; otherwise starts it with
     * "width_key" set to the screen width in pixels and shows stop. The caller handles permission
     * checks.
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
        // Walks all running services, with Integer.MAX_VALUE as the limit, comparing each class
        // name to VoluMIUIService's fully qualified name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_service_unselected) {

            // On API 23 and later the toggle runs only once overlay drawing, notification policy
            // access and READ_PHONE_STATE are all granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();

                } else {
                    // Any missing grant yields the before_to_start toast, with the service and
                    // icon left as they were.
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Older versions skip the grant checks; startService resets the icon right after
                // based on whether the service was running.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
