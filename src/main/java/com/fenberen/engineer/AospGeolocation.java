/*
 * Reports the device position to a Capacitor web layer by calling Android's LocationManager
 * directly. load caches the LocationManager. checkPermissions reports the fine and coarse grant
 * state, and requestPermissions sends its outcome to permsCallback, which reuses checkPermissions.
 * getCurrentPosition first scans recent last-known fixes and answers at once if one is accurate
 * enough; otherwise it registers one listener on the usable providers and answers on the first fix
 * within 50 m or when the timeout fires. A shared settled flag lets the listener and the timer
 * together answer the call at most once, and toJSObject shapes each fix.
 */
package com.fenberen.engineer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 极简定位插件 — 直接调用 LocationManager。
 * 定位顺序：GPS → 网络 → 被动，取最优结果。
 */
@CapacitorPlugin(
    name = "AospGeolocation",
    permissions = {
        @Permission(alias = "fine", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "coarse", strings = { Manifest.permission.ACCESS_COARSE_LOCATION })
    }
)
public class AospGeolocation extends Plugin {

    // Null until load runs; getCurrentPosition rejects when it is still null.
    private LocationManager locationManager;

    @Override
    public void load() {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        boolean fine = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        ret.put("fine", fine ? "granted" : "denied");
        ret.put("coarse", coarse ? "granted" : "denied");
        // True when either permission holds, because a coarse-only grant still lets
        // getCurrentPosition use the network and passive providers.
        ret.put("granted", fine || coarse);
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The outcome is routed by name to permsCallback, so renaming that method breaks the
        // callback.
        requestPermissionForAliases(new String[]{"fine", "coarse"}, call, "permsCallback");
    }

    @PluginMethod
    @PermissionCallback
    public void permsCallback(PluginCall call) {
        // Re-reads the live grant state, so the reply has the same shape as checkPermissions.
        checkPermissions(call);
    }

    @SuppressWarnings("MissingPermission")
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (locationManager == null) {
            call.reject("LocationManager unavailable");
            return;
        }

        boolean fine = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            call.reject("PERMISSION_DENIED");
            return;
        }

        // Milliseconds, 15000 when absent; it bounds only the wait for live updates, not the
        // cached scan.
        long timeout = call.getData().optLong("timeout", 15000L);

        // 先拿缓存最佳位置（60 秒内）
        Location cached = null;
        long now = System.currentTimeMillis();
        try {
            for (String p : locationManager.getAllProviders()) {
                try {
                    Location l = locationManager.getLastKnownLocation(p);
                    // Only fixes at most 60 seconds old by wall clock count, and the smallest
                    // accuracy radius wins: a 30 s old fix at 40 m beats a 10 s old fix at 80 m.
                    if (l != null && (now - l.getTime()) <= 60_000) {
                        if (cached == null || l.getAccuracy() < cached.getAccuracy()) {
                            cached = l;
                        }
                    }
                } catch (SecurityException ignored) {}
            }
        } catch (Exception ignored) {}

        // A cached fix within 100 m answers without registering any provider; a coarser one is
        // kept as the fallback seeded into bestHolder.
        if (cached != null && cached.getAccuracy() <= 100) {
            call.resolve(toJSObject(cached));
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // 用数组持有 best，弥合 final 与可变之间的矛盾
        final Location[] bestHolder = { cached };
        // Shared by the listener and the timeout runnable, which both run on the main looper, so
        // whichever sets it first resolves the call and removes updates.
        final boolean[] settled = { false };

        final List<String> registered = new ArrayList<>();

        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (settled[0] || location == null) return;
                Location best = bestHolder[0];
                if (best == null || location.getAccuracy() < best.getAccuracy()) {
                    bestHolder[0] = location;
                }
                // Tests this fix rather than the best one: a 30 m fix ends the wait at once, while
                // a 70 m fix only replaces a worse best and waiting continues.
                if (location.getAccuracy() <= 50) {
                    finish(true);
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}

            private void finish(boolean success) {
                if (settled[0]) return;
                settled[0] = true;
                try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
                Location result = bestHolder[0];
                if (success && result != null) {
                    call.resolve(toJSObject(result));
                } else if (result != null) {
                    call.resolve(toJSObject(result));
                } else {
                    call.reject("TIMEOUT");
                }
            }
        };

        try {
            // 依次注册 Provider（GPS 需精细权限，且 Provider 须已启用）
            String[] order = {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            };
            for (String p : order) {
                if (!locationManager.isProviderEnabled(p)) continue;
                // GPS needs fine permission; a provider that throws on registration is left out of
                // registered.
                if (p.equals(LocationManager.GPS_PROVIDER) && !fine) continue;
                try {
                    // Asks for updates every 1000 ms with no minimum distance, on the main looper
                    // so callbacks and the timeout share one thread.
                    locationManager.requestLocationUpdates(p, 1000, 0, listener, Looper.getMainLooper());
                    registered.add(p);
                } catch (SecurityException | IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            // Removes any registrations made before the failure so the listener does not outlive
            // the rejected call.
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
            call.reject("LOCATION_REQUEST_FAILED: " + e.getMessage());
            return;
        }

        // With nothing registered no timer is posted, so the call must be answered here, from the
        // older cached fix if one was kept.
        if (registered.isEmpty()) {
            // 没有可用 Provider，返回缓存
            if (bestHolder[0] != null) {
                call.resolve(toJSObject(bestHolder[0]));
            } else {
                call.reject("NO_PROVIDER");
            }
            return;
        }

        // 超时定时器
        handler.postDelayed(() -> {
            // The timer is posted even when a good fix may already have finished the call; the
            // flag turns it into a no-op then.
            if (settled[0]) return;
            settled[0] = true;
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
            Location result = bestHolder[0];
            if (result != null) {
                call.resolve(toJSObject(result));
            } else {
                call.reject("TIMEOUT");
            }
        }, timeout);
    }

    // Latitude, longitude and accuracy appear both at the top level and inside coords; altitude,
    // speed and heading become JSON null when the fix lacks them, so those keys are always
    // present.
    private static JSObject toJSObject(Location loc) {
        JSObject coords = new JSObject();
        coords.put("latitude", loc.getLatitude());
        coords.put("longitude", loc.getLongitude());
        coords.put("accuracy", loc.getAccuracy());
        coords.put("altitude", loc.hasAltitude() ? loc.getAltitude() : JSONObject.NULL);
        coords.put("speed", loc.hasSpeed() ? loc.getSpeed() : JSONObject.NULL);
        coords.put("heading", loc.hasBearing() ? loc.getBearing() : JSONObject.NULL);

        JSObject result = new JSObject();
        result.put("provider", loc.getProvider());
        // The fix's own time in milliseconds since the epoch, not the time the call was answered.
        result.put("timestamp", loc.getTime());
        result.put("longitude", loc.getLongitude());
        result.put("latitude", loc.getLatitude());
        result.put("accuracy", loc.getAccuracy());
        result.put("coords", coords);
        return result;
    }
}
