/*
 * Plays the web page against the real MainActivity in Robolectric. call() turns aliases into
 * permissions, starts the activity, posts the bridge message, answers any permission prompt, feeds
 * a fix, advances the main looper and parses the JavaScript reply. location() and lastKnown()
 * build and cache fixes, and AospGeolocationTest reuses all of these helpers. run() wires them to
 * system properties for a single call printed to stdout.
 */
package com.fenberen.engineer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The web page's part: starts the app, posts one plugin call as the page's JS does, plays the
 * user and the device, and prints the reply that the page receives. See README.md for its -D
 * properties.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    /**
     * Reassigned on every call(), so tests can inspect the prompt raised by the most recent
     * activity.
     */
    static MainActivity activity;

    @Test
    public void run() throws Exception {
        String lastFix = System.getProperty("lastFix");
        String fix = System.getProperty("fix");
        if (lastFix != null) {
            lastKnown(location(lastFix));
        }
        // Without properties this runs checkPermissions with options {} and nothing allowed.
        System.out.println(call(System.getProperty("call", "checkPermissions"), System.getProperty("options", "{}"),
                System.getProperty("allow", ""), fix == null ? null : location(fix)));
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from "provider,latitude,longitude,accuracy in m[,age in s]". */
    static Location location(String spec) {
        // For example, "gps,3,3,40,10" gives provider gps, latitude 3, longitude 3, 40 m accuracy
        // and a fix 10 s old.
        String[] f = spec.split(",");
        Location location = new Location(f[0]);
        location.setLatitude(Double.parseDouble(f[1]));
        location.setLongitude(Double.parseDouble(f[2]));
        location.setAccuracy(Float.parseFloat(f[3]));
        // The age in seconds is subtracted from the wall clock, so a spec of 10 sets the time to
        // now minus 10000 ms; without an age the fix is dated now.
        location.setTime(System.currentTimeMillis() - (f.length > 4 ? Long.parseLong(f[4]) * 1000 : 0));
        return location;
    }

    static void lastKnown(Location location) {
        // Cached per provider, so later fixes for other providers are added alongside it.
        shadowOf(locationManager()).setLastKnownLocation(location.getProvider(), location);
    }

    /**
     * Starts MainActivity, posts the call, answers a permission prompt with the allowed aliases
     * (granted beforehand for calls that do not prompt), delivers the fix and, while no reply has
     * come, runs the clock past the call's timeout. Returns what the page receives, or null.
     */
    static JSONObject call(String method, String options, String allow, Location fix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject data = new JSONObject(options);
        // An empty string would split into one empty alias and build a bogus permission name, so
        // it maps to none.
        String[] allowed = allow.isEmpty() ? new String[0] : allow.split(",");
        for (int i = 0; i < allowed.length; i++) {
            // For example, " coarse" becomes android.permission.ACCESS_COARSE_LOCATION.
            allowed[i] = "android.permission.ACCESS_" + allowed[i].trim().toUpperCase() + "_LOCATION";
        }
        // For requestPermissions nothing is granted until the prompt is answered, so the plugin
        // asks while both permissions are still denied.
        if (!method.equals("requestPermissions")) {
            shadowOf(app).grantPermissions(allowed);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The same message shape the page's JavaScript posts through the androidBridge interface,
        // with callback id 1.
        page.postMessage(new JSONObject().put("callbackId", "1").put("pluginId", "AospGeolocation")
                .put("methodName", method).put("options", data).put("type", "message").toString());
        CountDownLatch ran = new CountDownLatch(1);
        // Queues a task behind the posted call on the bridge's executor and waits for it, so the
        // plugin method has run before the prompt is checked.
        activity.getBridge().execute(ran::countDown);
        ran.await();

        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        if (prompt != null) {
            shadowOf(app).grantPermissions(allowed);
            // Each result comes from checkSelfPermission after the grant, so only the allowed
            // aliases report granted.
            int[] results = new int[prompt.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(prompt.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        }
        if (fix != null) {
            shadowOf(locationManager()).simulateLocation(fix);
        }
        // Runs pending main-thread work without moving the clock, which lets cached or immediate
        // answers reply first.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(webView).getLastEvaluatedJavascript() == null) {
            // Only when nothing has replied does the clock move to one millisecond past the
            // timeout, which is 15001 ms when the options give none.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(data.optLong("timeout", 15000) + 1));
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is passed as a function argument, so the text between the first '(' and the
        // last ')' is its JSON; for example, f({...}) yields {...}.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
