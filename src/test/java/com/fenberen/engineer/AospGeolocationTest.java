/*
 * Drives the AospGeolocation plugin through PageExample.call under Robolectric and checks what the
 * page receives: permission states, error messages and position coordinates. Each test sets up
 * cached fixes, granted aliases, disabled providers or a live fix, and then reads the reply's data
 * or error. The timing asserts use the simulated uptime clock. Under 5000 ms means the reply came
 * before call() ran the clock past the 5000 ms timeout, and over 5000 means it did not.
 */
package com.fenberen.engineer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.fenberen.engineer.PageExample.call;
import static com.fenberen.engineer.PageExample.lastKnown;
import static com.fenberen.engineer.PageExample.location;
import static com.fenberen.engineer.PageExample.locationManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AospGeolocationTest {

    /**
     * With a fixed 5000 ms timeout, call() advances the clock 5001 ms whenever no reply has
     * arrived after idling.
     */
    private static JSONObject position(String allow, Location fix) throws Exception {
        return call("getCurrentPosition", "{\"timeout\":5000}", allow, fix);
    }

    /**
     * Failed calls carry their code as error.message, for example PERMISSION_DENIED, TIMEOUT or
     * NO_PROVIDER.
     */
    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private static String coords(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getJSONObject("coords").toString();
    }

    /**
     * Marks each named provider as disabled on the shadow LocationManager, which the plugin sees
     * in the same test.
     */
    private static void disable(String... providers) {
        for (String provider : providers) {
            shadowOf(locationManager()).setProviderEnabled(provider, false);
        }
    }

    @Test
    public void startLoadsThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirms that MainActivity's registration makes the plugin reachable under the id the
        // page posts to.
        assertNotNull(activity.getBridge().getPlugin("AospGeolocation"));
    }

    @Test
    public void checkPermissionsReportsEachAliasAndWhetherEitherIsGranted() throws Exception {
        // With an empty allow list both aliases are denied; granting coarse alone is enough for
        // granted to be true.
        assertEquals("{\"fine\":\"denied\",\"coarse\":\"denied\",\"granted\":false}",
                call("checkPermissions", "{}", "", null).getJSONObject("data").toString());
        assertEquals("{\"fine\":\"denied\",\"coarse\":\"granted\",\"granted\":true}",
                call("checkPermissions", "{}", "coarse", null).getJSONObject("data").toString());
    }

    @Test
    public void requestPermissionsPromptsForBothAndRepliesWithTheAnswer() throws Exception {
        // requestPermissions is not granted beforehand, so the coarse grant only arrives as the
        // answer to the prompt.
        JSONObject reply = call("requestPermissions", "{}", "coarse", null);
        // The prompt asks for both permissions even though the user allows only coarse.
        assertEquals(Set.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                Set.of(shadowOf(PageExample.activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("{\"fine\":\"denied\",\"coarse\":\"granted\",\"granted\":true}", reply.getJSONObject("data").toString());
    }

    @Test
    public void positionWithoutPermissionIsDenied() throws Exception {
        assertEquals("PERMISSION_DENIED", error(position("", null)));
    }

    @Test
    public void theMostAccurateFreshCachedFixAnswersAtOnce() throws Exception {
        // Passive is the most accurate fix at 10 m but is 90 s old. The test expects gps at 40 m
        // and 10 s old to win over network at 80 m, so the passive fix's age must rule it out.
        lastKnown(location("passive,1,1,10,90"));
        lastKnown(location("network,2,2,80,30"));
        lastKnown(location("gps,3,3,40,10"));
        long start = SystemClock.uptimeMillis();
        JSONObject reply = position("fine,coarse", null);
        // Staying under 5000 ms proves the answer came during the plain idle, without waiting for
        // a live fix.
        assertTrue(SystemClock.uptimeMillis() - start < 5000);
        assertEquals("gps", reply.getJSONObject("data").getString("provider"));
        // No update listener may stay registered once the cached fix has answered.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFixWithin50mEndsTheWait() throws Exception {
        // A 20 m accuracy falls within the 50 m bound, so this live fix should reply before the
        // timeout.
        Location fix = location("gps,52.5,13.4,20");
        fix.setAltitude(35);
        fix.setSpeed(1.5f);
        fix.setBearing(90);
        long start = SystemClock.uptimeMillis();
        JSONObject reply = position("fine,coarse", fix);
        assertTrue(SystemClock.uptimeMillis() - start < 5000);
        // The altitude, speed and bearing set above appear as altitude, speed and heading.
        assertEquals("{\"latitude\":52.5,\"longitude\":13.4,\"accuracy\":20,\"altitude\":35,\"speed\":1.5,\"heading\":90}",
                coords(reply));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void thePagesTimeoutEndsTheWaitWithTheBestFixOrTimeout() throws Exception {
        long start = SystemClock.uptimeMillis();
        // With no fix at all, the clock must pass the 5000 ms timeout and the reply is TIMEOUT.
        assertEquals("TIMEOUT", error(position("fine,coarse", null)));
        assertTrue(SystemClock.uptimeMillis() - start > 5000);

        start = SystemClock.uptimeMillis();
        // An 80 m fix does not end the wait. After the timeout it is still returned as the best
        // fix, with null for the fields it never set.
        JSONObject reply = position("fine,coarse", location("network,52.5,13.4,80"));
        assertTrue(SystemClock.uptimeMillis() - start > 5000);
        assertEquals("{\"latitude\":52.5,\"longitude\":13.4,\"accuracy\":80,\"altitude\":null,\"speed\":null,\"heading\":null}",
                coords(reply));
    }

    @Test
    public void coarseOnlyDoesNotAskGps() throws Exception {
        // Only gps stays enabled, so NO_PROVIDER shows that a coarse-only grant never turns to
        // gps.
        disable(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
        assertEquals("NO_PROVIDER", error(position("coarse", null)));
    }

    @Test
    public void withNoEnabledProviderTheCachedFixOrNoProviderAnswers() throws Exception {
        disable(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
        assertEquals("NO_PROVIDER", error(position("fine,coarse", null)));
        // Once a 10 s old network fix is cached, its 300 m accuracy is accepted even though no
        // provider is enabled.
        lastKnown(location("network,52.5,13.4,300,10"));
        assertEquals(300, position("fine,coarse", null).getJSONObject("data").getInt("accuracy"));
    }
}
