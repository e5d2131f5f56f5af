/*
 * Holds the app behind a license check before opening MainActivity. onCreate builds a
 * LicenseChecker around a server-managed policy, starts a check, then reads a stored boolean from
 * the "TouchBarPreference" store and opens MainActivity at once if it is true. The inner callback
 * writes each outcome into that same boolean: allowed opens MainActivity, refused or errored shows
 * the one not-licensed dialog. That dialog lets the user open the store listing, quit, or run the
 * check again.
 */
package com.pro.volumiui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.ui.MainActivity;

public class ActivityLicenseCheck extends Activity {

    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCheckerCallback;

    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    boolean licensed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both handles open the same named store, so what editor writes is what preferences later
        // reads.
        editor = getApplicationContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);

        // device-specific ID used by the obfuscator
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The right-hand side is the inner class licenseCheckerCallback, not the field of the same
        // name; its methods receive the check's outcome.
        licenseCheckerCallback = new licenseCheckerCallback();

        licenseChecker = new LicenseChecker(
                getApplicationContext(),
                new ServerManagedPolicy(getApplicationContext(),
                        new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY
        );

        doCheck();
        // The default of false means that, with nothing stored, the screen stays here until the
        // callback decides. The value read here comes from an earlier check unless the callback
        // has already run.
        licensed = preferences.getBoolean(getResources().getString(R.string.license_key),false);
        if(licensed) {
            startMainActivity();
        }

    }

    private void doCheck() {
        licenseChecker.checkAccess((licenseCheckerCallback));
    }

    /**
     * The id is ignored, so showDialog(0) from either failing callback gets this dialog. It is not
     * cancelable, so it closes only through its buttons or the key listener.
     */
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(ActivityLicenseCheck.this)
                .setTitle(R.string.app_not_licensed_title)
                .setCancelable(false)
                .setMessage(R.string.app_not_licensed_description)
                .setPositiveButton(R.string.app_not_licensed_positive,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://market.android.com/details?id="
                                                + getPackageName()));
                                startActivity(intent);
                                ActivityLicenseCheck.this.finish();
                            }

                        })
                .setNegativeButton(R.string.app_not_licensed_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityLicenseCheck.this.finish();
                    }
                })
                .setNeutralButton(R.string.app_not_licensed_neutral,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry runs the check again on the same checker and callback, and
                                // the result arrives through the callback as before.
                                doCheck();
                            }
                        }).
                        setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Any key event reaching the dialog, back included, closes the
                                // activity; returning true consumes it.
                                ActivityLicenseCheck.this.finish();
                                return true;
                            }

                        }).create();

    }

    private class licenseCheckerCallback implements LicenseCheckerCallback {

            @Override
            public void allow(int reason) {
                // If the stored flag already opened MainActivity, finish() has been called and
                // this returns, so the screen is not opened twice. The same guard in all three
                // callbacks keeps a closing activity from showing the dialog.
                if (isFinishing()) {
                    return;
                }

                // Storing true lets the next launch skip waiting for the check.
                editor.putBoolean(getResources().getString(R.string.license_key),true);
                editor.apply();
                startMainActivity();
            }

            @Override
            public void dontAllow(int reason) {
                if (isFinishing()) {
                    return;
                }

                // Storing false clears an earlier success, so later launches wait for a fresh
                // check.
                editor.putBoolean(getResources().getString(R.string.license_key),false);
                editor.apply();
                showDialog(0);
            }

            @Override
            public void applicationError(int errorCode) {
                if (isFinishing()) {
                    return;
                }

                // An error leaves the stored flag untouched but shows the same dialog as a
                // refusal.
                showDialog(0);

            }
    }

    /**
     * Combined with the package name and device ID to tie the policy's stored data to this app and
     * device.
     */
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the checker release its connection to the licensing service along with the
        // activity.
        licenseChecker.onDestroy();
    }

    /**
     * Because finish() follows, back from MainActivity does not return to this screen.
     */
    private void startMainActivity() {
        Intent intent = new Intent(ActivityLicenseCheck.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
