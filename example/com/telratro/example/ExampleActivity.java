/*
 * Starts the SDK when the activity is created and logs one custom event, so one launch sends
 * events to the stats server.
 */
package com.telratro.example;

import android.app.Activity;
import android.os.Bundle;

import com.telratro.sdk.WazzApplication;

/** An app's Activity: starts the SDK (debug mode, as this apk is not signed with an allowed key) and logs one event. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WazzApplication.init(this, "example-key", true, true, null);
        // Two arguments make one custom event with c1 level_end and c2 7, as DeliveryTest expects.
        WazzApplication.logEvent("level_end", "7");
    }
}
