package com.dropbox.sync.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Android utility class.
 */
class CoreAndroidUtil
{
    private static Looper sMainLooper;
    private static Handler sMainHandler;
    static {
        sMainLooper = Looper.getMainLooper();
        sMainHandler = new Handler(sMainLooper);
    }

    /**
     * @return
     *     <code>true</code> if the current thread is the main UI thread on
     *     Android, and <code>false</code> otherwise.
     */
    public static boolean isUiThread()
    {
        return Looper.myLooper() == sMainLooper;
    }

    /**
     * @return
     *     The string describing the system version.
     */
    public static String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return
     *     The string describing the system model.
     */
    public static String getSystemModel()
    {
        return Build.MODEL;
    }

    /**
     * Retrieves the unique name for this device.
     *
     * @param context
     *     Android context used to retrieve the device name.
     *
     * @return
     *     A string used to identify this device, or "unknown" if the
     *     Android ID isn't available.
     */
    public static String getDeviceId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                     Settings.Secure.ANDROID_ID);
        // Every device without an Android ID reports the same "unknown" value.
        if (androidId != null)
            return androidId;

        return "unknown";
    }

    /**
     * Called when the API encounters a fatal error.
     *
     * The error is thrown directly if allowed and the current thread is the
     * main UI thread; otherwise it is posted to the front of the main
     * thread's queue and thrown there.
     *
     * @param description
     *     String describing the cause of the failure.
     * @param e
     *     The cause of the failure.  May be <code>null</code>.
     * @param canThrow
     *     If <code>true</code>, this method may throw the error directly
     *     when called on the main UI thread.
     */
    public static void exitOnFatalError(String description, Throwable e, boolean canThrow)
    {
        final DbxException.SyncApiFatal fatalEx =
            new DbxException.SyncApiFatal(description, e);

        // With canThrow false this never throws to the caller. Posting at the front of the queue
        // makes the error fire on the main thread before other queued work, ending the app there.
        if (canThrow && isUiThread()) {
            throw fatalEx;
        } else {
            sMainHandler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    throw fatalEx;
                }
            });
        }
    }

    /**
     * Posts a {@link Runnable} to a {@link Handler} running on the main
     * Android UI thread.
     *
     * @param r
     *     The {@link Runnable} which will ultimately be executed on the main UI
     *     thread.
     */
    public static void postUserCallback(Runnable r)
    {
        // Always deferred, even when called from the UI thread.
        sMainHandler.post(r);
    }
}
