/*
 * Runs an accessibility service that takes over the hardware volume keys and shows a floating
 * volume panel in an overlay window. init builds the panel off-screen, wires seek bars for music,
 * ring, alarm and call volume, and registers settings observers and a call receiver. onKeyEvent
 * steps the music volume and shows the panel, and a shared handler hides it five seconds after the
 * last input. Window-state events check the foreground package against a stored blacklist, and the
 * call receiver flags active calls; either flag lets key presses reach the system unchanged. A
 * configuration change tears the panel down and runs init again, so every object init creates must
 * be rebuilt there.
 */
package com.pro.volumiui;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Set;

/**
 * Keeps all panel views and audio state in fields because the key, click, observer, animator and
 * runnable callbacks all read and write the same values.
 */
public class VoluMIUIService extends AccessibilityService implements View.OnClickListener {
    /**
     * Name of the private preferences file that init opens; colors, panel position and the
     * blacklist set are read from it.
     */
    final String VOLUME_PREFERENCES = "VolumePPreference";
    /**
     * True from showVolumeP until hideVolumeP. While it is false the hold-to-repeat runnables do
     * nothing, and hideVolumeP returns without animating.
     */
    boolean visible;
    /**
     * Marks that the slide-in has already played for the current showing, so further key presses
     * while the panel is open do not restart the animation.
     */
    boolean clicked;
    /**
     * Set by CallReceiver while a call rings or is in progress; while it is true the volume keys
     * go to the system.
     */
    boolean callBoolean;

    /**
     * Result of the last blacklist check in onAccessibilityEvent. It changes only when a window
     * change resolves to an activity, so it follows the last foreground activity's package.
     */
    boolean blacklist;

    Context context;

    WindowManager windowManager;
    LayoutInflater inflater;
    WindowManager.LayoutParams volumeSliderParams;
    View volumeSlider;
    LinearLayout volumeSliderLayout;
    RelativeLayout ringModeLayout;
    LinearLayout ringModeLayoutExpanded;
    TextView ringModeExpanded;
    TextView dndExpanded;
    ImageButton ringMode;
    RelativeLayout background;
    LinearLayout.LayoutParams layoutParams;
    VerticalSeekBar volumeMedia;
    ImageButton media;
    RelativeLayout ringLayout;
    VerticalSeekBar volumeRing;
    ImageButton ring;
    RelativeLayout alarmLayout;
    VerticalSeekBar volumeAlarm;
    ImageButton alarm;
    RelativeLayout callLayout;
    VerticalSeekBar volumeCall;
    ImageButton call;
    ImageButton settings;
    ImageButton settingsExpanded;

    String position;
    int backgroundColorKey;
    int accentColorKey;
    LayerDrawable mediaLayerDrawable;
    LayerDrawable ringLayerDrawable;
    LayerDrawable alarmLayerDrawable;
    LayerDrawable callLayerDrawable;

    int streamMusic;
    int streamAlarm;
    int streamRing;
    int streamCall;
    /**
     * Ring volume saved when the ring-mode button leaves normal mode and restored when the cycle
     * comes back to normal. As a field it starts at 0 until the cycle first leaves normal.
     */
    int lastRingVolume;
    /**
     * Music stream maximum, read again on every key event; both the single key step and the repeat
     * step are a tenth of it.
     */
    int streamVolumeMax;

    AudioManager audioManager;

    /**
     * Created fresh on each volume-key press and set to null on release or on another key; the
     * repeat runnables stop re-posting once it is null.
     */
    Handler detectVolume;
    /**
     * Drives the five-second auto-hide. Every user action removes the pending hide and posts a new
     * one, so the panel closes five seconds after the last input.
     */
    Handler detectVolumeChange;
    Runnable detectVolumeChangeRunnable;
    Runnable detectVolumeChangeUp;
    Runnable detectVolumeChangeDown;

    SharedPreferences preferences;
    Set<String> stringSetBlacklist;
    String[] stringsBlacklist;

    CallReceiver callReceiver;

    NotificationManager notificationManager;
    Notification notification;
    NotificationChannel notificationChannel;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Only window-state changes are requested, which onAccessibilityEvent uses to find the
        // foreground activity; the key-event filter flag is what lets onKeyEvent receive and
        // consume the volume keys.
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        config.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(config);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The blacklist is read from preferences on every event, so changes saved in settings
        // apply at the next window change without restarting the service.
        stringSetBlacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                // Window-state events also come from dialogs and other windows that are not
                // activities; only a class the package manager resolves as an activity updates the
                // blacklist flag, so such windows leave it as it was.
                boolean activity = tryGetActivity(componentName) != null;
                if (activity) {
                    if (stringSetBlacklist != null) {
                        stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                        // Matching is by substring, so an entry such as com.example also matches
                        // com.example.app. If the preference set is missing, blacklist keeps its
                        // previous value.
                        blacklist = stringContainsItemFromList(componentName.getPackageName(), stringsBlacklist);
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first item found anywhere inside inputStr, so matching is by
     * containment, not equality; an empty items array returns false.
     */
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for (String item : items) {
            if (inputStr.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a component that is not a registered activity of its package, which
     * getActivityInfo signals with NameNotFoundException.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Shows the panel only once its window is attached; the slide-in plays only on the first call
     * after a hide, because clicked stays true until hideVolumeP runs. Every call also replaces
     * the waiting auto-hide with one 5 seconds later.
     */
    public void showVolumeP() {
        if (volumeSlider.getWindowToken() != null) {
            volumeSliderLayout.setVisibility(View.VISIBLE);
            if (!clicked) {
                // Slides from x = -1200, the off-screen position given to the window in init, to x
                // = 0.
                animate(volumeSlider, -1200, 0);
                clicked = true;
            }
            visible = true;
            detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
            detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        }
    }

    /**
     * Slides the panel back to x = -1200. If the expanded view was open, it also shrinks the
     * background to the compact 56 by 200 dp column, so the next show starts compact. The visible
     * check turns repeated calls, from the timer and from outside touches, into no-ops.
     */
    public void hideVolumeP() {
        if (visible) {
            animate(volumeSlider, 0, -1200);
            clicked = false;
            visible = false;
            // ringLayout being visible is the sign that onClick expanded the panel; the steps
            // below match the collapse branch of onClick.
            if (ringLayout.getVisibility() == View.VISIBLE) {
                layoutParams.width = (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics());
                layoutParams.height = (int) DimensionConverter.stringToDimension("200dp", getResources().getDisplayMetrics());
                background.setLayoutParams(layoutParams);
                ringModeLayout.setVisibility(View.VISIBLE);
                ringLayout.setVisibility(View.GONE);
                alarmLayout.setVisibility(View.GONE);
                callLayout.setVisibility(View.GONE);
                ringModeLayoutExpanded.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handled volume keys return true for both ACTION_DOWN and ACTION_UP, so the system never sees
     * either half of the press. Every branch that calls super leaves the key to the system: on the
     * lock screen, for a blacklisted app, during a call, and for any other key.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // context is set in onCreate, so this depends on onCreate having run before the first key
        // event.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean phoneIsLocked;
        // On the lock screen every key passes through, so the panel never opens there.
        phoneIsLocked = myKM.inKeyguardRestrictedInputMode();
        if (!phoneIsLocked) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!blacklist) {
                    if (!callBoolean) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // On press the music volume moves by a tenth of the maximum in one
                            // step, and the old level is saved into streamMusic first. The cast
                            // truncates: with a maximum of 15 and a level of 7 the target is 8.5,
                            // set as 8.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) + streamVolumeMax * 0.1), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            detectVolume = new Handler();
                            // A key held past 100 ms starts the repeat runnable; releasing sooner
                            // removes it, which leaves a single step.
                            detectVolume.postDelayed(detectVolumeChangeUp, 100);
                        } else if (action == KeyEvent.ACTION_UP) {
                            if (detectVolume != null) {
                                detectVolume.removeCallbacks(detectVolumeChangeUp);
                                detectVolume = null;
                            }
                            // The panel appears on release, so when a hold starts with the panel
                            // hidden, visible is still false when the repeat runnable first fires,
                            // and it ends without stepping or re-posting.
                            showVolumeP();
                        }
                        return true;
                    } else {
                        return super.onKeyEvent(event);
                    }
                } else {
                    return super.onKeyEvent(event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!blacklist) {
                    if (!callBoolean) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // Mirrors the up step: from 7 with a maximum of 15 the target is 5.5,
                            // which the cast turns into 5.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) - streamVolumeMax * 0.1), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            detectVolume = new Handler();
                            detectVolume.postDelayed(detectVolumeChangeDown, 100);
                        } else if (action == KeyEvent.ACTION_UP) {
                            if (detectVolume != null) {
                                detectVolume.removeCallbacks(detectVolumeChangeDown);
                                detectVolume = null;
                            }
                            showVolumeP();
                        }
                        return true;
                    } else {
                        return super.onKeyEvent(event);
                    }
                } else {
                    return super.onKeyEvent(event);
                }
            } else {
                // Any other key cancels a pending or running repeat and drops the handler, then
                // passes the key on.
                if (detectVolume != null) {
                    detectVolume.removeCallbacks(detectVolumeChangeUp);
                    detectVolume.removeCallbacks(detectVolumeChangeDown);
                    detectVolume = null;
                }
                return super.onKeyEvent(event);
            }
        } else {
            return super.onKeyEvent(event);
        }
    }

    /**
     * Keeps the service in the foreground with a notification. On O and later the channel must be
     * created before the notification that names it, and IMPORTANCE_NONE keeps it out of the
     * notification shade. START_STICKY asks the system to restart the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel("com.pro.volumep.VolumePTwoService", "VolumeSlider", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, "com.pro.volumep.VolumePTwoService")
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

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before init and before any key event, which looks up KeyguardManager
        // through it.
        context = this;
        init();
    }

    /**
     * Rebuilds the panel for the new configuration. The window, the three observers, the receiver
     * and the pending hide are removed first because init adds and registers each of them again.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        windowManager.removeView(volumeSlider);
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
        unregisterReceiver(callReceiver);
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        // The new window starts off-screen, so the next show must slide it in.
        clicked = visible = false;
        init();
    }

    /**
     * Builds every runtime object of the service. On a second call, from onConfigurationChanged,
     * it replaces the handlers, runnables, views and receiver created by the first call.
     */
    @SuppressLint("InflateParams")
    public void init() {
        preferences = getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        detectVolumeChange = new Handler();
        detectVolumeChangeRunnable = new Runnable() {
            @Override
            public void run() {
                hideVolumeP();
            }
        };
        // Repeats every 25 ms while the key is held and the panel is shown. It moves the seek bar
        // by a tenth of the maximum, which SeekBar clamps to its range, and writes the result to
        // the music stream. The int cast makes the step 1 for a maximum of 15 and 0 for any
        // maximum below 10. The progress change also fires the media listener, which restarts the
        // hide timer, so the panel stays up while the key is held.
        detectVolumeChangeUp = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (detectVolume != null) {
                        volumeMedia.incrementProgressBy((int) (streamVolumeMax * 0.1f));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        detectVolume.postDelayed(this, 25);
                    }
                }
            }
        };
        // Mirror of the up repeat with a negative step; at progress 0 the seek bar clamps and the
        // stream stays at 0.
        detectVolumeChangeDown = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (detectVolume != null) {
                        volumeMedia.incrementProgressBy((int) (streamVolumeMax * -0.1f));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        detectVolume.postDelayed(this, 25);
                    }
                }
            }
        };

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // All three observers watch the whole Settings.System tree including descendants, so any
        // system setting change, not only a volume change, runs setSound or setRingMode.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because its window layout comes from volumeSliderParams when
        // it is added to the WindowManager below.
        volumeSlider = inflater.inflate(R.layout.volumiui, null);
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives only because the window sets FLAG_WATCH_OUTSIDE_TOUCH, so
                // a touch anywhere off the panel hides it. Returning false leaves the event to the
                // child views.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    hideVolumeP();
                }
                return false;
            }
        });

        volumeSliderLayout = volumeSlider.findViewById(R.id.volume_slider_layout);

        ringModeLayout = volumeSlider.findViewById(R.id.ring_mode_layout);

        ringModeLayoutExpanded = volumeSlider.findViewById(R.id.ring_mode_layout_expanded);
        ringModeExpanded = volumeSlider.findViewById(R.id.ring_mode_expanded);
        ringModeExpanded.setOnClickListener(this);
        dndExpanded = volumeSlider.findViewById(R.id.dnd_expanded);
        dndExpanded.setOnClickListener(this);
        ringMode = volumeSlider.findViewById(R.id.ring_mode_icon);
        ringMode.setOnClickListener(this);

        background = volumeSlider.findViewById(R.id.background);
        // One params object is shared by every later resize. onClick and hideVolumeP change only
        // its width and height, so the margins set here stay in effect.
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()));

        volumeMedia = volumeSlider.findViewById(R.id.media_volume);
        // Fires for user drags and for programmatic changes from setSound and the repeat
        // runnables. Each change restarts the hide timer and writes the progress to the music
        // stream.
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        media = volumeSlider.findViewById(R.id.media_icon);

        ringLayout = volumeSlider.findViewById(R.id.ring_layout);
        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                // setSound also sets this bar while the compact view hides it; the visibility
                // check limits writes to the ring stream to when the ring row is on screen.
                if (ringLayout.getVisibility() == View.VISIBLE) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ring = volumeSlider.findViewById(R.id.ring_icon);

        alarmLayout = volumeSlider.findViewById(R.id.alarm_layout);
        volumeAlarm = volumeSlider.findViewById(R.id.alarm_volume);
        // Alarm and call bars follow the media pattern: each progress change restarts the hide
        // timer and writes its own stream, with no visibility check.
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alarm = volumeSlider.findViewById(R.id.alarm_icon);

        callLayout = volumeSlider.findViewById(R.id.call_layout);
        volumeCall = volumeSlider.findViewById(R.id.call_volume);
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        call = volumeSlider.findViewById(R.id.call_icon);

        settings = volumeSlider.findViewById(R.id.volume_settings);
        settings.setOnClickListener(this);
        // A long press opens the system sound settings. FLAG_ACTIVITY_NEW_TASK is needed because a
        // service has no task of its own to start an activity in, and any failure to start is
        // ignored. Returning false leaves the long press unconsumed.
        settings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
                return false;
            }
        });
        settingsExpanded = volumeSlider.findViewById(R.id.volume_settings_expanded);
        settingsExpanded.setOnClickListener(this);
        settingsExpanded.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
                return false;
            }
        });

        // Fills the seek bars and styles the ring-mode button from the current audio state before
        // the window is added.
        setSound();
        setRingMode();

        // MULTIPLY tints each background with the saved color; with the default white the
        // drawables keep their own colors.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.white));
        ringModeLayout.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);
        ringModeLayoutExpanded.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);
        background.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);

        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
        // The second layer of each progress drawable is tinted with the accent, so each bar's
        // progress drawable must be a LayerDrawable with at least two layers, or the cast or the
        // index fails.
        mediaLayerDrawable = (LayerDrawable) volumeMedia.getProgressDrawable();
        mediaLayerDrawable.getDrawable(1).setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
        ringLayerDrawable = (LayerDrawable) volumeRing.getProgressDrawable();
        ringLayerDrawable.getDrawable(1).setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
        alarmLayerDrawable = (LayerDrawable) volumeAlarm.getProgressDrawable();
        alarmLayerDrawable.getDrawable(1).setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
        callLayerDrawable = (LayerDrawable) volumeCall.getProgressDrawable();
        callLayerDrawable.getDrawable(1).setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);

        // The icons sit on the accent-colored progress, so their tint is chosen for contrast with
        // the accent: white on a dark accent, dark gray on a light one.
        if (isColorDark(accentColorKey)) {
            media.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            ring.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            alarm.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            call.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            ringMode.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            media.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
            ring.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
            alarm.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
            call.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
            ringMode.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
        }

        // FLAG_NOT_FOCUSABLE keeps input focus with the app underneath. FLAG_LAYOUT_NO_LIMITS lets
        // x go to -1200, past the screen edge, so the panel can wait off-screen while attached.
        volumeSliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // A stored value that matches no case leaves gravity at the default it has in freshly
        // built params.
        position = preferences.getString("position", "centerRight");
        switch (position) {
            case "topLeft":
                volumeSliderParams.gravity = Gravity.TOP | Gravity.START;
                break;
            case "centerLeft":
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                break;
            case "bottomLeft":
                volumeSliderParams.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case "topRight":
                volumeSliderParams.gravity = Gravity.TOP | Gravity.END;
                break;
            case "centerRight":
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                break;
            case "bottomRight":
                volumeSliderParams.gravity = Gravity.BOTTOM | Gravity.END;
                break;
        }
        // Starts off-screen while attached, so showVolumeP can slide it in right away.
        volumeSliderParams.x = -1200;
        volumeSliderParams.y = 0;
        // On O and later, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used
        // only below that.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        } else {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }
        // Phone-state and outgoing-call broadcasts go to CallReceiver, which sets and clears
        // callBoolean.
        callReceiver = new CallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(callReceiver, intentFilter);
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and subtracts the result over 255 from
     * 1. White gives darkness 0 and black gives 1; mid gray 128,128,128 gives 1 - 128/255 ≈ 0.498,
     * so it counts as light.
     */
    public boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the five-second hide timer, so the panel stays open while the user
        // works in it.
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);

        switch (v.getId()) {
            case R.id.ring_mode_icon:
                // Cycles normal, vibrate, silent, normal. The ring volume is saved before leaving
                // normal and restored when the cycle returns to it.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                setSound();
                setRingMode();
                break;
            case R.id.ring_mode_expanded:
                // Toggles between normal and vibrate only; from silent this branch also goes to
                // normal, without restoring lastRingVolume.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                setSound();
                setRingMode();
                break;
            case R.id.dnd_expanded:
                // After each ringer change, setSound and setRingMode repaint the bars and the
                // ring-mode controls from the new state.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                setSound();
                setRingMode();
                break;
            case R.id.volume_settings:
                // Expands to 256 by 256 dp, showing the ring, alarm and call rows and the expanded
                // ring-mode row; setSound then fills the bars that were just made visible.
                layoutParams.width = (int) DimensionConverter.stringToDimension("256dp", getResources().getDisplayMetrics());
                layoutParams.height = (int) DimensionConverter.stringToDimension("256dp", getResources().getDisplayMetrics());
                background.setLayoutParams(layoutParams);
                ringModeLayout.setVisibility(View.GONE);
                ringLayout.setVisibility(View.VISIBLE);
                alarmLayout.setVisibility(View.VISIBLE);
                callLayout.setVisibility(View.VISIBLE);
                ringModeLayoutExpanded.setVisibility(View.VISIBLE);
                setSound();
                setRingMode();
                break;
            case R.id.volume_settings_expanded:
                // Collapses to the compact 56 by 200 dp column, the same layout hideVolumeP
                // restores.
                layoutParams.width = (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics());
                layoutParams.height = (int) DimensionConverter.stringToDimension("200dp", getResources().getDisplayMetrics());
                background.setLayoutParams(layoutParams);
                ringModeLayout.setVisibility(View.VISIBLE);
                ringLayout.setVisibility(View.GONE);
                alarmLayout.setVisibility(View.GONE);
                callLayout.setVisibility(View.GONE);
                ringModeLayoutExpanded.setVisibility(View.GONE);
                setSound();
                setRingMode();
                break;
        }
    }

    /**
     * Releases what init registered. The window is removed only if it is still attached, and
     * clearing every callback and message on detectVolume stops a repeat that is still running.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        stopForeground(true);
        if (volumeSlider.getWindowToken() != null) {
            windowManager.removeView(volumeSlider);
        }
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
        unregisterReceiver(callReceiver);
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        if (detectVolume != null) {
            detectVolume.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Interpolates x from x0 to x1 over 250 ms and writes each frame into the shared
     * volumeSliderParams, then updates the window layout. Only x is copied into the params, so y
     * keeps its value.
     */
    public void animate(final View view, int x0, int x1) {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofInt("x", x0, x1);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofInt("y", 0, 0);
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(pvhX, pvhY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing into the shared params object means the next updateViewLayout call, from
                // any source, keeps the animated position.
                volumeSliderParams.x = (int) animation.getAnimatedValue("x");
                windowManager.updateViewLayout(view, volumeSliderParams);
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    /**
     * Reads each stream's current and maximum volume from AudioManager. The maximum is set before
     * the progress, so the progress is not clipped to an older maximum. A key press reads the
     * level again itself before its step.
     */
    public void setSound() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeRing.setProgress(streamRing);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        volumeAlarm.setProgress(streamAlarm);
        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeCall.setProgress(streamCall);
    }

    /**
     * Styles the ring-mode button and the expanded row for the current ringer mode. Normal uses
     * the highlight color and the ring icon, vibrate fills the button with the accent, and silent
     * shows the do-not-disturb icon on the accent. Text and icon tints follow isColorDark of the
     * color behind them.
     */
    public void setRingMode() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
            ringMode.getBackground().setColorFilter(getResources().getColor(R.color.colorControlHighlight), PorterDuff.Mode.MULTIPLY);
            ringModeExpanded.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);
            dndExpanded.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);
            if (isColorDark(backgroundColorKey)) {
                ringMode.setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
                ringModeExpanded.setTextColor(getResources().getColor(R.color.light_gray));
                // getCompoundDrawables returns four slots, one per side, with null where no
                // drawable is set; the null check skips the empty slots.
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
                dndExpanded.setTextColor(getResources().getColor(R.color.light_gray));
                for (Drawable drawable : dndExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                ringMode.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                ringModeExpanded.setTextColor(getResources().getColor(R.color.dark_gray));
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
                dndExpanded.setTextColor(getResources().getColor(R.color.dark_gray));
                for (Drawable drawable : dndExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            ringMode.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
            ringModeExpanded.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
            if (isColorDark(accentColorKey)) {
                ringMode.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                ringModeExpanded.setTextColor(getResources().getColor(R.color.white));
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                ringMode.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                ringModeExpanded.setTextColor(getResources().getColor(R.color.dark_gray));
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
            ringMode.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
            ringModeExpanded.getBackground().setColorFilter(backgroundColorKey, PorterDuff.Mode.MULTIPLY);
            dndExpanded.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
            // In silent mode the ring-mode row sits on the background color and the DND row on the
            // accent, so each gets a tint chosen from its own color.
            if (isColorDark(backgroundColorKey)) {
                ringModeExpanded.setTextColor(getResources().getColor(R.color.light_gray));
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                ringModeExpanded.setTextColor(getResources().getColor(R.color.dark_gray));
                for (Drawable drawable : ringModeExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
            if (isColorDark(accentColorKey)) {
                ringMode.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                dndExpanded.setTextColor(getResources().getColor(R.color.white));
                for (Drawable drawable : dndExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                ringMode.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                dndExpanded.setTextColor(getResources().getColor(R.color.dark_gray));
                for (Drawable drawable : dndExpanded.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Created when the field is initialized, before onCreate, with a Handler bound to the looper
     * of the thread that builds the service. Exceptions from setSound are swallowed, so a failed
     * refresh is simply skipped.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Same behavior as soundObserver; it is registered on the same URI, so each change runs
     * setSound once through each of the two observers.
     */
    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs setRingMode on any system setting change, which repaints the ring-mode controls when
     * the ringer mode is changed outside the panel.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setRingMode();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Only toggles callBoolean: ringing or an outgoing call sets it, and an ended or missed call
     * clears it. Answering leaves it true from the ring. As an inner class it writes the enclosing
     * service's field directly.
     */
    public class CallReceiver extends PhonecallReceiver {
        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            callBoolean = false;
        }
    }
}
