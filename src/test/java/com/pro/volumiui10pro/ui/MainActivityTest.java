/*
 * Robolectric tests of the main screen. Each test starts MainActivity through start(), which keeps
 * the instance in the activity field for card() and onOff(). The tests then click views and check
 * the pager, toasts, started or stopped services, stored preferences and the count from
 * preferenceBroadcasts(). setUp calls licensed() before every test. Several tests call start() a
 * second time to check what a fresh instance reads back from preferences.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.app;
import static com.pro.volumiui10pro.TestSupport.grant;
import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.idleFor;
import static com.pro.volumiui10pro.TestSupport.licensed;
import static com.pro.volumiui10pro.TestSupport.nextStartedService;
import static com.pro.volumiui10pro.TestSupport.preferenceBroadcasts;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static com.pro.volumiui10pro.TestSupport.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.service.VoluMIUIService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(), and read by card() and onOff(), so those helpers work only after start().
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        licensed();
    }

    @After
    public void tearDown() {
        // The default night mode is static, process-wide state. darkModeMenuFlipsTheNightMode
        // leaves it at MODE_NIGHT_YES, which would carry into later tests without this reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The pager attaches only the pages next to the current one, so cards are looked up in each page. */
    private CardLayout card(int id) {
        // Returns the match from the first of the three pages that holds the id. If none holds it,
        // the result is null and onOff would throw NullPointerException.
        for (View page : new View[]{activity.settings, activity.colors, activity.about}) {
            if (page.findViewById(id) != null) {
                return page.findViewById(id);
            }
        }
        return null;
    }

    private String onOff(int id) {
        // Each card is expected to carry a TextView with id on_off that shows the on or off
        // string.
        return ((TextView) card(id).findViewById(R.id.on_off)).getText().toString();
    }

    @Test
    public void pagerAndBottomNavigationFollowEachOther() {
        start();
        ViewPager pager = activity.findViewById(R.id.mainscreen_viewpager);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Four pages. The checks below map colors_button to page 2, settings_button to page 1 and
        // info_button to page 3.
        assertEquals(4, pager.getAdapter().getCount());

        // Both directions are checked: selecting a menu item moves the pager, and moving the pager
        // selects the item.
        navigation.setSelectedItemId(R.id.colors_button);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(R.id.settings_button, navigation.getSelectedItemId());

        // One click must both move to page 3 and select info_button.
        activity.findViewById(R.id.set_permissions).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.id.info_button, navigation.getSelectedItemId());
    }

    @Test
    public void infoCardExpandsAndCollapses() {
        start();
        View rest = card(R.id.info).findViewById(R.id.description_rest);
        assertEquals(View.GONE, rest.getVisibility());
        card(R.id.info).performClick();
        // Visibility is read only after idleFor(300), as the change is not expected at the moment
        // of the click.
        idleFor(300);
        assertEquals(View.VISIBLE, rest.getVisibility());
        card(R.id.info).performClick();
        idleFor(300);
        assertEquals(View.GONE, rest.getVisibility());
    }

    @Test
    public void refreshStartsTheServiceOnlyWithAllThreeGrants() {
        start();
        ImageButton refresh = activity.findViewById(R.id.refresh);
        // Each row leaves out exactly one of the three grants. Refresh must show the
        // before_to_start toast and start no service in all three cases.
        boolean[][] missingOne = {{false, true, true}, {true, false, true}, {true, true, false}};
        for (boolean[] grants : missingOne) {
            grant(grants[0], grants[1], grants[2]);
            refresh.performClick();
            assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
            assertNull(nextStartedService());
            // Without the reset, the next round could match the previous round's toast.
            ShadowToast.reset();
        }

        grant(true, true, true);
        refresh.performClick();
        assertEquals(VoluMIUIService.class.getName(), nextStartedService().getComponent().getClassName());
        // The icon follows the state: ic_stop once the service is started.
        assertEquals(R.drawable.ic_stop, resId(refresh.getDrawable()));

        // Robolectric's ActivityManager lists no running services unless told to. One is
        // registered here so the second click sees the service running and stops it instead of
        // starting it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, VoluMIUIService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        refresh.performClick();
        assertEquals(VoluMIUIService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_play, resId(refresh.getDrawable()));
    }

    @Test
    public void permissionCardsOpenTheirSettingsAndShowTheGrants() {
        // Only the overlay grant is given. So the overlay card reads on, the other two read off,
        // and the hint shows while a grant is missing.
        grant(true, false, false);
        start();
        assertEquals(activity.getString(R.string.on), onOff(R.id.overlay_permission));
        assertEquals(activity.getString(R.string.off), onOff(R.id.dnd_permission));
        assertEquals(activity.getString(R.string.off), onOff(R.id.call_permission));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissions_hint).getVisibility());

        card(R.id.overlay_permission).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
        card(R.id.dnd_permission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Phone state is a runtime permission, so this card requests it instead of opening a
        // settings screen.
        card(R.id.call_permission).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Cleared so the null check below can only see an activity started by the accessibility
        // click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.accessibility).performClick();
        assertNull("accessibility settings wait for the grants", shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());

        // The second start() builds a new activity that reads the full grants, and the field now
        // points at it.
        grant(true, true, true);
        start();
        assertEquals(activity.getString(R.string.on), onOff(R.id.call_permission));
        assertEquals(View.GONE, activity.findViewById(R.id.permissions_hint).getVisibility());
        activity.findViewById(R.id.accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void themeRadioStoresDarkModeAndPreviewsShowStoredColours() {
        // The stored colours must reach three views: the light preview background, the dark
        // progress tint and the light theme card's preview.
        prefs().edit().putInt("lightBgKey", 0xFF123456).putInt("darkAccentKey", 0xFF654321).commit();
        start();
        RelativeLayout lightBg = activity.findViewById(R.id.light_bg);
        assertEquals(0xFF123456, ((PorterDuffColorFilter) lightBg.getBackground().getColorFilter()).getColor());
        ImageView darkProgress = activity.findViewById(R.id.dark_progress);
        assertEquals(0xFF654321, ((PorterDuffColorFilter) darkProgress.getColorFilter()).getColor());
        CardLayout lightTheme = card(R.id.light_theme);
        assertEquals(0xFF123456,
                ((PorterDuffColorFilter) lightTheme.getThemeBg().getBackground().getColorFilter()).getColor());

        // Each radio click must store darkModeBoolean and send one broadcast, so two clicks add
        // two.
        long before = preferenceBroadcasts();
        activity.findViewById(R.id.radio_dark).performClick();
        assertTrue(prefs().getBoolean("darkModeBoolean", false));
        activity.findViewById(R.id.radio_light).performClick();
        // Reading with the opposite default makes each assertion fail if the key was not written.
        assertFalse(prefs().getBoolean("darkModeBoolean", true));
        assertEquals(before + 2, preferenceBroadcasts());
    }

    @Test
    public void switchCardsFlipTheirSettingAndBroadcast() {
        start();
        // The three arrays line up by index, and only swipe defaults to true. Each card is clicked
        // twice, so it must end at its default and add exactly two broadcasts.
        int[] cards = {R.id.swipe, R.id.vibration, R.id.horizontal, R.id.start_after_boot, R.id.lockscreen};
        String[] keys = {"swipeKey", activity.getString(R.string.vibration_key), activity.getString(R.string.horizontal_key),
                activity.getString(R.string.start_after_boot_key), activity.getString(R.string.lock_key)};
        boolean[] defaults = {true, false, false, false, false};
        for (int i = 0; i < cards.length; i++) {
            long before = preferenceBroadcasts();
            card(cards[i]).performClick();
            assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
            // The label shows the flipped state: swipe, starting at true, reads off after one
            // click.
            assertEquals(activity.getString(defaults[i] ? R.string.off : R.string.on), onOff(cards[i]));
            card(cards[i]).performClick();
            assertEquals(keys[i], defaults[i], prefs().getBoolean(keys[i], !defaults[i]));
            assertEquals(before + 2, preferenceBroadcasts());
        }
    }

    @Test
    public void radioCardsAndPositionStoreTheirValue() {
        start();
        assertTrue("stored side is restored", card(R.id.side).getRightSide().isChecked());
        long before = preferenceBroadcasts();
        card(R.id.side).getLeftSide().performClick();
        assertEquals("left", prefs().getString("side", null));
        // Besides the preference and its broadcast, the new side is also sent to the service as a
        // "side" extra.
        assertEquals("the service is told", "left", nextStartedService().getStringExtra("side"));
        // The swipe card's picture follows the side without a restart. Left gives
        // ic_swipe_left_to_right.
        assertEquals("the swipe card turns at once", R.drawable.ic_swipe_left_to_right,
                resId(((ImageView) card(R.id.swipe).findViewById(R.id.card_image)).getDrawable()));

        card(R.id.animation_play).getLinear().performClick();
        assertEquals("linear", prefs().getString("animation_play", null));
        card(R.id.animation_expand).getOvershoot().performClick();
        assertEquals("overshoot", prefs().getString("animation_expand", null));
        card(R.id.animation_speed).getDoubleAnimation().performClick();
        assertEquals("x2", prefs().getString("animationSpeed", null));
        // Four broadcasts: one for the side plus one for each of the three animation choices.
        assertEquals(before + 4, preferenceBroadcasts());

        // Worked example: progress 30 must store height * 20 / 100. On a 1920-pixel-high display
        // that is 384, so the stored value is not the raw progress.
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        card(R.id.position).getSeekBarPosition().setProgress(30);
        assertEquals(height * 20 / 100, prefs().getInt("positionInt", 0));
        assertEquals(before + 5, preferenceBroadcasts());
    }

    @Test
    public void tutorialShowsUntilItsLastCardAndTheMenuReopensIt() {
        start();
        View showcase = activity.findViewById(R.id.showcase);
        // The tutorial overlay shows on a first start. Clicking through its three card buttons
        // hides it.
        assertEquals(View.VISIBLE, showcase.getVisibility());
        activity.findViewById(R.id.card_permissions_button).performClick();
        activity.findViewById(R.id.card_accessibility_button).performClick();
        activity.findViewById(R.id.card_changes_button).performClick();
        assertEquals(View.GONE, showcase.getVisibility());

        // The fresh instance must keep the finished tutorial hidden until the tutorials menu
        // reopens it at its first card.
        start();
        showcase = activity.findViewById(R.id.showcase);
        assertEquals(View.GONE, showcase.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.tutorials_menu);
        assertEquals(View.VISIBLE, showcase.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_permissions_button).getVisibility());
    }

    @Test
    public void darkModeMenuFlipsTheNightMode() {
        start();
        // tearDown resets the mode to follow-system, so one click is expected to reach
        // MODE_NIGHT_YES.
        shadowOf(activity).clickMenuItem(R.id.dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
