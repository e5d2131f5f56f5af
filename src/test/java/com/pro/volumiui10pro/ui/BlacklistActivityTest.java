/*
 * Fills the shadow package manager with two launcher apps and opens BlacklistActivity. It checks
 * that the list is ordered by label, and that tapping a row flips that app's blacklist flag in the
 * preferences. Each tap should also update the row's on/off text and send a preferences broadcast.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.app;
import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.preferenceBroadcasts;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    /**
     * Installs the package with a label and an icon and adds a launcher ResolveInfo for it, so a
     * query for MAIN/LAUNCHER activities returns it.
     */
    private static void installLauncherApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));

        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = application;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    /**
     * Looks only at the rows the RecyclerView has laid out and matches the app_text label; no
     * match fails the test.
     */
    private static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.app_text);
            if (label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void appsAreSortedByLabelAndATapFlipsThatAppsFlag() {
        // The package names run opposite to the labels, so Alpha before Zeta shows sorting by
        // label, not by package.
        installLauncherApp("com.example.aaa", "Zeta");
        installLauncherApp("com.example.zzz", "Alpha");
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        idle();
        RecyclerView list = ((CardLayout) activity.findViewById(R.id.blacklist)).getListView();
        View alpha = row(list, "Alpha");
        View zeta = row(list, "Zeta");
        assertTrue(list.indexOfChild(alpha) < list.indexOfChild(zeta));

        // Counted before the taps, so the check below sees exactly one broadcast per tap.
        long before = preferenceBroadcasts();
        zeta.performClick();
        assertTrue(prefs().getBoolean(activity.getString(R.string.blacklist_key) + "com.example.aaa", false));
        assertEquals(activity.getString(R.string.on),
                ((TextView) zeta.findViewById(R.id.app_on_off)).getText().toString());
        // Tapping one row leaves the other app's flag unset.
        assertEquals(false, prefs().getBoolean(activity.getString(R.string.blacklist_key) + "com.example.zzz", false));
        zeta.performClick();
        // A second tap turns the flag back off, and reading with a default of true shows it is
        // stored as false, not removed.
        assertEquals(false, prefs().getBoolean(activity.getString(R.string.blacklist_key) + "com.example.aaa", true));
        assertEquals(before + 2, preferenceBroadcasts());
    }
}
