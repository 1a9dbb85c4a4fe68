/*
 * Wraps a native datastore handle and turns native results into Java table and record objects. The
 * handle is checked to be non-zero and registered natively at construction. close releases native
 * state through nativeDeinit, while the handle itself is freed only in the finalizer. Queries pass
 * an empty Java collection, together with the owning DbxDatastore, to a native method and return
 * that collection once it is filled. Status changes go to an owner held weakly, which setOwner
 * records exactly once.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Package-private implementation details. Native DbxDatastore methods.
 */
class NativeDatastore {
    static {
        // The library must be loaded before nativeClassInit or any native method runs, so this
        // happens once, when the class is initialized.
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    private final long mNativeHandle;
    private WeakReference<DbxDatastore> mOwner;

    public NativeDatastore(long handle) throws NativeException {
        // Zero is treated as an invalid handle, so no instance ever wraps it.
        if (handle == 0) {
            throw new NativeException("NativeDatastore", DbxError.INTERNAL,
                    "Invalid native Datastore handle.");
        }
        mNativeHandle = handle;
        nativeInit(mNativeHandle);
    }

    public void setOwner(DbxDatastore ds)
    {
        if (null == ds) {
            throw new NullPointerException("Owner must be non-null.");
        }
        // A second call fails instead of replacing the owner, so the receiver of status callbacks
        // cannot change.
        if (null != mOwner) {
            throw new IllegalStateException("Owner must be set only once.");
        }
        mOwner = new WeakReference<DbxDatastore>(ds);
    }

    public void close() {
        nativeDeinit(mNativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        // nativeFree runs only here, so close alone does not release the handle; it is freed when
        // this object is garbage collected.
        nativeFree(mNativeHandle);
        super.finalize();
    }

    public String getId() {
        return nativeGetId(mNativeHandle);
    }

    public DbxTable getTable(DbxDatastore ds, String tblid) {
        // Each call builds a new DbxTable around the native table handle; no tables are cached
        // here.
        return new DbxTable(ds, tblid, nativeGetTable(mNativeHandle, tblid));
    }

    public Set<DbxTable> getTables(DbxDatastore ds) {
        Set<DbxTable> out = new HashSet<DbxTable>();
        nativeGetTables(mNativeHandle, ds, out);
        return out;
    }

    public Map<String, Set<DbxRecord>> sync(DbxDatastore ds) throws NativeException {
        Map<String, Set<DbxRecord>> out = new HashMap<String, Set<DbxRecord>>();
        nativeSync(mNativeHandle, ds, out);
        return out;
    }

    public static native boolean nativeIsValidId(String id);

    private static native void nativeClassInit();
    private native void nativeInit(long handle) throws NativeException;
    private static native void nativeDeinit(long handle);
    private static native void nativeFree(long handle);
    private static native String nativeGetId(long handle);
    private static native long nativeGetTable(long handle, String tblid);
    private native void nativeGetTables(long handle, DbxDatastore ds, Set<DbxTable> out);
    private native void nativeSync(long handle, DbxDatastore ds, Map<String, Set<DbxRecord>> out)
            throws NativeException;

    /**
     * Returns the native sync status, a combination of the SYNC_* flags below.
     */
    public int getStatus() {
        return nativeGetStatus(mNativeHandle);
    }

    private static native int nativeGetStatus(long handle);

    private void addTable(Set<DbxTable> out, DbxDatastore ds, String tblid, long tableHandle) {
        out.add(new DbxTable(ds, tblid, tableHandle));
    }

    private void addRecord(Map<String, Set<DbxRecord>> out, DbxDatastore ds, String tblid,
            long recordHandle) throws NativeException {
        // Records are grouped per table id, and a set is created on the first record seen for that
        // table; for example, two records of table "a" give a map with the single key "a" holding
        // both.
        Set<DbxRecord> records = out.get(tblid);
        if (records == null) {
            records = new HashSet<DbxRecord>();
            out.put(tblid, records);
        }
        records.add(new DbxRecord(getTable(ds, tblid), recordHandle));

    }

    public static final int SYNC_CONNECTED = 0x01;
    public static final int SYNC_DOWNLOADING = 0x02;
    public static final int SYNC_INCOMING = 0x04;
    public static final int SYNC_OUTGOING = 0x08;
    public static final int SYNC_UPLOADING = 0x10;

    private void statusCallback() {
        DbxDatastore owner = mOwner.get();
        if (owner != null) {
            owner.statusCallback();
        }
    }
}
