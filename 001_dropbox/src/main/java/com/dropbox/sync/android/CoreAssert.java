/*
 * Assertion and fatal-error helpers. Failed checks are logged through the global logger and then
 * thrown. Uncaught exceptions from API threads or callbacks are logged and passed to the
 * fatal-error path, which posts them to the main thread.
 */
package com.dropbox.sync.android;

class CoreAssert
{
    private static final String TAG = CoreAssert.class.getName();

    static void isTrue(boolean check)
    {
        if (!check) {
            AssertionError e = new AssertionError("Assertion failed.");
            CoreLogger.getGlobal().e(TAG, "Assertion failed.", e);
            throw e;
        }
    }

    /**
     * It never returns normally, so callers can write throw CoreAssert.unrecoverable(...) to
     * satisfy the compiler.
     */
    static AssertionError unrecoverable(String msg, Throwable cause)
    {
        AssertionError e = new AssertionError(msg);
        e.initCause(cause);
        throw CoreLogger.getGlobal().logAndThrow(TAG, e);
    }

    static void uncaughtExceptionOnApiThread(Thread thread, Throwable e,
                                             CoreLogger logger, String logTag)
    {
        String msg = "Uncaught exception on Sync API thread " + thread.getName() + ".";
        logger.e(logTag, msg, e);
        // With canThrow false, the error is posted to the front of the main queue even when the
        // caller is on the UI thread.
        CoreAndroidUtil.exitOnFatalError(msg, e, false);
    }

    static void uncaughtExceptionInCallback(Throwable e,
                                            CoreLogger logger, String logTag)
    {
        String msg = "Uncaught exception in API callback.";
        logger.e(logTag, msg, e);
        CoreAndroidUtil.exitOnFatalError(msg, e, false);
    }
}
