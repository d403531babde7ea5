/*
 * Sends batches of events to a statistics endpoint by HTTP POST, on an AsyncTask. Holds the app
 * identity fields given at construction and attaches them, plus the user id, as request headers.
 * Each call to sendStatMessage starts a new task. Failures and non-200 responses are only logged,
 * and the task always returns 1.
 */
package com.telratro.sdk.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telratro.sdk.WazzUserInfo;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Connector {

    private static final String TAG = "WazzSdk";

    /**
     * Default endpoint, used unless the system property read at send time overrides it.
     */
    private static final String STAT_URL = "https://stat.ad.sdkvendor.example/";
    private static final String PLATFORM = "android";

    private String sdkToken;
    private String packageName;
    private String locale;
    private String country;

    private WazzUserInfo user;

    public Connector(String token, String packageName, String locale, String country, WazzUserInfo user) {

        this.sdkToken = token;
        this.packageName = packageName;
        this.locale = locale;
        this.country = country;
        this.user = user;
    }

    public String getCountry() {
        return country;
    }

    public String getLocale() {
        return locale;
    }

    public void sendStatMessage(Event... events) {
        // Starts one background request per call, carrying all the given events in a single body.
        new SendStat().execute(events);
    }

    private class SendStat extends AsyncTask<Event, String, Integer> {

        @Override
        protected Integer doInBackground(Event... events) {
            List<String> msgs = new ArrayList<>();

            for (Event e : events) {
                String b64 = e.getBase64();
                // Events whose encoding failed are dropped. If every event fails, the request is
                // still sent with an empty body.
                if (b64 != null) msgs.add(b64);
            }

            try {
                // The property is read on every send, so changing it affects the next batch.
                URL url = new URL(System.getProperty("telratro.stat.url", STAT_URL));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-APP-PACKAGE", packageName);
                conn.setRequestProperty("X-APP-TOKEN", sdkToken);
                // Carries the persistent user id, which getUserId may create and save on this
                // worker thread.
                conn.setRequestProperty("X-ADV-ID", user.getUserId());
                conn.setRequestProperty("X-APP-LOCALE", getLocale());
                // A null country throws here, before connecting; the catch below logs it and
                // nothing is sent.
                conn.setRequestProperty("X-APP-COUNTRY", getCountry().toLowerCase());
                conn.setRequestProperty("X-APP-PLATFORM", PLATFORM);

                conn.connect();

                // Events are sent as base64 strings joined by '$'
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Example: encodings "QQ==" and "Qg==" go out as "QQ==$Qg==". '$' is not in the
                // Base64 alphabet, so the split is unambiguous.
                writer.write(TextUtils.join("$", msgs));

                writer.flush();
                writer.close();
                os.close();

                // Blocks until the server answers and the status line is read.
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Error while sending stat: response code " + responseCode);
                }

            } catch (Exception e) {
                // Covers URL, I/O and header-building errors alike. The batch is not retried, so
                // its events are lost.
                Log.e(TAG, "Error while sending stat: " + e.getMessage());
            }

            // No onPostExecute is defined, so this constant is never read.
            return 1;
        }

    }
}
