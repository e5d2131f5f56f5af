/*
 * Checks the play button shared by eight secondary screens. Each row of the table pairs an
 * activity class with the id of its play button. Every screen must start with ic_play and show the
 * before_to_start toast while the third grant is missing. Once all three grants are given, it must
 * start VoluMIUIService and switch to ic_stop.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.grant;
import static com.pro.volumiui10pro.TestSupport.nextStartedService;
import static com.pro.volumiui10pro.TestSupport.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ImageButton;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.service.VoluMIUIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayButtonsTest {

    @Test
    public void everyOtherScreensPlayButtonStartsTheServiceOnlyWithTheGrants() {
        Object[][] screens = {
                {LightThemeActivity.class, R.id.play_service_light},
                {DarkThemeActivity.class, R.id.play_service_dark},
                {BlacklistActivity.class, R.id.play_service_blacklist},
                {VolumesOrderActivity.class, R.id.play_service_order},
                {AccentColorActivity.class, R.id.play_service_accent},
                {BackgroundColorActivity.class, R.id.play_service_bg},
                {SelectedColorActivity.class, R.id.play_service_selected},
                {UnselectedColorActivity.class, R.id.play_service_unselected}};
        for (Object[] screen : screens) {
            // The cast is unchecked because the table holds Object. Every first column is an
            // Activity subclass.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            ImageButton play = activity.findViewById((Integer) screen[1]);
            // The simple class name labels every assertion, so a failure names its screen.
            String name = activity.getClass().getSimpleName();
            assertEquals(name, R.drawable.ic_play, resId(play.getDrawable()));

            // Only the third grant is missing, which is enough to block the start.
            grant(true, true, false);
            play.performClick();
            assertEquals(name, activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
            assertNull(name, nextStartedService());

            grant(true, true, true);
            play.performClick();
            assertEquals(name, VoluMIUIService.class.getName(), nextStartedService().getComponent().getClassName());
            assertEquals(name, R.drawable.ic_stop, resId(play.getDrawable()));
            // Reset so the next screen's toast check cannot match this screen's toast. grant()
            // overwrites the grants at the start of each round.
            ShadowToast.reset();
        }
    }
}
