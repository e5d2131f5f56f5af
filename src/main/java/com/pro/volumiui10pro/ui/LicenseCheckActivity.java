/*
 * Lets the app open only after a license check. onCreate builds a LicenseChecker with a
 * ServerManagedPolicy, which keeps its stored responses in a form encoded with the salt, the
 * package name and the device ID. It then starts an asynchronous check and reads a cached flag
 * from the shared preferences. If that flag is already true, MainActivity opens at once. Otherwise
 * LicenseCallback gets the result, writes the flag back, and either opens MainActivity, shows a
 * retry toast or raises the unlicensed dialog, whose neutral button runs the same check again.
 */
package com.pro.volumiui10pro.ui;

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
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pro.volumiui10pro.R;

public class LicenseCheckActivity extends Activity {

    private LicenseCheckerCallback licenseCheckerCallback;
    private LicenseChecker licenseChecker;
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20
    };

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * LightThemeActivity uses the same preferences file name. The cached license flag is stored
     * here under the key held in R.string.license_key.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Holds the cached result of the last check that completed. It is read after doCheck is
     * issued, so on a first launch it is false and the screen waits for the callback.
     */
    boolean licenseKey;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseCheckerCallback = new LicenseCallback();
        licenseChecker = new LicenseChecker(
                getApplicationContext(), new ServerManagedPolicy(getApplicationContext(),
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);
        // checkAccess returns before the result arrives, so the cached flag below decides first.
        // If that flag starts MainActivity and finishes this screen, a later callback hits the
        // isFinishing guard and does nothing.
        doCheck();
        licenseKey = preferences.getBoolean(getResources().getString(R.string.license_key), false);
        if (licenseKey) {
            startMainActivity();
        }
    }

    private void doCheck() {
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    private class LicenseCallback implements LicenseCheckerCallback {
        /**
         * Stores true so the next launch can open MainActivity without waiting for the server,
         * then leaves for MainActivity.
         */
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            editor.putBoolean(getResources().getString(R.string.license_key), true).apply();
            startMainActivity();
        }

        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            editor.putBoolean(getResources().getString(R.string.license_key), false).apply();
            // A RETRY result only shows a toast and leaves the activity open with no dialog. Every
            // other denial reason raises the unlicensed dialog.
            if (reason == Policy.RETRY) {
                Toast.makeText(LicenseCheckActivity.this, "Retry!", Toast.LENGTH_LONG).show();
            } else {
                // Goes to onCreateDialog, which builds the same dialog whatever id it gets.
                showDialog(0);
            }
        }

        public void applicationError(int errorCode) {
            // Shows a toast for each error code from 1 to 6. Any other code shows nothing, and the
            // activity stays open either way.
            switch (errorCode) {
                case 1:
                    Toast.makeText(LicenseCheckActivity.this, "Invalid Package Name.", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(LicenseCheckActivity.this, "Non Matching UID.", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(LicenseCheckActivity.this, "Not Market Managed.", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(LicenseCheckActivity.this, "Missing Permission.", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(LicenseCheckActivity.this, "Invalid Public Key.", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(LicenseCheckActivity.this, "Check in Progress.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    protected Dialog onCreateDialog(int id) {
        // The dialog is not cancelable, so it can only be left through one of its buttons or the
        // key listener.
        return new AlertDialog.Builder(LicenseCheckActivity.this)
                .setTitle(R.string.app_not_licensed_title)
                .setCancelable(false)
                .setMessage(R.string.app_not_licensed_description)
                .setPositiveButton(R.string.app_not_licensed_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the store page for this package, then finishes so the unlicensed
                        // screen does not stay behind it.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.app_not_licensed_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNeutralButton(R.string.app_not_licensed_neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doCheck();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Any key event, Back included, finishes the activity and is consumed. The
                    // dialog is therefore never just dismissed while this screen stays open.
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        finish();
                        return true;
                    }
                })
                .create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseChecker.onDestroy();
    }

    private void startMainActivity() {
        // Finishing here takes this screen off the back stack, so Back from MainActivity does not
        // return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
