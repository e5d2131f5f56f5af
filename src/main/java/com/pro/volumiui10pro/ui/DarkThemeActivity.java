/*
 * Settings screen for four dark theme colours: background, accent, icon and mute icon. Each colour
 * is a pair of keys in the "VoluMIUIPreference" shared preferences, one for the colour int and one
 * for a transparency value. Each ColorCard edits one pair through a swatch grid, a hex entry
 * field, a transparency slider and a reset button. Every change is written with apply and followed
 * by a broadcast with action "preferences". Colour changes also call updateColors, which reloads
 * all keys into fields and tints the preview in darkThemeCard. A floating button starts or stops
 * VoluMIUIService, as BlacklistActivity's does.
 */
package com.pro.volumiui10pro.ui;

import android.Manifest;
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
import android.widget.ImageButton;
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
import com.pro.volumiui10pro.custom.ColorCard;
import com.pro.volumiui10pro.service.VoluMIUIService;

public class DarkThemeActivity extends AppCompatActivity implements View.OnClickListener{

    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    NotificationManager notificationManager;
    Intent broadcast;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    DisplayMetrics displayMetrics;
    FloatingActionButton playService;
    /**
     * Fields that mirror the preference values and are refreshed by updateColors. The transparency
     * fields set each card's initial slider position in onCreate.
     */
    int darkBgKey, darkBgTransparencyKey,
    darkAccentKey, darkAccentTransparencyKey,
    darkIconsKey, darkIconsTransparencyKey,
    darkMuteKey, darkMuteTransparencyKey;

    CardLayout darkThemeCard;
    ColorCard backgroundColor, accentColor, iconColor, iconMuteColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark_theme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Must be found before updateColors runs, because updateColors tints it.
        darkThemeCard = findViewById(R.id.dark_theme_card);

        // Runs before the setColor calls so the transparency fields passed to them hold the stored
        // values rather than 0.
        updateColors();

        backgroundColor = findViewById(R.id.dark_background_color);
        // Background swatches come from material_colors, while the other three cards share
        // material_accent_colors.
        setColor(backgroundColor,darkBgTransparencyKey,"darkBgTransparencyKey","darkBgKey",R.array.material_colors);

        accentColor = findViewById(R.id.dark_accent_color);
        setColor(accentColor,darkAccentTransparencyKey,"darkAccentTransparencyKey","darkAccentKey",R.array.material_accent_colors);


        iconColor = findViewById(R.id.dark_icon_color);
        setColor(iconColor,darkIconsTransparencyKey,"darkIconsTransparencyKey","darkIconsKey", R.array.material_accent_colors);


        iconMuteColor = findViewById(R.id.dark_icon_mute_color);
        setColor(iconMuteColor,darkMuteTransparencyKey,"darkMuteTransparencyKey","darkMuteKey", R.array.material_accent_colors);

        playService = findViewById(R.id.play_service_dark);
        playService.setOnClickListener(this);

        if (isMyServiceRunning()) {
            playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        } else {
            playService.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
    }

    /**
     * Fills one ColorCard. transparencyKey is the preference key for transparency, key the key for
     * the colour, and colorArray the int-array resource of swatch colours.
     */
    public void setColor(ColorCard card, int transparency, final String transparencyKey, final String key, final int colorArray){

        // The swatch loops assume the card's grid holds exactly these ImageButtons at indices 0 to
        // entries.length - 1, so the grid must start empty.
        final int[] entries = getResources().getIntArray(colorArray);

        card.getRefresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slider shows the default 0 first; the value its listener writes is removed
                // with both keys, so every reader falls back to its resource default. All check
                // marks are then cleared.
                card.getSeekBarTransparency().setProgress(0);
                editor.remove(transparencyKey).apply();
                editor.remove(key).apply();

                // Reset follows the same order as the other handlers: change the preferences,
                // broadcast, then call updateColors.
                Intent broadcast = new Intent("preferences");
                sendBroadcast(broadcast);

                updateColors();

                for (int i = 0; i < entries.length; i++) {
                        ((ImageButton) card.getGridLayout().getChildAt(i)).setImageResource(android.R.color.transparent);
                }
            }
        });

        // Text and progress are set before the listener is attached in the next statement, so
        // loading the stored value writes nothing back.
        card.getTransparencyPercentage().setText("Transparency Percentage: " +  transparency);
        card.getSeekBarTransparency().setProgress(transparency);
        card.getSeekBarTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic changes such as the reset button's
                // setProgress(0) are also written and broadcast.
                card.getTransparencyPercentage().setText("Transparency Percentage: " + progress);

                // Only the transparency key changes here. updateColors is not called, and since
                // the preview uses only colour values, it stays as it was.
                editor.putInt(transparencyKey,progress).apply();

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

        // Adds one 48dp circular swatch with 4dp margins for each colour entry, tinting the circle
        // drawable by multiplying it with the entry.
        for(int i = 0; i < entries.length; i++) {
            Drawable circle = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            circle.setColorFilter(entries[i], PorterDuff.Mode.MULTIPLY);

            ImageButton imageButton = new ImageButton(getApplicationContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            params.setMargins((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));

            imageButton.setLayoutParams(params);
            imageButton.setBackground(circle);
            // The column count equals the number of entries, so all swatches sit in one row.
            // Setting it on every pass gives the same value each time.
            card.getGridLayout().setColumnCount(entries.length);
            card.getGridLayout().addView(imageButton);

            // Copied to a final local so the click listener below can capture it.
            final int entry = entries[i];

            // Compared against the stored colour with a default of 0, not the resource default
            // that updateColors uses. So when nothing is stored, no swatch is marked unless an
            // entry is exactly 0.
            if(entries[i] == preferences.getInt(key,0)){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                // isColorDark decides the check mark's tint: light on dark swatches, dark on light
                // ones.
                if(isColorDark(entry)){
                    imageButton.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorLight), PorterDuff.Mode.MULTIPLY);
                } else {
                    imageButton.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorDark), PorterDuff.Mode.MULTIPLY);
                }
            }

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every check mark, stores this swatch's colour, then marks only this
                    // button, so one swatch shows as chosen.
                    for (int j = 0; j < entries.length; j++) {
                            ((ImageButton) card.getGridLayout().getChildAt(j)).setImageResource(android.R.color.transparent);
                    }

                        editor.putInt(key, entry).apply();
                        broadcast = new Intent("preferences");
                        DarkThemeActivity.this.sendBroadcast(broadcast);

                        updateColors();
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));

                        if(isColorDark(entry)){
                            imageButton.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorLight), PorterDuff.Mode.MULTIPLY);
                        } else {
                            imageButton.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorDark), PorterDuff.Mode.MULTIPLY);
                        }
                }
            });

            // Reassigned on each pass; the last assignment stays. Every pass sets the same
            // behaviour, since it uses only card and key.
            card.getHexButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an entry of exactly six hex digits is stored, with the hex_hashtag
                    // string put in front.
                    if(card.getHexEditText().getText().toString().matches("[0-9A-Fa-f]{6}")){
                        // Stores what Color.parseColor returns for the hex_hashtag string followed
                        // by the six digits. Swatch check marks are left unchanged, and input that
                        // fails the pattern is ignored without feedback.
                        editor.putInt(key, Color.parseColor(getResources().getString(R.string.hex_hashtag)+card.getHexEditText().getText())).apply();

                        broadcast = new Intent("preferences");
                        sendBroadcast(broadcast);

                        updateColors();
                    }
                }
            });
        }

    }

    /**
     * Computes brightness as 0.299 red + 0.587 green + 0.114 blue, ignoring alpha, and calls the
     * colour dark when 1 minus brightness/255 is at least 0.5. White (255, 255, 255) gives
     * darkness 0 and is light. Pure blue (0, 0, 255) gives brightness 29.07 and darkness about
     * 0.886, so it is dark.
     */
    public boolean isColorDark(int color){
            double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114* Color.blue(color))/255;
            if(darkness < 0.5){
                return false; // It's a light color
            }else{
                return true; // It's a dark color

        }
    }

    /**
     * Reloads all eight values, using resource colours and transparency 0 where a key is absent or
     * was removed by a reset.
     */
    public void updateColors(){
        darkBgTransparencyKey = preferences.getInt("darkBgTransparencyKey", 0);
        darkBgKey = preferences.getInt("darkBgKey", getResources().getColor(R.color.dark_gray));

        darkAccentTransparencyKey = preferences.getInt("darkAccentTransparencyKey", 0);
        darkAccentKey = preferences.getInt("darkAccentKey", getResources().getColor(R.color.colorAccentDark));

        darkIconsTransparencyKey = preferences.getInt("darkIconsTransparencyKey", 0);
        darkIconsKey = preferences.getInt("darkIconsKey", getResources().getColor(R.color.settingsColorDark));

        darkMuteTransparencyKey = preferences.getInt("darkMuteTransparencyKey", 0);
        darkMuteKey = preferences.getInt("darkMuteKey", getResources().getColor(R.color.settingsColorLight));

        // The two backgrounds and the progress view's background are multiplied with their
        // colours, while the mute and icon views get a plain colour filter. The transparency
        // values are loaded, but the preview uses only the colours.
        darkThemeCard.getThemeBg().getBackground().setColorFilter(darkBgKey, PorterDuff.Mode.MULTIPLY);
        darkThemeCard.getThemeBg2().getBackground().setColorFilter(darkBgKey, PorterDuff.Mode.MULTIPLY);
        darkThemeCard.getThemeMute().setColorFilter(darkMuteKey);
        darkThemeCard.getThemeProgress().getBackground().setColorFilter(darkAccentKey, PorterDuff.Mode.MULTIPLY);
        darkThemeCard.getThemeIcon().setColorFilter(darkIconsKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the service if it is running, otherwise starts it with the screen width as
     * "width_key", and swaps the icon to match.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class)
                    .putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Finds the service by comparing its fully qualified class name with each running
        // service's class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play_service_dark) {
            // From Android 6.0, the service starts only when overlay permission, notification
            // policy access and READ_PHONE_STATE are all granted; otherwise the before_to_start
            // toast shows. Older versions skip these checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this) &&
                        notificationManager.isNotificationPolicyAccessGranted() &&
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
