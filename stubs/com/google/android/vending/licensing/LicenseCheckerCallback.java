// Stand-in for the Play licensing library, which no registry serves: only what the app calls.
package com.google.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
