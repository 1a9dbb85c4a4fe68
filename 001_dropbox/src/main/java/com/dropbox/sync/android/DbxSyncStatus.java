/*
 * An immutable snapshot of four sync flags, with a test for whether any transfer is running and a
 * compact string form for logs.
 */
package com.dropbox.sync.android;

/**
 * The sync status of a {@link DbxFileSystem} at the time the status was created, as
 * {@link DbxFileSystem#getSyncStatus} returns it.
 */
public class DbxSyncStatus {

    /**
     * Whether the file system is syncing: it has work pending and is not stopped.
     */
    public final boolean isSyncActive;
    /**
     * Whether file contents are being downloaded.
     */
    public final boolean isDownloading;
    /**
     * Whether file contents are being uploaded.
     */
    public final boolean isUploading;
    /**
     * Whether metadata is being synced (pulled or sent).
     */
    public final boolean isMetadataInProgress;

    /**
     * Package-private, so only the library builds statuses; NativeClient.getSyncStatus builds one
     * from the native status bits.
     */
    DbxSyncStatus(boolean isSyncActive, boolean isDownloading, boolean isUploading,
            boolean isMetadataInProgress) {
        this.isSyncActive = isSyncActive;
        this.isDownloading = isDownloading;
        this.isUploading = isUploading;
        this.isMetadataInProgress = isMetadataInProgress;
    }

    /**
     * Whether any transfer (download, upload or metadata) is in progress.
     */
    public boolean anyInProgress() {
        // isSyncActive is not part of this test, so a status can be active while this returns
        // false.
        return isDownloading || isUploading || isMetadataInProgress;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        // The string always names whether sync is active; the other flags appear only when set.
        sb.append(isSyncActive ? "active" : "inactive");
        if (isDownloading) sb.append(", downloading");
        if (isUploading) sb.append(", uploading");
        if (isMetadataInProgress) sb.append(", metadata");
        sb.append(">");
        // Example: a status that is active and uploading gives "<active, uploading>"; one with no
        // flags set gives "<inactive>".
        return sb.toString();
    }
}
