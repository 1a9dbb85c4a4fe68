/*
 * Base for clients that own an existing cache directory; each subclass gives a Factory that builds
 * it for an account and native app.
 */
package com.dropbox.sync.android;

import java.io.File;

abstract class CoreClient {
    public abstract static class Factory<T extends CoreClient> {
        /**
         * The key is the concrete factory's class name, so all instances of one factory class
         * share one key.
         */
        public final String key() {return getClass().getName();}
        public abstract String getCacheDirSuffix();
        public abstract T create(DbxAccount acct, NativeApp nativeApp, File cacheDir)
            throws NativeException;
    }

    private final File mCacheDir;

    protected CoreClient(File cacheDir) {
        if (!cacheDir.exists()) {
            throw new IllegalArgumentException("Cache dir must exist before constructing a CoreClient");
        }
        mCacheDir = cacheDir;
    }

    protected File getCacheDir() {
        return mCacheDir;
    }

    abstract void shutDown(NativeException unlinkException);
    abstract Factory<? extends CoreClient> getFactory();
}
