/*
 * Shows a custom volume panel as an overlay window, driven by hardware volume keys that an
 * accessibility service intercepts and by a thin edge strip (Wave) that opens the panel when
 * dragged. init() builds everything: it reads SharedPreferences, inflates the panel, adds one
 * VolumeSlider per enabled stream in the order stored under keys "0" to "5", and registers
 * receivers for settings broadcasts, ringer mode, calls and screen state, plus a content observer
 * that resyncs the sliders. The flags visible, clicked and expanded decide how show, hide and
 * expand behave. The detectVolumeChange handler holds the single 5 second auto-hide runnable, and
 * detectVolume drives auto-repeat while a key is held. Keys always act on the first slider in
 * layoutVolumes, and the expanded layout adds ring, silent and countdown controls whose timer
 * switches silent to vibrate when it ends.
 */
package com.pro.volumiui10pro.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pro.volumiui10pro.DimensionConverter;
import com.pro.volumiui10pro.PhoneCallReceiver;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.VerticalSeekBar;
import com.pro.volumiui10pro.custom.VolumeSlider;

import java.util.Date;

/**
 * Acts as the View.OnClickListener for the settings, ring mode and silent buttons, so all three
 * taps go through onClick and are told apart by view id.
 */
public class VoluMIUIService extends AccessibilityService implements View.OnClickListener {

    /**
     * Both init() and the "preferences" broadcast open the store under this name, so both read the
     * same values.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";

    Context context;
    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    Notification notification;

    AudioManager audioManager;
    /**
     * Registered in init(); its callbacks set callBoolean, and while that is true onKeyEvent lets
     * volume keys through to the platform.
     */
    CallReceiver callReceiver;
    boolean callBoolean;

    WindowManager windowManager;
    LayoutInflater inflater;
    /**
     * volumeSlider is the root of the inflated panel and is the view added to the window manager;
     * swipe is the Wave edge strip, created in init() and attached only when the swipe option is
     * on.
     */
    View volumeSlider, swipe;

    RelativeLayout ringModeLayout, dndLayout, background, ringModeBackground, countdown;
    LinearLayout layoutVolumes, volumeSliderLayout;
    VolumeSlider mediaSlider, alarmSlider, ringSlider, voiceCallSlider, notificationsSlider, systemSlider;
    ImageView ringMode, dnd, settings;
    TextView ringModeText, dndText, countdownText;
    HorizontalScrollView horizontalScrollView;
    /**
     * volumeSliderParams is shared and changed by position(), collapsePosition(),
     * expandedPosition() and animate(), which writes its x on every animation frame.
     */
    WindowManager.LayoutParams volumeSliderParams, volumeSliderParamsExpanded, swipeParams;

    Vibrator vibrator;
    RingerModeReceiver ringerModeReceiver;
    IntentFilter ringerFilter, theFilter;
    BroadcastReceiver broadcastReceiver, screenOnOffReceiver;

    SharedPreferences preferences;

    GradientDrawable shape, ringModeExpanded, dndExpanded, unselectedShape, unselectedRingModeExpanded, unselectedDndExpanded;
    SeekBar countdownBar;
    LayerDrawable countdownBarLayerDrawable;

    /**
     * detectVolume is a new Handler on each first key-down and is set to null on key-up; the
     * repeat runnables stop once it is null. detectVolumeChange lives as long as one init() and
     * holds the pending auto-hide runnable.
     */
    Handler detectVolume, detectVolumeChange, handler;
    Runnable detectVolumeChangeUp, detectVolumeChangeDown, detectVolumeChangeRunnable;

    CountDownTimer countdownTimer;

    /**
     * Stream keys for display positions 0 to 5, read from preferences keys "0" to "5"; setVolumes
     * adds a slider for each in that order.
     */
    String volume0, volume1, volume2, volume3, volume4, volume5;

    String sideString, animationPlayString, animationExpandString, animationSpeedString;
    int positionInt;
    /**
     * Multiplier on every animation duration: "x0.5" gives 4, "x1" gives 2 and "x2" gives 1, so a
     * 250 ms base lasts 1000, 500 or 250 ms. Any other string leaves the previous value in place.
     */
    static int animationSpeed;
    String backgroundColor, selectedIconsColor, unselectedIconsColor, accentColor;
    boolean vibrationBoolean, lockscreenBoolean, swipeBoolean, darkModeBoolean;

    /**
     * visible is true from showVolumeP until the panel slides off; clicked means the slide-in has
     * already played; expanded means the large layout with ring and silent buttons is open.
     */
    boolean expanded = false, musicVisibility, alarmVisibility, ringVisibility, voiceCallVisibility, notificationsVisibility, systemVisibility;
    boolean visible, clicked, licenseKey;
    boolean horizontalScroll;

    /**
     * Each transparency key is an index into R.array.transparency and each color key is a packed
     * int of which setColors keeps only the RGB bits.
     */
    int lightBgTransparencyKey, lightBgKey, lightAccentTransparencyKey, lightAccentKey, lightIconsTransparencyKey, lightIconsKey, lightMuteTransparencyKey, lightMuteKey;
    int darkBgTransparencyKey, darkBgKey, darkAccentTransparencyKey, darkAccentKey, darkIconsTransparencyKey, darkIconsKey, darkMuteTransparencyKey, darkMuteKey;

    int streamMusic, streamAlarm, streamRing, streamCall, streamNotifications, streamSystem;
    int streamMusicMax, streamAlarmMax, streamRingMax, streamCallMax, streamNotificationsMax, streamSystemMax;

    /**
     * Stored width and height values; width() picks one of them by orientation, and that value is
     * the off-screen offset for the panel and the right-hand edge for the swipe strip.
     */
    int width, height;
    /**
     * Ring volume saved when the ring button switches normal to vibrate, and restored on the way
     * back only if it is above 0.
     */
    int lastRingVolume;

    /**
     * X coordinate of the edge the swipe starts from: 0 for left, width() for right. Wave anchors
     * its curves there and rightMove measures drag distance from it.
     */
    int startPoint;

    /**
     * Number of sliders actually added, which can be fewer than six when some streams are hidden;
     * maxWidth() sizes the expanded layout from it.
     */
    int volumesCount;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Window state changes feed the blacklist check in onAccessibilityEvent, and
        // FLAG_REQUEST_FILTER_KEY_EVENTS is what makes the platform route hardware keys to
        // onKeyEvent.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    /**
     * Per-app flag for the app in front; while true, volume keys pass through. It keeps its last
     * value until another window state change resolves to an activity.
     */
    boolean blacklist;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Only events whose package and class resolve to a real activity update blacklist, so
            // windows without activity info, such as dialogs, leave the previous value. The
            // preference key is the blacklist_key string followed by the package name, and it
            // defaults to false.
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                boolean applicationActivity = tryGetActivity(componentName) != null;
                if (applicationActivity) {
                    blacklist = preferences.getBoolean(getResources().getString(R.string.blacklist_key) + componentName.getPackageName(), false);
                }
            }
        }
    }

    /**
     * Returns the activity's info, or null when the package manager throws NameNotFoundException,
     * which callers treat as "not an activity".
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Only runs when licenseKey is set and the overlay window is attached. clicked keeps repeated
     * calls from replaying the slide-in while the panel is already out; every call replaces the
     * waiting 5 second auto-hide with a new one, and that hide is skipped while expanded.
     */
    public void showVolumeP() {
        if (licenseKey)
            if (volumeSlider.getWindowToken() != null) {
                visible = true;
                if (!clicked) {
                    // Each slider is recolored before the slide-in, because theme colors may have
                    // changed since the sliders were built.
                    for (int i = 0; i < layoutVolumes.getChildCount(); i++)
                        ((VolumeSlider) layoutVolumes.getChildAt(i)).updateColors();
                    switch (sideString) {
                        case "left":
                            // The window's x runs from one screen width off to the left to 0 over
                            // 150 * animationSpeed ms, for example 300 ms at speed x1.
                            animate(volumeSlider, -width(), 0, 150);
                            break;
                        case "right":
                            animate(volumeSlider, width(), 0, 150);
                            break;
                    }
                    volumeSliderLayout.animate().alpha(1f).setDuration(250 * animationSpeed);
                    clicked = true;
                }
                // The old runnable is removed before a new one is posted, so at most one auto-hide
                // is pending and each key press or show restarts the 5 seconds.
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!expanded)
                            hideVolumeP();
                    }
                };
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
            }
    }

    /**
     * Has two paths: when expanded, it shrinks the panel back to the compact layout and re-arms
     * the auto-hide while leaving the panel on screen; otherwise it slides the panel off and
     * clears visible and clicked.
     */
    public void hideVolumeP() {
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        if (expanded) {
            expanded = false;
            settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_other));
            detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);

            // Compact sizes: the slider body goes back to 56 x 216 dp and the ring mode background
            // to 56 x 96 dp, each over 250 * animationSpeed ms.
            collapseWidth(background, 250, (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics()));
            collapseHeight(background, 250, (int) DimensionConverter.stringToDimension("216dp", getResources().getDisplayMetrics()));

            collapseWidth(ringModeBackground, 250, (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics()));
            collapseHeight(ringModeBackground, 250, (int) DimensionConverter.stringToDimension("96dp", getResources().getDisplayMetrics()));

            // In silent mode only the silent button stays at 48dp and the ring button collapses
            // to 0. In any other mode it is the other way round.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                collapseWidth(ringModeLayout, 250, (int) DimensionConverter.stringToDimension("0dp", getResources().getDisplayMetrics()));
                collapseWidth(dndLayout, 250, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            } else {
                collapseWidth(ringModeLayout, 250, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
                collapseWidth(dndLayout, 250, (int) DimensionConverter.stringToDimension("0dp", getResources().getDisplayMetrics()));
            }
            collapseHeight(ringModeLayout, 250, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            collapseHeight(dndLayout, 250, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));

            background.setPadding(0, 0, 0, 0);
            // In compact mode the ring background gets a 4 dp inset on all sides and the body
            // loses its side padding, the reverse of what onClick sets when expanding.
            ringModeBackground.setPadding((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));

            setRingMode();

            // Waits 251 * animationSpeed ms, just past the 250 * animationSpeed collapse
            // animations, before restoring gravity and updating the window, then re-posts the same
            // auto-hide runnable. Because expanded is already false, that runnable hides the panel
            // 5 seconds later.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    collapsePosition();
                    if (volumeSlider.getWindowToken() != null)
                        windowManager.updateViewLayout(volumeSlider, volumeSliderParams);
                    detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                }
            }, 251 * animationSpeed);

            // Scrolls back to the start so the first slider, the one the keys adjust, is in view.
            horizontalScrollView.scrollTo(0, 0);

            // Closes the countdown row and restores the settings icon, but leaves any running
            // countdown going.
            hideCountDown();

        } else {
            // Clearing clicked lets the next showVolumeP replay the slide-in.
            clicked = false;
            visible = false;
            switch (sideString) {
                case "left":
                    // Slides the window's x from 0 to one screen width off the chosen side,
                    // mirroring the slide-in in showVolumeP.
                    animate(volumeSlider, 0, -width(), 150);
                    break;
                case "right":
                    animate(volumeSlider, 0, width(), 150);
                    break;
            }
            volumeSliderLayout.animate().alpha(0.0f).setDuration(250 * animationSpeed);
        }
    }

    /**
     * Handles the hardware volume keys. Returning true consumes the key, so the platform's own
     * volume handling does not see it. While the keyguard is locked, inside a blacklisted app or
     * during a call, keys pass through unchanged. Any other key cancels a pending auto-repeat.
     * A held key's repeated key-downs are consumed and do nothing, as the own repeat covers them.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();

        int keyCode = event.getKeyCode();

        // The audio manager is fetched again on each key event, so incrementProgress and
        // decrementProgress use a current instance.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, keys go to the default handling no matter what the
        // lock screen option says.
        if (myKM.inKeyguardRestrictedInputMode())
            return super.onKeyEvent(event);
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (blacklist || callBoolean) {
                return super.onKeyEvent(event);
            } else {
                // Only the first key-down acts. When the panel is hidden, this press changes no
                // volume: the repeat runnable finds visible false and stops, and key-up opens the
                // panel. When it is visible, the volume moves by one step at once.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                    if (visible) {

                        // Child 0 is the top stream in the chosen order, and its tag selects which
                        // stream to change. The matching stream field is refreshed from the audio
                        // manager as a side effect before the step.
                        VolumeSlider volumeSliderChild = (VolumeSlider) layoutVolumes.getChildAt(0);

                        switch (volumeSliderChild.getTag().toString()) {
                            case "musicKey":
                                incrementProgress(AudioManager.STREAM_MUSIC, streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                                break;
                            case "alarmKey":
                                incrementProgress(AudioManager.STREAM_ALARM, streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                                break;
                            case "ringKey":
                                incrementProgress(AudioManager.STREAM_RING, streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING));
                                break;
                            case "voiceCallKey":
                                incrementProgress(AudioManager.STREAM_VOICE_CALL, streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                                break;
                            case "notificationsKey":
                                incrementProgress(AudioManager.STREAM_NOTIFICATION, streamNotifications = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                                break;
                            case "systemKey":
                                incrementProgress(AudioManager.STREAM_SYSTEM, streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
                                break;
                        }
                        // Pulls every stream level back into the sliders so the panel shows the
                        // new value.
                        setSound();
                    }

                    // If the key is held, the up runnable first runs after 250 ms and then every
                    // 100 ms. For example, holding for 1 s with the panel visible gives one step
                    // at key-down plus eight repeats at 250, 350 and so on up to 950 ms.
                    detectVolume = new Handler();
                    detectVolume.postDelayed(detectVolumeChangeUp, 250);
                }
                else if (action == KeyEvent.ACTION_UP) {
                    // Removing the runnable and setting detectVolume to null ends auto-repeat; the
                    // null check in the runnable also stops a run that is already queued.
                    if (detectVolume != null) {
                        detectVolume.removeCallbacks(detectVolumeChangeUp);
                        detectVolume = null;
                    }
                    // Each key-up either opens the panel or, if it is open, restarts its 5 second
                    // auto-hide.
                    showVolumeP();
                }
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (blacklist || callBoolean) {
                return super.onKeyEvent(event);
            } else {
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                    if (visible) {

                        // Same as the volume-up path, but lowers the first slider's stream by one
                        // step.
                        VolumeSlider volumeSliderChild = (VolumeSlider) layoutVolumes.getChildAt(0);

                        switch (volumeSliderChild.getTag().toString()) {
                            case "musicKey":
                                decrementProgress(AudioManager.STREAM_MUSIC, streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                                break;
                            case "alarmKey":
                                decrementProgress(AudioManager.STREAM_ALARM, streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                                break;
                            case "ringKey":
                                decrementProgress(AudioManager.STREAM_RING, streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING));
                                break;
                            case "voiceCallKey":
                                decrementProgress(AudioManager.STREAM_VOICE_CALL, streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                                break;
                            case "notificationsKey":
                                decrementProgress(AudioManager.STREAM_NOTIFICATION, streamNotifications = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                                break;
                            case "systemKey":
                                decrementProgress(AudioManager.STREAM_SYSTEM, streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
                                break;
                        }
                        setSound();
                    }

                    detectVolume = new Handler();
                    detectVolume.postDelayed(detectVolumeChangeDown, 250);
                }
                else if (action == KeyEvent.ACTION_UP) {
                    if (detectVolume != null) {
                        detectVolume.removeCallbacks(detectVolumeChangeDown);
                        detectVolume = null;
                    }
                    showVolumeP();
                }
                return true;
            }
        }
        else {
            // Any other key cancels both repeat runnables before it passes through, so a held
            // volume key can't keep repeating once another key arrives.
            if (detectVolume != null) {
                detectVolume.removeCallbacks(detectVolumeChangeUp);
                detectVolume.removeCallbacks(detectVolumeChangeDown);
                detectVolume = null;
            }
            return super.onKeyEvent(event);
        }
    }

    /**
     * Sets the stream to one step above the given value with flags 0, so the platform shows no
     * volume UI of its own; the caller passes the level it has just read.
     */
    public void incrementProgress(int type, int value) {
        audioManager.setStreamVolume(type, value + 1, 0);
    }

    /**
     * Sets the stream to one step below the given value, again with flags 0.
     */
    public void decrementProgress(int type, int value) {
        audioManager.setStreamVolume(type, value - 1, 0);
    }


    /**
     * Makes the service a foreground service with notification id 1 and returns START_STICKY. From
     * Android O on, a notification channel with IMPORTANCE_NONE is created first, because builders
     * on those versions need a channel id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(
                    "com.pro.volumiui10pro.service.VoluMIUIService", "VolumeSlider",
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, "com.pro.volumiui10pro.service.VoluMIUIService")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.app_name))
                    .build();

            startForeground(1, notification);
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.app_name))
                    .build();
            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before init(), which registers receivers and builds sliders through
        // it.
        context = this;
        init();
    }

    /**
     * The panel's off-screen offset and sizes depend on orientation, so the windows, receivers and
     * observer are released and rebuilt, hidden, with init().
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The panel window is removed without a check, while swipe is removed only if attached,
        // since the strip may never have been added.
        windowManager.removeView(volumeSlider);
        if (swipe.getWindowToken() != null)
            windowManager.removeView(swipe);
        unregisterReceiver(broadcastReceiver);
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        getContentResolver().unregisterContentObserver(soundObserver);
        context.unregisterReceiver(ringerModeReceiver);
        context.unregisterReceiver(callReceiver);
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        // The rebuilt panel starts hidden and off-screen, so the show, slide and expand flags are
        // reset to match.
        visible = clicked = expanded = false;
        init();
    }

    /**
     * Builds the service's state in an order the later steps need: setColors runs before any
     * Color.parseColor of its strings, layoutVolumes and the stream maxima exist before
     * setVolumes, and both window params and volumeSliderLayout exist before position(). Called
     * from onCreate and again after every configuration change.
     */
    public void init() {

        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE);
        // The license flag is read only here; showVolumeP does nothing while it is false, and the
        // "preferences" broadcast does not read it again.
        licenseKey = preferences.getBoolean(getResources().getString(R.string.license_key), false);

        // Applies changed settings to the live panel without recreating it: sizes, slider set and
        // order, animation options, side and position, the swipe strip, vibration and colors.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only the "preferences" action is acted on; any other action registered below
                // reaches this receiver and does nothing.
                if (i.getAction().equalsIgnoreCase("preferences")) {

                    preferences = c.getSharedPreferences(VOLUMIUI_PREFERENCES, MODE_PRIVATE);

                    width = preferences.getInt("width", 0);
                    height = preferences.getInt("height", 0);

                    musicVisibility = preferences.getBoolean("musicKey_visibility", true);
                    alarmVisibility = preferences.getBoolean("alarmKey_visibility", true);
                    ringVisibility = preferences.getBoolean("ringKey_visibility", true);
                    voiceCallVisibility = preferences.getBoolean("voiceCallKey_visibility", true);
                    notificationsVisibility = preferences.getBoolean("notificationsKey_visibility", true);
                    systemVisibility = preferences.getBoolean("systemKey_visibility", true);

                    // The slider row is rebuilt from scratch in the stored order, then setSound
                    // fills in current levels and volumesCount is recounted.
                    layoutVolumes.removeAllViews();
                    setVolumes(volume0 = preferences.getString("0", "musicKey"));
                    setVolumes(volume1 = preferences.getString("1", "alarmKey"));
                    setVolumes(volume2 = preferences.getString("2", "ringKey"));
                    setVolumes(volume3 = preferences.getString("3", "voiceCallKey"));
                    setVolumes(volume4 = preferences.getString("4", "notificationsKey"));
                    setVolumes(volume5 = preferences.getString("5", "systemKey"));
                    setSound();

                    volumesCount = layoutVolumes.getChildCount();
                    horizontalScroll = preferences.getBoolean(getResources().getString(R.string.horizontal_key), false);

                    animationPlayString = preferences.getString("animation_play", "anticipate_overshoot");
                    animationExpandString = preferences.getString("animation_expand", "linear");

                    animationSpeedString = preferences.getString("animationSpeed", "x1");
                    switch (animationSpeedString) {
                        case "x0.5":
                            animationSpeed = 4;
                            break;
                        case "x1":
                            animationSpeed = 2;
                            break;
                        case "x2":
                            animationSpeed = 1;
                            break;
                    }

                    sideString = preferences.getString("side", "right");
                    positionInt = preferences.getInt("positionInt", 50);

                    // Reads side and position again and resets the hidden panel's x and y plus the
                    // gravity of both windows.
                    position();

                    lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);

                    swipeBoolean = preferences.getBoolean("swipeKey", true);
                    if (swipeBoolean) {
                    // The swipe strip is refreshed if attached, added when the option is on,
                    // and removed when it is off.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                        swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    else
                        swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                        if (swipe.getWindowToken() != null)
                        windowManager.updateViewLayout(swipe, swipeParams);
                        else
                        windowManager.addView(swipe, swipeParams);
                    } else if (swipe.getWindowToken() != null)
                        windowManager.removeView(swipe);

                    vibrationBoolean = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);

                    darkModeBoolean = preferences.getBoolean("darkModeBoolean", false);
                    // Computes the theme colors, then re-tints every existing widget, because
                    // views built in init() keep the colors they got at creation.
                    if (darkModeBoolean) {
                        darkBgTransparencyKey = preferences.getInt("darkBgTransparencyKey", 0);
                        darkBgKey = preferences.getInt("darkBgKey", getResources().getColor(R.color.dark_gray));

                        darkAccentTransparencyKey = preferences.getInt("darkAccentTransparencyKey", 0);
                        darkAccentKey = preferences.getInt("darkAccentKey", getResources().getColor(R.color.colorAccentDark));

                        darkIconsTransparencyKey = preferences.getInt("darkIconsTransparencyKey", 0);
                        darkIconsKey = preferences.getInt("darkIconsKey", getResources().getColor(R.color.settingsColorDark));

                        darkMuteTransparencyKey = preferences.getInt("darkMuteTransparencyKey", 0);
                        darkMuteKey = preferences.getInt("darkMuteKey", getResources().getColor(R.color.settingsColorLight));

                        setColors(darkBgTransparencyKey, darkBgKey, darkAccentTransparencyKey, darkAccentKey, darkIconsTransparencyKey, darkIconsKey, darkMuteTransparencyKey, darkMuteKey);
                        ringModeBackground.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
                        background.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
                        settings.setColorFilter(Color.parseColor(unselectedIconsColor));
                        setRingMode();
                        shape.setColor(Color.parseColor(accentColor));
                        ringModeExpanded.setColor(Color.parseColor(accentColor));
                        dndExpanded.setColor(Color.parseColor(accentColor));
                        countdownBarLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
                        countdownBar.getThumb().setColorFilter(Color.parseColor(selectedIconsColor), PorterDuff.Mode.MULTIPLY);
                        countdownText.setTextColor(Color.parseColor(selectedIconsColor));
                    } else {
                        lightBgTransparencyKey = preferences.getInt("lightBgTransparencyKey", 0);
                        lightBgKey = preferences.getInt("lightBgKey", getResources().getColor(R.color.light_gray));

                        lightAccentTransparencyKey = preferences.getInt("lightAccentTransparencyKey", 0);
                        lightAccentKey = preferences.getInt("lightAccentKey", getResources().getColor(R.color.colorAccent));

                        lightIconsTransparencyKey = preferences.getInt("lightIconsTransparencyKey", 0);
                        lightIconsKey = preferences.getInt("lightIconsKey", getResources().getColor(R.color.settingsColorLight));

                        lightMuteTransparencyKey = preferences.getInt("lightMuteTransparencyKey", 0);
                        lightMuteKey = preferences.getInt("lightMuteKey", getResources().getColor(R.color.settingsColorDark));

                        setColors(lightBgTransparencyKey, lightBgKey, lightAccentTransparencyKey, lightAccentKey, lightIconsTransparencyKey, lightIconsKey, lightMuteTransparencyKey, lightMuteKey);
                        ringModeBackground.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
                        background.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
                        settings.setColorFilter(Color.parseColor(unselectedIconsColor));
                        setRingMode();
                        shape.setColor(Color.parseColor(accentColor));
                        ringModeExpanded.setColor(Color.parseColor(accentColor));
                        dndExpanded.setColor(Color.parseColor(accentColor));
                        countdownBarLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
                        countdownBar.getThumb().setColorFilter(Color.parseColor(selectedIconsColor), PorterDuff.Mode.MULTIPLY);
                        countdownText.setTextColor(Color.parseColor(selectedIconsColor));
                }
            }
        }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getting_data");
        intentFilter.addAction("preferences");
        // Registered on the service itself and unregistered the same way in onConfigurationChanged
        // and onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);

        width = preferences.getInt("width", 0);
        height = preferences.getInt("height", 0);

        animationPlayString = preferences.getString("animation_play", "anticipate_overshoot");
        animationExpandString = preferences.getString("animation_expand", "linear");

        animationSpeedString = preferences.getString("animationSpeed", "x1");
        switch (animationSpeedString) {
            case "x0.5":
                animationSpeed = 4;
                break;
            case "x1":
                animationSpeed = 2;
                break;
            case "x2":
                animationSpeed = 1;
                break;
        }

        vibrationBoolean = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        detectVolumeChange = new Handler();

        // Repeat step for a held volume-up key: it steps the first slider's seekbar by +1 and
        // writes that progress to the stream, then re-posts itself after 100 ms. It stops once the
        // panel is hidden or key-up sets detectVolume to null.
        detectVolumeChangeUp = new Runnable() {
            @Override
            public void run() {
                if (visible && detectVolume != null) {
                    VolumeSlider volumeSliderChild = (VolumeSlider) layoutVolumes.getChildAt(0);

                    switch (volumeSliderChild.getTag().toString()) {
                        case "musicKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_MUSIC);
                            break;
                        case "alarmKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_ALARM);
                            break;
                        case "ringKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_RING);
                            break;
                        case "voiceCallKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_VOICE_CALL);
                            break;
                        case "notificationsKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_NOTIFICATION);
                            break;
                        case "systemKey":
                            incrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_SYSTEM);
                            break;
                    }
                    setSound();
                    detectVolume.postDelayed(this, 100);
                }
            }
        };

        // Mirror of the up runnable, stepping the first slider's seekbar by -1 every 100 ms while
        // the key is held and the panel is visible.
        detectVolumeChangeDown = new Runnable() {
            @Override
            public void run() {
                if (visible && detectVolume != null) {
                    VolumeSlider volumeSliderChild = (VolumeSlider) layoutVolumes.getChildAt(0);

                    switch (volumeSliderChild.getTag().toString()) {
                        case "musicKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_MUSIC);
                            break;
                        case "alarmKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_ALARM);
                            break;
                        case "ringKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_RING);
                            break;
                        case "voiceCallKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_VOICE_CALL);
                            break;
                        case "notificationsKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_NOTIFICATION);
                            break;
                        case "systemKey":
                            decrementBy(volumeSliderChild.getVolumeSeekBar(), AudioManager.STREAM_SYSTEM);
                            break;
                    }
                    setSound();
                    detectVolume.postDelayed(this, 100);
                }
            }
        };

        // The first levels and maxima are read here because setVolumes uses the maxima as each new
        // seekbar's range.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamMusicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamAlarmMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamRingMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        streamCallMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        streamNotifications = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        streamNotificationsMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        streamSystemMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        // Watches Settings.System and its descendants; each change calls setSound, which rereads
        // every stream level.
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, soundObserver);

        // Ringer mode broadcasts make RingerModeReceiver call setRingMode so the buttons follow
        // changes made anywhere.
        ringerModeReceiver = new RingerModeReceiver();
        ringerFilter = new IntentFilter();
        ringerFilter.setPriority(1000);
        ringerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ringerFilter.addAction("android.media.EXTRA_RINGER_MODE");
        context.registerReceiver(ringerModeReceiver, ringerFilter);


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        volumeSlider = inflater.inflate(R.layout.volumiui, null);
        // A touch that reaches the root while the panel is shown calls hideVolumeP, which
        // collapses an expanded panel or slides a compact one away. Returning false leaves the
        // event unconsumed.
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (clicked)
                    hideVolumeP();
                return false;
            }
        });

        // Theme colors are computed before any view is found, because the tinting calls below
        // parse these color strings.
        darkModeBoolean = preferences.getBoolean("darkModeBoolean", false);
        if (darkModeBoolean) {
            darkBgTransparencyKey = preferences.getInt("darkBgTransparencyKey", 0);
            darkBgKey = preferences.getInt("darkBgKey", getResources().getColor(R.color.dark_gray));

            darkAccentTransparencyKey = preferences.getInt("darkAccentTransparencyKey", 0);
            darkAccentKey = preferences.getInt("darkAccentKey", getResources().getColor(R.color.colorAccentDark));

            darkIconsTransparencyKey = preferences.getInt("darkIconsTransparencyKey", 0);
            darkIconsKey = preferences.getInt("darkIconsKey", getResources().getColor(R.color.settingsColorDark));

            darkMuteTransparencyKey = preferences.getInt("darkMuteTransparencyKey", 0);
            darkMuteKey = preferences.getInt("darkMuteKey", getResources().getColor(R.color.settingsColorLight));

            setColors(darkBgTransparencyKey, darkBgKey, darkAccentTransparencyKey, darkAccentKey, darkIconsTransparencyKey, darkIconsKey, darkMuteTransparencyKey, darkMuteKey);
        }
        else {
            lightBgTransparencyKey = preferences.getInt("lightBgTransparencyKey", 0);
            lightBgKey = preferences.getInt("lightBgKey", getResources().getColor(R.color.light_gray));

            lightAccentTransparencyKey = preferences.getInt("lightAccentTransparencyKey", 0);
            lightAccentKey = preferences.getInt("lightAccentKey", getResources().getColor(R.color.colorAccent));

            lightIconsTransparencyKey = preferences.getInt("lightIconsTransparencyKey", 0);
            lightIconsKey = preferences.getInt("lightIconsKey", getResources().getColor(R.color.settingsColorLight));

            lightMuteTransparencyKey = preferences.getInt("lightMuteTransparencyKey", 0);
            lightMuteKey = preferences.getInt("lightMuteKey", getResources().getColor(R.color.settingsColorDark));

            setColors(lightBgTransparencyKey, lightBgKey, lightAccentTransparencyKey, lightAccentKey, lightIconsTransparencyKey, lightIconsKey, lightMuteTransparencyKey, lightMuteKey);
        }

        background = (RelativeLayout) volumeSlider.findViewById(R.id.background);

        ringModeBackground = (RelativeLayout) volumeSlider.findViewById(R.id.ring_mode_background);
        ringModeBackground.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);

        background.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);

        volumeSliderLayout = (LinearLayout) volumeSlider.findViewById(R.id.volume_slider_layout);

        horizontalScroll = preferences.getBoolean(getResources().getString(R.string.horizontal_key), false);

        horizontalScrollView = (HorizontalScrollView) volumeSlider.findViewById(R.id.horizontal_scroll);
        // Returning true while not expanded consumes the touch, so the slider row can only be
        // scrolled in the expanded layout.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !expanded;
            }
        });
        layoutVolumes = (LinearLayout) volumeSlider.findViewById(R.id.layout_volumes);
        musicVisibility = preferences.getBoolean("musicKey_visibility", true);
        alarmVisibility = preferences.getBoolean("alarmKey_visibility", true);
        ringVisibility = preferences.getBoolean("ringKey_visibility", true);
        voiceCallVisibility = preferences.getBoolean("voiceCallKey_visibility", true);
        notificationsVisibility = preferences.getBoolean("notificationsKey_visibility", true);
        systemVisibility = preferences.getBoolean("systemKey_visibility", true);

        // The row is cleared before the sliders are added, so running init() again does not
        // duplicate them.
        layoutVolumes.removeAllViews();

        setVolumes(volume0 = preferences.getString("0", "musicKey"));
        setVolumes(volume1 = preferences.getString("1", "alarmKey"));
        setVolumes(volume2 = preferences.getString("2", "ringKey"));
        setVolumes(volume3 = preferences.getString("3", "voiceCallKey"));
        setVolumes(volume4 = preferences.getString("4", "notificationsKey"));
        setVolumes(volume5 = preferences.getString("5", "systemKey"));
        setSound();

        volumesCount = layoutVolumes.getChildCount();

        ringModeLayout = (RelativeLayout) volumeSlider.findViewById(R.id.ring_mode_layout);
        ringMode = (ImageView) volumeSlider.findViewById(R.id.ring_mode_icon);
        ringModeLayout.setOnClickListener(this);

        ringModeText = (TextView) volumeSlider.findViewById(R.id.ring_mode_text);

        dndLayout = (RelativeLayout) volumeSlider.findViewById(R.id.dnd_layout);
        dnd = (ImageView) volumeSlider.findViewById(R.id.dnd_icon);
        dndLayout.setOnClickListener(this);
        // A long press on the silent button works only when expanded and already in silent mode.
        // It hides the settings icon and widens the countdown row to maxWidth() slots, for example
        // 4 slots giving 4 * 48 + 3 * 8 = 216 dp.
        dndLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (expanded && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    settings.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250 * animationSpeed);
                    expandWidth(countdown, 250, maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()));
                }
                return true;
            }
        });
        dndText = (TextView) volumeSlider.findViewById(R.id.dnd_text);

        // shape, the accent pill, is built before the other drawables; setRingMode uses it for the
        // active button in compact mode.
        createShape();

        unselectedShape = new GradientDrawable();
        unselectedShape.setShape(GradientDrawable.RECTANGLE);
        // Eight radii are four x/y corner pairs, clockwise from top-left, so 24 dp on every corner
        // gives a pill-shaped grey background for an inactive button.
        unselectedShape.setCornerRadii(new float[] {(int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics())});
        unselectedShape.setColor(getResources().getColor(R.color.colorControlHighlight));

        ringModeExpanded = new GradientDrawable();
        ringModeExpanded.setShape(GradientDrawable.RECTANGLE);
        // Only the top-left corner is rounded, and dndExpanded rounds only the top-right, so the
        // two halves of the expanded button row form one rounded top edge.
        ringModeExpanded.setCornerRadii(new float[] {(int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), 0f, 0f, 0f, 0f, 0f, 0f});
        ringModeExpanded.setColor(Color.parseColor(accentColor));

        unselectedRingModeExpanded = new GradientDrawable();
        unselectedRingModeExpanded.setShape(GradientDrawable.RECTANGLE);
        unselectedRingModeExpanded.setCornerRadii(new float[] {(int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), 0f, 0f, 0f, 0f, 0f, 0f});
        unselectedRingModeExpanded.setColor(getResources().getColor(R.color.transparent));

        dndExpanded = new GradientDrawable();
        dndExpanded.setShape(GradientDrawable.RECTANGLE);
        dndExpanded.setCornerRadii(new float[] {0f, 0f, (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), 0f, 0f, 0f, 0f});
        dndExpanded.setColor(Color.parseColor(accentColor));

        unselectedDndExpanded = new GradientDrawable();
        unselectedDndExpanded.setShape(GradientDrawable.RECTANGLE);
        unselectedDndExpanded.setCornerRadii(new float[] {0f, 0f, (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("28dp", getResources().getDisplayMetrics()), 0f, 0f, 0f, 0f});
        unselectedDndExpanded.setColor(getResources().getColor(R.color.transparent));

        settings = (ImageView) volumeSlider.findViewById(R.id.volume_settings);
        settings.setOnClickListener(this);
        // A long press on settings opens the system sound settings in a new task; if no activity
        // handles it, the exception is dropped.
        settings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                }
                    return true;
            }
        });
        settings.setColorFilter(Color.parseColor(unselectedIconsColor));

        countdown = (RelativeLayout) volumeSlider.findViewById(R.id.countdown);
        countdownBar = (SeekBar) volumeSlider.findViewById(R.id.countdown_bar);
        countdownText = (TextView) volumeSlider.findViewById(R.id.countdown_text);

        // Countdown progress is in minutes, so 480 allows up to 8 hours. onProgressChanged
        // converts to seconds, for example 90 becomes setTime(5400), shown as "01:30:00".
        countdownBar.setMax(480);

        countdownBarLayerDrawable = (LayerDrawable) countdownBar.getProgressDrawable();
        countdownBarLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
        countdownBar.getThumb().setColorFilter(Color.parseColor(selectedIconsColor), PorterDuff.Mode.MULTIPLY);
        countdownText.setTextColor(Color.parseColor(selectedIconsColor));

        countdownBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                countdownText.setText(setTime(i * 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A running timer is cancelled only when the bar is above 0 as dragging starts.
                if (seekBar.getProgress() > 0) {
                    countdownTimer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Releasing the bar starts a timer of progress * 60000 ms that ticks each second.
                // For example, 90 minutes with 30 s gone gives i = 5,370,000, so the bar shows 89
                // and the text "01:29:30". At 0 the timer has no length, and onFinish runs at
                // once.
                countdownTimer = new CountDownTimer(seekBar.getProgress() * 60000, 1000) {
                    @Override
                    public void onTick(long i) {
                        // The countdown only runs while the phone stays silent; if the ringer mode
                        // has changed on a tick, the timer cancels itself and onFinish does not
                        // run.
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            countdownBar.setProgress((int) i / 60000);
                            countdownText.setText(setTime((int) i / 1000));
                        } else {
                            countdownTimer.cancel();
                        }
                    }
                    @Override
                    public void onFinish() {
                        // When the time is up, silent is switched to vibrate.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                };
                countdownTimer.start();
            }
        });


        // Draws the ring and silent buttons for the current mode, then applies the background tint
        // to both panels.
        setRingMode();
        ringModeBackground.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
        background.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);

        // The panel window spans the full width and is 376 dp tall. FLAG_NOT_FOCUSABLE leaves keys
        // and the IME with the app below, and FLAG_WATCH_OUTSIDE_TOUCH delivers outside touches to
        // the root's listener. The type is overwritten below by API level.
        volumeSliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) DimensionConverter.stringToDimension("376dp", getResources().getDisplayMetrics()),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The swipe strip is 12 dp wide and full height; Wave widens it to full width only while a
        // drag is under way.
        swipeParams = new WindowManager.LayoutParams(
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        swipeParams.x = 0;
        swipeParams.y = 0;

        // Puts the panel one screen width off the chosen side so it starts hidden.
        position();

        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
        // Above API 25 apps must use TYPE_APPLICATION_OVERLAY for overlay windows, and older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        } else {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }

        callReceiver = new CallReceiver();
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction("android.intent.action.PHONE_STATE");
        callFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(callReceiver, callFilter);

        swipeBoolean = preferences.getBoolean("swipeKey", true);
        // The Wave constructor tints its icon with accentColor, so it has to run after setColors.
        // The strip object always exists, but it is only attached when the swipe option is on.
        swipe = new Wave(this);
        if (swipeBoolean) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            } else {
                swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }

        // Dark Mode
        darkModeBoolean = preferences.getBoolean("darkModeBoolean", false);

        theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);

        // Only on API 25 and below does this re-add the panel window on screen events: as
        // TYPE_PHONE when unlocked, or as TYPE_SYSTEM_ERROR when the keyguard is up and the lock
        // screen option is on. On newer versions it does nothing.
        screenOnOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (strAction.equals(Intent.ACTION_USER_PRESENT) || strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    if (!myKM.inKeyguardRestrictedInputMode()) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                windowManager.removeViewImmediate(volumeSlider);
                                volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                                windowManager.addView(volumeSlider, volumeSliderParams);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && lockscreenBoolean) {
                            windowManager.removeViewImmediate(volumeSlider);
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            windowManager.addView(volumeSlider, volumeSliderParams);
                        }
                    }
                }
            }
        };
        // Registered on the application context, so it has to be unregistered on that same
        // context, as onConfigurationChanged and onDestroy do.
        getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);
    }

    /**
     * Created when the field is initialized, before onCreate, so init() can register it. Its
     * handler belongs to the thread that built the service, and any exception from setSound is
     * dropped.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Builds each color as "#" + an alpha part from R.array.transparency at the given index + six
     * hex digits for RGB; the int's own alpha is dropped. For example, 0xFF123456 formats as
     * "#123456", and splitting at "#" and taking index 1 gives "123456". An index outside the
     * array throws.
     */
    public void setColors(int bgTransparencyKey, int bgKey, int accentTransparencyKey, int accentKey, int iconsTransparencyKey, int iconsKey, int muteTransparencyKey, int muteKey) {
        backgroundColor = "#" + getResources().getStringArray(R.array.transparency)[bgTransparencyKey] + String.format("#%06X", (0xFFFFFF & bgKey)).split("#")[1];

        selectedIconsColor = "#" + getResources().getStringArray(R.array.transparency)[iconsTransparencyKey] + String.format("#%06X", (0xFFFFFF & iconsKey)).split("#")[1];
        unselectedIconsColor =  "#" + getResources().getStringArray(R.array.transparency)[muteTransparencyKey] + String.format("#%06X", (0xFFFFFF & muteKey)).split("#")[1];

        accentColor =  "#" + getResources().getStringArray(R.array.transparency)[accentTransparencyKey] + String.format("#%06X", (0xFFFFFF & accentKey)).split("#")[1];
    }

    /**
     * Formats seconds as hh:mm:ss. For example, 3725 gives hr 1, rem 125, mn 2 and sec 5, so
     * "01:02:05". Hours are not wrapped, so 90000 shows as "25:00:00".
     */
    public String setTime(int seconds) {
        int hr = seconds / 3600;
        int rem = seconds % 3600;
        int mn = rem / 60;
        int sec = seconds % 60;
        return String.format("%02d:%02d:%02d", hr, mn, sec);
    }

    /**
     * Always closes the countdown row. The bar and text are reset only when a timer has been
     * created at some point, since countdownTimer starts as null.
     */
    public void cancelCountDown() {
        hideCountDown();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownBar.setProgress(0);
            countdownText.setText("");
        }
    }

    /**
     * Scales the settings icon back to full size and animates the countdown row to 0 width.
     */
    public void hideCountDown() {
        settings.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250 * animationSpeed);
        collapseWidth(countdown, 250, 0);
    }

    /**
     * Number of 48 dp slots across the expanded layout: the slider count when it is 4 or less,
     * otherwise 4 with horizontal scroll on or the full count with it off. For example, 6 sliders
     * give 4 with scroll and 6 without.
     */
    public int maxWidth() {
        int width = volumesCount;
        if (volumesCount <= 4)
            width = volumesCount;
        else if (horizontalScroll)
            width = 4;
        else
            width = volumesCount;

        return width;
    }

    /**
     * Steps the seekbar first and then writes its progress to the stream, so the slider's value is
     * what sets the volume.
     */
    public void incrementBy(VerticalSeekBar seekBar, int stream) {
        seekBar.incrementProgressBy(1);
        audioManager.setStreamVolume(stream, seekBar.getProgress(), 0);
    }

    public void decrementBy(VerticalSeekBar seekBar, int stream) {
        seekBar.incrementProgressBy(-1);
        audioManager.setStreamVolume(stream, seekBar.getProgress(), 0);
    }

    /**
     * Puts the hidden panel one screen width off to the chosen side, with y from positionInt, and
     * sets matching gravity for the panel, the strip and the slider layout. An unknown side value
     * leaves all of them unchanged.
     */
    public void position() {
        sideString = preferences.getString("side", "right");
        positionInt = preferences.getInt("positionInt", 0);
        switch (sideString) {
            case "left":
                startPoint = 0;
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                volumeSliderLayout.setGravity(Gravity.START);

                volumeSliderParams.x = -width();
                volumeSliderParams.y = positionInt;
                break;
            case "right":
                startPoint = width();
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                volumeSliderLayout.setGravity(Gravity.END);

                volumeSliderParams.x = width();
                volumeSliderParams.y = positionInt;
                break;
        }
    }

    /**
     * Restores compact-mode gravity after expandedPosition centered the window; x and y are left
     * as they are.
     */
    public void collapsePosition() {
        sideString = preferences.getString("side", "right");
        positionInt = preferences.getInt("positionInt", 50);
        switch (sideString) {
            case "left":
                startPoint = 0;
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                volumeSliderLayout.setGravity(Gravity.START);
                break;
            case "right":
                startPoint = width();
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                volumeSliderLayout.setGravity(Gravity.END);
                break;
        }
    }

    /**
     * Centers the panel window on screen for the expanded layout. Only the left side also sets the
     * strip's gravity.
     */
    public void expandedPosition() {
        sideString = preferences.getString("side", "right");
        positionInt = preferences.getInt("positionInt", 50);
        switch (sideString) {
            case "left":
                volumeSliderParams.gravity = Gravity.CENTER;
                swipeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                break;
            case "right":
                volumeSliderParams.gravity = Gravity.CENTER;
                break;
        }
    }

    /**
     * Adds one slider for a stream key when that stream's visibility is on, and ignores unknown
     * keys. If the same key appears twice, two sliders are added and the field points to the later
     * one.
     */
    public void setVolumes (String volume) {
        if (volume.equals("musicKey")) {
            if (musicVisibility) {
                mediaSlider = new VolumeSlider(context);
                mediaSlider.setTag(volume);
                mediaSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_music));
                listenChange(mediaSlider, AudioManager.STREAM_MUSIC, streamMusicMax);
                layoutVolumes.addView(mediaSlider);
            }
        }
        else if (volume.equals("alarmKey")) {
            if (alarmVisibility) {
                alarmSlider = new VolumeSlider(context);
                alarmSlider.setTag(volume);
                alarmSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_alarm));
                listenChange(alarmSlider, AudioManager.STREAM_ALARM, streamAlarmMax);
                layoutVolumes.addView(alarmSlider);
                }
        }
        else if (volume.equals("ringKey")) {
            if (ringVisibility) {
                ringSlider = new VolumeSlider(context);
                ringSlider.setTag(volume);
                ringSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_vibrate));
                listenChange(ringSlider, AudioManager.STREAM_RING, streamRingMax);
                layoutVolumes.addView(ringSlider);
            }
        }
        else if (volume.equals("voiceCallKey")) {
            if (voiceCallVisibility) {
                voiceCallSlider = new VolumeSlider(context);
                voiceCallSlider.setTag(volume);
                voiceCallSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_phone));
                listenChange(voiceCallSlider, AudioManager.STREAM_VOICE_CALL, streamCallMax);
                layoutVolumes.addView(voiceCallSlider);
            }
        }
        else if (volume.equals("notificationsKey")) {
            if (notificationsVisibility) {
                notificationsSlider = new VolumeSlider(context);
                notificationsSlider.setTag(volume);
                notificationsSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_notifications));
                listenChange(notificationsSlider, AudioManager.STREAM_NOTIFICATION, streamNotificationsMax);
                layoutVolumes.addView(notificationsSlider);
            }
        }
        else if (volume.equals("systemKey")) {
            if (systemVisibility) {
                systemSlider = new VolumeSlider(context);
                systemSlider.setTag(volume);
                systemSlider.setVolumeIcon(getResources().getDrawable(R.drawable.ic_settings));
                listenChange(systemSlider, AudioManager.STREAM_SYSTEM, streamSystemMax);
                layoutVolumes.addView(systemSlider);
            }
        }
    }

    /**
     * Sets the seekbar range to the stream maximum and tints the icon by level: with max 15, 15 /
     * 10 = 1, so levels 0 and 1 use the muted color and 2 or more the selected one.
     */
    public void listenChange(final VolumeSlider volumeSlider, final int streamType, int streamMax) {
        volumeSlider.getVolumeSeekBar().setMax(streamMax);
        if (darkModeBoolean) {
            setColors(darkBgTransparencyKey, darkBgKey, darkAccentTransparencyKey, darkAccentKey, darkIconsTransparencyKey, darkIconsKey, darkMuteTransparencyKey, darkMuteKey);
        } else {
            setColors(lightBgTransparencyKey, lightBgKey, lightAccentTransparencyKey, lightAccentKey, lightIconsTransparencyKey, lightIconsKey, lightMuteTransparencyKey, lightMuteKey);
        }
        if (volumeSlider.getVolumeSeekBar().getProgress() > streamMax / 10)
            volumeSlider.getVolumeIcon().setColorFilter(Color.parseColor(selectedIconsColor));
        else
            volumeSlider.getVolumeIcon().setColorFilter(Color.parseColor(unselectedIconsColor));

        // Every progress change is written to the stream with FLAG_REMOVE_SOUND_AND_VIBRATE,
        // whether or not it came from the user. Colors are recomputed each time, so a theme change
        // made since the last call is picked up.
        volumeSlider.getVolumeSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                audioManager.setStreamVolume(streamType, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (darkModeBoolean) {
                    setColors(darkBgTransparencyKey, darkBgKey, darkAccentTransparencyKey, darkAccentKey, darkIconsTransparencyKey, darkIconsKey, darkMuteTransparencyKey, darkMuteKey);
                } else {
                    setColors(lightBgTransparencyKey, lightBgKey, lightAccentTransparencyKey, lightAccentKey, lightIconsTransparencyKey, lightIconsKey, lightMuteTransparencyKey, lightMuteKey);
                }
                if (value > streamMax / 10)
                    volumeSlider.getVolumeIcon().setColorFilter(Color.parseColor(selectedIconsColor));
                else
                    volumeSlider.getVolumeIcon().setColorFilter(Color.parseColor(unselectedIconsColor));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeSlider.getVolumeSeekBar().setOnTouchListener(new VerticalProgressListener());
    }

    /**
     * While a finger is on a slider, the auto-hide is cancelled, and it is re-armed for 5 s when
     * the finger lifts. Down, move and up return false so the seekbar still handles them; any
     * other action returns true and is consumed here.
     */
    class VerticalProgressListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    horizontalScrollView.requestDisallowInterceptTouchEvent(false);
                    detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    horizontalScrollView.requestDisallowInterceptTouchEvent(false);
                    return false;
                case MotionEvent.ACTION_UP:
                    horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                    detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                    return false;
            }
            return true;
        }
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and takes darkness as 1 minus the
     * result divided by 255. For example, pure red gives 0.701, which is dark, and grey 128 gives
     * about 0.498, which is light.
     */
    public boolean isColorDark(int color){
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    /**
     * Returns the stored width in portrait and the stored height in any other orientation.
     */
    public int width() {
        int width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = this.width;
        } else {
            width = this.height;
        }
        return width;
    }

    /**
     * Animates the view's layout height from its current measured height to the target, calling
     * requestLayout each frame. It makes the view visible first, picks the interpolator from
     * animationExpandString (an unknown string keeps ValueAnimator's default), and multiplies the
     * duration by animationSpeed.
     */
    public void expandHeight(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        switch (animationExpandString) {
            case "accelerate":
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            case "decelerate":
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            case "linear":
                valueAnimator.setInterpolator(new LinearInterpolator());
                break;
            case "accelerate_decelerate":
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "anticipate":
                valueAnimator.setInterpolator(new AnticipateInterpolator());
                break;
            case "overshoot":
                valueAnimator.setInterpolator(new OvershootInterpolator());
                break;
            case "anticipate_overshoot":
                valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
        }
        valueAnimator.setDuration(duration * animationSpeed);
        valueAnimator.start();
    }

    /**
     * Same as expandHeight but leaves visibility alone, so a view shrunk to 0 stays VISIBLE with
     * no height.
     */
    public void collapseHeight(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        switch (animationExpandString) {
            case "accelerate":
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            case "decelerate":
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            case "linear":
                valueAnimator.setInterpolator(new LinearInterpolator());
                break;
            case "accelerate_decelerate":
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "anticipate":
                valueAnimator.setInterpolator(new AnticipateInterpolator());
                break;
            case "overshoot":
                valueAnimator.setInterpolator(new OvershootInterpolator());
                break;
            case "anticipate_overshoot":
                valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
        }
        valueAnimator.setDuration(duration * animationSpeed);
        valueAnimator.start();
    }

    /**
     * Width version of expandHeight: the view is made visible and its layout width animated to the
     * target.
     */
    public void expandWidth(final View v, int duration, int targetWidth) {
        int prevWidth  = v.getWidth();
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        switch (animationExpandString) {
            case "accelerate":
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            case "decelerate":
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            case "linear":
                valueAnimator.setInterpolator(new LinearInterpolator());
                break;
            case "accelerate_decelerate":
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "anticipate":
                valueAnimator.setInterpolator(new AnticipateInterpolator());
                break;
            case "overshoot":
                valueAnimator.setInterpolator(new OvershootInterpolator());
                break;
            case "anticipate_overshoot":
                valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
        }
        valueAnimator.setDuration(duration * animationSpeed);
        valueAnimator.start();
    }

    /**
     * Width version of collapseHeight, used to shrink buttons and the countdown row, down to 0
     * when they are hidden.
     */
    public void collapseWidth(final View v, int duration, int targetWidth) {
        int prevWidth  = v.getWidth();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        switch (animationExpandString) {
            case "accelerate":
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            case "decelerate":
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            case "linear":
                valueAnimator.setInterpolator(new LinearInterpolator());
                break;
            case "accelerate_decelerate":
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "anticipate":
                valueAnimator.setInterpolator(new AnticipateInterpolator());
                break;
            case "overshoot":
                valueAnimator.setInterpolator(new OvershootInterpolator());
                break;
            case "anticipate_overshoot":
                valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
        }
        valueAnimator.setDuration(duration * animationSpeed);
        valueAnimator.start();
    }

    @Override
    public void onClick(View view) {
        // The settings button toggles the expanded layout: if already expanded it collapses
        // through hideVolumeP, otherwise it opens the layout below.
        switch (view.getId()) {
            case R.id.volume_settings:
                if (expanded) {
                    hideVolumeP();
                } else {
                    expanded = true;
                    volumeSliderLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));

                    // If a countdown is still running from an earlier expand, its row opens again
                    // in place of the settings icon.
                    if (countdownBar.getProgress() > 0) {
                        settings.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250 * animationSpeed);
                        expandWidth(countdown, 250, maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()));
                    }

                    // No auto-hide runs while expanded; the collapse path in hideVolumeP re-arms
                    // it.
                    detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);

                    expandedPosition();
                    if (volumeSlider.getWindowToken() != null)
                        windowManager.updateViewLayout(volumeSlider, volumeSliderParams);

                    // Expanded width is 32 dp of padding plus the slots and gaps. For example, 4
                    // slots give 32 + 4 * 48 + 3 * 8 = 248 dp, and the ring and silent buttons
                    // each get half of that, 124 dp. Each dp value is converted to whole pixels on
                    // its own before the sum.
                    expandWidth(background, 250, (int) DimensionConverter.stringToDimension("32dp", getResources().getDisplayMetrics()) + maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()));
                    expandHeight(background, 250, (int) DimensionConverter.stringToDimension("240dp", getResources().getDisplayMetrics()));

                    expandWidth(ringModeBackground, 250, (int) DimensionConverter.stringToDimension("32dp", getResources().getDisplayMetrics()) + maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()));
                    expandHeight(ringModeBackground, 250, (int) DimensionConverter.stringToDimension("112dp", getResources().getDisplayMetrics()));

                    expandWidth(ringModeLayout, 250, (((int) DimensionConverter.stringToDimension("32dp", getResources().getDisplayMetrics()) + maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()))) / 2);
                    expandHeight(ringModeLayout, 250, (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics()));

                    expandWidth(dndLayout, 250, (((int) DimensionConverter.stringToDimension("32dp", getResources().getDisplayMetrics()) + maxWidth() * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()) + (maxWidth() - 1) * (int) DimensionConverter.stringToDimension("8dp", getResources().getDisplayMetrics()))) / 2);
                    expandHeight(dndLayout, 250, (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics()));

                    setRingMode();

                    background.setPadding((int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()), 0, (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()), 0);
                    ringModeBackground.setPadding(0, 0, 0, 0);
                }
                break;
            // Each press restarts the 5 s auto-hide. Normal switches to vibrate after saving the
            // ring volume; vibrate switches back to normal and restores that volume if it was
            // above 0. In silent mode this button does nothing.
            case R.id.ring_mode_layout:
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    cancelCountDown();
                    lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    cancelCountDown();
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    if (lastRingVolume > 0)
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                }
                break;
            // Silent switches to vibrate and cancels any countdown; normal and vibrate both switch
            // straight to silent. Each press restarts the 5 s auto-hide.
            case R.id.dnd_layout:
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    cancelCountDown();
                } else
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
        }
    }

    /**
     * Edge strip that draws two curves bulging from startPoint toward the finger, with a volume
     * icon, and opens the panel by how far the drag goes. During a drag its window is widened to
     * full width so the curves can be drawn; after lift it shrinks back to 12 dp.
     */
    public class Wave extends View {

        Path topWave, bottomWave;
        Paint paint, bitmapPaint;
        Drawable icon;
        float touchX, touchY;

        Handler handler;
        Runnable hideWindow;

        /**
         * Both paints start transparent, so nothing shows until a touch begins.
         */
        public Wave(Context context) {
            super(context);
            topWave = new Path();
            bottomWave = new Path();
            paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            icon = getResources().getDrawable(R.drawable.ic_volume_24dp);
            icon.setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
            bitmapPaint = new Paint();
            bitmapPaint.setColor(Color.TRANSPARENT);
        }

        /**
         * The icon sits 100 px inward of the finger, beside the bulge, and 36 px above it. It is
         * turned into a bitmap on every draw.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(topWave, paint);
            canvas.drawPath(bottomWave, paint);
            switch (sideString) {
                case "left":
                    canvas.drawBitmap(drawableToBitmap(icon), touchX - 100, touchY - 36, bitmapPaint);
                    break;
                case "right":
                    canvas.drawBitmap(drawableToBitmap(icon), touchX + 100, touchY - 36, bitmapPaint);
                    break;
            }
            paint.setAntiAlias(true);
        }

        /**
         * Uses raw screen coordinates, so the thresholds in leftMove and rightMove are distances
         * from the screen edge. It always returns true so the move and up events keep coming.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getRawX();
            touchY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // At touch-down the bulge takes the panel background color at alpha 125 of
                    // 255, and the icon is drawn in white.
                    paint.setColor(Color.parseColor(backgroundColor));
                    paint.setAlpha(125);
                    bitmapPaint.setColor(Color.WHITE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each curve runs from the edge 500 px above or below the finger to a point 50
                    // px to the right of the finger, then straight back to the edge at finger
                    // height and closes, so the two meet at the finger.
                    topWave.reset();
                    topWave.moveTo(startPoint, touchY - 500);
                    topWave.cubicTo(startPoint, touchY - 150, touchX + 50, touchY - 150, touchX + 50, touchY);
                    topWave.lineTo(startPoint, touchY);
                    topWave.close();
                    bottomWave.reset();
                    bottomWave.moveTo(startPoint, touchY + 500);
                    bottomWave.cubicTo(startPoint, touchY + 150, touchX + 50, touchY + 150, touchX + 50, touchY);
                    bottomWave.lineTo(startPoint, touchY);
                    bottomWave.close();

                    // Widens the strip window to full width so the curves are not clipped at 12
                    // dp.
                    swipeParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    if (swipe != null)
                        windowManager.updateViewLayout(swipe, swipeParams);
                    switch (sideString) {
                        case "left":
                            leftMove();
                            break;
                        case "right":
                            rightMove();
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    hideWave();
                    switch (sideString) {
                        case "left":
                            leftUp();
                            break;
                        case "right":
                            rightUp();
                            break;
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /**
         * Distances from the left edge: under 200 px the bulge stays faint, from 200 to 400 px it
         * turns opaque and vibrates 50 ms on each move event if enabled, and at 400 px or more it
         * clears the wave and opens the panel once. For example, a drag to x = 450 opens it.
         */
        public void leftMove() {
            if (touchX < 200) {
                paint.setColor(Color.parseColor(backgroundColor));
                paint.setAlpha(125);
            } else if (touchX < 400) {
                paint.setColor(Color.parseColor(backgroundColor));
                paint.setAlpha(255);
                if (vibrationBoolean)
                    vibrator.vibrate(50);
            } else {
                if (!visible) {
                    topWave.reset();
                    bottomWave.reset();
                    paint.setColor(Color.TRANSPARENT);
                    bitmapPaint.setColor(Color.TRANSPARENT);
                    showVolumeP();
                }
            }
        }

        /**
         * Mirror of leftMove measured back from startPoint. For example, with startPoint 1080, x
         * under 680 opens the panel, 680 to 879 is opaque, and 880 or more is faint.
         */
        public void rightMove() {
            if (touchX < startPoint - 400) {
                if (!visible) {
                    topWave.reset();
                    bottomWave.reset();
                    paint.setColor(Color.TRANSPARENT);
                    bitmapPaint.setColor(Color.TRANSPARENT);
                    showVolumeP();
                }
            } else if (touchX < startPoint - 200) {
                paint.setColor(Color.parseColor(backgroundColor));
                paint.setAlpha(255);
                if (vibrationBoolean)
                    vibrator.vibrate(50);
            } else {
                paint.setColor(Color.parseColor(backgroundColor));
                paint.setAlpha(125);
            }
        }

        /**
         * Lifting at 200 px or more from the left edge opens the panel, even short of the 400 px
         * that opens it mid-drag; under 200 px cancels.
         */
        public void leftUp() {
            if (touchX >= 200) {
                showVolumeP();
                if (vibrationBoolean)
                    vibrator.vibrate(50);
            }
        }

        /**
         * Lifting at least 200 px in from startPoint opens the panel.
         */
        public void rightUp() {
            if (touchX <= startPoint - 200) {
                showVolumeP();
                if (vibrationBoolean)
                    vibrator.vibrate(50);
            }
        }

        /**
         * Clears the curves at once but shrinks the window back to 12 dp only after 250 ms.
         */
        public void hideWave() {
            topWave.reset();
            bottomWave.reset();
            paint.setColor(Color.TRANSPARENT);
            bitmapPaint.setColor(Color.TRANSPARENT);

            handler = new Handler();
            hideWindow = new Runnable() {
                @Override
                public void run() {
                    swipeParams.width = (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics());
                    if (swipe != null)
                        windowManager.updateViewLayout(swipe, swipeParams);
                }
            };
            handler.postDelayed(hideWindow, 250);
        }

        /**
         * A BitmapDrawable hands back its own bitmap; any other drawable is drawn at its intrinsic
         * size into a new ARGB_8888 bitmap.
         */
        public Bitmap drawableToBitmap(Drawable drawable) {

            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    /**
     * Animates only volumeSliderParams.x, whichever view is passed, and updates the window layout
     * each frame while the view is attached. The "y" holder stays at 0 and is never read. The
     * interpolator comes from animationPlayString.
     */
    public void animate(View view, int start, int end, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", start, end),
                PropertyValuesHolder.ofInt("y", 0, 0));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                volumeSliderParams.x = ((Integer) valueAnimator.getAnimatedValue("x"));
                if (view.getWindowToken() != null)
                    windowManager.updateViewLayout(view, volumeSliderParams);
            }
        });
        switch (animationPlayString) {
            case "accelerate":
                valueAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            case "decelerate":
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            case "linear":
                valueAnimator.setInterpolator(new LinearInterpolator());
                break;
            case "accelerate_decelerate":
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "anticipate":
                valueAnimator.setInterpolator(new AnticipateInterpolator());
                break;
            case "overshoot":
                valueAnimator.setInterpolator(new OvershootInterpolator());
                break;
            case "anticipate_overshoot":
                valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
        }
        valueAnimator.setDuration(duration * animationSpeed);
        valueAnimator.start();
    }

    /**
     * Builds a fresh accent pill each call; setRingMode calls it again in vibrate mode so the pill
     * has the current accent color.
     */
    public void createShape() {
        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[] {(int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int)DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics())});
        shape.setColor(Color.parseColor(accentColor));
    }

    /**
     * Rereads every stream's level and maximum and pushes them to each slider that exists.
     */
    public void setSound() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamMusicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamAlarmMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamRingMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        streamCallMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        streamNotifications = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        streamNotificationsMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        streamSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        streamSystemMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        notNullSlider(mediaSlider, streamMusic, streamMusicMax);
        notNullSlider(alarmSlider, streamAlarm, streamAlarmMax);
        notNullSlider(ringSlider, streamRing, streamRingMax);
        notNullSlider(voiceCallSlider, streamCall, streamCallMax);
        notNullSlider(notificationsSlider, streamNotifications, streamNotificationsMax);
        notNullSlider(systemSlider, streamSystem, streamSystemMax);
    }

    /**
     * Sliders that were never built are skipped. The maximum is set before the progress so the new
     * level is applied against the current range.
     */
    public void notNullSlider(VolumeSlider volumeSlider, int progress, int max) {
        if (volumeSlider != null) {
            volumeSlider.getVolumeSeekBar().setMax(max);
            volumeSlider.getVolumeSeekBar().setProgress(progress);
        }
    }

    /**
     * In compact mode only the active mode's button is shown at 48 dp and the other shrinks to 0
     * over 50 * animationSpeed ms: normal uses the grey pill, while vibrate and silent use the
     * accent pill. When expanded, both halves stay and the active one gets the accent
     * half-background and selected colors. Any other mode value changes nothing.
     */
    public void setRingMode() {
        int ringModeKey = audioManager.getRingerMode();
        switch (ringModeKey) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (expanded) {
                    ringModeLayout.setBackground(unselectedRingModeExpanded);
                    dndLayout.setBackground(unselectedDndExpanded);
                    ringMode.setColorFilter(Color.parseColor(unselectedIconsColor));
                    ringModeText.setTextColor(Color.parseColor(unselectedIconsColor));
                    dnd.setColorFilter(Color.parseColor(unselectedIconsColor));
                    dndText.setTextColor(Color.parseColor(unselectedIconsColor));
                } else {
                    ringModeLayout.setBackground(unselectedShape);
                    expandWidth(ringModeLayout, 50, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
                    collapseWidth(dndLayout, 50, (int) DimensionConverter.stringToDimension("0dp", getResources().getDisplayMetrics()));
                    ringMode.setColorFilter(Color.parseColor(unselectedIconsColor));
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (expanded) {
                    ringModeLayout.setBackground(ringModeExpanded);
                    ringMode.setColorFilter(Color.parseColor(selectedIconsColor));
                    ringModeText.setTextColor(Color.parseColor(selectedIconsColor));
                    dndLayout.setBackground(unselectedDndExpanded);
                    dnd.setColorFilter(Color.parseColor(unselectedIconsColor));
                    dndText.setTextColor(Color.parseColor(unselectedIconsColor));
                } else {
                    createShape();
                    ringModeLayout.setBackground(shape);
                    expandWidth(ringModeLayout, 50, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
                    collapseWidth(dndLayout, 50, (int) DimensionConverter.stringToDimension("0dp", getResources().getDisplayMetrics()));
                    ringMode.setColorFilter(Color.parseColor(selectedIconsColor));
                    ringModeText.setTextColor(Color.parseColor(selectedIconsColor));
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                if (expanded) {
                    ringModeLayout.setBackground(unselectedRingModeExpanded);
                    ringMode.setColorFilter(Color.parseColor(unselectedIconsColor));
                    ringModeText.setTextColor(Color.parseColor(unselectedIconsColor));
                    dndLayout.setBackground(dndExpanded);
                } else {
                    dndLayout.setBackground(shape);
                    collapseWidth(ringModeLayout, 50, (int) DimensionConverter.stringToDimension("0dp", getResources().getDisplayMetrics()));
                    expandWidth(dndLayout, 50, (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
                }
                // In silent mode the silent icon and label take the selected color in both
                // layouts.
                dnd.setColorFilter(Color.parseColor(selectedIconsColor));
                dndText.setTextColor(Color.parseColor(selectedIconsColor));
                break;
        }
    }

    /**
     * Redraws the ring and silent buttons on each ringer mode broadcast; any exception is dropped.
     */
    class RingerModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setRingMode();
            } catch (Exception e) {
            }
        }
    }

    /**
     * callBoolean is true from an incoming ring or an outgoing call until that call ends or is
     * missed. Answering leaves it true, so volume keys keep passing through for the whole call.
     */
    public class CallReceiver extends PhoneCallReceiver {
        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start){
            callBoolean = true;
        }
        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start){}
        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
            callBoolean =false;
        }
        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start){
            callBoolean = true;
        }
        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
            callBoolean = false;
        }
        @Override
        protected void onMissedCall(Context ctx, String number, Date start){
            callBoolean =false;
        }
    }

    /**
     * Removes the notification and both windows, checking each window is still attached, then
     * unregisters every receiver and the observer on the context each was registered with, and
     * clears any pending key repeat.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        stopForeground(true);
        unregisterReceiver(broadcastReceiver);
        if (volumeSlider.getWindowToken() != null)
            windowManager.removeView(volumeSlider);
        if (swipe.getWindowToken() != null)
            windowManager.removeView(swipe);
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        getContentResolver().unregisterContentObserver(soundObserver);
        context.unregisterReceiver(ringerModeReceiver);
        context.unregisterReceiver(callReceiver);
        if (detectVolume != null)
            detectVolume.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
