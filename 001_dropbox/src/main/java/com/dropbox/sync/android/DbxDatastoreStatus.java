/*
 * Decodes the native status flag word into five boolean fields, one bit each. toString lists the
 * raised flags.
 */
package com.dropbox.sync.android;

public class DbxDatastoreStatus {

    public final boolean isConnected;
    public final boolean isDownloading;
    public final boolean isUploading;
    public final boolean hasIncoming;
    public final boolean hasOutgoing;

    DbxDatastoreStatus(int nativeFlags) {
        // Bits are 1 connected, 2 downloading, 4 incoming, 8 outgoing, 16 uploading. For example,
        // flags 9 (1+8) give isConnected and hasOutgoing, and toString prints "<connected,
        // outgoing>".
        isConnected = (nativeFlags & 1) != 0;
        isDownloading = (nativeFlags & 2) != 0;
        isUploading = (nativeFlags & 16) != 0;
        hasIncoming = (nativeFlags & 4) != 0;
        hasOutgoing = (nativeFlags & 8) != 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(isConnected ? "connected" : "disconnected");
        if (isDownloading) sb.append(", downloading");
        if (isUploading) sb.append(", uploading");
        if (hasIncoming) sb.append(", incoming");
        if (hasOutgoing) sb.append(", outgoing");
        sb.append(">");
        return sb.toString();
    }
}
