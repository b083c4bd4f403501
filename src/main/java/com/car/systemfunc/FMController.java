/*
 * Drives an FM transmitter along two parallel paths: the Settings.Global keys fm_freq and
 * fm_enable, and native calls from libfmtx that act on /dev/qn8027. Callers share one instance
 * from getInstance. init must supply a Context before the settings path can run; without one, only
 * the native path is used. turnOn, setFrequency and turnOff each write settings first, then make
 * native calls if the library loaded, and report success if either path succeeded.
 */
package com.car.systemfunc;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * FM 发射控制器
 *
 * 统一管理FM发射的开关和频率设置。
 *
 * 方案：
 * 写 Settings.Global + JNI 原生操作 /dev/qn8027
 * 同时写 Settings + JNI 确保兼容性
 */
public class FMController {
    private static final String TAG = "FMController";

    /**
     * Lazily created inside the synchronized getInstance, so concurrent first calls still yield
     * one instance.
     */
    private static FMController instance;

    /**
     * Stays null until init is called, and every settings write is skipped while it is null.
     */
    private Context context;

    // 是否成功加载原生库
    private static boolean isLibraryLoaded = false;

    // 静态加载原生库
    static {
        // Catching Throwable also catches UnsatisfiedLinkError, so the class still loads and the
        // native branches are simply skipped.
        try {
            System.loadLibrary("fmtx");
            isLibraryLoaded = true;
            Log.d(TAG, "Successfully loaded libfmtx.so");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load libfmtx.so. FM Transmitter hardware may not be supported on this device.", t);
            isLibraryLoaded = false;
        }
    }

    private FMController() {}

    public static synchronized FMController getInstance() {
        if (instance == null) {
            instance = new FMController();
        }
        return instance;
    }

    // ========== 初始化 ==========

    public void init(Context context) {
        if (context != null) {
            // Keeps the application context so the long-lived singleton holds no Activity; a null
            // argument leaves the previous value in place.
            this.context = context.getApplicationContext();
        }
    }

    /**
     * 是否支持 FM 发射
     */
    public boolean isSupported() {
        // Returns true when either path can run, so a Context alone counts as support even when
        // the native library is absent.
        return isLibraryLoaded || (context != null); 
    }

    // ========== FM 开关 ==========

    /**
     * 开启 FM 发射
     */
    public boolean turnOn(float frequencyMhz) {
        Log.d(TAG, "turnOn: " + frequencyMhz + " MHz");
        
        boolean settingsSuccess = false;
        // 写系统 Settings
        if (context != null) {
            try {
                // Settings store hundredths of a MHz: 87.5 becomes 8750.
                int freqVal = (int)(frequencyMhz * 100);
                boolean f = Settings.Global.putInt(context.getContentResolver(), "fm_freq", freqVal);
                boolean e = Settings.Global.putInt(context.getContentResolver(), "fm_enable", 1);
                Log.d(TAG, "Wrote to Settings.Global: fm_freq=" + freqVal + " (" + f + "), fm_enable=1 (" + e + ")");
                settingsSuccess = f && e;
            } catch (Throwable t) {
                Log.e(TAG, "Failed to write to Settings.Global", t);
            }
        }

        // 原生方式
        if (isLibraryLoaded) {
            try {
                try {
                    // Gives the device node to this app's user alone, readable and writable,
                    // before open(). A failure here is only logged, and the native calls are
                    // still attempted.
                    int uid = android.os.Process.myUid();
                    Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "chown " + uid + " /dev/qn8027 && chmod 600 /dev/qn8027"});
                    p.waitFor();
                    // Also closes the process's streams.
                    p.destroy();
                    Log.d(TAG, "Executed chown " + uid + " and chmod 600 /dev/qn8027 via su");
                } catch (Exception e) {
                    Log.w(TAG, "Failed to execute chmod via su", e);
                }

                int res1 = open();
                Log.d(TAG, "FM open() returned: " + res1);
                // The native channel is in tenths of a MHz, and the cast truncates: 87.5 gives
                // 875, and 87.55 also gives 875.
                int freq = (int)(frequencyMhz * 10);
                int res2 = setChannel(freq);
                Log.d(TAG, "FM setChannel(" + freq + ") returned: " + res2);
                int res3 = setEnable(1);
                Log.d(TAG, "FM setEnable(1) returned: " + res3);
                // The return codes of these two calls play no part in the result.
                setAudio(1, 1);
                setMcuFunc(1, 1);

                // Reports success if all three native calls returned non-negative or the settings
                // writes both succeeded. When an exception skips this line, only the settings
                // outcome is returned.
                return (res1 >= 0 && res2 >= 0 && res3 >= 0) || settingsSuccess;
            } catch (Exception e) {
                Log.e(TAG, "Error executing JNI turnOn", e);
            }
        }
        return settingsSuccess;
    }

    /**
     * 关闭 FM 发射
     */
    public boolean turnOff() {
        Log.d(TAG, "turnOff");
        
        boolean settingsSuccess = false;
        if (context != null) {
            try {
                boolean e = Settings.Global.putInt(context.getContentResolver(), "fm_enable", 0);
                Log.d(TAG, "Wrote to Settings.Global: fm_enable=0 (" + e + ")");
                settingsSuccess = e;
            } catch (Throwable t) {
                Log.e(TAG, "Failed to write to Settings.Global", t);
            }
        }

        if (isLibraryLoaded) {
            try {
                // The transmitter is disabled before the device is closed, reversing the order
                // used in turnOn.
                int res1 = setEnable(0);
                Log.d(TAG, "FM setEnable(0) returned: " + res1);
                int res2 = close();
                Log.d(TAG, "FM close() returned: " + res2);
                return (res1 >= 0 && res2 >= 0) || settingsSuccess;
            } catch (Exception e) {
                Log.e(TAG, "Error executing JNI turnOff", e);
            }
        }
        return settingsSuccess;
    }

    /**
     * 设置 FM 频率
     */
    public boolean setFrequency(float frequencyMhz) {
        Log.d(TAG, "setFrequency: " + frequencyMhz + " MHz");
        
        boolean settingsSuccess = false;
        if (context != null) {
            try {
                int freqVal = (int)(frequencyMhz * 100);
                boolean f = Settings.Global.putInt(context.getContentResolver(), "fm_freq", freqVal);
                Log.d(TAG, "Wrote to Settings.Global: fm_freq=" + freqVal + " (" + f + ")");
                settingsSuccess = f;
            } catch (Throwable t) {
                Log.e(TAG, "Failed to write to Settings.Global", t);
            }
        }

        if (isLibraryLoaded) {
            try {
                // Only setChannel is sent here; neither open nor setEnable is called. An input of
                // 100.0 gives channel 1000 and fm_freq 10000.
                int freq = (int)(frequencyMhz * 10);
                int res = setChannel(freq);
                Log.d(TAG, "FM setChannel(" + freq + ") returned: " + res);
                return (res >= 0) || settingsSuccess;
            } catch (Exception e) {
                Log.e(TAG, "Error executing JNI setFrequency", e);
            }
        }
        return settingsSuccess;
    }

    // ========== 原生方法 ==========
    private native int open();
    private native int setChannel(int freq);
    private native int setEnable(int enable);
    private native int setAudio(int mode, int gain);
    private native int setMcuFunc(int command, int value);
    private native int close();

    private native int getChannel();
    private native int getEnable();
    private native int getMcuVer();
    private native int setMcuVoltage(int voltage);
    private native int getMcuVoltage();
    private native int setMcuOffTime(int value);
}
