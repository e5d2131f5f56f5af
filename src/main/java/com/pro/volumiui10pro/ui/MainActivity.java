/*
 * Builds a settings screen for a volume panel service out of four pages (home, settings, colors,
 * about). The pages are inflated once into a ViewPager that stays in step with a bottom navigation
 * bar. Option state is loaded from a private SharedPreferences file into custom cards and radio
 * buttons, and edits are written back through one shared editor, usually followed by a broadcast
 * with action "preferences" so other components can reload. Radio choices also start the service
 * with the chosen key and value as an extra. The refresh button starts or stops that service; on
 * API 23+ it requires overlay, notification-policy and phone-state access first. The start,
 * restart and resume callbacks re-sync the service icon, theme colors and permission switches, and
 * a three-card tutorial overlay records when it is finished.
 */
package com.pro.volumiui10pro.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pro.volumiui10pro.BlurPackage.BlurLayout;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.custom.Tutorial;
import com.pro.volumiui10pro.service.VoluMIUIService;

import java.util.ArrayList;

/**
 * Serves as the single click listener for every clickable view it registers, dispatching on the
 * view id in onClick, so any new clickable view needs both a setOnClickListener(this) call and a
 * matching case there.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Name of the private preferences file; every key read or written in this activity lives in
     * this one file.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";

    SharedPreferences preferences;
    /**
     * Created once and reused by every listener; each write ends with apply(), so it is queued and
     * saved asynchronously rather than blocking the UI thread.
     */
    SharedPreferences.Editor editor;
    Intent intent, broadcast;
    DisplayMetrics displayMetrics;
    /**
     * Cached copies of stored flags; the toggle handlers in onClick re-read the stored value
     * before flipping it, so these fields only reflect the state as of the last read.
     */
    boolean tutorials, callBoolean, licenseKey, swipeBoolean, vibrationBoolean, horizontalBoolean, lockscreenBoolean, startAfterBootBoolean, darkModeBoolean;
    NotificationManager notificationManager;
    /**
     * Holds only the night bits of the current uiMode, refreshed each time the menu is built or
     * dark mode is toggled.
     */
    int currentNightMode;

    Toolbar toolbar;
    ImageButton refresh;
    LayoutInflater inflater;
    /**
     * Page roots inflated once in onCreate; the pager adapter keeps references to them, so their
     * child views stay valid for the life of the activity.
     */
    View home, settings, about, colors;

    ViewPager mainScreenViewPager;
    ViewPagerAdapter viewPagerAdapter;
    BottomNavigationView bottomNavigationView;
    BlurLayout showcase;
    Tutorial tutorial;
    AppBarLayout appBarLayout;
    CollapsingToolbarLayout collapsingToolbarLayout;

    Button accessibility, setPermissions;
    TextView permissionsHint;
    CardLayout overlayPermission, dndPermission, callPermission, info, volumesOrder,
               side, swipe, position, animationPlay, animationExpand, animationSpeed,
               vibration, horizontal, startAfterBoot, lockscreen, blacklist;

    String sideString, animationPlayString, animationExpandString, animationSpeedString;
    /**
     * seekbarPosition is the slider value shown on the position card; positionInt is the stored
     * vertical offset in pixels that the slider maps to.
     */
    int seekbarPosition, positionInt;

    //THEME VARIABLES
    int lightBgKey, lightAccentKey, lightIconsKey, lightMuteKey;
    //DARK THEME VARIABLES
    int darkBgKey, darkAccentKey, darkIconsKey, darkMuteKey;

    RelativeLayout lightBg, darkBg;
    /**
     * Preview views on the home page, tinted by setColors with the stored light and dark palettes.
     */
    ImageView lightProgress, lightIcon, darkProgress, darkIcon;

    /**
     * Theme preview cards on the colors page; both they and the home previews open the same theme
     * editors.
     */
    CardLayout lightTheme, darkTheme;

    RadioButton radioLight, radioDark;
    /**
     * Group holding the two theme radios; its listener stores the choice as a boolean under
     * "darkModeBoolean".
     */
    RadioGroup radioTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private mode keeps the file readable only by this app's own processes.
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();

        // The flag key comes from a string resource, so renaming that resource value changes which
        // stored entry is read.
        licenseKey = preferences.getBoolean(getResources().getString(R.string.license_key), false);

        // The main layout is set as the content view only when the stored flag is true.
        if (licenseKey) {
            setContentView(R.layout.activity_main);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(this);

        // Must run after refresh is assigned, because it sets that button's icon to play or stop
        // depending on whether the service is running.
        checkService();

        mainScreenViewPager = findViewById(R.id.mainscreen_viewpager);

        bottomNavigationView = findViewById(R.id.navigation);

        viewPagerAdapter = new ViewPagerAdapter();
        // The adapter starts empty; the four pages are added below and notifyDataSetChanged near
        // the end of onCreate makes the pager pick them up.
        mainScreenViewPager.setAdapter(viewPagerAdapter);

        inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        displayMetrics = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        // Fills displayMetrics from the default display; its heightPixels drives the
        // slider-to-pixel conversion and both sizes are saved to preferences later.
        display.getMetrics(displayMetrics);

        //HOME
        home = inflater.inflate(R.layout.activity_home, null);
        // Page indexes 0 to 3 (home, settings, colors, about) must match both the onPageSelected
        // mapping and the bottom navigation handler, or tapping an item would show the wrong page.
        viewPagerAdapter.addView(home, 0);

        permissionsHint = home.findViewById(R.id.permissions_hint);

        setPermissions = home.findViewById(R.id.set_permissions);
        setPermissions.setOnClickListener(this);

        accessibility = home.findViewById(R.id.accessibility);
        accessibility.setOnClickListener(this);

        // Both radios are set from the stored flag before the group listener is attached, so
        // restoring the state does not write back or broadcast.
        darkModeBoolean = preferences.getBoolean("darkModeBoolean", false);
        radioLight = home.findViewById(R.id.radio_light);
        radioLight.setChecked(!darkModeBoolean);
        radioDark = home.findViewById(R.id.radio_dark);
        radioDark.setChecked(darkModeBoolean);
        radioTheme = home.findViewById(R.id.radio_theme);
        radioTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the light radio is treated as dark; this key is
                // separate from the toolbar's night-mode toggle, which never writes it.
                if (checkedId == R.id.radio_light){
                    editor.putBoolean("darkModeBoolean", false).apply();
                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                } else {
                    editor.putBoolean("darkModeBoolean", true).apply();
                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            }
        });

        lightBg = home.findViewById(R.id.light_bg);
        // Tapping either preview background opens the matching theme editor through onClick.
        lightBg.setOnClickListener(this);
        lightProgress = home.findViewById(R.id.light_progress);
        lightIcon = home.findViewById(R.id.light_icon);

        darkBg = home.findViewById(R.id.dark_bg);
        darkBg.setOnClickListener(this);
        darkProgress = home.findViewById(R.id.dark_progress);
        darkIcon = home.findViewById(R.id.dark_icon);

        //SETTINGS
        settings = inflater.inflate(R.layout.activity_settings, null);
        viewPagerAdapter.addView(settings, 1);

        volumesOrder = settings.findViewById(R.id.volume_sliders_activity);
        volumesOrder.setOnClickListener(this);

        side = settings.findViewById(R.id.side);
        side.setOnClickListener(this);

        swipe = settings.findViewById(R.id.swipe);

        // Defaults to "right"; a stored value other than "left" or "right" leaves both side radios
        // unchecked and the swipe card image unchanged.
        sideString = preferences.getString("side", "right");

        switch (sideString) {
            case "left":
                side.getLeftSide().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                break;
            case "right":
                side.getRightSide().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                break;
        }

        // Listeners are attached only after the initial check above, so restoring the saved side
        // does not rewrite it, restart the service or broadcast.
        setRadioButton(side.getLeftSide(), "side", "left");
        setRadioButton(side.getRightSide(), "side", "right");

        positionInt = preferences.getInt("positionInt", 0);
        // Converts the stored pixel offset into slider units: with heightPixels 2000 and
        // positionInt 400 this gives 50 - 40000 / 2000 = 30, and an offset of 0 gives the midpoint
        // 50.
        seekbarPosition = 50 - ((positionInt * 100) / displayMetrics.heightPixels);

        position = settings.findViewById(R.id.position);
        position.setOnClickListener(this);
        position.getSeekBarPosition().setProgress(seekbarPosition);
        position.getSeekBarPosition().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the onCreate conversion, using integer division: with heightPixels
                // 2000 and progress 30 it stores 2000 * 20 / 100 = 400; progress 50 stores 0 and
                // progress above 50 stores a negative offset.
                editor.putInt("positionInt", displayMetrics.heightPixels * (50 - progress) / 100).apply();
                broadcast = new Intent("preferences");
                // Fires on every progress change, including each step while dragging, so listeners
                // of "preferences" reload repeatedly during a drag.
                sendBroadcast( broadcast );

                positionInt = preferences.getInt("positionInt", 0);
                seekbarPosition = 50 + positionInt;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        animationPlay = settings.findViewById(R.id.animation_play);
        animationPlay.setOnClickListener(this);

        // Defaults to "anticipate_overshoot"; each of the seven known names checks one radio, and
        // an unrecognised stored name leaves none checked.
        animationPlayString = preferences.getString("animation_play", "anticipate_overshoot");
        switch (animationPlayString) {
            case "accelerate_decelerate":
                animationPlay.getAccelerateDecelerate().setChecked(true);
                break;
            case "accelerate":
                animationPlay.getAccelerate().setChecked(true);
                break;
            case "anticipate":
                animationPlay.getAnticipate().setChecked(true);
                break;
            case "anticipate_overshoot":
                animationPlay.getAnticipateOvershoot().setChecked(true);
                break;
            case "decelerate":
                animationPlay.getDecelerate().setChecked(true);
                break;
            case "linear":
                animationPlay.getLinear().setChecked(true);
                break;
            case "overshoot":
                animationPlay.getOvershoot().setChecked(true);
                break;
        }

        // Each radio writes its own fixed name under "animation_play" when it becomes checked;
        // these names must match the cases of the switch above for the restored state to show.
        setRadioButton(animationPlay.getAccelerateDecelerate(), "animation_play", "accelerate_decelerate");
        setRadioButton(animationPlay.getAccelerate(), "animation_play", "accelerate");
        setRadioButton(animationPlay.getAnticipate(), "animation_play", "anticipate");
        setRadioButton(animationPlay.getAnticipateOvershoot(), "animation_play", "anticipate_overshoot");
        setRadioButton(animationPlay.getDecelerate(), "animation_play", "decelerate");
        setRadioButton(animationPlay.getLinear(), "animation_play", "linear");
        setRadioButton(animationPlay.getOvershoot(), "animation_play", "overshoot");

        animationExpand = settings.findViewById(R.id.animation_expand);
        animationExpand.setOnClickListener(this);

        // Same scheme as the play animation but under "animation_expand", with "linear" as the
        // default.
        animationExpandString = preferences.getString("animation_expand", "linear");
        switch (animationExpandString) {
            case "accelerate_decelerate":
                animationExpand.getAccelerateDecelerate().setChecked(true);
                break;
            case "accelerate":
                animationExpand.getAccelerate().setChecked(true);
                break;
            case "anticipate":
                animationExpand.getAnticipate().setChecked(true);
                break;
            case "anticipate_overshoot":
                animationExpand.getAnticipateOvershoot().setChecked(true);
                break;
            case "decelerate":
                animationExpand.getDecelerate().setChecked(true);
                break;
            case "linear":
                animationExpand.getLinear().setChecked(true);
                break;
            case "overshoot":
                animationExpand.getOvershoot().setChecked(true);
                break;
        }

        setRadioButton(animationExpand.getAccelerateDecelerate(), "animation_expand", "accelerate_decelerate");
        setRadioButton(animationExpand.getAccelerate(), "animation_expand", "accelerate");
        setRadioButton(animationExpand.getAnticipate(), "animation_expand", "anticipate");
        setRadioButton(animationExpand.getAnticipateOvershoot(), "animation_expand", "anticipate_overshoot");
        setRadioButton(animationExpand.getDecelerate(), "animation_expand", "decelerate");
        setRadioButton(animationExpand.getLinear(), "animation_expand", "linear");
        setRadioButton(animationExpand.getOvershoot(), "animation_expand", "overshoot");

        animationSpeed = settings.findViewById(R.id.animation_speed);
        animationSpeed.setOnClickListener(this);

        // Speed is stored as a label string ("x0.5", "x1", "x2") under "animationSpeed",
        // defaulting to "x1".
        animationSpeedString = preferences.getString("animationSpeed", "x1");
        switch (animationSpeedString) {
            case "x0.5":
                animationSpeed.getHalfAnimation().setChecked(true);
                break;
            case "x1":
                animationSpeed.getOneAnimation().setChecked(true);
                break;
            case "x2":
                animationSpeed.getDoubleAnimation().setChecked(true);
                break;
        }

        setRadioButton(animationSpeed.getHalfAnimation(), "animationSpeed", "x0.5");
        setRadioButton(animationSpeed.getOneAnimation(), "animationSpeed", "x1");
        setRadioButton(animationSpeed.getDoubleAnimation(), "animationSpeed", "x2");

        // Swipe is the only toggle here that defaults to on; the others below default to off.
        swipeBoolean = preferences.getBoolean("swipeKey", true);
        swipe.setOnClickListener(this);
        swipe.setOn(swipeBoolean);

        // These keys come from string resources, and the onClick toggles read and write through
        // the same resources, which keeps the stored entry identical in both places.
        vibrationBoolean = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
        vibration = settings.findViewById(R.id.vibration);
        vibration.setOnClickListener(this);
        vibration.setOn(vibrationBoolean);

        horizontalBoolean = preferences.getBoolean(getResources().getString(R.string.horizontal_key), false);
        horizontal = settings.findViewById(R.id.horizontal);
        horizontal.setOnClickListener(this);
        horizontal.setOn(horizontalBoolean);

        startAfterBootBoolean = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
        startAfterBoot = settings.findViewById(R.id.start_after_boot);
        startAfterBoot.setOnClickListener(this);
        startAfterBoot.setOn(startAfterBootBoolean);

        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
        lockscreen = settings.findViewById(R.id.lockscreen);
        lockscreen.setOnClickListener(this);
        lockscreen.setOn(lockscreenBoolean);

        blacklist = settings.findViewById(R.id.blacklist);
        // Opens the blacklist screen with a shared-element transition from onClick.
        blacklist.setOnClickListener(this);

        //COLORS
        colors = inflater.inflate(R.layout.activity_colors, null);
        viewPagerAdapter.addView(colors, 2);

        lightTheme = colors.findViewById(R.id.light_theme);
        // Both theme cards only open editors; the colors they show are refreshed by setColors
        // whenever the activity returns.
        lightTheme.setOnClickListener(this);

        darkTheme = colors.findViewById(R.id.dark_theme);
        darkTheme.setOnClickListener(this);

        //ABOUT
        about = inflater.inflate(R.layout.activity_about, null);
        viewPagerAdapter.addView(about, 3);

        overlayPermission = about.findViewById(R.id.overlay_permission);
        overlayPermission.setOnClickListener(this);

        dndPermission = about.findViewById(R.id.dnd_permission);
        dndPermission.setOnClickListener(this);

        // callBoolean is read from "call_key", but the call card's switch is driven instead by the
        // live permission check in checkPermissions.
        callBoolean = preferences.getBoolean("call_key", false);
        callPermission = about.findViewById(R.id.call_permission);
        callPermission.setOnClickListener(this);

        info = about.findViewById(R.id.info);
        info.setOnClickListener(this);

        //VARIOUS
        setColors();

        editor.putInt("width", displayMetrics.widthPixels).apply();
        // Saves the display size in pixels under "width" and "height" each time the activity is
        // created.
        editor.putInt("height", displayMetrics.heightPixels).apply();

        //FIRST USE TUTORIALS
        showcase = findViewById(R.id.showcase);
        tutorial = new Tutorial(this);

        // Before API 23 the permission step is skipped: the tutorial opens directly on the
        // accessibility card, so the flow is two cards instead of three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tutorial.setCardText(getResources().getString(R.string.before_to_start));
            // Clicking the permissions card swaps it for the accessibility card and updates the
            // text, advancing the tutorial one step.
            tutorial.getCardPermissions().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorial.getCardPermissions().setVisibility(View.GONE);
                    tutorial.setCardText(getResources().getString(R.string.accessibility_explanation));
                    tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
                }
            });
        } else {
            tutorial.getCardPermissions().setVisibility(View.GONE);
            tutorial.setCardText(getResources().getString(R.string.accessibility_explanation));
            tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
        }

        // Adds the tutorial view into the overlay container, which is shown or hidden as a whole.
        showcase.addView(tutorial);

        tutorial.getCardAccessibility().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorial.getCardAccessibility().setVisibility(View.GONE);
                tutorial.setCardText(getResources().getString(R.string.changes_explanation));
                tutorial.getCardChanges().setVisibility(View.VISIBLE);
            }
        });

        // The final card hides the overlay, resets the cards and text to the first step so the
        // tutorial can be replayed from the menu, and stores completion under the tutorials key.
        tutorial.getCardChanges().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase.setVisibility(View.GONE);
                tutorial.getCardChanges().setVisibility(View.GONE);
                tutorial.setCardText(getResources().getString(R.string.before_to_start));
                tutorial.getCardPermissions().setVisibility(View.VISIBLE);
                editor.putBoolean(getResources().getString(R.string.tutorials), true).apply();
            }
        });

        // Shows the overlay only until the completion flag has been stored; after that it appears
        // only when chosen from the menu.
        tutorials = preferences.getBoolean(getResources().getString(R.string.tutorials), false);

        if (!tutorials) {
            showcase.setVisibility(View.VISIBLE);
        } else {
            showcase.setVisibility(View.GONE);
        }


        appBarLayout = findViewById(R.id.app_bar_layout);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        // The collapsing toolbar shows the app name with separate text styles for its collapsed
        // and expanded states.
        collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        // Has to be assigned before checkPermissions and the onClick permission checks, which
        // query notification-policy access through it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 23+ the hint and button start visible and checkPermissions hides them once all
        // three permissions are granted; on older versions they stay hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsHint.setVisibility(View.VISIBLE);
            setPermissions.setVisibility(View.VISIBLE);
            checkPermissions();
        } else {
            permissionsHint.setVisibility(View.GONE);
            setPermissions.setVisibility(View.GONE);
        }

        // Keeps the bottom navigation in step when the user swipes between pages; any position
        // outside 0 to 3 leaves the selection unchanged.
        mainScreenViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.home_button);
                } else if (position == 1) {
                    bottomNavigationView.setSelectedItemId(R.id.settings_button);
                } else if (position == 2) {
                    bottomNavigationView.setSelectedItemId(R.id.colors_button);
                } else if (position == 3) {
                    bottomNavigationView.setSelectedItemId(R.id.info_button);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tells the pager the four pages now exist; getItemPosition in the adapter returns each
        // stored index.
        viewPagerAdapter.notifyDataSetChanged();

        //SWITCH PAGES FROM THE BOTTOM NAVIGATION
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.colors_button:
                        mainScreenViewPager.setCurrentItem(2);
                        return true;
                    case R.id.home_button:
                        mainScreenViewPager.setCurrentItem(0);
                        return true;
                    case R.id.info_button:
                        mainScreenViewPager.setCurrentItem(3);
                        return true;
                    case R.id.settings_button:
                        mainScreenViewPager.setCurrentItem(1);
                        return true;
                    default:
                        checkService();
                        return false;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; no view state is rebuilt here on configuration
        // changes.
        super.onConfigurationChanged(newConfig);
    }

    //GET COLORS AND APPLY TO USER INTERFACE
    public void setColors(){
        //LIGHT COLORS
        lightBgKey = preferences.getInt("lightBgKey", getResources().getColor(R.color.light_gray));
        // Each color falls back to a resource color when its key is missing; the icon and mute
        // defaults use the same two resources, swapped between the light and dark palettes.
        lightAccentKey = preferences.getInt("lightAccentKey", getResources().getColor(R.color.colorAccent));
        lightIconsKey = preferences.getInt("lightIconsKey", getResources().getColor(R.color.settingsColorLight));
        lightMuteKey = preferences.getInt("lightMuteKey", getResources().getColor(R.color.settingsColorDark));
        //DARK COLORS
        darkBgKey = preferences.getInt("darkBgKey", getResources().getColor(R.color.dark_gray));
        // Dark palette defaults mirror the light ones, using the dark variants of the background
        // and accent colors.
        darkAccentKey = preferences.getInt("darkAccentKey", getResources().getColor(R.color.colorAccentDark));
        darkIconsKey = preferences.getInt("darkIconsKey", getResources().getColor(R.color.settingsColorDark));
        darkMuteKey = preferences.getInt("darkMuteKey", getResources().getColor(R.color.settingsColorLight));
        
        //APPLY LIGHT VALUES
        lightBg.getBackground().setColorFilter(lightBgKey, PorterDuff.Mode.MULTIPLY);
        // Tints the home page previews: MULTIPLY on the background drawable scales each pixel by
        // the chosen color, so a white background takes that color exactly.
        lightProgress.setColorFilter(lightAccentKey);
        lightIcon.setColorFilter(lightIconsKey);
        //APPLY DARK VALUES
        darkBg.getBackground().setColorFilter(darkBgKey, PorterDuff.Mode.MULTIPLY);
        darkProgress.setColorFilter(darkAccentKey);
        darkIcon.setColorFilter(darkIconsKey);

        // The colors page cards get the same palette: both background layers and the progress
        // drawable are multiplied by the color, and the mute and icon images are tinted directly.
        lightTheme.getThemeBg().getBackground().setColorFilter(lightBgKey, PorterDuff.Mode.MULTIPLY);
        lightTheme.getThemeBg2().getBackground().setColorFilter(lightBgKey, PorterDuff.Mode.MULTIPLY);
        lightTheme.getThemeMute().setColorFilter(lightMuteKey);
        lightTheme.getThemeProgress().getBackground().setColorFilter(lightAccentKey, PorterDuff.Mode.MULTIPLY);
        lightTheme.getThemeIcon().setColorFilter(lightIconsKey);

        darkTheme.getThemeBg().getBackground().setColorFilter(darkBgKey, PorterDuff.Mode.MULTIPLY);
        darkTheme.getThemeBg2().getBackground().setColorFilter(darkBgKey, PorterDuff.Mode.MULTIPLY);
        darkTheme.getThemeMute().setColorFilter(darkMuteKey);
        darkTheme.getThemeProgress().getBackground().setColorFilter(darkAccentKey, PorterDuff.Mode.MULTIPLY);
        darkTheme.getThemeIcon().setColorFilter(darkIconsKey);
    }


    //INFLATE MENU LAYOUT
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Local inflater shadowing the layout inflater field; it inflates the options menu only.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // When the night bits are neither yes nor no, neither case matches and the icon stays as
        // defined in the menu resource.
        currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                menu.findItem(R.id.dark_mode).setIcon(R.drawable.ic_enable_dark_mode);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                menu.findItem(R.id.dark_mode).setIcon(R.drawable.ic_enable_light_mode);
                break;
        }

        return true;
    }

    //CHOOSING WHAT TO DO AFTER SELECTING SPECIFIC MENU OPTION
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both ids are checked separately and the superclass result is returned, so these items do
        // not report themselves as consumed.
        if (item.getItemId() == R.id.tutorials_menu) {
            showcase.setVisibility(View.VISIBLE);
        }
        if (item.getItemId() == R.id.dark_mode) {
            setDarkMode();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onClick(View v) {
        //CHECK WHAT ELEMENT WAS CLICKED AND DECIDE WHAT TO DO
        switch (v.getId()) {
            case R.id.refresh:
                //START SERVICE IF IT'S NOT RUNNING
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ the service toggles only when overlay, notification-policy and
                    // phone-state access are all granted; otherwise a toast explains what is
                    // needed first.
                    if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        startService();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Below API 23 these permissions are not checked and the service toggles
                    // directly.
                    startService();
                }
                break;
            case R.id.set_permissions:
                // Jumps to the about page, where the three permission cards live.
                mainScreenViewPager.setCurrentItem(3);
                break;
            case R.id.accessibility:
                //LAUNCH ACCESSIBILITY SETTINGS IF ALL PERMISSIONS ARE GRANTED
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Uses the same three-permission gate as the refresh button before opening the
                    // system accessibility settings.
                    if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.overlay_permission:
                //REQUEST OVERLAY PERMISSION
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.dnd_permission:
                //REQUEST DND PERMISSION
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // Opens the system do-not-disturb access list; the switch updates on return
                // through checkPermissions.
                startActivity(intent);
                break;
            case R.id.call_permission:
                // Request code 1 is the one onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                break;
            case R.id.light_bg:
            // Grouped cases let the home preview and the colors card open the same editor.
            case R.id.light_theme:
                startActivity(new Intent(this, LightThemeActivity.class));
                break;
            case R.id.dark_bg:
            case R.id.dark_theme:
                startActivity(new Intent(this, DarkThemeActivity.class));
                break;
            case R.id.volume_sliders_activity:
                // The clicked card and the name "order" form the shared element for the transition
                // into the volumes order screen.
                startActivity(new Intent(this, VolumesOrderActivity.class), ActivityOptions.makeSceneTransitionAnimation(this, volumesOrder, "order").toBundle());
                break;
            case R.id.side:
                // Expands or collapses the side card's description; the side value itself is
                // stored by the radio listeners.
                side.descriptionView();
                break;
            case R.id.swipe:
                //CHANGE SWIPE PREFERENCE AND UPDATE USER INTERFACE
                swipeBoolean = preferences.getBoolean("swipeKey", true);
                swipe.setOn(!swipeBoolean);
                editor.putBoolean("swipeKey", !swipeBoolean).apply();
                broadcast = new Intent("preferences");
                // Every toggle ends with the same "preferences" broadcast so listeners pick up the
                // new value.
                sendBroadcast( broadcast );
                break;
            case R.id.position:
                position.descriptionView();
                break;
            case R.id.animation_play:
                animationPlay.descriptionView();
                break;
            case R.id.animation_expand:
                animationExpand.descriptionView();
                break;
            case R.id.animation_speed:
                animationSpeed.descriptionView();
                break;
            case R.id.vibration:
                //SIMILAR AS ABOVE
                vibrationBoolean = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
                vibration.setOn(!vibrationBoolean);
                editor.putBoolean(getResources().getString(R.string.vibration_key), !vibrationBoolean).apply();
                broadcast = new Intent("preferences");
                sendBroadcast( broadcast );
                break;
            case R.id.horizontal:
                // Same toggle sequence for the horizontal option.
                horizontalBoolean = preferences.getBoolean(getResources().getString(R.string.horizontal_key), false);
                horizontal.setOn(!horizontalBoolean);
                editor.putBoolean(getResources().getString(R.string.horizontal_key), !horizontalBoolean).apply();
                broadcast = new Intent("preferences");
                sendBroadcast( broadcast );
                break;
            case R.id.start_after_boot:
                // Same toggle sequence for starting after boot; this only stores the flag.
                startAfterBootBoolean = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
                startAfterBoot.setOn(!startAfterBootBoolean);
                editor.putBoolean(getResources().getString(R.string.start_after_boot_key), !startAfterBootBoolean).apply();
                broadcast = new Intent("preferences");
                sendBroadcast( broadcast );
                break;
            case R.id.lockscreen:
                // Same toggle sequence for the lockscreen option.
                lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
                lockscreen.setOn(!lockscreenBoolean);
                editor.putBoolean(getResources().getString(R.string.lock_key), !lockscreenBoolean).apply();
                broadcast = new Intent("preferences");
                sendBroadcast( broadcast );
                break;
            case R.id.blacklist:
                startActivity(new Intent(this, BlacklistActivity.class), ActivityOptions.makeSceneTransitionAnimation(this, blacklist, "blacklist").toBundle());
            	break;
            case R.id.info:
                // Expands or collapses the info card's description.
                info.descriptionView();
                break;
        }
    }

    /**
     * Flips the app-wide AppCompat night mode to the opposite of the current configuration;
     * AppCompat then recreates started activities, so this screen reloads in the other theme, and
     * when the night bits are undefined nothing changes.
     */
    public void setDarkMode(){
        //DETECT CURRENT NIGHT MODE
        currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        //SWITCH TO THE OPPOSITE NIGHT MODE WITH APPCOMPATDELEGATE
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }


    //START SERVICE IF IT'S STOPPED OR STOP IT IF IT WAS STARTED
    public void startService(){
        //CHECK SERVICE STATUS
        if (isMyServiceRunning()) {
            //IF IT'S START, STOP IT
            stopService(new Intent(this, VoluMIUIService.class));
            //CHANGE FAB ICON TO PLAY ONE
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            //vice-versa
            startService(new Intent(this, VoluMIUIService.class));

            // The single-argument call above is Context.startService, not this no-argument toggle;
            // the stop icon shows that the next tap will stop the service.
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    //CHECK WHAT PERMISSION ARE GRANTED AND WHAT NOT
    public void checkPermissions(){
        //SWITCHES CHANGE DEPENDS ON PERMISSIONS STATUS
        overlayPermission.setOn(Settings.canDrawOverlays(this));
        // Each permission card's switch mirrors the live system state on every call, whatever was
        // tapped before.
        dndPermission.setOn(notificationManager.isNotificationPolicyAccessGranted());
        callPermission.setOn(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        // The hint and the set-permissions button stay visible until all three permissions are
        // granted at once.
        if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            permissionsHint.setVisibility(View.GONE);
            setPermissions.setVisibility(View.GONE);
        } else {
            permissionsHint.setVisibility(View.VISIBLE);
            setPermissions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only records the grant in the in-memory flag, without saving it; the card's switch
        // catches up through checkPermissions when the activity resumes after the dialog.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callBoolean = true;
            }
        }
    }

    /**
     * Looks for the service by its fully qualified class name in the running services list; on
     * newer platforms that list is limited to the caller's own services, which is enough for this
     * comparison.
     */
    private boolean isMyServiceRunning() {
        //DETECT IF SERVICE IS RUNNING
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wires one radio to store a fixed key/value pair; only the transition to checked acts, so the
     * button being unchecked does nothing.
     */
    public void setRadioButton(RadioButton optionSwitch, final String key, final String value) {
        optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Example: checking the left side radio stores "side" = "left", starts the
                    // service with extra side=left, switches the swipe image to left-to-right, and
                    // broadcasts "preferences".
                    editor.putString(key, value).apply();
                    Intent i = new Intent(MainActivity.this, VoluMIUIService.class);
                    i.putExtra(key, value);
                    startService(i);

                    // Only side-like values ending in Left or Right change the swipe image;
                    // animation and speed values match no case and leave it alone.
                    switch(value){
                        case "left":
                        case "bottomLeft":
                        case "topLeft":
                        case "centerLeft":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                            break;
                        case "right":
                        case "bottomRight":
                        case "topRight":
                        case "centerRight":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                            break;
                    }
                    broadcast = new Intent("preferences");
                    sendBroadcast( broadcast );
                }
            }
        });
    }
    
    //CHECK SERVICE STATUS AND CHANGE FAB ICON ACCORDINGLY
    public void checkService(){
        // Shows stop while the service runs and play otherwise, matching what the next refresh tap
        // will do.
        if (isMyServiceRunning()){
            refresh.setImageDrawable(getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
    }

    @Override
    protected void onStart() {
        // On returning from another activity, onRestart, onStart and onResume all run, so this
        // refresh happens three times in a row.
        checkService();
        setColors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        checkService();
        setColors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        super.onResume();
    }

    @Override
    protected void onRestart() {
        checkService();
        setColors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        super.onRestart();
    }

    /**
     * Pager adapter over a fixed list of pre-inflated page views; pages are added once and only
     * attached or detached afterwards.
     */
    private static class ViewPagerAdapter extends PagerAdapter {
        private ArrayList<View> views = new ArrayList<>();

        @Override
        public int getItemPosition(Object object) {
            int index = views.indexOf(object);
            // Returning the stored index keeps existing pages in place after notifyDataSetChanged,
            // while a view that is no longer listed reports POSITION_NONE and is removed by the
            // pager.
            return index == -1 ? POSITION_NONE : index;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Attaches the stored view and returns that same view as the page key, which
            // isViewFromObject compares by identity.
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Detaches the view from the pager but keeps it in the list, so scrolling back
            // re-attaches the same instance with its state.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        void addView(View view, int position) {
            // Inserts at the given index and shifts later pages up, so adding out of order would
            // change every page mapping.
            views.add(position, view);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of running the default back handling.
        finish();
    }
}
