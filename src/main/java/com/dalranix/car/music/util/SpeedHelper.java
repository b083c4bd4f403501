/*
 * Works out vehicle speed in km/h and heading in degrees, trying system properties before live GPS
 * fixes. getVehicleSpeed tries sys.current.gpsinfo, then the text of persist.dvr.gps.watermark,
 * then the cached location speed. getVehicleBearing tries gpsinfo, then the cached bearing.
 * startLocationUpdates registers a listener that fills those two volatile caches, and
 * stopLocationUpdates removes it. Property reads use reflection on SystemProperties, or the
 * getprop command when reflection is unavailable.
 */
package com.dalranix.car.music.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class SpeedHelper {
    private static final String TAG = "SpeedHelper";

    /**
     * Stays null when SystemProperties or its get method cannot be reached; every lookup then runs
     * getprop instead.
     */
    private static Method getPropMethod;
    static {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            getPropMethod = c.getMethod("get", String.class, String.class);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to reflect android.os.SystemProperties.get", t);
        }
    }

    /**
     * The reflected value is returned as is, even if empty. Only the getprop path turns blank
     * output into def, and a failure in both paths ends with def.
     */
    public static String getSystemProperty(String key, String def) {
        if (getPropMethod != null) {
            try {
                return (String) getPropMethod.invoke(null, key, def);
            } catch (Throwable t) {
                Log.w(TAG, "invoke SystemProperties.get failed for " + key, t);
            }
        }
        try {
            // Only the first line of getprop output is read, then trimmed.
            Process p = Runtime.getRuntime().exec(new String[] { "getprop", key });
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = in.readLine();
            in.close();
            p.destroy();
            if (line != null && !line.trim().isEmpty()) return line.trim();
        } catch (Throwable t) {
        }
        return def;
    }

    public static int getVehicleSpeed() {
        try {
            String gpsInfo = getSystemProperty("sys.current.gpsinfo", "");
            // A blank value or the text 0 counts as no data and is skipped.
            if (gpsInfo != null && !gpsInfo.trim().isEmpty() && !gpsInfo.equals("0")) {
                String[] parts = gpsInfo.split(":");
                if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                    // Example: a third field of 1290 is 10*128+10, so the low seven bits give 10
                    // m/s, and 10*3.6 rounds to 36 km/h. A non-numeric field throws, is caught
                    // below, and control moves on to the watermark.
                    int ext = Integer.parseInt(parts[2].trim());
                    // Low 7 bits of the third field hold the speed in m/s
                    int speedRaw = ext & 0x7F;
                    int speedKmh = Math.round(speedRaw * 3.6f);
                    Log.d(TAG, "getVehicleSpeed from gpsInfo: " + gpsInfo + " -> " + speedKmh + " km/h");
                    return speedKmh;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error parsing sys.current.gpsinfo", t);
        }

        try {
            String wm = getSystemProperty("persist.dvr.gps.watermark", "");
            if (wm != null && wm.contains("km/h")) {
                // Speed is the last comma-separated value before "km/h"
                int idxKmh = wm.indexOf("km/h");
                // Searches backward from km/h for the nearest comma; for text ending in ,45km/h
                // the substring between them is 45. With no comma before km/h, this source is
                // skipped.
                int idxLastComma = wm.lastIndexOf(',', idxKmh);
                if (idxLastComma != -1) {
                    String speedStr = wm.substring(idxLastComma + 1, idxKmh).trim();
                    return Integer.parseInt(speedStr);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error parsing persist.dvr.gps.watermark", t);
        }

        // -1 is the sentinel for no GPS speed yet, so 0 is returned when every source is empty.
        if (lastLocationSpeedKmh >= 0f) {
            return Math.round(lastLocationSpeedKmh);
        }

        return 0;
    }

    public static float getVehicleBearing() {
        try {
            String gpsInfo = getSystemProperty("sys.current.gpsinfo", "");
            if (gpsInfo != null && !gpsInfo.trim().isEmpty() && !gpsInfo.equals("0")) {
                String[] parts = gpsInfo.split(":");
                if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                    int ext = Integer.parseInt(parts[2].trim());
                    // Bits 7-15 of the third field hold the heading in degrees
                    int angleRaw = (ext & 0xFFFF) >>> 7;
                    return angleRaw % 360;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error parsing angle from sys.current.gpsinfo", t);
        }

        if (lastLocationBearing >= 0f) {
            return lastLocationBearing;
        }

        return 0f;
    }

    private static LocationManager locationManager;
    private static LocationListener locationListener;
    /**
     * Written by the listener on the main thread and read by the getters from any thread, hence
     * volatile. -1 means no fix has reported that value, and the last value stays until a newer
     * fix replaces it.
     */
    private static volatile float lastLocationSpeedKmh = -1f;
    private static volatile float lastLocationBearing = -1f;

    public static void startLocationUpdates(Context ctx) {
        // locationManager is assigned only once the listener is registered, so a start that
        // returned early (GPS off, no permission) lets a later call try again.
        if (ctx == null || locationManager != null) return;
        try {
            LocationManager manager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return;
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return;
            }
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        if (location.hasSpeed()) {
                            // Location speed is in m/s and is converted to km/h to match the
                            // property readings.
                            lastLocationSpeedKmh = location.getSpeed() * 3.6f;
                        }
                        if (location.hasBearing()) {
                            lastLocationBearing = location.getBearing();
                        }
                    }
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            // Asks for fixes at most every 1000 ms and 1 m of movement, delivered on the main
            // looper so no extra thread is needed.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener, Looper.getMainLooper());
            locationManager = manager;
            Log.i(TAG, "Registered GPS LocationListener");
        } catch (SecurityException se) {
            Log.w(TAG, "Location permission not granted", se);
        } catch (Throwable t) {
            Log.w(TAG, "Error starting location updates", t);
        }
    }

    public static void stopLocationUpdates() {
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                Log.i(TAG, "Unregistered GPS LocationListener");
            }
        } catch (Throwable t) {
        }
        // Both references are cleared even if removeUpdates failed, so a later start can register
        // again. The cached speed and bearing are not reset.
        locationManager = null;
        locationListener = null;
    }
}
