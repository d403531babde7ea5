/*
 * Fetches the install referrer through the Play Install Referrer client, stores it in the shared
 * USER_PREFS file under REFERRER_KEY, and then runs the caller's callback. WazzApplicationInstance
 * reads that key both to decide whether to fetch and to fill its referrer event.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class WazzInstallReceiver {
    /**
     * Stored values and every reader use this exact key spelling, so changing it would orphan
     * referrers that are already saved.
     */
    public static final String REFERRER_KEY = "refferer";

    public static void getReferrerFromApi(final Context context, final Runnable onReceived) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only an OK response stores a referrer; other codes go straight to closing the
                // connection and running the callback with nothing written.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrer = response.getInstallReferrer();
                            Log.d("WazzSdk", "Reveived referrer from API: " + referrer);
                            writeReferrer(context, referrer);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The connection is closed before the callback, and the callback runs whatever the
                // response code was, so it must not assume a referrer was saved.
                try {
                    referrerClient.endConnection();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                onReceived.run();
            }

            // A disconnect does nothing, so if setup never finishes, onReceived never runs. The
            // sent flag then stays unset, and the next init fetches again.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }


    private static void writeReferrer(Context context, String referrer) {
        SharedPreferences sharedPref = context.getSharedPreferences(WazzApplicationInstance.USER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REFERRER_KEY, referrer);
        // commit writes synchronously, so the value is persisted before the caller goes on to run
        // onReceived.
        editor.commit();
    }

}
