/*
 * Holds an immutable snapshot of one item's metadata and gives it value semantics: equals and
 * hashCode cover all six fields, treating null fields as equal only to null. compareTo orders by
 * path, then modified time, size, folder flag, thumbnail flag and icon name, so two infos compare
 * as 0 exactly when every one of those fields matches.
 */
package com.dropbox.sync.android;

import java.util.Date;

/**
 * Immutable class that represents remote file metadata at a point in time.
 */
public final class DbxFileInfo implements Comparable<DbxFileInfo> {
    /**
     * The file's path.
     */
    public final DbxPath path;

    /**
     * Whether the object is a folder.
     */
    public final boolean isFolder;

    /**
     * The size in bytes of the file.
     */
    public final long size;

    /**
     * The file's last modified time.
     */
    public final Date modifiedTime;

    /**
     * Whether a thumbnail is available for this file.
     */
    public final boolean thumbExists;

    /**
     * A string identifying the icon used for this file type (for UI purposes).
     */
    public final String iconName;

    DbxFileInfo(DbxPath path, boolean isFolder, long size, Date lastModified, boolean thumbExists, String iconName) {
        this.path = path;
        this.isFolder = isFolder;
        this.size = size;
        this.modifiedTime = lastModified;
        this.thumbExists = thumbExists;
        this.iconName = iconName;
    }

    @Override
    public String toString() {
        // Size is printed with no space before the unit, so a size of 12 appears as "12bytes".
        return getClass().getName() +
            "(" + path +
            "; " + ((isFolder) ? "folder" : "file") +
            "; " + size + "bytes" +
            "; lastModified:" + modifiedTime +
            "; " + ((thumbExists) ? "" : "no ") + "thumb available" +
            "; icon=" + iconName +
            ")";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        result = prime * result + (isFolder ? 1231 : 1237);
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        // Folds the high 32 bits into the low 32, as Long.hashCode does; a size of 2^32 hashes to
        // 1 rather than 0.
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + ((modifiedTime == null) ? 0 : modifiedTime.hashCode());
        result = prime * result + (thumbExists ? 9876 : 9821);
        result = prime * result + ((iconName == null) ? 0 : iconName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match; since the class is final, this rejects only non-DbxFileInfo objects.
        if (getClass() != obj.getClass())
            return false;
        DbxFileInfo other = (DbxFileInfo) obj;
        if (isFolder != other.isFolder)
            return false;
        if (thumbExists != other.thumbExists)
            return false;
        if (size != other.size)
            return false;
        if (modifiedTime == null) {
            if (other.modifiedTime != null)
                return false;
        } else if (!modifiedTime.equals(other.modifiedTime))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (iconName == null) {
            if (other.iconName != null)
                return false;
        } else if (!iconName.equals(other.iconName))
            return false;
        return true;
    }

    public int compareTo(DbxFileInfo o) {
        int cmp = path.compareTo(o.path);
        if (0 != cmp)
            return cmp;

        cmp = modifiedTime.compareTo(o.modifiedTime);
        if (0 != cmp)
            return cmp;
        // Only the sign of the long difference is returned, because casting it to int could lose
        // it: sizes 5 and 2^32+5 differ by -2^32, which would cast to 0, but here give -1.
        long longcmp = size - o.size;
        if (0 != longcmp)
            return (longcmp < 0) ? -1 : 1;

        // For both boolean fields, false sorts before true.
        if (isFolder != o.isFolder)
            return isFolder ? 1 : -1;
        if (thumbExists != o.thumbExists)
            return thumbExists ? 1 : -1;

        // A null icon name sorts before any non-null one, and two nulls compare equal.
        if (iconName == null)
            return (o.iconName == null) ? 0 : -1;
        if (o.iconName == null)
            return 1;
        cmp = iconName.compareTo(o.iconName);
        if (0 != cmp)
            return cmp;
        return 0;
    }
}
