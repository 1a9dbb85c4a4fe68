// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native core library "DropboxSync": NativeDatastore's natives. A datastore
 * handle is a StubDatastore.Opened; tables and records come back as new handles through the
 * addTable/addRecord callbacks.
 */
@Implements(value = NativeDatastore.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeDatastore {

    @RealObject
    private NativeDatastore mRealDatastore;

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return StubDatastore.isValidId(id);
    }

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected void nativeInit(long handle) {
        StubDatastore.Opened.of(handle).owner = mRealDatastore;
    }

    /** Closes this open; the datastore's state stays with the manager and its cache file. */
    @Implementation
    protected static void nativeDeinit(long handle) {
        StubDatastore.Opened opened = StubDatastore.Opened.of(handle);
        opened.closed = true;
        if (opened.ds.opened == opened) opened.ds.opened = null;
        opened.ds.manager.notifyStatus();
    }

    @Implementation
    protected static void nativeFree(long handle) {
        StubCore.free(handle);
    }

    @Implementation
    protected static String nativeGetId(long handle) {
        return StubDatastore.Opened.of(handle).ds.id;
    }

    @Implementation
    protected static long nativeGetTable(long handle, String tblid) {
        StubDatastore.Opened opened = StubDatastore.Opened.of(handle);
        opened.check("nativeGetTable");
        return StubCore.put(new StubDatastore.TableRef(opened, tblid));
    }

    @Implementation
    protected void nativeGetTables(long handle, DbxDatastore ds, Set<DbxTable> out) {
        StubDatastore.Opened opened = StubDatastore.Opened.of(handle);
        for (String tid : opened.ds.tableIds(opened, "nativeGetTables")) {
            StubCore.call(mRealDatastore, "addTable", out, ds, tid,
                    StubCore.put(new StubDatastore.TableRef(opened, tid)));
        }
    }

    @Implementation
    protected void nativeSync(long handle, DbxDatastore ds, Map<String, Set<DbxRecord>> out)
            throws NativeException {
        StubDatastore.Opened opened = StubDatastore.Opened.of(handle);
        for (Map.Entry<String, Set<String>> t : opened.ds.sync(opened).entrySet()) {
            for (String rid : t.getValue()) {
                StubCore.call(mRealDatastore, "addRecord", out, ds, t.getKey(),
                        StubCore.put(new StubDatastore.RecordRef(opened, t.getKey(), rid)));
            }
        }
    }

    @Implementation
    protected static int nativeGetStatus(long handle) {
        return StubDatastore.Opened.of(handle).ds.status();
    }
}
