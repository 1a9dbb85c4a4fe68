package com.dropbox.client2;

/**
 * Told how far a transfer has come.
 */
public abstract class ProgressListener {

    /**
     * The least time in milliseconds between two calls of {@link #onProgress}.
     */
    public abstract long progressInterval();

    /**
     * @param bytes bytes sent so far
     * @param total bytes to send in all
     */
    public abstract void onProgress(long bytes, long total);
}
