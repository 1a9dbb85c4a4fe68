// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.util.Set;

/**
 * Stand-in for the native core library "DropboxSync": NativeDatastoreManager's natives. A manager
 * handle is a StubDatastoreManager; its thread runs through StubDatastoreManager.RUN_FUNCS.
 */
@Implements(value = NativeDatastoreManager.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeDatastoreManager {

    private static long sRunFuncsHandle;

    @RealObject
    private NativeDatastoreManager mRealManager;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected long nativeInit(long app, String cacheFile) {
        return StubCore.put(new StubDatastoreManager(StubApp.of(app), new File(cacheFile),
                mRealManager));
    }

    @Implementation
    protected static void nativeShutDown(long handle) {
        StubDatastoreManager.of(handle).shutDown();
    }

    @Implementation
    protected static void nativeFree(long handle) {
        StubCore.free(handle);
    }

    @Implementation
    protected static int nativeGetSyncStatus(long handle) {
        return StubDatastoreManager.of(handle).status();
    }

    @Implementation
    protected static synchronized long nativeGetRunFuncs() {
        if (0 == sRunFuncsHandle) sRunFuncsHandle = StubCore.put(StubDatastoreManager.RUN_FUNCS);
        return sRunFuncsHandle;
    }

    @Implementation
    protected static void nativeListDsIds(long handle, Set<String> out_ids)
            throws NativeException {
        for (String dsid : StubDatastoreManager.of(handle).list("nativeListDsIds").keySet()) {
            StubCore.callStatic(NativeDatastoreManager.class, "addStringToSet", out_ids, dsid);
        }
    }

    @Implementation
    protected static long nativeOpenDs(long handle, String dsid) throws NativeException {
        return StubDatastoreManager.of(handle).open("nativeOpenDs", dsid, false);
    }

    @Implementation
    protected static long nativeOpenOrCreateDs(long handle, String dsid) throws NativeException {
        return StubDatastoreManager.of(handle).open("nativeOpenOrCreateDs", dsid, true);
    }

    @Implementation
    protected static void nativeDeleteDs(long handle, String dsid) throws NativeException {
        StubDatastoreManager.of(handle).delete(dsid);
    }

    @Implementation
    protected static void nativeSetOrClearListCallback(long handle, boolean enabled) {
        StubDatastoreManager.of(handle).listCallbackEnabled = enabled;
    }
}
