/*
 * Robolectric tests of the licence screen. Each test builds LicenseCheckActivity through launch(),
 * then checks the latest AlertDialog, the intents it started and the stored preferences. The
 * licence checker here posts dontAllow(Policy.NOT_LICENSED) to the main looper for every check. So
 * without the licensed() setup, the screen always ends on the not-licensed dialog.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.licensed;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckActivityTest {

    /**
     * checkAccess only posts its answer to the main looper, so the dialog can appear only once
     * idle() has let the queued work run after setup().
     */
    private LicenseCheckActivity launch() {
        LicenseCheckActivity activity = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void refusedCheckShowsNotLicensedDialogAndRetryAsksAgain() {
        LicenseCheckActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.pro.volumiui10pro.R.string.app_not_licensed_title),
                shadowOf(dialog).getTitle().toString());
        // Reading with default true makes this fail if the refusal never wrote "license_key".
        assertFalse(prefs().getBoolean("license_key", true));

        // The neutral button retries. The new refusal arrives after idle(), so the same dialog
        // must be showing again and the activity must still be alive.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue("a new refusal shows the dialog again", dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyOpensTheStorePageAndCloses() {
        LicenseCheckActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the suffix id=<package name> is checked, not the rest of the store address.
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flagOfAnEarlierAllowedCheckForwardsToMain() {
        // Called before launch, so the activity must forward to MainActivity instead of showing
        // the refusal dialog.
        licensed();
        LicenseCheckActivity activity = launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Passes when no dialog was ever built and also when one was built but is not showing.
        assertTrue("a finishing screen shows no dialog", ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
