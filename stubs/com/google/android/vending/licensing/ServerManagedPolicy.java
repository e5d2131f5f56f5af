// Stand-in for the Play licensing library, which no registry serves: only what the app calls.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy the app hands to the checker. The stand-in server never grants a licence, so there is
 * nothing for it to cache.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
