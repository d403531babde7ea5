/*
 * Runs one first launch in debug mode: it sets the network country to fr, starts the SDK, logs two
 * custom events and reads back what the local stats server received. It checks the user and
 * country answers, that six sorted X- headers come before the events, and that five events share
 * the SDK version, session id and a timestamp. It then logs 20000 events from four threads and
 * expects all of them to arrive, with nothing left for a final flush to send.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.telratro.sdk.api.Service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Start, delivery, custom events, user, country and status on a first launch in debug mode. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @Test
    public void startedSdkSendsItsEventsInOneBatch() throws Exception {
        StatsReceived stats = new StatsReceived();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init, so both getUserCountry and the X-APP-COUNTRY header can be expected to
        // be fr.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");

        assertTrue(WazzApplication.init(activity, "key", true, false, null));
        assertTrue(WazzApplication.isInited());
        assertTrue(WazzApplication.isDebugMode());
        WazzApplication.logEvent("level_end", "7");
        WazzApplication.logEvent("one");

        assertEquals("fr", WazzApplication.getUserCountry());
        // A country reported by the network wins over the fallback de.
        assertEquals("fr", WazzApplication.getCountry(activity, "de"));
        String userId = new WazzUserInfo(activity, true).getUserId();
        // The expected text is built from the user id read through WazzUserInfo; in this setup the
        // same id is expected as advertising id, with the limit flag true.
        assertEquals("User Id: " + userId + "\nAdv id: " + userId + "\nLimit Adv id: true", WazzApplication.getUser());

        // StatEndpoint prints a request's headers, sorted by name, before its body, so the first
        // six lines are headers and the event lines follow.
        List<String> lines = stats.until(5);
        assertEquals(Arrays.asList("X-ADV-ID: " + userId, "X-APP-COUNTRY: fr", "X-APP-LOCALE: en",
                "X-APP-PACKAGE: com.telratro.sdk", "X-APP-PLATFORM: android", "X-APP-TOKEN: key"), lines.subList(0, 6));
        List<JSONObject> events = StatsReceived.events(lines);
        // On a first launch the SDK is expected to send app_load, app_install and
        // referrer_received, in that order, before the two logged events.
        String[] names = {"app_load", "app_install", "referrer_received", "custom_event", "custom_event"};
        for (int i = 0; i < names.length; i++) {
            JSONObject event = events.get(i);
            assertEquals(names[i], event.getString("event_name"));
            assertEquals(WazzApplication.SDK_VERSION, event.getInt("v"));
            assertEquals(1, event.getInt("av"));
            assertEquals(Service.getInstance().getSessionId(), event.getString("session_id"));
            assertTrue(event.getJSONObject("event_details").has("timestamp"));
        }
        // No referrer service is set up in this test, and the referrer is expected as unknown.
        assertEquals("unknown", events.get(2).getJSONObject("event_details").getString("referrer"));
        JSONObject custom = events.get(3).getJSONObject("event_details");
        assertEquals("level_end", custom.getString("c1"));
        assertEquals("7", custom.getString("c2"));
        custom = events.get(4).getJSONObject("event_details");
        assertEquals("one", custom.getString("c1"));
        // A one-argument logEvent sets c1 only.
        assertFalse(custom.has("c2"));

        // Four threads log 5000 events each at the same time, 20000 in all; until(20000) fails if
        // any of them is lost or its line comes more than 15 s after the previous one.
        Thread[] apps = new Thread[4];
        for (int i = 0; i < apps.length; i++) {
            apps[i] = new Thread(() -> {
                for (int n = 0; n < 5000; n++) WazzApplication.logEvent("many");
            });
            apps[i].start();
        }
        for (Thread app : apps) app.join();
        stats.until(20000);

        Service.getInstance().flushEvents();
        // After every event has arrived, an explicit flush must send nothing: waiting 2 s for a
        // line and getting null shows that no event was held back or sent twice.
        assertNull(stats.lines.poll(2, TimeUnit.SECONDS));
    }
}
