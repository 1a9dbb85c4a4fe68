/*
 * Sets up the native environment. A Config is validated from CoreConfig and the logging directory
 * and passed to nativeInit, and the returned non-zero handle is kept for logging, error reporting
 * and online-state calls. One log upload thread is prepared at construction and started only by
 * startLogUploadThread. deinitialize marks the instance uninitialized under the lock, stores the
 * exception that later calls rethrow, and joins the thread; only after that does the finalizer
 * free the native handle. Logging quietly stops once the instance is deinitialized.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Package-private implementation details. Native environment code.
 *
 * Finalization:
 *  A NativeEnv instance should be deinitialized prior to being garbage collected.
 *
 */
class NativeEnv
{
    static {
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    /**
     * Log levels accepted by log, numbered 0 through 3 from debug to error.
     */
    public static final int LOG_DEBUG = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_ERROR = 3;

    private static final String TAG = NativeEnv.class.getName();

    private final NativeLib mLib;
    private final CoreLogger mLog;
    private final Config mConfig;
    private final long mEnvHandle;
    private final NativeThreads mNativeThreads;
    private boolean mIsInitialized;
    private NativeException mDeinitException;

    /**
     * Immutable snapshot of the settings handed to nativeInit; the constructor fails with a
     * NullPointerException naming the first missing value, so native code never sees a null field.
     */
    public static class Config
    {
        public final String apiHost;
        public final String contentHost;
        public final String notifyHost;
        public final String webHost;
        public final String appKey;
        public final String appSecret;
        public final String locale;
        public final String userAgent;
        public final String logSystemModel;
        public final String logSystemVersion;
        public final String logAppVersion;
        public final String logDir;
        public final String logDeviceId;

        Config(CoreConfig coreConfig, File loggingDir)
        {
            if (null == coreConfig) {
                throw new NullPointerException("coreConfig");
            }

            apiHost = coreConfig.hosts.api;
            if (null == apiHost) {
                throw new NullPointerException("apiHost");
            }

            contentHost = coreConfig.hosts.content;
            if (null == contentHost) {
                throw new NullPointerException("contentHost");
            }

            webHost = coreConfig.hosts.web;
            if (null == webHost) {
                throw new NullPointerException("webHost");
            }

            notifyHost = coreConfig.hosts.notify;
            if (null == notifyHost) {
                throw new NullPointerException("notifyHost");
            }

            appKey = coreConfig.publicConfig.appKey;
            if (null == appKey) {
                throw new NullPointerException("appKey");
            }

            appSecret = coreConfig.publicConfig.appSecret;
            if (null == appSecret) {
                throw new NullPointerException("appSecret");
            }

            Locale l = Locale.getDefault();
            if (null == l) {
                throw new NullPointerException("Locale.getDefault()");
            }

            // Joins language and country with an underscore: "en" and "US" give "en_US", and an
            // empty country leaves a trailing underscore, as in "en_".
            locale = l.getLanguage() + "_" + l.getCountry();

            userAgent = coreConfig.userAgent;
            if (null == userAgent) {
                throw new NullPointerException("userAgent");
            }

            logSystemModel = CoreAndroidUtil.getSystemModel();
            if (null == logSystemModel) {
                throw new NullPointerException("logSystemModel");
            }

            logSystemVersion = CoreAndroidUtil.getSystemVersion();
            if (null == logSystemVersion) {
                throw new NullPointerException("logSystemVersion");
            }

            logAppVersion = coreConfig.appVersion;
            if (null == logAppVersion)
            {
                throw new NullPointerException("logAppVersion");
            }

            logDeviceId = coreConfig.deviceId;
            if (null == logDeviceId)
            {
                throw new NullPointerException("logDeviceId");
            }

            logDir = loggingDir.toString();
            if (null == logDir) {
                throw new NullPointerException("logDir");
            }
        }
    }

    NativeEnv(NativeLib lib, CoreConfig coreConfig, File loggingDir)
            throws NativeException
    {
        mLib = lib;
        // The logger is built with this env before the native handle exists; log drops messages
        // until mIsInitialized is set at the end of the constructor.
        mLog = new CoreLogger(this);
        mConfig = new Config(coreConfig, loggingDir);
        // Config validation runs before nativeInit, so invalid settings fail without creating
        // native state; the log upload thread is only prepared here and starts in
        // startLogUploadThread.
        mEnvHandle = doInitialize(mConfig);
        mNativeThreads = createNativeThreads();

        // The finalizer logs an error if the instance wasn't shut down prior to being garbage collected.
        mIsInitialized = true;
    }

    private long doInitialize(Config config) throws NativeException
    {
        long appHandle = nativeInit(config);
        // A zero handle from native init is reported as an INTERNAL NativeException rather than
        // stored.
        if (0L == appHandle)
        {
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native app handle.");
        }

        return appHandle;
    }

    @Override
    protected void finalize()
    {
        // The native env is freed only after deinitialize has stored a non-null exception; a
        // still-initialized instance is only logged, and its handle stays allocated.
        if (mIsInitialized)
        {
            mLog.e(TAG, "NativeEnv finalized without being deinitialized.");
        }
        else if (null != mDeinitException)
        {
            nativeFree(mEnvHandle);
        }
    }

    /**
     * Deinitializes the instance and stops its threads.
     * @param deinitException The exception to be thrown if a subsequent method call is made on this instance.
     */
    public void deinitialize(NativeException deinitException)
    {
        synchronized (this)
        {
            // Only the first call flips the state and records the exception; the thread join then
            // runs outside the lock, so isInitialized and log callers are not blocked while it
            // waits.
            if (!mIsInitialized)
            {
                return;
            }
            mIsInitialized = false;
            mDeinitException = deinitException;
        }
        mNativeThreads.joinThreads();
    }

    public void startLogUploadThread()
    {
        mNativeThreads.initThreads();
    }

    public synchronized boolean isInitialized()
    {
        return mIsInitialized;
    }

    public long getNativeHandle()
    {
        return mEnvHandle;
    }

    public Config getConfig()
    {
        return mConfig;
    }

    public CoreHttpRequestor createHttpRequestor()
    {
        return new CoreStandardHttpRequestor();
    }

    /**
     * Logs the given message.
     *
     * @param logLevel    One of LOG_DEBUG, LOG_INFO, LOG_WARNING, or LOG_ERROR
     * @param tag    A short label describing the context of this log entry.
     * @param logMsg    The message for this log entry.
     */
    public void log(int logLevel, String tag, String logMsg)
    {
        if (isInitialized())
        {
            // After deinitialization, messages are silently dropped instead of failing.
            nativeLog(mEnvHandle, logLevel, tag, logMsg);
        }
    }

    public boolean setErrorStatus(DbxError errCode, int sev, String msg)
        throws NativeException
    {
        checkInitialized();
        // The DbxError is converted to its native code before the native call; the boolean result
        // comes straight from nativeSetError.
        return nativeSetError(mEnvHandle, errCode.getNativeCode(), sev, msg);
    }

    public void setOnline(boolean online)
        throws NativeException
    {
        checkInitialized();
        nativeSetOnline(mEnvHandle, online);
    }

    private synchronized void checkInitialized() throws NativeException
    {
        if (!mIsInitialized)
        {
            // Rethrows the exception stored by deinitialize; the same instance is thrown for every
            // later call.
            throw mDeinitException;
        }
    }
    private NativeThreads createNativeThreads()
    {
        ArrayList<Runnable> threadProcs = new ArrayList<Runnable>(1);

        threadProcs.add(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs the native upload loop with mode 0 on the prepared thread; the checked
                    // NativeException is wrapped because Runnable.run cannot declare it.
                    nativeLogUploadThread(mEnvHandle, 0);
                }
                catch (NativeException e)
                {
                    throw new RuntimeException("NativeEnv log upload thread failed.", e);
                }
            }
        });

        return new NativeThreads("NativeEnv:logUpload", threadProcs, mLog);
    }

    /**
     * Called by native code.
     */
    private static boolean isMainThread()
    {
        try
        {
            // Any RuntimeException or Error from the UI-thread check is reported through the
            // global logger and false is returned, so nothing propagates back to the caller.
            return CoreAndroidUtil.isUiThread();
        }
        catch (RuntimeException e)
        {
            CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), TAG);
        }
        catch (Error e)
        {
            CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), TAG);
        }

        return false;
    }

    /**
     * Called by native code.
     */
    private synchronized void throwNativeException(String context, int errCode, String message)
            throws NativeException
    {
        // A SHUTDOWN error after deinitialization rethrows the stored deinit exception.
        if ((DbxError.SHUTDOWN.getNativeCode() == errCode) && (null != mDeinitException))
        {
            // Synchronized so that the stored exception is read consistently with deinitialize;
            // every path throws, so the method never returns normally.
            throw mDeinitException;
        }
        else
        {
            throw new NativeException(context, errCode, message);
        }
    }

    private static native void nativeClassInit();
    private native long nativeInit(Config config)
            throws NativeException;
    private native void nativeFree(long handle);
    private native void nativeLog(long handle, int logLevel, String logTag, String logMsg);
    private native void nativeLogUploadThread(long handle, int mode)
            throws NativeException;

    // Set error ///////////////////////////////////////////////////////////////////////////////////

    private native boolean nativeSetError(long handle, int errCode, int sev, String msg);

    // Set online ///////////////////////////////////////////////////////////////////////////////////

    private native void nativeSetOnline(long handle, boolean online);
}
