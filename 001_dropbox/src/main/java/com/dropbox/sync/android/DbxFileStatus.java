package com.dropbox.sync.android;

/**
 * Sync status for a file or folder at the time the status was created.
 * This may not reflect what is on Dropbox at the time you use this
 * object.
 */
public final class DbxFileStatus {
    /**
     * What we're currently doing.
     */
    public final PendingOperation pending;

    /**
     * The error reported for syncing this file, if any.
     */
    public final DbxException failure;

    /**
     * Total bytes we need to finish this transfer.
     */
    public final long bytesTotal;
    /**
     * Current number of bytes transferred of {@link #bytesTotal} bytes.
     */
    public final long bytesTransferred;

    /**
     * Whether we have a version of this file or folder in a local cache.
     */
    public boolean isCached;

    /**
     * Whether our local version is the latest version on Dropbox.
     */
    public boolean isLatest;

    /**
     * Types of operations that can be pending for the file.
     */
    public enum PendingOperation {
        /**
         * These descriptions appear in DbxFileStatus.toString.
         */
        NONE("idle"), UPLOAD("uploading"), DOWNLOAD("downloading");

        private final String mActivityDesc;
        PendingOperation(String activityDesc) {
            mActivityDesc = activityDesc;
        }

        String getActivityDesc() {
            return mActivityDesc;
        }
    }

    /**
     * The pending operation is required, because toString calls getActivityDesc on it. failure may
     * be null.
     */
    DbxFileStatus(boolean isCached, boolean isLatest, PendingOperation pending, DbxException failure, long bytesTransferred, long bytesTotal) {
        this.isCached = isCached;
        this.isLatest = isLatest;
        if (null == pending)
            throw new NullPointerException("pending must be non-null.");
        this.pending = pending;
        this.failure = failure;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces, for example, "<cached, latest, uploading, 512/2048 bytes>".
        sb.append("<").append(isCached? "cached" : "uncached").append((isLatest) ? ", latest" : ", stale")
            .append(", ").append(pending.getActivityDesc())
            .append(", ").append(bytesTransferred).append("/").append(bytesTotal).append(" bytes>");
        return sb.toString();
    }
}
