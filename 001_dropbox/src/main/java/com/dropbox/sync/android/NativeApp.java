/*
 * Creates and owns the core's app object for one linked user. The constructor hands the core the
 * environment, a new NativeHttp and the user's token, then checks the handle it gets back. Public
 * calls go through checkInitialized until deinitialize runs. deinitialize records an exception
 * that every later call rethrows and shuts the native side down, and finalize frees the handle
 * only after that has happened. The core calls back into newAccountInfo to build account info, and
 * into onUnlink to report a server-side unlink; onUnlink forwards it to the listener and keeps the
 * listener's exceptions from escaping.
 */
package com.dropbox.sync.android;

/**
 * The "jni-like" layer for one linked user's app instance in the core. The core makes this app's
 * requests through the NativeHttp created here, and it tells the app when the server refuses the
 * user's token.
 *
 * Finalization:
 *  A NativeApp instance should be deinitialized prior to being garbage collected.
 */
class NativeApp {
    static {
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    private static final String TAG = NativeApp.class.getName();

    /**
     * Told when the core finds that the user's token no longer works (server-initiated unlink).
     */
    interface UnlinkListener {
        void onUnlink();
    }

    private final NativeEnv mEnv;
    private final CoreLogger mLog;
    private final UnlinkListener mUnlinkListener;
    private final long mNativeHandle;
    private boolean mIsInitialized;
    /**
     * Set once by deinitialize and rethrown by checkInitialized; finalize also reads it as the
     * sign that deinitialize has run.
     */
    private NativeException mDeinitException = null;

    NativeApp(NativeLib lib, NativeEnv env, String userId, DbxToken userToken,
              UnlinkListener unlinkListener) throws NativeException {
        // Checked here so that a null fails at construction rather than later, inside a call from
        // native code.
        if (null == env) {
            throw new NullPointerException("Env must be non-null.");
        }
        if (null == unlinkListener) {
            throw new NullPointerException("Unlink listener must be non-null.");
        }
        mEnv = env;
        mLog = new CoreLogger(env);
        mUnlinkListener = unlinkListener;
        // The core makes this app's requests through it, owns it from here on, and shuts it down
        // in nativeDeinit. A zero result signals failure.
        mNativeHandle = nativeInit(env.getNativeHandle(), new NativeHttp(env), userId,
                userToken.key, userToken.secret);
        if (0 == mNativeHandle) {
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native app handle.");
        }

        // The finalizer logs an error if the instance wasn't deinitialized prior to being garbage
        // collected.
        mIsInitialized = true;
    }

    @Override
    protected void finalize() {
        // Native memory is freed only after deinitialize has recorded an exception.
        if (mIsInitialized) {
            mLog.e(TAG, "NativeApp finalized without being deinitialized.");
        } else if (null != mDeinitException) {
            nativeFree(mNativeHandle);
        }
    }

    /**
     * Deinitializes the instance. The core stops its requests and shuts down the NativeHttp.
     * @param deinitException The exception to be thrown if a subsequent method call is made on this instance.
     */
    public void deinitialize(NativeException deinitException) {
        if (null == deinitException) {
            throw new NullPointerException("deinitException");
        }

        // Only the first caller goes on to deinitialize; nativeDeinit runs outside the lock.
        synchronized (this) {
            // A second deinitialize returns here and keeps the first exception, so later calls go
            // on throwing the earlier cause.
            if (!mIsInitialized) {
                return;
            }

            mIsInitialized = false;
            mDeinitException = deinitException;
        }

        // By the time this runs, other threads' checked calls already fail at once, since
        // checkInitialized takes the same lock and sees the cleared flag.
        nativeDeinit(mNativeHandle);
    }

    public NativeEnv getEnv() {
        return mEnv;
    }

    /**
     * NativeClient passes this handle to its own nativeInit; it is returned without the
     * initialized check, even after deinitialize.
     */
    public long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * Fetches the user's account info from the server. Blocks on the network.
     */
    public DbxAccountInfo getAccountInfo() throws NativeException {
        checkInitialized();
        return nativeGetAccountInfo(mNativeHandle);
    }

    /**
     * Tells the server that the user's token is no longer wanted. Blocks on the network.
     */
    public void unlinkAuth() throws NativeException {
        checkInitialized();
        nativeUnlinkAuth(mNativeHandle);
    }

    /**
     * After deinitialize, every checked operation throws the exception that was given to it.
     */
    private synchronized void checkInitialized() throws NativeException {
        if (!mIsInitialized) {
            // Never null here: deinitialize rejects null and sets this field under the same lock
            // that clears the flag.
            throw mDeinitException;
        }
    }

    private static native void nativeClassInit();

    private native long nativeInit(long envHandle, NativeHttp http, String userId,
                                   String tokenKey, String tokenSecret) throws NativeException;
    private static native void nativeDeinit(long handle);
    private static native void nativeFree(long handle);

    /**
     * Returns the account info; the core builds it through newAccountInfo.
     */
    private static native DbxAccountInfo nativeGetAccountInfo(long handle) throws NativeException;

    private static native void nativeUnlinkAuth(long handle) throws NativeException;

    /**
     * Called by nativeGetAccountInfo.
     */
    private static DbxAccountInfo newAccountInfo(String userId, String displayName,
                                                 String userName, String orgName) {
        // Lets native code return a finished Java object from nativeGetAccountInfo instead of raw
        // fields.
        return new DbxAccountInfo(userId, displayName, userName, orgName);
    }

    // Called by native code.
    private void onUnlink() {
        // RuntimeException and Error are caught and logged so that neither propagates back into
        // the native caller.
        try {
            mUnlinkListener.onUnlink();
        } catch (RuntimeException e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        } catch (Error e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        }
    }
}
