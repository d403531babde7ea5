/*
 * Builds a custom event from a list of strings, placing the string at index i in custom field i +
 * 1.
 */
package com.telratro.sdk.api;

import android.util.Log;

/**
 * A custom event: key1 is stored as c1, key2 as c2, and so on.
 */
public class CustomEvent extends Event {
    private static final String TAG = "WazzSdk";

    public CustomEvent(String... keys) {
        super(Type.CUSTOM_EVENT);
        try {
            for (int i = 0; i < keys.length; i++) {
                setCustomField(i + 1, keys[i]);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating custom event: " + e.getMessage());
        }
    }
}
