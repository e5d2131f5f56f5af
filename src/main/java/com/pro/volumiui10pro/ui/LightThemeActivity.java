/*
 * Edits the light theme's colors for four elements: background, accent, icons and mute icon. For
 * each one, setColor fills a ColorCard with a transparency slider, a row of preset swatches, a hex
 * entry and a reset button. Every change is written straight to the shared preferences and
 * announced with a "preferences" broadcast. updateColors then reads all eight values again and
 * tints the preview card. The floating button starts or stops VoluMIUIService after the permission
 * checks pass.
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

public class LightThemeActivity extends AppCompatActivity implements View.OnClickListener {

    CardLayout lightThemeCard;
    ColorCard iconColor;
    ColorCard iconMuteColor;
    ColorCard backgroundColor;
    ColorCard accentColor;
    DisplayMetrics displayMetrics;
    FloatingActionButton playService;
    NotificationManager notificationManager;

    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Cached copies of the stored values, refreshed by updateColors. Despite the Key suffix, these
     * hold the values themselves, not preference names.
     */
    int lightBgTransparencyKey;
    int lightBgKey;
    int lightMuteTransparencyKey;
    int lightMuteKey;
    int lightIconsTransparencyKey;
    int lightIconsKey;
    int lightAccentTransparencyKey;
    int lightAccentKey;

    Intent broadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_theme);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        displayMetrics = new DisplayMetrics();
        // The screen width in pixels from here is later passed to the service as "width_key".
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        lightThemeCard = findViewById(R.id.light_theme_card);

        // Must run after lightThemeCard is found and before the setColor calls below. Those calls
        // are handed the transparency fields loaded here; without this, every slider would start
        // at 0.
        updateColors();

        backgroundColor = findViewById(R.id.light_background_color);
        setColor(backgroundColor, lightBgTransparencyKey, "lightBgTransparencyKey", "lightBgKey", R.array.material_colors);

        accentColor = findViewById(R.id.light_accent_color);
        setColor(accentColor, lightAccentTransparencyKey, "lightAccentTransparencyKey", "lightAccentKey", R.array.material_accent_colors);

        iconColor = findViewById(R.id.light_icon_color);
        setColor(iconColor, lightIconsTransparencyKey, "lightIconsTransparencyKey", "lightIconsKey", R.array.material_accent_colors);

        iconMuteColor = findViewById(R.id.light_icon_mute_color);
        setColor(iconMuteColor, lightMuteTransparencyKey, "lightMuteTransparencyKey", "lightMuteKey", R.array.material_accent_colors);

        playService = findViewById(R.id.play_service_light);
        playService.setOnClickListener(this);

        // The button's first icon matches the service's current state: stop if it is running, play
        // if not.
        if (isMyServiceRunning()) {
            playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        } else {
            playService.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
    }

    /**
     * Sets up one ColorCard. colorArray is an int-array resource of preset colors, transparencyKey
     * and key are the preference names for the slider and the color, and transparency is the
     * slider's starting value. Swatch buttons are added to the grid in array order, so grid child
     * j is preset j. The listeners count on this when they clear the check marks.
     */
    public void setColor(final ColorCard card, int transparency, final String transparencyKey, final String key, int colorArray) {
        final int[] entries = getResources().getIntArray(colorArray);

        card.getRefresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slider shows the default 0 first. With both keys removed, updateColors falls
                // back to the resource defaults.
                card.getSeekBarTransparency().setProgress(0);
                // The order matters here. setProgress(0) can fire onProgressChanged, which stores
                // 0 and broadcasts. The removals must come after it, or the transparency key would
                // be written back.
                editor.remove(transparencyKey).apply();
                editor.remove(key).apply();
                Intent broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
                updateColors();
                // Clears every swatch mark. No swatch is marked again, because the restored
                // default is not looked up in the array.
                for (int j = 0; j < entries.length; j++) {
                    ImageButton imgBt = (ImageButton) card.getGridLayout().getChildAt(j);
                    imgBt.setImageResource(android.R.color.transparent);
                }
            }
        });

        // The label and slider start from the stored value. The progress is set before the
        // listener is attached, so this causes no write and no broadcast.
        card.getTransparencyPercentage().setText("Transparency Percentage: " + transparency);
        card.getSeekBarTransparency().setProgress(transparency);
        card.getSeekBarTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                card.getTransparencyPercentage().setText("Transparency Percentage: " + i);

                // Saves on every change, including ones made from code such as the reset, and each
                // change sends its own broadcast.
                editor.putInt(transparencyKey, i).apply();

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

        for (final int entry : entries) {
            Drawable circle = getApplicationContext().getResources().getDrawable(R.drawable.circle);
            // Multiplying the circle drawable by the preset color tints the swatch with that
            // color.
            circle.setColorFilter(entry, PorterDuff.Mode.MULTIPLY);

            final ImageButton imgBt = new ImageButton(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            params.setMargins((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            imgBt.setLayoutParams(params);
            imgBt.setBackground(circle);

            // Setting the column count to the array length puts all presets in a single row.
            card.getGridLayout().setColumnCount(entries.length);
            card.getGridLayout().addView(imgBt);

            // The check mark goes on the preset equal to the stored color. With nothing stored the
            // comparison is against 0, and a stored hex color that is not a preset marks no
            // swatch.
            if (entry == preferences.getInt(key, 0)) {
                imgBt.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                // The mark's color is picked for contrast: a dark swatch gets the light settings
                // color and a light swatch gets the dark one.
                if (isColorDark(entry)) {
                    imgBt.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorLight), PorterDuff.Mode.MULTIPLY);
                } else {
                    imgBt.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorDark), PorterDuff.Mode.MULTIPLY);
                }
            }

            imgBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the marks on all swatches first, so only the clicked one ends up
                    // checked.
                    for (int j = 0; j < entries.length; j++) {
                        ImageButton imgBt = (ImageButton) card.getGridLayout().getChildAt(j);
                        imgBt.setImageResource(android.R.color.transparent);
                    }
                    editor.putInt(key, entry).apply();
                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                    updateColors();
                    // This imgBt is the button captured from the outer loop, not the local
                    // declared in the clearing loop above. The mark therefore lands on the clicked
                    // swatch.
                    imgBt.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                    if (isColorDark(entry)) {
                        imgBt.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorLight), PorterDuff.Mode.MULTIPLY);
                    } else {
                        imgBt.getDrawable().setColorFilter(getResources().getColor(R.color.settingsColorDark), PorterDuff.Mode.MULTIPLY);
                    }
                }
            });

            // This listener is set again on every pass of the loop. The one from the last pass
            // stays, and every pass sets the same behavior.
            card.getHexButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only exactly six hex digits are taken; they are appended to the hex_hashtag
                    // string before parsing. Swatch marks are left as they are.
                    if (card.getHexEditText().getText().toString().matches("[0-9A-Fa-f]{6}")) {
                        editor.putInt(key, Color.parseColor(getResources().getString(R.string.hex_hashtag) + card.getHexEditText().getText())).apply();
                        broadcast = new Intent("preferences");
                        sendBroadcast(broadcast);
                        updateColors();
                    }
                }
            });
        }
    }

    public boolean isColorDark(int color) {
        // Weights each channel by perceived brightness; alpha is ignored. Pure red gives 1 - 0.299
        // = 0.701, so it is dark. Yellow (255,255,0) gives 1 - 0.886 = 0.114, so it is light. A
        // value of exactly 0.5 counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness >= 0.5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads all eight values again, falling back to resource colors and a transparency of 0 when a
     * key is missing, for example after a reset. Only the four colors reach the preview; the
     * transparencies are just kept in the fields.
     */
    public void updateColors() {
        lightBgTransparencyKey = preferences.getInt("lightBgTransparencyKey", 0);
        lightBgKey = preferences.getInt("lightBgKey", getResources().getColor(R.color.light_gray));

        lightAccentTransparencyKey = preferences.getInt("lightAccentTransparencyKey", 0);
        lightAccentKey = preferences.getInt("lightAccentKey", getResources().getColor(R.color.colorAccent));

        lightIconsTransparencyKey = preferences.getInt("lightIconsTransparencyKey", 0);
        lightIconsKey = preferences.getInt("lightIconsKey", getResources().getColor(R.color.settingsColorLight));

        lightMuteTransparencyKey = preferences.getInt("lightMuteTransparencyKey", 0);
        lightMuteKey = preferences.getInt("lightMuteKey", getResources().getColor(R.color.settingsColorDark));

        lightThemeCard.getThemeBg().getBackground().setColorFilter(lightBgKey, PorterDuff.Mode.MULTIPLY);
        lightThemeCard.getThemeBg2().getBackground().setColorFilter(lightBgKey, PorterDuff.Mode.MULTIPLY);
        // The mute and icon views get a plain color filter, while the background and progress
        // views are tinted by multiplying their background drawables.
        lightThemeCard.getThemeMute().setColorFilter(lightMuteKey);
        lightThemeCard.getThemeProgress().getBackground().setColorFilter(lightAccentKey, PorterDuff.Mode.MULTIPLY);
        lightThemeCard.getThemeIcon().setColorFilter(lightIconsKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the service's state rather than only starting it. A running service is stopped and
     * the icon set to play. Otherwise the service is started with the screen width and the icon
     * set to stop.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class).putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches services by class name. Integer.MAX_VALUE puts no limit on how many running
        // services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_service_light:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Build.VERSION_CODES.M on, starting needs overlay permission,
                    // notification policy access and READ_PHONE_STATE. If any is missing, the
                    // before_to_start toast is shown and nothing starts.
                    if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                        // 1) If the app doesn't have permission to read phone state
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                        } else {
                            // 2) If the app has permission to read phone state
                            startService();
                        }
                    } else {
                        // 3) Overlay or notification policy access missing: ask the user to grant it first
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Below Build.VERSION_CODES.M no permission check is made. The icon set here
                    // is replaced by startService, which picks play or stop depending on whether
                    // it stopped or started the service.
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    startService();
                }
                break;
        }
    }
}
