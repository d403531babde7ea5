/*
 * A process-wide singleton that queues events and ships them in batches through a Connector. init
 * must run before any flush: it stores the app version and user, builds the Connector, starts the
 * session, and schedules flushEvents on a single background thread. Each flush first tries onInit,
 * which finishes only once the user's advertising id is non-null, then drains the queue into one
 * send. The session id is made once and kept across resumes.
 */
package com.telratro.sdk.api;

import android.util.Log;

import com.telratro.sdk.WazzUserInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Service {
    private static final String TAG = "WazzSdk";
    /**
     * A concurrent queue, because addEvent can run on any thread while the scheduler thread polls.
     */
    private Queue<Event> eventQueue;
    /**
     * Entries are only logged by key and discarded, when onInit first succeeds.
     */
    private Queue<AbstractMap.SimpleEntry<String, Map<String, Object>>> onInitQueue;
    private WazzUserInfo user;
    private Connector connector;

    private static Service ourInstance = new Service();
    private ScheduledExecutorService messageSenderThread;

    private int appVersionCode;
    private long sessionStartTime;
    /**
     * Stays 0 in this code. Example: start at 1000 ms, now 4000 ms, gives a length of 3000.
     */
    private long sessionLength;
    private String sessionId;

    private boolean isInited;

    public static Service getInstance() {
        return ourInstance;
    }

    private Service() {
        eventQueue = new ConcurrentLinkedQueue<>();
        onInitQueue = new LinkedList<>();
        messageSenderThread = Executors.newSingleThreadScheduledExecutor();
        sessionLength = 0;
        isInited = false;
    }

    public void addEvent(Event e) {
        eventQueue.add(e);
    }

    public void flushEvents() {
        // Events are sent even when onInit returns early. Calling this before init fails, because
        // user and connector are still null.
        if (!isInited) onInit();

        Event e;
        List<Event> list = new ArrayList<>();
        // Events added while draining may land in this batch or the next.
        while ((e = getEvent()) != null) {
            list.add(e);
        }

        // Skips the network call when nothing is queued.
        if (list.size() > 0) {
            connector.sendStatMessage(list.toArray(new Event[list.size()]));
        }
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public Event getEvent() {
        return eventQueue.poll();
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionLength() {
        return sessionLength + System.currentTimeMillis() - sessionStartTime;
    }

    public void init(String token, String packageName,
                     String locale, String country,
                     int appVersionCode, WazzUserInfo user) {
        Log.i(TAG, "Init");
        this.appVersionCode = appVersionCode;
        // The connector must exist before the scheduled flush first runs.
        this.connector = new Connector(token, packageName, locale, country, user);
        this.user = user;
        resumeSession();

        // Flush queued events every 5 seconds, starting after 2 seconds
        final Runnable messageSender = new Runnable() {
            @Override
            public void run() {
                flushEvents();
            }
        };
        // Each call to init schedules one more repeating flush on the same single thread.
        messageSenderThread.scheduleAtFixedRate(messageSender, 2, 5, TimeUnit.SECONDS);
    }

    public void onInit() {
        if(isInited) return;
        // The id is null while the lookup is pending or after it failed, so each later flush tries
        // again.
        if(user.getUserAdvertisingId() == null) return;

        isInited = true;

        AbstractMap.SimpleEntry<String, Map<String, Object>> event;

        while ((event = onInitQueue.poll()) != null) {
            String taskName = event.getKey();
            Log.i(TAG, "OnInitTask: " + taskName);
        }
    }

    public void resumeSession() {
        // Keeps the existing id, so only the start time resets on resume.
        if (sessionId == null) sessionId = UUID.randomUUID().toString();
        sessionStartTime = System.currentTimeMillis();
    }
}
