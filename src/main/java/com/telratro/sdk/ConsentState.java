/*
 * Reads the stored personalisation value from the given preferences into a new object, with 0 when
 * nothing is stored.
 */
package com.telratro.sdk;

import android.content.SharedPreferences;

/**
 * The consent state stored in an activity's preferences.
 */
public class ConsentState {
    public int personalisation;

    public static ConsentState getState(SharedPreferences preferences) {
        ConsentState state = new ConsentState();
        state.personalisation = preferences.getInt("personalisation", 0);
        return state;
    }
}
