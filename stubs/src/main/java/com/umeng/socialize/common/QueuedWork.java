// Stands in for the share SDK that loads the plug-in: its main-thread and background runners.
package com.umeng.socialize.common;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread or in the background. */
public class QueuedWork {
    /** Posts {@code runnable} to the main looper. */
    public static void runInMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs {@code runnable} on a background thread. This stand-in starts a thread for each task
     * whatever {@code isQueue} says.
     */
    public static void runInBack(Runnable runnable, boolean isQueue) {
        new Thread(runnable, "QueuedWork").start();
    }
}
