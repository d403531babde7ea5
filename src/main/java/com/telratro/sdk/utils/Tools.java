/*
 * Asks the telephony service for the country code of the current network and returns a
 * caller-supplied fallback when that code is null or empty.
 */
package com.telratro.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class Tools {

    /**
     * The country code of the phone's network, or null when the network gives none.
     */
    public static String getCountryFromNetwork(Context context) {
        return getCountryFromNetwork(context, null);
    }

    public static String getCountryFromNetwork(Context context, String fallbackCountry) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        // TextUtils.isEmpty treats null and "" alike: network fr gives fr, while an empty code
        // with fallback de gives de.
        return TextUtils.isEmpty(country) ? fallbackCountry : country;
    }
}
