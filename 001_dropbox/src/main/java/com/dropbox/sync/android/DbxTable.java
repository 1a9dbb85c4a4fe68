/*
 * Wraps a native table handle together with its datastore and its ID, and turns record inserts and
 * lookups into native calls. Those calls return record handles, each of which is wrapped in a new
 * DbxRecord. Every write first passes checkBeforeWrite. Field values are converted to native
 * values, which are freed after each call whether it succeeds or throws. Equality and hashing
 * depend only on the datastore and the ID, so separate wrappers, each with its own handle, still
 * compare equal.
 */
package com.dropbox.sync.android;

import java.util.Map;

/**
 * A {@code DbxTable} is a named group of records in a {@link DbxDatastore}. Records are added
 * with {@link #insert(DbxFields)} and looked up by ID with {@link #get(String)}.
 * <p>
 * Table IDs follow the same rules as record IDs and field names; IDs starting with {@code ':'}
 * are reserved and may be read but not written.
 * </p>
 */
public class DbxTable {

    /** Subclass of {@link IllegalArgumentException} thrown when an illegal table ID is used. */
    public static class IllegalTableId extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        IllegalTableId(String id) {
            super("Illegal table ID '" + id + "'.");
        }
    }

    /**
     * Each table wrapper owns this handle and frees it in finalize(), so two instances never
     * share one handle.
     */
    private final long mNativeHandle;

    private final DbxDatastore mDatastore;
    private final String mId;

    private static native void nativeClassInit();

    static {
        // The library must be loaded before nativeClassInit or any other native method of this
        // class runs; doing both in the static initializer ensures this happens before first use.
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    DbxTable(DbxDatastore datastore, String id, long nativeHandle) {
        mDatastore = datastore;
        mId = id;
        // A zero handle would mean there is no table, and finalize would later pass it to
        // nativeFree.
        CoreAssert.isTrue(nativeHandle != 0);
        mNativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFree(mNativeHandle);
        super.finalize();
    }

    /**
     * The ID of this table, unique within its datastore.
     */
    public String getId() {
        return mId;
    }

    /**
     * Inserts the given fields as a new record with an ID chosen by the library.
     *
     * @return The new record.
     * @throws IllegalStateException if the datastore is closed.
     */
    public DbxRecord insert(DbxFields fields) {
        checkBeforeWrite();
        Map<String, DbxValue> fieldMap = fields.fieldMap();
        // Both arrays are sized to the map, so each field fills one slot of names and the matching
        // slot of values.
        String[] names = new String[fieldMap.size()];
        long[] values = new long[fieldMap.size()];
        long recordHandle;
        try {
            // As in DbxRecord.setAll, values already converted are freed if a later one fails.
            NativeValue.fillFieldMap(names, values, fieldMap);
            recordHandle = nativeInsert(mNativeHandle, names, values);
        } finally {
            // Runs on both the success path and the exception path, so every converted value is
            // released whether fillFieldMap or nativeInsert throws.
            NativeValue.freeNativeValues(values);
        }
        return new DbxRecord(this, recordHandle);
    }

    /**
     * Gets the record with the given ID, or {@code null} if this table has no such record.
     *
     * @throws DbxRecord.IllegalRecordId if the ID is not valid.
     */
    public DbxRecord get(String id) {
        long recordHandle = nativeGetRecord(mNativeHandle, DbxRecord.checkId(id));
        // Each found record gets a fresh wrapper around a new handle, so two lookups of the same
        // ID return distinct objects.
        return recordHandle == 0 ? null : new DbxRecord(this, recordHandle);
    }

    /**
     * Validates table IDs, whereas get validates record IDs through DbxRecord.checkId; a null ID
     * fails with NullPointerException before the native check runs.
     */
    static String checkId(String id) {
        if (null == id) {
            throw new NullPointerException("ID can't be null.");
        }
        // As for datastore IDs, validity is decided by native code.
        if (!nativeIsValidId(id)) {
            throw new IllegalTableId(id);
        }
        return id;
    }

    /**
     * Checks before a write to this table or its records: the datastore must be open and the
     * table ID must not be reserved.
     */
    void checkBeforeWrite() {
        if (!mDatastore.isOpen()) {
            throw new IllegalStateException("Datastore " + mDatastore.getId() + " is closed.");
        }
        // The table ID is tested with the record-ID rule, because table IDs follow the same rules
        // as record IDs.
        if (DbxRecord.isReservedId(mId)) {
            throw new IllegalTableId(mId);
        }
    }

    /**
     * Two tables are equal if they belong to equal datastores and have the same ID.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxTable)) return false;
        DbxTable otherTable = (DbxTable) other;
        return mDatastore.equals(otherTable.mDatastore) && mId.equals(otherTable.mId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mirrors equals: only the datastore and the ID feed the hash, never the native handle.
        result = prime * result + mDatastore.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    // -----------------------------------------------------------------------------
    // Native methods
    // -----------------------------------------------------------------------------

    private static native boolean nativeIsValidId(String id);

    private static native void nativeFree(long nativeHandle);

    /**
     * Inserts a record with a new ID holding the named values; returns the record's handle.
     */
    private static native long nativeInsert(long nativeHandle, String[] names, long[] values);

    /**
     * Returns a new handle to the record with the given ID, or 0 if there is none.
     */
    private static native long nativeGetRecord(long nativeHandle, String id);
}
