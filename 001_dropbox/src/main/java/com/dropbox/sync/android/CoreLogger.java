/*
 * Logs to Android's log and, once globalInitialize has set up a native environment, to that
 * environment as well. The process-wide logger starts with no environment. globalInitialize builds
 * one at most once, starts its log upload thread, registers a listener that forwards online status
 * to it, and only then swaps in a new global logger. Debug and verbose messages are dropped while
 * ENABLE_DEBUG_LOGS is false; error, info and warning messages go to both sinks.
 */
package com.dropbox.sync.android;

import android.content.Context;
import android.util.Log;

import java.io.File;

class CoreLogger {
    private static final String TAG = CoreLogger.class.getName();
    private static final boolean ENABLE_DEBUG_LOGS = false;

    private static final Object sGlobalLock = new Object();
    private static NativeEnv sGlobalEnv;
    private static CoreNetworkStatus.Listener sGlobalNetListener;
    private static CoreLogger sGlobalInstance = new CoreLogger(null);

    public static boolean globalInitialize(Context appContext, CoreConfig config, File loggingDir) {
        synchronized (sGlobalLock) {
            // Already initialized: returns true without changing anything, so repeated calls do no
            // further setup.
            if (null != sGlobalEnv) return true;

            final NativeEnv env;
            try {
                env = new NativeEnv(NativeLib.getInstance(), config, loggingDir);
                env.startLogUploadThread();
                sGlobalNetListener = new CoreNetworkStatus.Listener() {
                    public void onNetworkStatusChange(boolean isOnline) {
                        try {
                            getGlobal().d(TAG, "Setting network status on global NativeEnv: " +
                                (isOnline ? "online" : "offline"));
                            env.setOnline(isOnline);
                        } catch (NativeException e) {
                            getGlobal().e(TAG, "Failed to set online status on global NativeEnv.");
                        }
                    }
                };

                CoreNetworkStatus ns = CoreNetworkStatus.getInstance();
                ns.addListener(sGlobalNetListener);
                // Pushes the current status right away, because the listener only hears about
                // later changes.
                sGlobalNetListener.onNetworkStatusChange(ns.isOnline());
            } catch (NativeException ex) {
                // On failure sGlobalEnv stays null, so a later call tries again, and the global
                // logger keeps writing only to Android's log.
                sGlobalInstance.e(TAG, "Failed to set up global NativeEnv.", ex);
                return false;
            }

            // Both are set only after every step has succeeded, so getGlobal never returns a
            // logger with a partly built environment.
            sGlobalEnv = env;
            sGlobalInstance = new CoreLogger(env);
            return true;
        }
    }

    static CoreLogger getGlobal() {
        synchronized (sGlobalLock) {
            return sGlobalInstance;
        }
    }

    static void setLatestLinkedUser(String uid) {
        // no-op
    }

    private final NativeEnv mEnv;

    public CoreLogger(NativeEnv env) {
        mEnv = env;
    }

    public void d(String tag, String msg) {
        if (ENABLE_DEBUG_LOGS) {
            Log.d(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        libLog(Log.ERROR, NativeEnv.LOG_ERROR, tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        libLog(Log.ERROR, NativeEnv.LOG_ERROR, tag, msg, tr);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        libLog(Log.INFO, NativeEnv.LOG_INFO, tag, msg);
    }

    public void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
        libLog(Log.INFO, NativeEnv.LOG_INFO, tag, msg, tr);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        libLog(Log.WARN, NativeEnv.LOG_WARNING, tag, msg);
    }

    public void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        libLog(Log.WARN, NativeEnv.LOG_WARNING, tag, msg, tr);
    }

    public void v(String tag, String msg) {
        if (ENABLE_DEBUG_LOGS) {
            Log.v(tag, msg);
        }
    }

    /**
     * Logs e at error level and then throws it. The return type only lets call sites write it as a
     * throw statement; the method never returns.
     */
    public RuntimeException logAndThrow(String tag, RuntimeException e) {
        e(tag, e.getMessage(), e);
        throw e;
    }

    public RuntimeException logAndThrow(String tag, Error e) {
        e(tag, e.getMessage(), e);
        throw e;
    }

    private void libLog(int androidLevel, int nativeLevel, String tag, String msg) {
        if (null != mEnv) {
            mEnv.log(nativeLevel, tag, msg);
        }
    }

    private void libLog(int androidLevel, int nativeLevel, String tag, String msg, Throwable tr) {
        if (null != mEnv) {
            // With a throwable, the stack trace is appended to the native message after a newline.
            mEnv.log(nativeLevel, tag, msg + "\n" + Log.getStackTraceString(tr));
        }
    }
}
