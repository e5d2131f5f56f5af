/*
 * Static helpers the Robolectric tests call to seed the app's preferences and permissions, drive
 * the main looper, and inspect the broadcasts, services and drawables the shadows record.
 */
package com.pro.volumiui10pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** What the tests share: the app's preferences, the grants, the looper and the sent broadcasts. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The same preference file and mode that BootReceiver reads.
        return app().getSharedPreferences("VoluMIUIPreference", Context.MODE_PRIVATE);
    }

    /** Stores the flag an earlier allowed licence check leaves behind. */
    public static void licensed() {
        // commit writes at once, so code run right after sees the flag.
        prefs().edit().putBoolean(app().getString(R.string.license_key), true).commit();
    }

    /**
     * Sets overlay permission, Do Not Disturb policy access and READ_PHONE_STATE in one call; each
     * argument grants when true and takes away when false.
     */
    public static void grant(boolean overlay, boolean dnd, boolean phoneState) {
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(dnd);
        if (phoneState) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        }
    }

    public static void idle() {
        // Runs only tasks already due, while idleFor moves the clock forward so delayed posts such
        // as timeouts fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static long preferenceBroadcasts() {
        // Counts every broadcast with the action "preferences" sent so far, so callers compare a
        // count taken before and after.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> "preferences".equals(intent.getAction())).count();
    }

    public static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    public static Intent nextStartedService() {
        // Takes the oldest recorded service start off the queue, or null when none is left.
        return shadowOf(app()).getNextStartedService();
    }
}
