package com.dropbox.sync.android;

import java.io.File;

/**
 * Provides access to core functionality that does not require a running sync engine.
 */
class NativeLib {

    private static final String TAG = NativeLib.class.getName();

    /**
     * Static initializers run in textual order, so this instance is built before the static block
     * below loads the library and calls nativeClassInit.
     */
    private static final NativeLib sInstance = new NativeLib();
    private final NativeHttp mHttpKeepalive;
    private final NativeException mExceptionKeepAlive;
    private File mTempDir;

    public static NativeLib getInstance() {
        return sInstance;
    }

    private NativeLib() {
        mTempDir = null;
        // Constructing a NativeHttp runs its static block, which loads the library and runs that
        // class's native init.
        mHttpKeepalive = new NativeHttp();
        mExceptionKeepAlive = new NativeException();
    }

    public File getTempDir() {
        return mTempDir;
    }

    /**
     * Sets the path to use as a temporary directory.
     * @param tempDir Path to the temporary directory, passed on to the core.
     * @throws NativeException
     */
    public void setTempDir(File tempDir) throws NativeException {
        // The native setup runs first. If it throws, mTempDir keeps its previous value.
        nativeSetup(tempDir.toString());
        synchronized (this) {
            mTempDir = tempDir;
        }
    }

    /**
     * Create a Path instance from a string.
     */
    public long createPath(String rawPath) throws NativeException {
        return nativeCreatePath(rawPath);
    }

    /**
     * Increase the reference count for a Path instance.
     */
    public void incrementPathRef(long pathHandle) {
        nativeIncrementPathRef(pathHandle);
    }

    /**
     * Decrease the reference count for a Path instance.
     */
    public void releasePathRef(long pathHandle) {
        // Each createPath or incrementPathRef is balanced by one call here.
        nativeReleasePathRef(pathHandle);
    }

    /**
     * Get the string that was used to create this Path instance.
     */
    public String getOriginalPath(long pathHandle) {
        return nativeGetOriginalPath(pathHandle);
    }

    /**
     * Get the canonical version of the provided path.
     */
    public String getCanonicalPath(long pathHandle) {
        return nativeGetCanonicalPath(pathHandle);
    }

    /**
     * Get the provided path in a "hashed" string format.
     */
    public String getHashedPath(long pathHandle) {
        return nativeGetHashedPath(pathHandle);
    }

    private static native void nativeClassInit();
    private native void nativeSetup(String tmpDirPath) throws NativeException;
    private native long nativeCreatePath(String rawPath);
    private native long nativeIncrementPathRef(long pathHandle);
    private native void nativeReleasePathRef(long pathHandle);
    private native String nativeGetCanonicalPath(long pathHandle);
    private native String nativeGetOriginalPath(long pathHandle);
    private native String nativeGetHashedPath(long pathHandle);

    static {
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }
}
