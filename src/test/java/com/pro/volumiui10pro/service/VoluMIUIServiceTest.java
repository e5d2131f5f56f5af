/*
 * Drives VoluMIUIService under Robolectric through its real inputs: key events, accessibility
 * events, broadcasts, clicks and touches on its views, and clock advances. It then reads the audio
 * levels, the ringer mode and the service's fields to check the result. Each test starts from
 * setUp's licence flag and 1080 by 1920 size and builds the service with create. After every input
 * the main looper runs, so posted work has happened before the asserts. Timing checks move the
 * looper clock forward with idleFor instead of sleeping.
 */
package com.pro.volumiui10pro.service;

import static com.pro.volumiui10pro.TestSupport.app;
import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.idleFor;
import static com.pro.volumiui10pro.TestSupport.licensed;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static com.pro.volumiui10pro.TestSupport.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.VolumeSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VoluMIUIServiceTest {

    private VoluMIUIService service;
    private AudioManager audio;

    @Before
    public void setUp() {
        licensed();
        // The stored screen size; the left-side panel x of -1080 expected later matches this
        // width.
        prefs().edit().putInt("width", 1080).putInt("height", 1920).commit();
    }

    private void create() {
        // Only create runs, with no start command; the slider test calls startCommand itself to
        // reach the foreground notification.
        service = Robolectric.buildService(VoluMIUIService.class).create().get();
        idle();
        audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean key(int action, int keyCode) {
        // The return value tells whether the service consumed the key; false lets it pass on to
        // the system.
        boolean consumed = service.onKeyEvent(new KeyEvent(action, keyCode));
        idle();
        return consumed;
    }

    private boolean press(int keyCode) {
        // The non-short-circuit & sends the release even when the press was not consumed, and the
        // pair counts as consumed only if both were.
        return key(KeyEvent.ACTION_DOWN, keyCode) & key(KeyEvent.ACTION_UP, keyCode);
    }

    private void broadcastPreferences() {
        // The tests use this broadcast to make the service pick up the preferences just written.
        app().sendBroadcast(new Intent("preferences"));
        idle();
    }

    private void phoneState(String state) {
        // Only the state extra is sent, so any incoming number is null.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    private void click(int id) {
        service.volumeSlider.findViewById(id).performClick();
        idle();
    }

    /**
     * Sends one touch per x, all at y 500 and at the same time. The first is a down, the last an
     * up and any between are moves, so two xs give a press and a release.
     */
    private void swipe(float... xs) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            service.swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs[i], 500, 0));
        }
        idle();
    }

    @Test
    public void keyReleaseShowsThePanelAndPressesStepTheFirstSlidersStream() {
        create();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(service.visible);
        assertEquals("the first press only shows the panel", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With the panel up, each press steps music, the stream of the first slider by default, by
        // one.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Held for 460 ms, the key gives one step on the press plus repeats at 250, 350 and 450
        // ms, taking 5 to 9.
        idleFor(460);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("held key repeats after 250 ms, every 100 ms", 9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No further steps after the release show that the repeat stopped.
        idleFor(500);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        idleFor(100);
        // A down with repeat count 1, as the system sends while a key is held. The result of 13 is
        // 9 plus the same four steps, so it neither adds a step nor restarts the timer, which
        // would have given 14 or 12.
        service.onKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1));
        idleFor(360);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("a repeated key-down starts no second repeat", 13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        idleFor(5000);
        assertFalse("hidden after 5 s", service.visible);

        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        idleFor(3000);
        // Released at 3000 ms, so the panel is still up 5500 ms after the first release, and it
        // goes 5100 ms after this release.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idleFor(2500);
        assertTrue("a release restarts the 5 s", service.visible);
        idleFor(2600);
        assertFalse("hidden 5 s after the last release", service.visible);
    }

    @Test
    public void keysPassThroughWhenLockedInABlacklistedAppOrDuringACall() {
        create();
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        // In restricted input mode the keys pass through and the panel stays hidden.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(service.visible);
        shadowOf(keyguard).setinRestrictedInputMode(false);

        // A blacklisted app is stored as the blacklist key prefix plus its package name, set to
        // true.
        prefs().edit().putBoolean(service.getString(R.string.blacklist_key) + "com.example.game", true).commit();
        enterApp("com.example.game");
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        enterApp("com.example.notes");
        // Leaving for an app not on the list makes the keys consumed again.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // While ringing the keys pass through; idle brings back the handling.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
    }

    /**
     * Registers an activity for the package so the component the window-state event names exists,
     * then hands the event to the service directly.
     */
    private void enterApp(String packageName) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        shadowOf(service.getPackageManager()).addOrUpdateActivity(activity);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(activity.name);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void phoneStateBroadcastsSetTheCallFlag() {
        create();
        // Covers an answered incoming call, an outgoing call announced by NEW_OUTGOING_CALL and
        // then off-hook, and a missed call that goes from ringing straight to idle.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(service.callBoolean);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue("an answered call is still a call", service.callBoolean);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(service.callBoolean);

        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "123"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(service.callBoolean);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(service.callBoolean);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse("a missed call ends the call", service.callBoolean);
    }

    @Test
    public void settingsButtonExpandsCollapsesAndOpensSoundSettings() {
        create();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // The panel is shown first with a release, then the button expands it and swaps its icon
        // to ic_close.
        click(R.id.volume_settings);
        assertTrue(service.expanded);
        assertEquals(R.drawable.ic_close, resId(service.settings.getDrawable()));
        // 6 s is past the 5 s timeout, so the panel stays up only because it is expanded.
        idleFor(6000);
        assertTrue("no auto-hide while expanded", service.visible);

        click(R.id.volume_settings);
        assertFalse(service.expanded);
        assertEquals(R.drawable.ic_other, resId(service.settings.getDrawable()));
        idleFor(6000);
        assertFalse(service.visible);

        // A long press opens the system sound settings; the flag check covers starting an activity
        // from a service context.
        assertTrue(service.settings.performLongClick());
        Intent sound = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, sound.getAction());
        assertTrue("a service starts activities in a new task", (sound.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ringAndSilentButtonsChangeTheRingerMode() {
        create();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // From normal at ring level 5 a tap goes to vibrate, and ring level 0 is then set as
        // vibrate would leave it.
        click(R.id.ring_mode_layout);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        click(R.id.ring_mode_layout);
        // Back in normal, the level held before vibrate, 5, comes back.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("ring volume restored", 5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Entering vibrate from level 0 stores 0, so on return the later level 3 stays.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        click(R.id.ring_mode_layout);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        click(R.id.ring_mode_layout);
        assertEquals("a level of 0 is not restored", 3, audio.getStreamVolume(AudioManager.STREAM_RING));

        // The silent button goes to silent, and a second tap goes to vibrate, not normal.
        click(R.id.dnd_layout);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        click(R.id.dnd_layout);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void silentCountdownEndsInVibrateUnlessSilentIsLeft() {
        create();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        click(R.id.volume_settings);
        // With the ringer silent and the panel expanded, a long press on the silent button shows
        // the countdown.
        assertTrue(service.volumeSlider.findViewById(R.id.dnd_layout).performLongClick());
        assertEquals(View.VISIBLE, service.countdown.getVisibility());

        service.countdownBar.setProgress(1);
        // Setting the progress to 1 and ending the touch starts the countdown; the switch to
        // vibrate falls between 30 and 61 seconds.
        shadowOf(service.countdownBar).getOnSeekBarChangeListener().onStopTrackingTouch(service.countdownBar);
        idleFor(30000);
        assertEquals("still silent half way", AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        idleFor(31000);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The same countdown runs again, but the ringer leaves silent for normal after 10 s, so
        // nothing changes when the countdown would have run out.
        shadowOf(service.countdownBar).getOnSeekBarChangeListener().onStopTrackingTouch(service.countdownBar);
        idleFor(10000);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        idleFor(61000);
        assertEquals("leaving silent cancels the countdown", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void storedOrderAndHiddenRowsDecideTheSliders() {
        create();
        // Keys "0" to "5" hold which slider sits at each position: system goes first, music last,
        // and alarm is hidden.
        prefs().edit().putString("0", "systemKey").putString("5", "musicKey")
                .putBoolean("alarmKey_visibility", false).commit();
        broadcastPreferences();
        assertEquals(5, service.layoutVolumes.getChildCount());
        assertEquals("systemKey", service.layoutVolumes.getChildAt(0).getTag());
        // Music was set at position 5 but is child 4, because the hidden alarm row drops out and
        // leaves 5 of 6.
        assertEquals("musicKey", service.layoutVolumes.getChildAt(4).getTag());
        for (int i = 0; i < service.layoutVolumes.getChildCount(); i++) {
            assertFalse("alarmKey".equals(service.layoutVolumes.getChildAt(i).getTag()));
        }

        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // The keys now step system, the stream of the new first slider, from 3 to 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void panelSettingsAndThemeFollowThePreferencesBroadcast() {
        create();
        prefs().edit().putString("animationSpeed", "x0.5").putString("side", "left").putInt("positionInt", 100)
                .putString("animation_play", "linear").putString("animation_expand", "overshoot")
                .putBoolean(service.getString(R.string.horizontal_key), true)
                .putBoolean(service.getString(R.string.vibration_key), true)
                .putBoolean(service.getString(R.string.lock_key), true)
                .putInt("lightBgKey", 0xFF112233).putInt("lightBgTransparencyKey", 50).commit();
        broadcastPreferences();
        // "x0.5" maps to the static speed 4.
        assertEquals(4, VoluMIUIService.animationSpeed);
        assertEquals("linear", service.animationPlayString);
        assertEquals("overshoot", service.animationExpandString);
        // With horizontal on, six sliders are laid out in four columns and scroll.
        assertEquals("six sliders scroll in four columns", 4, service.maxWidth());
        assertTrue(service.vibrationBoolean);
        assertTrue(service.lockscreenBoolean);
        // Side left with a 1080 px width puts the panel's x at -1080, and positionInt gives y
        // directly.
        assertEquals(-1080, service.volumeSliderParams.x);
        assertEquals(100, service.volumeSliderParams.y);
        // A transparency of 50 gives alpha 0x80 on the light background 0xFF112233.
        assertEquals("#80112233", service.backgroundColor);
        assertEquals(0x80112233,
                ((PorterDuffColorFilter) service.background.getBackground().getColorFilter()).getColor());

        prefs().edit().putBoolean("darkModeBoolean", true).putInt("darkBgKey", 0xFF445566)
                .putInt("darkAccentKey", 0xFF0000FF).commit();
        broadcastPreferences();
        // With dark mode on, the dark background is used with its alpha of FF.
        assertEquals("#FF445566", service.backgroundColor);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        VolumeSlider first = (VolumeSlider) service.layoutVolumes.getChildAt(0);
        // Layer 1 of the first slider's progress drawable carries the accent tint.
        Drawable progress = ((LayerDrawable) first.getVolumeSeekBar().getProgressDrawable()).getDrawable(1);
        assertEquals("sliders take the dark accent", 0xFF0000FF,
                ((PorterDuffColorFilter) progress.getColorFilter()).getColor());
    }

    @Test
    public void edgeSwipeOpensThePanelPastItsThreshold() {
        create();
        // Strip touches start at x 1075, near the right edge of the 1080 px screen; a release 75
        // px in does nothing.
        swipe(1075, 1000, 1000);
        assertFalse("released within 200 px", service.visible);
        // 275 px is past 200, so the release opens the panel.
        swipe(1075, 800, 800);
        assertTrue("released between 200 and 400 px", service.visible);
        idleFor(6000);
        assertFalse(service.visible);
        // A single down and up 475 px apart, which is past 400.
        swipe(1075, 600);
        assertTrue("dragged past 400 px", service.visible);
        idleFor(6000);

        prefs().edit().putBoolean("swipeKey", false).commit();
        broadcastPreferences();
        // Turning swipeKey off and on removes the strip from the window and adds it back, after
        // which swipes open the panel again.
        assertFalse("Swipe off detaches the strip", service.swipe.isAttachedToWindow());
        prefs().edit().putBoolean("swipeKey", true).commit();
        broadcastPreferences();
        assertTrue("Swipe on attaches it again", service.swipe.isAttachedToWindow());
        swipe(1075, 600);
        assertTrue(service.visible);
    }

    @Test
    public void slidersSetTheirStreamAndFollowOutsideChanges() {
        // startCommand is run here so the foreground notification can be checked.
        service = Robolectric.buildService(VoluMIUIService.class).create().startCommand(0, 1).get();
        idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        // Music is the first slider when no order is stored.
        VolumeSlider music = (VolumeSlider) service.layoutVolumes.getChildAt(0);
        music.getVolumeSeekBar().setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // Notifying the system settings URI stands for a volume change made outside the panel, and
        // the slider picks up 11.
        service.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(11, music.getVolumeSeekBar().getProgress());

        View bar = music.getVolumeSeekBar();
        // Lays the bar out with a 150 px track between its paddings. The drag ends 50 px below the
        // track top, which is 100 px above its bottom and two thirds of the way up, and music is
        // expected at 10.
        bar.layout(0, 0, 40, 150 + bar.getPaddingTop() + bar.getPaddingBottom());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, bar.getPaddingTop() + 140, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, bar.getPaddingTop() + 50, 0));
        assertEquals("the slider follows a drag", 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rotationRebuildsThePanelOnceAndHidden() {
        create();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // The receiver count before rotating, to show the rebuild registers none twice.
        int receivers = shadowOf(app()).getRegisteredReceivers().size();
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        idle();
        assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());
        assertEquals("one panel and one strip", 2, ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size());

        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // The rebuilt panel starts hidden, and a release plus 1000 ms bring its x to 0.
        idleFor(1000);
        assertEquals("the next press slides the new panel in", 0, ((WindowManager.LayoutParams) service.volumeSlider.getLayoutParams()).x);
    }
}
