// Stand-in for the Play licensing library, which no registry serves: only what the app calls.
package com.google.android.vending.licensing;

/**
 * The reasons a licence check reports with its answer.
 */
public interface Policy {

    /** The server did not answer; the app may ask again later. */
    int RETRY = 1;

    /** The server answered that this user holds no licence. */
    int NOT_LICENSED = 2;
}
