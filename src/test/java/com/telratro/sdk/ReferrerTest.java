/*
 * Simulates a later launch: the install flag is already in the user preferences, and the store app
 * is registered with a bindable referrer service whose binder always answers with a fixed
 * referrer. After init and one run of the main looper, getReferrer is expected to return that
 * referrer, and the server is expected to receive app_load and then a referrer_received event that
 * carries it. The test also checks the country fallback when no network country is set and that
 * the advertising limit flag is false.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A later launch whose referrer was not yet sent, with the Play Store's referrer service standing in. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void referrerFromTheStoreIsStoredAndSent() throws Exception {
        StatsReceived stats = new StatsReceived();
        Application application = RuntimeEnvironment.getApplication();
        // The installed package, the resolve entry for the bind action and the bound binder below
        // together make the service found and bindable under Robolectric; the test relies on all
        // three.
        ComponentName component = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = component.getPackageName();
        store.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(store);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component), resolveInfo);
        // Binding to the component gives this binder, whose method returns a Bundle with
        // install_referrer set to utm_source=store whatever the request holds.
        shadowOf(application).setComponentNameAndServiceForBindService(component, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle response = new Bundle();
                response.putString("install_referrer", "utm_source=store");
                return response;
            }
        });
        // Written with commit, so it is in place before init; with the install already recorded,
        // the events are expected to be app_load then referrer_received, with no app_install.
        application.getSharedPreferences(WazzApplicationInstance.USER_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(WazzApplicationInstance.INSTALL_KEY, true).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Before init the referrer reads as an empty string, not null.
        assertEquals("", WazzApplication.getReferrer());
        assertTrue(WazzApplication.init(activity, "key", true, true, null));
        // Robolectric delivers the service connection through the main looper; idling it lets the
        // referrer arrive before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("utm_source=store", WazzApplication.getReferrer());
        // No network country is set here, so the given fallback de is expected.
        assertEquals("de", WazzApplication.getCountry(activity, "de"));
        assertTrue(WazzApplication.getUser().endsWith("Limit Adv id: false"));
        List<String> lines = stats.until(2);
        // Only membership is checked, since the headers' full list is not compared here; the
        // country header is expected as us even though getCountry gave de.
        assertTrue(lines.contains("X-APP-COUNTRY: us"));
        List<JSONObject> events = StatsReceived.events(lines);
        assertEquals("app_load", events.get(0).getString("event_name"));
        assertEquals("referrer_received", events.get(1).getString("event_name"));
        assertEquals("utm_source=store", events.get(1).getJSONObject("event_details").getString("referrer"));
    }
}
