// Stand-in for the Play licensing library, which no registry serves: only what the app calls.
package com.google.android.vending.licensing;

/**
 * Would protect the cached licence answer on the device; the stand-in caches none.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
