/*
 * Declares JNI entry points that turn Java values into native handles, plus helpers that fill
 * parallel name and handle arrays from a field map and free such handles.
 */
package com.dropbox.sync.android;

import java.util.Map;
import java.util.Set;

class NativeValue {
    static {
        System.loadLibrary("DropboxSync");
    }

    static native long nativeIntegerAtom(long value);
    static native long nativeIntegerValue(long value);
    static native long nativeTimestampAtom(long value);
    static native long nativeTimestampValue(long value);
    static native long nativeDoubleAtom(double value);
    static native long nativeDoubleValue(double value);
    static native long nativeBooleanAtom(boolean value);
    static native long nativeBooleanValue(boolean value);
    static native long nativeStringAtom(String value);
    static native long nativeStringValue(String value);
    static native long nativeBlobAtom(byte[] value);
    static native long nativeBlobValue(byte[] value);
    static native long nativeListValue(long[] values);
    static native long nativeFreeAtom(long handle);
    static native long nativeFreeValue(long handle);

    /**
     * Both arrays need at least fields.size() slots; both loops walk the same entry set, so
     * names[i] and values[i] come from the same entry.
     */
    static void fillFieldMap(String[] names, long[] values, Map<String, DbxValue> fields) {
        Set<Map.Entry<String, DbxValue>> entries = fields.entrySet();
        int i = 0;
        for (Map.Entry<String, DbxValue> ent : entries) names[i++] = DbxFields
                .checkFieldName(ent.getKey());
        int j = 0;
        for (Map.Entry<String, DbxValue> ent : entries) {
            DbxValue value = ent.getValue();
            // A null DbxValue is stored as handle 0.
            values[j++] = value != null ? value.getNativeValue() : 0;
        }
    }

    /**
     * Passes every handle in the array to nativeFreeValue, including zeros written for null
     * values.
     */
    static void freeNativeValues(long[] values) {
        for (long value : values)
            nativeFreeValue(value);
    }
}
