/*
 * Wraps the core's file system client for one linked app. It owns the native handle and the sync
 * threads that run on it, passes path, file and sync requests to native calls, and routes three
 * kinds of native notifications to Java listeners. Every checked operation first calls
 * checkInitialized. After deinitialize, those calls throw the stored exception, while release
 * calls such as closeFileHandle and closeReadFile return quietly. The listener maps mirror what
 * the native side watches, so a native callback is switched on or off only when a map entry
 * appears or disappears. Static helpers let native code build DbxFileInfo and DbxFileStatus
 * objects and fill result lists.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private implementation details. The native file system client of one account: the
 * local cache, metadata and file sync, and the file handles that {@link DbxFile} uses.
 *
 * Finalization:
 *  A NativeClient instance should be deinitialized prior to being garbage collected.
 */
class NativeClient {
    static {
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    private static final String TAG = NativeClient.class.getName();

    /**
     * Open flags. DbxFileSystem itself uses 1 (open or create) and 4 (prefer the latest version);
     * these bits are distinct from those. A thumbnail is opened with one size bit and one format
     * bit.
     */
    static final int FILE_OPEN_CREATE_EXCL = 0x2;
    /**
     * Example: a small PNG thumbnail is opened with FILE_OPEN_THUMB_S | FILE_OPEN_THUMB_PNG, that
     * is 0x200 | 0x20000 = 0x20200.
     */
    static final int FILE_OPEN_THUMB_XS = 0x100;
    static final int FILE_OPEN_THUMB_S = 0x200;
    static final int FILE_OPEN_THUMB_M = 0x400;
    static final int FILE_OPEN_THUMB_L = 0x800;
    static final int FILE_OPEN_THUMB_XL = 0x1000;
    static final int FILE_OPEN_THUMB_JPG = 0x10000;
    static final int FILE_OPEN_THUMB_PNG = 0x20000;

    private static final int FILE_OPEN_THUMB_SIZES = FILE_OPEN_THUMB_XS | FILE_OPEN_THUMB_S
            | FILE_OPEN_THUMB_M | FILE_OPEN_THUMB_L | FILE_OPEN_THUMB_XL;

    /**
     * Bits of the native sync status.
     */
    private static final int SYNC_ACTIVE = 0x1;
    private static final int SYNC_DOWNLOADING = 0x2;
    private static final int SYNC_UPLOADING = 0x4;
    private static final int SYNC_METADATA = 0x8;

    /**
     * Native pending operations, in the order of DbxFileStatus.PendingOperation.
     */
    private static final DbxFileStatus.PendingOperation[] PENDING_OPS =
            DbxFileStatus.PendingOperation.values();

    /**
     * Whether flags ask for a thumbnail rather than the file itself.
     */
    static boolean isOpenThumbFlags(int flags) {
        // Only the size bits decide this: 0x20200 has the 0x200 size bit set and counts as a
        // thumbnail, while 0x20000, a format bit on its own, gives 0 and does not.
        return 0 != (flags & FILE_OPEN_THUMB_SIZES);
    }

    /**
     * Told when the sync status of the client changes.
     */
    interface SyncStatusListener {
        void onSyncStatusChange();
    }

    /**
     * Told when a watched path changes.
     */
    interface PathListener {
        void onPathChange(PathListenerKey key);
    }

    /**
     * Told when an open file or its newer version changes.
     */
    interface FileListener {
        void onFileChange();
    }

    /**
     * A path listener registration: the path and the native mode (0 path only, 1 path or child,
     * 2 path or descendant). Two keys are equal when both parts are.
     */
    static final class PathListenerKey {
        final DbxPath path;
        final int nativeMode;

        PathListenerKey(DbxPath path, int nativeMode) {
            this.path = path;
            this.nativeMode = nativeMode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PathListenerKey)) return false;
            PathListenerKey other = (PathListenerKey) o;
            return nativeMode == other.nativeMode && path.equals(other.path);
        }

        @Override
        public int hashCode() {
            return 31 * path.hashCode() + nativeMode;
        }
    }

    private final NativeApp mApp;
    private final CoreLogger mLog;
    private final long mNativeHandle;
    /**
     * Runs the core's work loops for this client; it is created from the native run functions and
     * the client handle.
     */
    private final NativeThreads mNativeThreads;
    private boolean mIsInitialized;
    private NativeException mDeinitException = null;

    /**
     * volatile so that native callback threads see the latest listener without locking.
     * syncStatusCallback reads it once into a local, so a concurrent clear cannot turn it null
     * between the check and the call.
     */
    private volatile SyncStatusListener mSyncStatusListener = null;
    /** Guarded by itself. A key is here exactly when the native side watches it. */
    private final Map<PathListenerKey, PathListener> mPathListeners =
            new HashMap<PathListenerKey, PathListener>();
    /** Guarded by itself. A file handle is here exactly when the native side reports for it. */
    private final Map<Long, FileListener> mFileListeners = new HashMap<Long, FileListener>();

    /**
     * cacheDir and cacheSizeLimit are passed unchecked to the native side; a null cacheDir fails
     * with NullPointerException at getPath.
     */
    NativeClient(NativeApp app, File cacheDir, long cacheSizeLimit) throws NativeException {
        if (null == app) {
            throw new NullPointerException("App must be non-null.");
        }
        mApp = app;
        mLog = new CoreLogger(app.getEnv());

        // A zero result signals failure.
        mNativeHandle = nativeInit(app.getNativeHandle(), cacheDir.getPath(), cacheSizeLimit);
        if (0 == mNativeHandle) {
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native client handle.");
        }
        // The threads are built only once the handle is known to be non-zero, because they run on
        // it.
        mNativeThreads = new NativeThreads("NativeClient", nativeGetRunFuncs(), mNativeHandle, mLog);

        // The finalizer logs an error if the instance wasn't deinitialized before being collected.
        mIsInitialized = true;

        // If a thread fails to start, the client is deinitialized before the Error is rethrown.
        // The finalizer then joins the threads and frees the handle rather than reporting a client
        // that was never deinitialized.
        try {
            mNativeThreads.initThreads();
        } catch (Error t) {
            deinitialize(new NativeException.Deinitialized("NativeClient", "Thread start failed."));
            throw t;
        }
    }

    @Override
    protected void finalize() {
        // A client that was never deinitialized is only reported and its handle is left alone,
        // since its threads were never stopped.
        if (mIsInitialized) {
            mLog.e(TAG, "NativeClient finalized without being deinitialized.");
        } else if (null != mDeinitException) {
            // No sync thread may still use the handle when it is freed.
            mNativeThreads.joinThreads();
            nativeFree(mNativeHandle);
        }
    }

    /**
     * Stops the client: its sync threads end and later calls throw deinitException.
     * Calls after the first have no effect.
     */
    void deinitialize(NativeException deinitException) {
        if (null == deinitException) {
            throw new NullPointerException("deinitException");
        }
        synchronized (this) {
            if (!mIsInitialized) {
                return;
            }
            mIsInitialized = false;
            mDeinitException = deinitException;
        }

        // The threads are interrupted and the core is shut down here, but the threads are joined
        // only in finalize, just before the handle is freed, so this call does not wait for them
        // to end.
        mNativeThreads.interruptThreads();
        nativeShutDown(mNativeHandle);
    }

    /**
     * Synchronized so that a thread calling this after deinitialize on another thread sees the
     * cleared flag.
     */
    synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    NativeApp getApp() {
        return mApp;
    }

    private synchronized void checkInitialized() throws NativeException {
        if (!mIsInitialized) {
            // Never null here: deinitialize rejects a null exception and sets this field under the
            // same lock that clears the flag.
            throw mDeinitException;
        }
    }

    // Sync status ////////////////////////////////////////////////////////////////////////////////

    boolean hasSynced() throws NativeException {
        checkInitialized();
        return nativeHasSynced(mNativeHandle);
    }

    /**
     * Blocks until the first metadata pull has succeeded, or throws its error.
     */
    void awaitFirstSync() throws NativeException {
        checkInitialized();
        nativeAwaitFirstSync(mNativeHandle);
    }

    /**
     * Pulls and sends every pending change now and waits until that is done.
     */
    void syncNowAndWait() throws NativeException {
        checkInitialized();
        nativeSyncNowAndWait(mNativeHandle);
    }

    DbxSyncStatus getSyncStatus() throws NativeException {
        checkInitialized();
        // Example: native status 0x5 is SYNC_ACTIVE | SYNC_UPLOADING, giving a status that is
        // active and uploading, with downloading and metadata false.
        int status = nativeGetSyncStatus(mNativeHandle);
        return new DbxSyncStatus(0 != (status & SYNC_ACTIVE), 0 != (status & SYNC_DOWNLOADING),
                0 != (status & SYNC_UPLOADING), 0 != (status & SYNC_METADATA));
    }

    /**
     * Sets the one sync status listener, or clears it with null.
     */
    void setSyncStatusListener(SyncStatusListener l) throws NativeException {
        checkInitialized();
        // The field is set before the native callback is enabled, so the very first callback
        // already finds the listener. With null the callback is disabled, and syncStatusCallback
        // would return early in any case.
        mSyncStatusListener = l;
        nativeSetSyncStatusCallback(mNativeHandle, null != l);
    }

    /**
     * Sets the listener for a key, or clears it with null. After shutdown this does nothing.
     */
    void setPathListener(PathListenerKey key, PathListener l) {
        // Returns silently after deinitialize instead of throwing, so removing listeners during
        // teardown cannot fail.
        if (!isInitialized()) return;
        synchronized (mPathListeners) {
            if (null == l) {
                // The native callback is switched off only if a listener was actually registered
                // for the key, and switched on only when the key is new. Replacing one listener
                // with another changes the map entry but makes no native call.
                if (null != mPathListeners.remove(key)) {
                    nativeSetPathCallback(mNativeHandle, key.path.getNativeHandle(), key.nativeMode, false);
                }
            } else if (null == mPathListeners.put(key, l)) {
                nativeSetPathCallback(mNativeHandle, key.path.getNativeHandle(), key.nativeMode, true);
            }
        }
    }

    // Paths //////////////////////////////////////////////////////////////////////////////////////

    List<DbxFileInfo> listFolder(DbxPath path) throws NativeException {
        checkInitialized();
        List<DbxFileInfo> out = new ArrayList<DbxFileInfo>();
        // Native code appends each entry to out through addFileInfoToList.
        nativeListFolder(mNativeHandle, path.getNativeHandle(), out);
        return out;
    }

    /**
     * Returns null when nothing is at the path.
     */
    DbxFileInfo getFileInfo(DbxPath path) throws NativeException {
        checkInitialized();
        return nativeGetFileInfo(mNativeHandle, path.getNativeHandle());
    }

    /**
     * The info of the version an open file handle holds.
     */
    DbxFileInfo getFileInfo(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeGetFileInfoForHandle(mNativeHandle, fileHandle);
    }

    /**
     * Creates a folder and any missing parents.
     */
    void createFolders(DbxPath path) throws NativeException {
        checkInitialized();
        nativeCreateFolders(mNativeHandle, path.getNativeHandle());
    }

    void recursiveDelete(DbxPath path) throws NativeException {
        checkInitialized();
        nativeDelete(mNativeHandle, path.getNativeHandle());
    }

    void recursiveMove(DbxPath oldPath, DbxPath newPath) throws NativeException {
        checkInitialized();
        nativeMove(mNativeHandle, oldPath.getNativeHandle(), newPath.getNativeHandle());
    }

    URL fetchShareLink(DbxPath path, boolean shorten) throws NativeException {
        checkInitialized();
        // A link string that URL cannot parse is reported as a SERVER error, since it came from
        // the server.
        String url = nativeFetchShareLink(mNativeHandle, path.getNativeHandle(), shorten);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new NativeException("fetchShareLink", DbxError.SERVER, "Bad link URL: " + url);
        }
    }

    // Files //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens a file (or its thumbnail) and returns its handle. Only one handle may be open per
     * path and kind.
     */
    long openFileHandle(DbxPath path, int flags) throws NativeException {
        checkInitialized();
        // The flags decide between the file and its thumbnail (see isOpenThumbFlags); the returned
        // handle is later released through closeFileHandle.
        return nativeOpenFile(mNativeHandle, path.getNativeHandle(), flags);
    }

    /**
     * Releases a file handle. Once the client is deinitialized the core has released it already.
     */
    void closeFileHandle(long fileHandle) throws NativeException {
        // The listener is dropped before the initialized check, so the map never keeps an entry
        // for a closed handle, even after shutdown.
        synchronized (mFileListeners) {
            mFileListeners.remove(fileHandle);
        }
        // Unlike the checked calls, this returns quietly after deinitialize, so closing files
        // during teardown needs no exception handling.
        if (!isInitialized()) return;
        nativeCloseFile(mNativeHandle, fileHandle);
    }

    /**
     * Blocks until the contents of the open version are in the cache.
     */
    void awaitFileReady(long fileHandle) throws NativeException {
        checkInitialized();
        nativeAwaitFileReady(mNativeHandle, fileHandle);
    }

    /**
     * The cached file to read from, kept unchanged until closeReadFile.
     */
    File getReadFile(long fileHandle) throws NativeException {
        checkInitialized();
        return new File(nativeGetReadFile(mNativeHandle, fileHandle));
    }

    /**
     * Like closeFileHandle, a release that does nothing once the client is deinitialized.
     */
    void closeReadFile(long fileHandle) throws NativeException {
        if (!isInitialized()) return;
        nativeCloseReadFile(mNativeHandle, fileHandle);
    }

    /**
     * A new empty file in the temp dir that NativeLib was set up with.
     */
    File createTempFile(String prefix) throws IOException {
        // Needs no native handle and no initialized check, so it works even after deinitialize.
        return File.createTempFile(prefix, ".tmp", NativeLib.getInstance().getTempDir());
    }

    /**
     * Makes a file's contents the new version of the open file, to be uploaded. With shouldSteal
     * the core may move the file instead of copying it.
     */
    void writeFile(long fileHandle, File file, boolean shouldSteal) throws NativeException {
        checkInitialized();
        nativeWriteFile(mNativeHandle, fileHandle, file.getPath(), shouldSteal);
    }

    /**
     * Switches the handle to the newest known version. Returns whether it changed.
     */
    boolean updateFileHandle(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeUpdateFile(mNativeHandle, fileHandle);
    }

    DbxFileStatus getFileStatus(long fileHandle) throws NativeException {
        checkInitialized();
        // false asks for the open version; getNewerFileStatus passes true to get the newer one.
        return nativeGetFileStatus(mNativeHandle, fileHandle, false);
    }

    /**
     * The status of a newer version than the open one, or null when the open one is the latest.
     */
    DbxFileStatus getNewerFileStatus(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeGetFileStatus(mNativeHandle, fileHandle, true);
    }

    /**
     * Sets the listener of a file handle, or clears it with null. After shutdown this does
     * nothing.
     */
    void setFileListener(long fileHandle, FileListener l) {
        // Same rule as setPathListener: native reporting changes only when the handle gains or
        // loses a listener, not when one listener replaces another.
        if (!isInitialized()) return;
        synchronized (mFileListeners) {
            if (null == l) {
                if (null != mFileListeners.remove(fileHandle)) {
                    nativeSetFileCallback(mNativeHandle, fileHandle, false);
                }
            } else if (null == mFileListeners.put(fileHandle, l)) {
                nativeSetFileCallback(mNativeHandle, fileHandle, true);
            }
        }
    }

    // Callbacks //////////////////////////////////////////////////////////////////////////////////

    /**
     * Called by native code.
     */
    private void syncStatusCallback() {
        SyncStatusListener l = mSyncStatusListener;
        if (null == l) return;
        try {
            l.onSyncStatusChange();
        } catch (RuntimeException e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        } catch (Error e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        }
    }

    /**
     * Called by native code.
     */
    private void pathCallback(long pathHandle, int nativeMode) {
        // The key is built inside the try, so an exception from constructing DbxPath or
        // PathListenerKey is also logged and does not propagate to the native caller.
        try {
            // The registered listener is found only because PathListenerKey compares the path and
            // mode by value; this rebuilt key is a new object.
            PathListenerKey key = new PathListenerKey(new DbxPath(pathHandle), nativeMode);
            PathListener l;
            synchronized (mPathListeners) {
                // The listener is called after the lock is released, so a slow listener does not
                // block other threads that add or remove path listeners.
                l = mPathListeners.get(key);
            }
            if (null != l) {
                // The listener receives the rebuilt key, which is equal to the key it registered
                // but is not the same object.
                l.onPathChange(key);
            }
        } catch (RuntimeException e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        } catch (Error e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        }
    }

    /**
     * Called by native code.
     */
    private void fileCallback(long fileHandle) {
        FileListener l;
        synchronized (mFileListeners) {
            // Looked up under the lock but called outside it, as in pathCallback; a handle closed
            // in the meantime has no entry and is ignored.
            l = mFileListeners.get(fileHandle);
        }
        if (null == l) return;
        try {
            l.onFileChange();
        } catch (RuntimeException e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        } catch (Error e) {
            CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
        }
    }

    /**
     * JNI helper: builds a file info. Called by native code.
     */
    private static DbxFileInfo createFileInfo(String path, boolean isFolder, long size,
                                              long modifiedMillis, boolean thumbExists,
                                              String iconName) {
        // The modified time arrives as milliseconds since the epoch and the path as a string; both
        // become Java objects here.
        return new DbxFileInfo(new DbxPath(path), isFolder, size, new Date(modifiedMillis),
                thumbExists, iconName);
    }

    /**
     * JNI helper: adds a listed file info. Called by nativeListFolder.
     */
    private static void addFileInfoToList(List<DbxFileInfo> out, DbxFileInfo info) {
        out.add(info);
    }

    /**
     * JNI helper: builds a file status. pending indexes DbxFileStatus.PendingOperation; an
     * errCode other than 0 is the failure of the last transfer. Called by native code.
     */
    private static DbxFileStatus createFileStatus(boolean isCached, boolean isLatest, int pending,
                                                  int errCode, String errMessage,
                                                  long bytesTransferred, long bytesTotal) {
        // Example: errCode 0 leaves failure null, while any other code becomes a DbxException
        // carrying errMessage and DbxError.fromNative(errCode).
        DbxException failure = (0 == errCode) ? null
                : DbxException.from(errMessage, DbxError.fromNative(errCode));
        // pending must lie between 0 and one less than the number of PendingOperation values; any
        // other index throws ArrayIndexOutOfBoundsException.
        return new DbxFileStatus(isCached, isLatest, PENDING_OPS[pending], failure,
                bytesTransferred, bytesTotal);
    }

    private static native void nativeClassInit();
    /**
     * Returns the native run functions that NativeThreads starts; the constructor calls it once
     * per client.
     */
    private static native long nativeGetRunFuncs();

    private native long nativeInit(long appHandle, String cacheDir, long cacheSizeLimit)
            throws NativeException;
    /**
     * Called from deinitialize; the handle itself is released separately by nativeFree in
     * finalize.
     */
    private static native void nativeShutDown(long handle);
    private static native void nativeFree(long handle);

    private static native boolean nativeHasSynced(long handle) throws NativeException;
    private static native void nativeAwaitFirstSync(long handle) throws NativeException;
    private static native void nativeSyncNowAndWait(long handle) throws NativeException;
    /**
     * Returns a combination of the SYNC_* bits.
     */
    private static native int nativeGetSyncStatus(long handle) throws NativeException;
    /**
     * enabled switches native reporting on or off; the Java listener fields and maps decide when
     * this is called.
     */
    private static native void nativeSetSyncStatusCallback(long handle, boolean enabled);
    private static native void nativeSetPathCallback(long handle, long pathHandle, int mode,
                                                     boolean enabled);

    private static native void nativeListFolder(long handle, long pathHandle,
                                                List<DbxFileInfo> out) throws NativeException;
    private static native DbxFileInfo nativeGetFileInfo(long handle, long pathHandle)
            throws NativeException;
    private static native DbxFileInfo nativeGetFileInfoForHandle(long handle, long fileHandle)
            throws NativeException;
    private static native void nativeCreateFolders(long handle, long pathHandle)
            throws NativeException;
    private static native void nativeDelete(long handle, long pathHandle) throws NativeException;
    private static native void nativeMove(long handle, long oldPathHandle, long newPathHandle)
            throws NativeException;
    private static native String nativeFetchShareLink(long handle, long pathHandle,
                                                      boolean shorten) throws NativeException;

    private static native long nativeOpenFile(long handle, long pathHandle, int flags)
            throws NativeException;
    private static native void nativeCloseFile(long handle, long fileHandle) throws NativeException;
    private static native void nativeAwaitFileReady(long handle, long fileHandle)
            throws NativeException;
    private static native String nativeGetReadFile(long handle, long fileHandle)
            throws NativeException;
    private static native void nativeCloseReadFile(long handle, long fileHandle)
            throws NativeException;
    private static native void nativeWriteFile(long handle, long fileHandle, String filePath,
                                               boolean shouldSteal) throws NativeException;
    private static native boolean nativeUpdateFile(long handle, long fileHandle)
            throws NativeException;
    /**
     * The status of the open version, or with newer of the newer one (null when there is none).
     */
    private static native DbxFileStatus nativeGetFileStatus(long handle, long fileHandle,
                                                            boolean newer) throws NativeException;
    private static native void nativeSetFileCallback(long handle, long fileHandle, boolean enabled);
}
