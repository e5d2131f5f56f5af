/*
 * Finds the launcher activity declared for this package and starts it through Robolectric with the
 * launcher's intent, then lets the main looper run. It prints the activity's name and, if an
 * AlertDialog is up, its title, message and button labels.
 */
package com.pro.volumiui10pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the app, with Robolectric standing in for Android: it does the launcher's part,
 * opening the activity that the manifest names as MAIN/LAUNCHER, and prints what the screen shows.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; get(0) throws if no activity of this package is declared for
        // MAIN/LAUNCHER.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // The intent is made explicit so the started activity receives the same intent a launcher
        // would send.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Robolectric.buildActivity(activity, launcher).setup();
        // Runs work posted during start-up, so a dialog shown from a posted task is already up
        // when it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + info.activityInfo.name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No dialog is showing.");
            return;
        }
        ShadowAlertDialog shown = shadowOf(dialog);
        System.out.println("Dialog: " + shown.getTitle());
        System.out.println("  " + shown.getMessage());
        // The buttons are printed in the order neutral, negative, positive.
        System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
}
