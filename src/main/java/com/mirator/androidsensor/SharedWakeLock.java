package com.mirator.androidsensor;

import android.content.Context;
import android.os.PowerManager;

/**
 * Utilities for sharing a wake lock.
 */
class SharedWakeLock {

    /**
     * A single process-wide lock shared by all callers. Each acquire call replaces it.
     */
    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Acquires a new WakeLock.
     * Releases and replaces any previously acquired WakeLock.
     *
     * @param context Context. Suggested: getApplicationContext()
     * @param levelAndFlags Wake lock level and flags.
     *
     * One of:
     *   PowerManager.PARTIAL_WAKE_LOCK
     *   PowerManager.SCREEN_DIM_WAKE_LOCK
     *   PowerManager.SCREEN_BRIGHT_WAKE_LOCK
     *   PowerManager.FULL_WAKE_LOCK
     *
     * One or more of:
     *   PowerManager.ACQUIRE_CAUSES_WAKEUP
     *   PowerManager.ON_AFTER_RELEASE
     */
    static synchronized void acquire(Context context, int levelAndFlags) {
        // Releases any held lock before creating the new one, so at most one lock is ever held.
        createWakeLock(context, levelAndFlags);
        sCpuWakeLock.acquire();
    }

    /**
     * Acquires a new WakeLock.
     * Releases and replaces any previously acquired WakeLock.
     *
     * @param context Context. Suggested: getApplicationContext()
     * @param levelAndFlags Wake lock level and flags.
     *
     * @see #acquire(android.content.Context, int)
     *
     * @param timeout Timeout in ms. of the wake lock
     */
    public static synchronized void acquire(Context context, int levelAndFlags, int timeout) {
        createWakeLock(context, levelAndFlags);
        sCpuWakeLock.acquire(timeout);
    }

    private static void createWakeLock(Context context, int levelAndFlags) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Releases the previous lock before the field is overwritten. Otherwise the old lock would
        // stay held with no remaining reference to it.
        release();

        String tag = SharedWakeLock.class.getSimpleName();

        sCpuWakeLock = pm.newWakeLock(levelAndFlags, tag);
        // Not reference counted: a single release call frees the lock however many times acquire
        // was called.
        sCpuWakeLock.setReferenceCounted(false);
    }

    private static boolean isHeld() {
        return sCpuWakeLock != null && sCpuWakeLock.isHeld();
    }

    /**
     * Releases the WakeLock
     */
    static void release() {
        // Does nothing when no lock exists or the lock is not held, such as after a timed acquire
        // has expired.
        if (isHeld()) {
            sCpuWakeLock.release();
        }
    }

}
