/*
 * Turns Wi-Fi on, first through WifiManager and otherwise through settings and shell commands run
 * on a background thread. enableWifiIfNeeded gates the attempt on the auto-enable preference from
 * Prefs. enableWifi returns early when Wi-Fi is already on. The fallback tries each command with
 * su before trying them with plain sh. Callers are never told whether the fallback worked; the
 * outcome is only logged.
 */
package com.dalranix.car.music.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiHelper {
    private static final String TAG = "WifiHelper";
    /**
     * A single worker thread, so overlapping fallback attempts run one after another instead of at
     * once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static boolean isWifiEnabled(Context context) {
        if (context == null) return false;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Throwable t) {
            Log.e(TAG, "Error checking wifi enabled state", t);
            return false;
        }
    }

    public static void enableWifiIfNeeded(Context context) {
        if (context == null) return;
        // Prefs returns true when the flag was never saved, so this proceeds by default.
        if (!Prefs.isAutoEnableWifi(context)) {
            Log.d(TAG, "Auto-enable Wi-Fi is disabled in preferences");
            return;
        }
        enableWifi(context);
    }

    public static void enableWifi(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        if (isWifiEnabled(appContext)) {
            Log.d(TAG, "Wi-Fi is already enabled");
            return;
        }

        Log.d(TAG, "Attempting to enable Wi-Fi...");

        boolean apiSuccess = false;
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // On newer platform versions this call returns false for ordinary apps, which
                // sends control to the fallback.
                apiSuccess = wifiManager.setWifiEnabled(true);
                Log.d(TAG, "wifiManager.setWifiEnabled(true) returned: " + apiSuccess);
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifiManager.setWifiEnabled(true) threw exception: " + t.getMessage());
        }

        // Both the API result and a fresh state check must agree before the fallback is skipped.
        if (apiSuccess && isWifiEnabled(appContext)) {
            Log.d(TAG, "Wi-Fi enabled successfully via WifiManager");
            return;
        }

        // Fall back to settings and shell commands off the calling thread
        EXECUTOR.execute(() -> {
            boolean shellSuccess = executeShellWifiEnable(appContext);
            Log.d(TAG, "Shell fallback Wi-Fi enable completed, success: " + shellSuccess);
            try {
                // The pause gives the radio time to switch before the final state is read, and
                // that state is only logged.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {}
            boolean finalState = isWifiEnabled(appContext);
            Log.d(TAG, "Wi-Fi state after 2s: " + (finalState ? "ENABLED" : "STILL DISABLED"));
        });
    }

    private static boolean executeShellWifiEnable(Context context) {
        try {
            // This write needs a system-level permission. A failure is ignored and success is not
            // counted, so the command list below always runs.
            Settings.Global.putInt(context.getContentResolver(), "wifi_on", 1);
        } catch (Throwable ignored) {}

        String[] commands = {
            "cmd wifi set-wifi-enabled enabled",
            "svc wifi enable",
            "settings put global wifi_on 1"
        };

        // Commands run in order, and the first exit code of 0 ends the search. The whole su pass
        // finishes before any sh attempt.
        for (String cmd : commands) {
            if (runRootCommand(cmd)) {
                Log.d(TAG, "Successfully executed via su: " + cmd);
                return true;
            }
        }

        for (String cmd : commands) {
            if (runShellCommand(cmd)) {
                Log.d(TAG, "Successfully executed via sh: " + cmd);
                return true;
            }
        }

        return false;
    }

    private static boolean runRootCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{ "su", "-c", command });
            // Blocks until the command ends. Exit code 0 means the command succeeded, not that
            // Wi-Fi is already on.
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Throwable t) {
            Log.w(TAG, "Root command failed: " + command + " - " + t.getMessage());
            return false;
        } finally {
            if (process != null) {
                try { process.destroy(); } catch (Throwable ignored) {}
            }
        }
    }

    private static boolean runShellCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{ "sh", "-c", command });
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Throwable t) {
            Log.w(TAG, "Shell command failed: " + command + " - " + t.getMessage());
            return false;
        } finally {
            // The process is destroyed on every path, including after an exception.
            if (process != null) {
                try { process.destroy(); } catch (Throwable ignored) {}
            }
        }
    }
}
