/*
 * A statistics event: a type plus a JSON details object stamped with its creation time. getBase64
 * and toString build the same envelope: SDK version, plus app version code and session id from the
 * Service singleton, the event's wire name and the details. They return it as Base64 or as plain
 * JSON, and return null on any failure. Only custom events can take extra numbered fields.
 */
package com.telratro.sdk.api;

import android.util.Base64;
import android.util.Log;

import com.telratro.sdk.WazzApplication;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class Event {
    /**
     * Public and mutable. Changing it changes both the emitted name and the check in
     * setCustomField.
     */
    public Type type;

    public static enum Type {
        LOAD_ACTIVITY,
        SEE_ALSO_CLICK,
        SEE_ALSO_REQUEST,
        AD_IMPRESSION,
        AD_BUTTON_CLICK,
        APP_LOAD,
        APP_INSTALL,
        REFERRER_RECEIVED,
        AD_REQUEST,
        CUSTOM_EVENT
    }

    private static final String TAG = "WazzSdk";

    /**
     * The reference is final but the object is not, so fields added after construction still
     * appear when the event is serialized.
     */
    public final JSONObject details;

    public Event(Type type) {

        details = new JSONObject();

        this.type = type;
        try {
            // The time of creation, in epoch milliseconds, not the time of sending.
            details.put("timestamp", new GregorianCalendar().getTimeInMillis());
        } catch (Exception e) {
            Log.e(TAG, "Error creating event: " + e.getMessage());
        }
    }

    /**
     * Every current constant has a case, so the default throw is not hit. A null type throws at
     * the switch instead, and both callers turn that into null.
     */
    private String typeToString(Type type) throws Exception {
        switch (type) {
            case LOAD_ACTIVITY:
                return "load_activity";
            case SEE_ALSO_CLICK:
                return "see_also_click";
            case SEE_ALSO_REQUEST:
                return "see_also_request";
            case AD_IMPRESSION:
                return "ad_impression";
            case AD_BUTTON_CLICK:
                return "ad_button_click";
            case APP_LOAD:
                return "app_load";
            case APP_INSTALL:
                return "app_install";
            case REFERRER_RECEIVED:
                return "referrer_received";
            case AD_REQUEST:
                return "ad_request";
            case CUSTOM_EVENT:
                return "custom_event";
            default:
                throw new Exception();
        }
    }

    public String getBase64() {
        try {
            JSONObject object = new JSONObject();
            object.put("v", WazzApplication.SDK_VERSION);
            // Read when encoding, not when creating. Before Service.init they give 0 and a null
            // session id, and org.json drops a key whose value is null.
            object.put("av", Service.getInstance().getAppVersionCode());
            object.put("event_name", typeToString(type));
            object.put("event_details", details);
            object.put("session_id", Service.getInstance().getSessionId());

            // NO_WRAP keeps the output free of line breaks, so it can be joined with '$' in
            // Connector.
            return Base64.encodeToString(object.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key is "c" plus the index, so i=3 gives "c3". Reusing an index overwrites the earlier
     * value.
     */
    public void setCustomField(int i, String message) throws Exception {
        if (type != Type.CUSTOM_EVENT) {
            throw new Exception("Only custom event can contain custom field");
        } else {
            details.put("c" + i, message);
        }
    }

    @Override
    public String toString() {
        // Same envelope as getBase64 but left as JSON text.
        try {
            JSONObject object = new JSONObject();
            object.put("v", WazzApplication.SDK_VERSION);
            object.put("av", Service.getInstance().getAppVersionCode());
            object.put("event_name", typeToString(type));
            object.put("event_details", details);
            object.put("session_id", Service.getInstance().getSessionId());

            return object.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
