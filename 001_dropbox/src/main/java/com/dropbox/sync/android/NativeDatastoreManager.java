/*
 * Wraps a native datastore manager created from a NativeApp handle and a cache file, and runs the
 * native worker threads it supplies through NativeThreads. Construction checks the arguments and
 * the returned handle, then starts the threads. shutDown marks the instance uninitialized, stores
 * the exception to report, interrupts the threads and shuts down the native side. After that, the
 * operations that call checkInitialized rethrow the stored exception, and the finalizer joins the
 * threads and frees the handle. Opened datastores come back as NativeDatastore wrappers, and
 * native status and list notifications are forwarded to a weakly held DbxDatastoreManager.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

class NativeDatastoreManager {
    static {
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    private static String TAG = NativeDatastoreManager.class.getName();

    private final NativeApp mApp;
    private final WeakReference<DbxDatastoreManager> mOwner;
    private final CoreLogger mLog;
    private final long mNativeHandle;
    private final NativeThreads mNativeThreads;
    private boolean mIsInitialized;
    private NativeException mDeinitException = null;

    NativeDatastoreManager(NativeApp app, DbxDatastoreManager dsm, String cacheFile)
            throws NativeException {
        if (null == app) {
            throw new NullPointerException("App must be non-null.");
        }
        mApp = app;
        if (null == dsm) {
            throw new NullPointerException("Owner must be non-null.");
        }
        mOwner = new WeakReference<DbxDatastoreManager>(dsm);

        mLog = new CoreLogger(app.getEnv());

        mNativeHandle = nativeInit(app.getNativeHandle(), cacheFile);
        if (mNativeHandle == 0) {
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native DatastoreManager handle.");
        }
        mNativeThreads = new NativeThreads("NativeDatastoreManager", nativeGetRunFuncs(),
                mNativeHandle, mLog);

        // The finalizer logs an error if the instance wasn't shut down prior to being garbage collected.
        mIsInitialized = true;

        // mIsInitialized is already true here so that shutDown, which returns early when
        // uninitialized, actually records the exception and stops the native side before the Error
        // is rethrown.
        try {
            mNativeThreads.initThreads();
        } catch (Error t) {
            shutDown(new NativeException.Deinitialized("NativeDatastoreManager", "Thread start failed."));
            throw t;
        }
    }

    @Override
    protected void finalize() {
        // While still initialized, the finalizer only logs and frees nothing; after shutDown, the
        // worker threads are joined before nativeFree, so they finish before the handle is
        // released.
        if (mIsInitialized) {
            mLog.e(TAG, "NativeDatastoreManager finalized without being deinitialized.");
        } else if (null != mDeinitException) {
            mNativeThreads.joinThreads();
            nativeFree(mNativeHandle);
        }
    }

    /**
     * Shuts down the instance
     * @param deinitException The exception to be thrown if a subsequent method call is made on this instance.
     */
    public void shutDown(NativeException deinitException) {
        if (null == deinitException) {
            throw new NullPointerException("deinitException");
        }

        // The check and the update happen under the lock, so only the first of several concurrent
        // callers goes on to interrupt the threads and shut down the native side; later calls
        // return at once.
        synchronized (this) {
            if (!mIsInitialized) {
                return;
            }

            mIsInitialized = false;
            mDeinitException = deinitException;
        }

        if (null != mNativeThreads) {
            mNativeThreads.interruptThreads();
        }

        // Thread interruption and native shutdown run outside the lock, so synchronized methods
        // such as isInitialized are not blocked in the meantime.
        nativeShutDown(mNativeHandle);
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    public Set<String> listDatastoreIds() throws NativeException {
        checkInitialized();
        Set<String> out_ids = new HashSet<String>();
        nativeListDsIds(mNativeHandle, out_ids);
        return out_ids;
    }

    public NativeDatastore openDatastore(String dsid) throws NativeException {
        checkInitialized();
        return new NativeDatastore(nativeOpenDs(mNativeHandle, dsid));
    }

    public NativeDatastore openOrCreateDatastore(String dsid) throws NativeException {
        checkInitialized();
        return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, dsid));
    }

    public NativeDatastore createDatastore() throws NativeException {
        checkInitialized();
        // Passing null as the id lets the same native open-or-create call serve creation without a
        // caller-chosen id.
        return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, null));
    }

    public void deleteDatastore(String dsid) throws NativeException {
        checkInitialized();
        nativeDeleteDs(mNativeHandle, dsid);
    }

    public void setListCallbackEnabled(boolean enabled) {
        nativeSetOrClearListCallback(mNativeHandle, enabled);
    }

    private synchronized void checkInitialized() throws NativeException {
        if (!mIsInitialized) {
            // Every call after shutdown rethrows the same stored exception instance.
            throw mDeinitException;
        }
    }

    private static native void nativeClassInit();

    private native long nativeInit(long app, String cacheFile);
    private static native void nativeShutDown(long handle);
    private static native void nativeFree(long handle);

    /**
     * Returns the native sync status, a combination of NativeDatastore's SYNC_* flags.
     */
    private static native int nativeGetSyncStatus(long handle);

    private static native long nativeGetRunFuncs();

    private static native void nativeListDsIds(long handle, Set<String> out_ids)
            throws NativeException;

    private static native long nativeOpenDs(long handle, String dsid) throws NativeException;

    private static native long nativeOpenOrCreateDs(long handle, String dsid) throws NativeException;

    private static native void nativeDeleteDs(long handle, String dsid) throws NativeException;

    private static native void nativeSetOrClearListCallback(long handle, boolean enabled);

    /**
     * Called by nativeListDsIds.
     */
    private static void addStringToSet(Set<String> out, String value) {
        out.add(value);
    }

    DbxSyncService.ActivityTracker.State getActivityState() {
        int status = nativeGetSyncStatus(mNativeHandle);
        // Connected or downloading counts as foreground, and otherwise pending outgoing changes
        // count as background; for example, status 0x18 (outgoing plus uploading) has neither of
        // the two low bits set, matches 0x08 and gives BACKGROUND, while 0x04 alone gives IDLE.
        if ((status & (NativeDatastore.SYNC_DOWNLOADING | NativeDatastore.SYNC_CONNECTED)) != 0) {
            return DbxSyncService.ActivityTracker.State.FOREGROUND;
        } else if ((status & NativeDatastore.SYNC_OUTGOING) != 0) {
            return DbxSyncService.ActivityTracker.State.BACKGROUND;
        } else {
            return DbxSyncService.ActivityTracker.State.IDLE;
        }
    }

    // Called by native code.
    private void statusCallback() {
        DbxDatastoreManager owner = mOwner.get();
        if (owner != null) {
            // Exceptions and Errors thrown by the owner are caught and reported, so none
            // propagates out of this callback; if the owner has been collected, the notification
            // is dropped.
            try {
                owner.statusCallback();
            } catch (RuntimeException e) {
                CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
            } catch (Error e) {
                CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
            }
        }
    }

    // Called by native code.
    private void listCallback() {
        DbxDatastoreManager owner = mOwner.get();
        if (owner != null) {
            // Same handling as statusCallback, applied to a change in the datastore list.
            try {
                owner.listCallback();
            } catch (RuntimeException e) {
                CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
            } catch (Error e) {
                CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
            }
        }
    }
}
