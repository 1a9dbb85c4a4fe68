package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@code DbxRecord} is a flat collection of named fields which can be any of several types
 * (see {@link ValueType}). Each record belongs to a single table in its datastore, and has a
 * distinct ID within that table. Field values are stored in native memory.
 * <p>
 * Field names are required to be of type {@link String}. If a field is set to {@code null},
 * it will be deleted from the record.
 * </p><p>
 * Record IDs are required to be of type {@link String} and must not be {@code null}.
 * </p>
 */
public class DbxRecord extends DbxFields {

    /**
     * We define copies here that map directly to the native value type IDs.
     **/
    private static final int NVT_NONE = 0;
    /**
     * These values must match the native value type IDs; fromNativeValueType() maps them to
     * ValueType.
     */
    private static final int NVT_BOOL = 1;
    private static final int NVT_INTEGER = 2;
    private static final int NVT_DOUBLE = 3;
    private static final int NVT_STRING = 4;
    private static final int NVT_BLOB = 5;
    private static final int NVT_TIMESTAMP = 6;
    private static final int NVT_LIST = 7;

    /**
     * Each record owns this handle and frees it in finalize(), so two instances must never share
     * one handle.
     */
    final long mNativeHandle;

    private final DbxTable mTable;
    private final String mId;

    private static native void nativeClassInit();

    static {
        // The library is loaded, and native class setup run, before any native method in this
        // class can be called.
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    DbxRecord(DbxTable table, long nativeHandle) {
        // Field values live only in native memory and are read through the handle on every access.
        super(SubclassInit.NO_MEM_FIELDS); // No in-memory fields for DbxRecord objects.
        if (null == table) {
            throw new NullPointerException("Table can't be null.");
        }
        mTable = table;
        CoreAssert.isTrue(nativeHandle != 0);
        mNativeHandle = nativeHandle;
        // The ID is read once and cached. equals(), hashCode() and toString() use this copy even
        // after the record is deleted.
        mId = nativeGetId(nativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native record when the wrapper is collected. Any DbxList views hold a
        // reference to this record, so they keep it alive.
        nativeFree(mNativeHandle);
        super.finalize();
    }

    /**
     * The table containing this record.
     * @return The parent table of this record.
     */
    public DbxTable getTable() {
        return mTable;
    }

    /**
     * The ID of this record, unique within the record's table.
     * @return The ID of this record.
     */
    public String getId() {
        return mId;
    }

    /**
     * Checks if this record is deleted.
     */
    public boolean isDeleted() {
        return nativeIsDeleted(mNativeHandle);
    }

    /**
     * Delete this record. It will not show up in subsequent queries, as though it
     * did not exist.
     */
    public void deleteRecord() {
        checkBeforeWrite();
        nativeDeleteRecord(mNativeHandle);
    }

    @Override
    public boolean hasField(String key) {
        return nativeHasField(mNativeHandle, checkFieldName(key));
    }

    @Override
    public ValueType getFieldType(String key) {
        return fromNativeValueType(nativeGetFieldType(mNativeHandle, checkFieldName(key)));
    }

    @Override
    public boolean getBoolean(String key) {
        // A null value means the field is absent, which is reported as FieldNotFound rather than a
        // default. A type mismatch is left to the DbxValue accessor.
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);
        return v.asBoolean();
    }

    @Override
    public long getLong(String key) {
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);
        return v.asLong();
    }

    @Override
    public double getDouble(String key) {
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);
        return v.asDouble();
    }

    @Override
    public String getString(String key) {
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);

        return v.asString();
    }

    @Override
    public byte[] getBytes(String key) {
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);
        return v.asBytes();
    }

    @Override
    public Date getDate(String key) {
        DbxValue v = getValue(key);
        if (v == null) throw new FieldNotFound(key);
        return v.asDate();
    }

    @Override
    public DbxList getList(String key) {
        // Lists are checked by native type rather than by reading the value. A null type means no
        // such field.
        ValueType vt = getFieldType(key);
        if (null == vt) {
            throw new FieldNotFound(key);
        }
        if (vt != ValueType.LIST) {
            throw new WrongValueType(ValueType.LIST);
        }
        // The returned list is a live view keyed by field name: every read or write goes to the
        // native record, not to a copy.
        return new DbxList(new RecordListOps(key));
    }

    @Override
    public DbxList getOrCreateList(String key) {
        checkBeforeWrite(key);
        // The native call makes the list field when it is missing. The view then reads that field
        // as it now stands.
        nativeListCreate(mNativeHandle, key);
        return new DbxList(new RecordListOps(key));
    }

    @Override
    synchronized DbxValue getValue(String key) {
        return nativeGetField(mNativeHandle, checkFieldName(key));
    }

    @Override
    public DbxRecord set(String key, boolean value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, long value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, double value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, String value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, byte[] value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, Date value) {
        return set(key, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String key, DbxList value) {
        // The list's current contents are copied into a new value. Later changes to that DbxList
        // do not reach this field.
        return set(key, DbxValue.create(value.toList()));
    }

    @Override
    DbxRecord set(String key, DbxValue value) {
        checkBeforeWrite(key);
        // nativeUpdate takes parallel arrays of names and values, so a single field is passed as
        // one-element arrays.
        String[] names = new String[] { checkFieldName(key) };
        // A null value is sent as handle 0, which deletes the field.
        long[] values = new long[] { (value != null) ? value.getNativeValue() : 0 };
        try {
            nativeUpdate(mNativeHandle, names, values);
        } finally {
            // The converted native value belongs to this call and is freed even if the update
            // throws.
            NativeValue.nativeFreeValue(values[0]);
        }
        return this;
    }

    @Override
    public DbxRecord setAll(DbxFields values) {
        return setAll(values.fieldMap());
    }

    @Override
    DbxRecord setAll(Map<String, DbxValue> values) {
        // All keys are checked before any native value is made. A bad name therefore leaves the
        // record unchanged and allocates nothing.
        checkBeforeWrite(values.keySet());
        long[] nvValues = new long[values.size()];
        String[] nvNames = new String[values.size()];
        try {
            // Conversion sits inside the try so that values already converted are freed if a later
            // one fails. Slots not yet filled stay 0.
            NativeValue.fillFieldMap(nvNames, nvValues, values);
            nativeUpdate(mNativeHandle, nvNames, nvValues);
        } finally {
            // Once we have set the values, we no longer need any of the native values.
            NativeValue.freeNativeValues(nvValues);
        }
        return this;
    }

    @Override
    public DbxRecord deleteField(String key) {
        // Setting a field to null deletes it.
        set(key, (DbxValue) null);
        return this;
    }

    @Override
    public synchronized Set<String> fieldNames() {
        // A new set is built on each call and filled by native code through addStringToSet(), so
        // the caller may modify it.
        Set<String> out = new HashSet<String>();
        nativeGetFieldNames(mNativeHandle, out);
        return out;
    }

    @Override
    synchronized Map<String, DbxValue> fieldMap() {
        HashMap<String, DbxValue> out = new HashMap<String, DbxValue>();
        // Filled by native code through addValueToMap(). The map is a snapshot, not a live view.
        nativeGetFields(mNativeHandle, out);
        return out;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Two records are equal if they belong to equal tables and have the same ID.
     * </p>
     *
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof DbxRecord)) {
            return false;
        }
        DbxRecord otherRecord = (DbxRecord) other;
        // Identity is the table plus the ID, not field contents. Two wrappers of the same record
        // are therefore equal.
        return (mTable.equals(otherRecord.mTable) && mId.equals(otherRecord.mId));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mTable.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // A deleted record is shown without its fields.
        if (isDeleted()) {
            return "<DbxRecord " + getId() + ": [deleted]>";
        }
        return "<DbxRecord " + getId() + ": " + fieldMap().toString() + ">";
    }

    /**
     * Does this string represent a valid record ID? The check is done by the native library.
     * @param id
     */
    public static boolean isValidId(String id) {
        // A null ID is rejected here before it can reach native code.
        if (null == id) {
            throw new NullPointerException("ID can't be null.");
        }
        return nativeIsValidId(id);
    }

    static String checkId(String id) {
        if (!isValidId(id)) {
            throw new IllegalRecordId(id);
        }
        return id;
    }

    /**
     * Check if a record ID is reserved, i.e. starts with {@code ':'}.
     *
     * @param recordId
     * @return True if the ID is restricted, false otherwise.
     */
    static boolean isReservedId(String recordId) {
        // IDs starting with ':' are reserved and may be read but not written. A null ID counts as
        // not reserved.
        return ((recordId != null) && recordId.startsWith(":"));
    }

    /**
     * Check that the record ID is not reserved, so that a write operation
     * on the record will be allowed.
     *
     * @param recordId
     * @throws IllegalRecordId Thrown if the operation will fail.
     */
    static void checkWriteId(String recordId) {
        if (isReservedId(recordId)) {
            throw new IllegalRecordId(recordId);
        }
    }

    /**
     * Check the conditions we can control locally, in particular, if the
     * record ID is restricted.
     *
     * @throws IllegalRecordId
     */
    @Override
    void checkBeforeWrite() {
        // The table's own checks run first, and then this record's ID is checked against the
        // reserved prefix.
        mTable.checkBeforeWrite();
        if (isReservedId(mId)) {
            throw new IllegalRecordId(mId);
        }
    }


    /** Subclass of {@link IllegalArgumentException} thrown when an illegal record ID
     * is used. */
    public static class IllegalRecordId extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        IllegalRecordId(String badId) {
            super("Illegal record ID '" + badId + "'.");
        }
    }

    /**
     * Bound only to a field name, so every operation resolves the field again through the native
     * record.
     */
    private class RecordListOps implements DbxList.ListOps {
        private final String mName;

        public RecordListOps(String fieldName) {
            mName = fieldName;
        }

        @Override
        public List<DbxAtom> toList() {
            DbxValue v = nativeGetField(mNativeHandle, mName);
            if (null == v) {
                // A missing field reads as an empty list rather than null.
                return Collections.emptyList();
            } else {
                return v.asList();
            }
        }

        @Override
        public int listSize() {
            return nativeListSize(mNativeHandle, mName);
        }

        @Override
        public void listClear() {
            checkBeforeWrite(mName);
            String[] nvNames = new String[] { mName };
            // Clearing replaces the field with an empty list value in one update, so the field
            // stays a list.
            long[] nvValues = new long[] { DbxListValue.EMPTY.getNativeValue() };
            try {
                nativeUpdate(mNativeHandle, nvNames, nvValues);
            } finally {
                // Free the native value object.
                NativeValue.nativeFreeValue(nvValues[0]);
            }
        }

        @Override
        public DbxAtom listGet(int index) {
            return nativeListGet(mNativeHandle, mName, index);
        }

        @Override
        public void listAppend(DbxAtom v) {
            checkBeforeWrite(mName);
            // A new native atom is made for each call and freed afterwards, even if the native
            // call throws.
            long nav = v.getNativeAtom();
            try {
                nativeListAppend(mNativeHandle, mName, nav);
            } finally {
                NativeValue.nativeFreeAtom(nav);
            }
        }

        @Override
        public void listInsert(int index, DbxAtom v) {
            checkBeforeWrite(mName);
            long nav = v.getNativeAtom();
            try {
                nativeListInsert(mNativeHandle, mName, index, nav);
            } finally {
                NativeValue.nativeFreeAtom(nav);
            }
        }

        @Override
        public void listPut(int index, DbxAtom v) {
            checkBeforeWrite(mName);
            long nav = v.getNativeAtom();
            try {
                nativeListPut(mNativeHandle, mName, index, nav);
            } finally {
                NativeValue.nativeFreeAtom(nav);
            }
        }

        @Override
        public void listDelete(int index) {
            checkBeforeWrite(mName);
            nativeListDelete(mNativeHandle, mName, index);
        }

        @Override
        public void listMove(int fromIndex, int toIndex) {
            checkBeforeWrite(mName);
            nativeListMove(mNativeHandle, mName, fromIndex, toIndex);
        }
    }

    ValueType fromNativeValueType(int nativeType) {
        switch (nativeType) {
        // NVT_NONE means the field is absent; getList() relies on this null.
        case NVT_NONE:    return null;
        case NVT_BOOL:    return ValueType.BOOLEAN;
        case NVT_INTEGER: return ValueType.LONG;
        case NVT_DOUBLE:  return ValueType.DOUBLE;
        case NVT_STRING:  return ValueType.STRING;
        case NVT_BLOB:    return ValueType.BYTES;
        case NVT_TIMESTAMP: return ValueType.DATE;
        case NVT_LIST:    return ValueType.LIST;
        default:
            // An unmapped native type is an error rather than a guess.
            throw new IllegalArgumentException("Unknown native value type " + nativeType + ".");
        }
    }


    // -----------------------------------------------------------------------------
    // Native methods
    // -----------------------------------------------------------------------------


    private static native boolean nativeIsValidId(String id);

    static native boolean nativeIsValidFieldName(String name);

    private static native void nativeFree(long nativeHandle);

    private static native String nativeGetId(long nativeHandle);

    static native void nativeGetFields(long nativeHandle, Map<String, DbxValue> out);

    static native void nativeGetFieldNames(long nativeHandle, Set<String> out);

    static native int nativeGetFieldType(long nativeHandle, String key);

    static native DbxValue nativeGetField(long nativeHandle, String key);

    /**
     * Does this record have a field with the given name?
     * @param nativeHandle Handle to this record's native data.
     */
    native static boolean nativeHasField(long nativeHandle, String key);

    static native void nativeUpdate(long nativeHandle, String[] keys, long[] values);

    private static native void nativeDeleteRecord(long nativeHandle);

    private static native boolean nativeIsDeleted(long nativeHandle);

    static native int nativeListSize(long nativeHandle, String name);

    static native DbxAtom nativeListGet(long nativeHandle, String name, int index);

    static native void nativeListAppend(long nativeHandle, String name, long atom);

    static native void nativeListInsert(long nativeHandle, String name, int index, long atom);

    static native void nativeListPut(long nativeHandle, String name, int index, long atom);

    static native void nativeListDelete(long nativeHandle, String name, int index);

    static native void nativeListMove(long nativeHandle, String name, int fromIndex, int toIndex);

    static native void nativeListCreate(long nativeHandle, String name);

    // -----------------------------------------------------------------------------
    // JNI helpers
    // -----------------------------------------------------------------------------


    private static DbxValue createValue(DbxAtom[] atoms) {
        // A null atom array becomes an empty list, never a null value.
        if (atoms == null) {
            return DbxValue.create(new ArrayList<DbxAtom>());
        } else {
            return DbxValue.create(Arrays.asList(atoms));
        }
    }

    private static DbxAtom createAtom(boolean value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(long value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtomTimestamp(long value) {
        // Timestamps arrive as a long and are wrapped directly as a DbxDateValue.
        return new DbxDateValue(value);
    }

    private static DbxAtom createAtom(double value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(String value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(byte[] value) {
        return DbxAtom.create(value);
    }

    private static void addValueToMap(Map<String, DbxValue> out, String name, DbxValue value) {
        out.put(name, value);
    }

    private static void addStringToSet(Set<String> out, String value) {
        out.add(value);
    }
}
