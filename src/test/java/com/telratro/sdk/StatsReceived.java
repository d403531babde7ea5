/*
 * Starts a local stats server on a free port, points the SDK at it through a system property and
 * queues every line that server prints. Tests create it before init, call until to wait for a
 * number of events, then call events to parse the JSON lines out of what was collected.
 */
package com.telratro.sdk;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stats.StatEndpoint;

/** The lines that the stats stand-in of stubs/ prints, with the SDK pointed at it. */
class StatsReceived {
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StatsReceived() throws IOException {
        HttpServer server = StatEndpoint.start(0, lines::add);
        // The property is set here, so an instance must exist before the SDK sends anything.
        System.setProperty("telratro.stat.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** All lines up to the given number of events; fails when they don't come within 15 s. */
    List<String> until(int events) throws InterruptedException {
        List<String> received = new ArrayList<>();
        while (events > 0) {
            // The 15 s limit applies to each line, not to the whole wait, so a long run such as
            // 20000 events may take longer as long as lines keep coming.
            String line = lines.poll(15, TimeUnit.SECONDS);
            if (line == null) throw new AssertionError("stats received only " + received);
            received.add(line);
            // Only lines starting with { count as events, while header lines are kept but not
            // counted; until(2) after one request with six headers returns eight lines.
            if (line.startsWith("{")) events--;
        }
        return received;
    }

    /**
     * Skips header lines and keeps the order in which the events arrived.
     */
    static List<JSONObject> events(List<String> lines) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("{")) events.add(new JSONObject(line));
        }
        return events;
    }
}
