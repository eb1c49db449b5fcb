package com.gartalin.PackageManager;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks held while FileInitAct runs: a partial lock for the CPU and one that wakes and keeps
 * the screen on. Acquiring a lock already held does nothing.
 */
public class AlarmAlertWakeLock {
    private static final String TAG = "AlarmAlertWakeLock";
    private static PowerManager.WakeLock sCpuWakeLock;
    private static PowerManager.WakeLock sScreenWakeLock;

    /**
     * Only the first call creates and acquires a lock; later calls return until release() clears
     * the field, so holds never stack.
     */
    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null)
            return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        sCpuWakeLock.acquire();
    }

    public static void acquireScreenWakeLock(Context context) {
        if (sScreenWakeLock != null)
            return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on if it was off, and ON_AFTER_RELEASE keeps it
        // on a little after release.
        sScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        sScreenWakeLock.acquire();
    }

    /**
     * Each lock is released once and nulled, so a second call does nothing and the next acquire
     * makes a fresh lock.
     */
    public static void release() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
        if (sScreenWakeLock != null) {
            sScreenWakeLock.release();
            sScreenWakeLock = null;
        }
    }
}
