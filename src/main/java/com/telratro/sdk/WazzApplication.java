/*
 * Static facade that holds one lazily created WazzApplicationInstance and forwards queries and
 * events to it. init must run first with a non-null Activity; until then the getters return fixed
 * defaults ("" for the referrer, null for the user, "Unknown" for the country), the flags return
 * false and logEvent calls are dropped. Only the first init builds and initialises the instance,
 * and later calls just report its status. getCountry and isAllowedPersonalization work without
 * init.
 */
package com.telratro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.telratro.sdk.utils.Tools;

public class WazzApplication {
    public static final int SDK_VERSION = 20200408;

    /**
     * Shared by every static method; stays null until the first init with a non-null activity and
     * is never reset afterwards.
     */
    private static WazzApplicationInstance instance = null;

    /**
     * Needs no init: the caller's fallback is passed straight to the network country lookup.
     */
    public static String getCountry(Activity activity, String fallbackCountry) {
        return Tools.getCountryFromNetwork(activity, fallbackCountry);
    }

    public static String getReferrer() {
        if (instance == null) return "";
        return instance.getReferrer();
    }

    public static String getUser() {
        if (instance == null) return null;
        return instance.getUser();
    }

    public static String getUserCountry() {
        if (instance == null) return "Unknown";
        return Tools.getCountryFromNetwork(instance.getContext());
    }

    public static boolean init(Activity activity,
                               String sdkKey,
                               boolean isDebug,
                               boolean isPersonalizedEnabled,
                               String userCountry) {
        if (activity == null) {
            return false;
        }
        // Later calls skip this block, so a second init with another key or debug flag changes
        // nothing and returns the first result.
        if (instance == null) {
            instance = new WazzApplicationInstance(activity);
            instance.init(sdkKey, isDebug, isPersonalizedEnabled, userCountry);
        }
        return instance.isInited();
    }

    /**
     * Reads consent from the activity's own preferences, not from the SDK preference file. Stored
     * personalisation 2 maps to 1, 3 maps to 2, and anything else maps to 0; for example, a stored
     * 3 returns 2.
     */
    public static int isAllowedPersonalization(Activity activity) {
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        ConsentState consentState = ConsentState.getState(sharedPreferences);
        if (consentState.personalisation == 2) {
            return 1;
        } else if (consentState.personalisation == 3) {
            return 2;
        }
        return 0;
    }

    public static boolean isDebugMode() {
        return instance != null && instance.isDebug();
    }

    public static boolean isInited() {
        return instance != null && instance.isInited();
    }

    /**
     * False before init, because there is no context to check; after init the signatures are
     * checked again on every call.
     */
    public static boolean isWrongAppSignature() {
        return instance != null && WazzChecker.isWrongAppSignature(instance.getContext());
    }

    /**
     * All five overloads forward to the instance's varargs logEvent, so each call becomes one
     * CustomEvent; before init the event is silently lost.
     */
    public static void logEvent(final String key1) {
        if (instance != null) {
            instance.logEvent(key1);
        }
    }

    public static void logEvent(final String key1, final String key2) {
        if (instance != null) {
            instance.logEvent(key1, key2);
        }
    }

    public static void logEvent(final String key1,
                                final String key2,
                                final String key3) {
        if (instance != null) {
            instance.logEvent(key1, key2, key3);
        }
    }

    public static void logEvent(final String key1,
                                final String key2,
                                final String key3,
                                final String key4) {
        if (instance != null) {
            instance.logEvent(key1, key2, key3, key4);
        }
    }

    public static void logEvent(final String key1,
                                final String key2,
                                final String key3,
                                final String key4,
                                final String key5) {
        if (instance != null) {
            instance.logEvent(key1, key2, key3, key4, key5);
        }
    }
}
