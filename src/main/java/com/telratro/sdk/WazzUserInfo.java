/*
 * Keeps a per-install user id and the Google advertising id with its limit-ad-tracking flag. The
 * constructor starts an advertising id lookup at once. Until that lookup's onPostExecute runs,
 * getUserAdvertisingId returns null, and Service.onInit uses that as its "not ready" signal. The
 * user id is made only when first asked for: it is read from shared preferences, or else generated
 * as a random UUID and saved there. The personalization flag given at construction forces the
 * limited flag to true, both in the setter and in the getter.
 */
package com.telratro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

public class WazzUserInfo {
    private String uuid;
    private String gaid;
    private boolean adLimited;
    private boolean advertisingIdPending;
    /**
     * The default is always overwritten by the constructor argument.
     */
    private boolean isPersonalizedEnabled = true;
    private Context context = null;

    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("User Id: ").append(getUserId()).append("\n");
        sb.append("Adv id: ").append(getUserAdvertisingId()).append("\n");
        sb.append("Limit Adv id: ").append(isAdLimited());
        return sb.toString();
    }

    public WazzUserInfo(Context ctx, boolean isPersonalizedEnabled) {
        uuid = null;
        gaid = null;
        adLimited = false;
        advertisingIdPending = false;
        this.isPersonalizedEnabled = isPersonalizedEnabled;
        this.context = ctx;
        // Called last because it reads the context field set just above.
        requestAdvertisingId();
    }

    @SuppressLint("StaticFieldLeak")
    private void requestAdvertisingId() {
        // The flag is set before the task starts and is never cleared, so each instance starts at
        // most one lookup.
        if (advertisingIdPending) return;

        // The anonymous task captures the application context rather than the context passed in,
        // so it does not hold on to that caller object.
        final Context ctx = context.getApplicationContext();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int playServicesStatus = availability.isGooglePlayServicesAvailable(ctx);
        // Without Play Services the local user id stands in for the advertising id
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            // The advertising id is set at once on the calling thread, so getUserAdvertisingId is
            // non-null right away and onInit can finish on its first try.
            setGaid(getUserId());
            return;
        }
        AsyncTask<Void, Void, String> getAdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    // Runs on the worker thread. Any failure marks the user as limited and falls
                    // through to return null.
                    setAdLimited(idInfo.isLimitAdTrackingEnabled());
                    return idInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                    setAdLimited(true);
                }
                // Reached only after an exception, so the advertising id stays null and
                // Service.onInit keeps returning early.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the main thread after doInBackground, with null when the lookup failed.
                setGaid(s);
            }
        };

        advertisingIdPending = true;
        getAdTask.execute();
    }

    private void saveUserIdToPrefs(String id) {

        SharedPreferences wazzPreferences = context.getSharedPreferences(WazzApplicationInstance.USER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wazzPreferences.edit();
        editor.putString(WazzApplicationInstance.USER_KEY, id);
        // apply writes in the background. The in-memory uuid is already set, so later calls on
        // this instance don't depend on the write.
        editor.apply();
    }

    private String getSavedToPrefsId() {

        SharedPreferences wazzPreferences = context.getSharedPreferences(WazzApplicationInstance.USER_PREFS, Context.MODE_PRIVATE);
        return wazzPreferences.getString(WazzApplicationInstance.USER_KEY, null);
    }

    private void setAdLimited(boolean limited) {
        // Example: limited=false with isPersonalizedEnabled=false stores true; limited=false with
        // it true stores false.
        adLimited = limited || !isPersonalizedEnabled;
    }

    private void setGaid(String advId) {
        gaid = advId;
    }

    public String getUserId() {
        // Preferences are read only while no id is cached on this instance.
        if (uuid == null) {
            uuid = getSavedToPrefsId();
        }

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            saveUserIdToPrefs(uuid);
        }
        return uuid;
    }

    public String getUserAdvertisingId() {
        return gaid;
    }

    public boolean isAdLimited() {
        // The flag is checked again because adLimited is never set when Play Services is missing.
        return adLimited || !isPersonalizedEnabled;
    }

}
