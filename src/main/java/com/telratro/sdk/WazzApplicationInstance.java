/*
 * Sets up the SDK once per process: it checks the signing certificate, builds the user info,
 * configures the event Service from the manifest metadata and the locale, and then queues start-up
 * events. APP_LOAD is queued on every successful init, APP_INSTALL only the first time ever, and
 * REFERRER_RECEIVED once, after the install referrer has been fetched. Flags in the USER_PREFS
 * file remember what has been sent. The referrer stored there by WazzInstallReceiver is also what
 * getReferrer returns.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telratro.sdk.api.CustomEvent;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;
import com.telratro.sdk.utils.Tools;

import java.util.Locale;

import org.json.JSONException;

public class WazzApplicationInstance {
     /**
      * Keys in the USER_PREFS file; INSTALL_KEY and REFERRER_SEND_KEY are one-shot flags that stay
      * true once written.
      */
     public static final String INSTALL_KEY = "install_event_sent";
     public static final String USER_KEY = "uniqueUserId";
     public static final String REFERRER_SEND_KEY = "referrer_event_sent";
     public static final String USER_PREFS = "sdK_wazz_preferences";
     private static final String LOG_TAG = "WazzSdk";
     private Context context;
     private boolean isInited = false;
     private boolean isDebug = false;
     private String sdkKey = null;
     /**
      * Null until init passes the signature check, so getUser returns null before that.
      */
     private WazzUserInfo userInfo = null;

    public WazzApplicationInstance(Context context) {
        super();
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns "" until WazzInstallReceiver has written a referrer.
     */
    public String getReferrer() {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(WazzInstallReceiver.REFERRER_KEY, "");
    }

    public String getUser() {
        return userInfo != null ? userInfo.getInfo() : null;
    }

    public void init(String sdkKey, Boolean isDebugMode, boolean isPersonalizedEnabled, String userCountry) {
        this.sdkKey = sdkKey;
        isDebug = isDebugMode;
        // Debug mode bypasses the signature check, so a debug build signed with any key still
        // inits. In release, a wrong signature leaves isInited false and returns before any
        // Service setup or event.
        isInited = isDebugMode || !WazzChecker.isWrongAppSignature(context);
        if (!isInited) {
            Log.e(LOG_TAG, "Wrong apk.");
            return;
        }
        Log.d(LOG_TAG, "isDebug: " + isDebugMode + ", isPersonalizedEnabled: " + isPersonalizedEnabled);
        userInfo = new WazzUserInfo(context, isPersonalizedEnabled);
        Event e;
        Context appContext = this.context.getApplicationContext();
        try {
            // When the manifest declares no metadata, bundle is null and getString throws the
            // NullPointerException caught below. That skips Service init and APP_LOAD, but the
            // install and referrer steps further down still run.
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String locale = bundle.getString("TelratroSDKLocale");
            // Country fallback order: the caller's value, then the network lookup, then the device
            // configuration's country. Each later source is tried only when the earlier one gave
            // null or "".
            if (TextUtils.isEmpty(userCountry)) {
                userCountry = Tools.getCountryFromNetwork(this.context);
            }
            if (TextUtils.isEmpty(userCountry)) {
                userCountry = appContext.getResources().getConfiguration().locale.getCountry();
            }

            // Uses the TelratroSDKLocale metadata value, or else the default language code, such
            // as "en".
            if (locale == null) {
                locale = Locale.getDefault().getLanguage();
            }
            String packageName = this.context.getPackageName();
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
            int versionCode = packageInfo.versionCode;
            // The Service is configured before the first addEvent, so events carry the key,
            // package, locale, country and version code.
            Service.getInstance().init(sdkKey, packageName, locale, userCountry, versionCode, userInfo);
            e = new Event(Event.Type.APP_LOAD);
            Service.getInstance().addEvent(e);
            Log.d(LOG_TAG, "TelratroSDK inited");
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + ex.getMessage());
        }

        // Runs even when the metadata block failed, so these events may be queued on a Service
        // that was never initialised.
        final SharedPreferences prefs = this.context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        boolean installSent = prefs.getBoolean(INSTALL_KEY, false);
        // The flag is written before the event is queued; apply persists asynchronously.
        if (!installSent) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(INSTALL_KEY, true);
            editor.apply();
            e = new Event(Event.Type.APP_INSTALL);
            Service.getInstance().addEvent(e);
        }
        boolean referrerSent = prefs.getBoolean(REFERRER_SEND_KEY, false);
        // If a referrer is already stored but the flag is unset, nothing is sent on this run. The
        // fetch happens only when no referrer is saved.
        if (!referrerSent) {
            String savedReferrer = prefs.getString(WazzInstallReceiver.REFERRER_KEY, null);
            if (savedReferrer == null) {
                WazzInstallReceiver.getReferrerFromApi(this.context, new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs after any connection result, so the flag is set even
                        // when no referrer was stored, and the event then carries "unknown".
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(REFERRER_SEND_KEY, true);
                        editor.apply();
                        Event e = new Event(Event.Type.REFERRER_RECEIVED);
                        try {
                            String referrer = prefs.getString(WazzInstallReceiver.REFERRER_KEY, "unknown");
                            e.details.put("referrer", referrer);
                            Log.d(LOG_TAG, "WA Send referrer: " + referrer);
                        } catch (JSONException ignore) {
                        }
                        Service.getInstance().addEvent(e);
                    }
                });
            }
        }
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Each call becomes one CustomEvent holding all keys in order; it does not check isInited.
     */
    public void logEvent(String... keys) {
        CustomEvent customEvent = new CustomEvent(keys);
        Service.getInstance().addEvent(customEvent);
    }
}
