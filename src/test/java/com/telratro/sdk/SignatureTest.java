/*
 * Checks the SDK's state when init is refused: first with a null activity, then with a real
 * activity but debug mode off, where the test apk's signature is expected to be rejected. In both
 * cases the SDK must stay uninitialised, with no user and, after the second, no session id. A
 * second test maps stored personalisation values to the answer of isAllowedPersonalization.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telratro.sdk.api.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The SDK before init, and an apk that is not signed with an allowed key. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    @Test
    public void unsignedApkIsRefusedOutsideDebugMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null activity makes init fail without setting the wrong-signature flag; before any
        // successful init the country reads Unknown.
        assertFalse(WazzApplication.init(null, "key", true, true, null));
        assertFalse(WazzApplication.isInited());
        assertFalse(WazzApplication.isWrongAppSignature());
        assertNull(WazzApplication.getUser());
        assertEquals("Unknown", WazzApplication.getUserCountry());

        // With debug off, the unsigned test apk is refused, and the message Wrong apk. is expected
        // at error level under the WazzSdk tag.
        assertFalse(WazzApplication.init(activity, "key", false, true, null));
        assertTrue(WazzApplication.isWrongAppSignature());
        assertFalse(WazzApplication.isInited());
        assertFalse(WazzApplication.isDebugMode());
        assertNull(WazzApplication.getUser());
        assertNull(Service.getInstance().getSessionId());
        assertTrue(ShadowLog.getLogsForTag("WazzSdk").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Wrong apk.")));
    }

    @Test
    public void consentStateGivesThePersonalizationLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, WazzApplication.isAllowedPersonalization(activity));
        // Each pair is a stored value and the expected answer: 2 gives 1, 3 gives 2 and 1 gives 0,
        // while nothing stored gives 0; commit writes each value before it is read.
        int[][] storedAndAnswered = {{2, 1}, {3, 2}, {1, 0}};
        for (int[] pair : storedAndAnswered) {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("personalisation", pair[0]).commit();
            assertEquals(pair[1], WazzApplication.isAllowedPersonalization(activity));
        }
    }
}
