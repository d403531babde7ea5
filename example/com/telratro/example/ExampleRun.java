/*
 * Runs the example activity once against a local stats server on a free port and prints every
 * header and event line that server receives, asserting nothing.
 */
package com.telratro.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stats.StatEndpoint;

/** Runs ExampleActivity under Robolectric against the stats stand-in, which prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        int port = StatEndpoint.start(0, System.out::println).getAddress().getPort();
        // Set before the activity is built, so the SDK started in onCreate already sees the local
        // URL.
        System.setProperty("telratro.stat.url", "http://127.0.0.1:" + port + "/");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Keeps the test alive long enough for the SDK to send its events and for them to be
        // printed.
        Thread.sleep(4000);
    }
}
