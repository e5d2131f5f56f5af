// Stand-in for the Play licensing library and its licence server, which cannot be had here.
// It always refuses: every check is answered with dontAllow(Policy.NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the (stand-in) licence server whether this user may run the app. The answer arrives later
 * on the main thread, as the server's reply would.
 */
public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
