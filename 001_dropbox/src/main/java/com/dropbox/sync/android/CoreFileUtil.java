/*
 * Two static helpers for cache storage: one creates a directory tree when it is missing, the other
 * removes a file or a tree depth-first.
 */
package com.dropbox.sync.android;

import java.io.File;

/**
 * Internal file utilities for use in the Sync lib.
 */
class CoreFileUtil {

    /**
     * Makes sure a cache directory exists, creating it and its parents if missing.
     *
     * @throws RuntimeException if it cannot be created.
     */
    static void prepCacheDirectory(File dir) {
        // An existing directory is accepted without calling mkdirs. When mkdirs fails and no
        // directory is there, for example because a plain file has that name, it throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("Failed to create cache directory '" + dir + "'.");
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is not an error; a
     * file that cannot be deleted is left in place.
     */
    static void recursiveDelete(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (null != children) {
                for (File child : children) {
                    recursiveDelete(child);
                }
            }
        }
        // Children are removed first because a non-empty directory cannot be deleted. The boolean
        // result is ignored, so a failure leaves the file without any signal.
        f.delete();
    }
}
