/*
 * Wraps a byte array as a record value and clones it in the constructor and in asBytes, so no
 * caller shares the stored array. Ordering, equality and hashing work on the contents, and
 * toString prints them as hex. getNativeAtom and getNativeValue pass the stored array to
 * NativeValue, to build a native blob either as a list element or as a whole value.
 */
package com.dropbox.sync.android;

import java.util.Arrays;

/**
 *
 * This class represents a bytes value stored in a {@link DbxRecord}. The bytes are copied on
 * the way in and out, so the value cannot change.
 */
class DbxBytesValue extends DbxAtom {

    private final byte[] value;

    /**
     * A null array throws NullPointerException at the clone.
     */
    DbxBytesValue(byte[] v) {
        super(DbxFields.ValueType.BYTES, DbxFields.AtomType.BYTES);
        this.value = v.clone();
    }

    @Override
    public byte[] asBytes() {
        return value.clone();
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        if (!(other instanceof DbxBytesValue)) {
            // Values of different kinds are ordered by their valueType alone.
            return valueType.compareTo(other.valueType);
        }

        // Byte by byte as unsigned numbers; a prefix sorts before the longer value.
        byte[] otherValue = ((DbxBytesValue) other).value;
        int n = Math.min(value.length, otherValue.length);
        for (int i = 0; i < n; i++) {
            // Masking makes each byte unsigned, so <80> sorts after <7f> even though 0x80 is -128
            // as a Java byte.
            int a = value[i] & 0xff;
            int b = otherValue[i] & 0xff;
            if (a != b) return a < b ? -1 : 1;
        }
        // When the shared bytes are equal the shorter array comes first, so <00> sorts before
        // <0000>.
        return value.length == otherValue.length ? 0 : (value.length < otherValue.length ? -1 : 1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxBytesValue)) return false;
        return Arrays.equals(value, ((DbxBytesValue) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // The bytes in hex, for example <00ff10>.
        StringBuilder sb = new StringBuilder(2 * value.length + 2);
        sb.append('<');
        for (byte b : value) {
            // Masking the shifted byte keeps the high nibble in 0..15 even for negative bytes; -1
            // gives f then f.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.append('>').toString();
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBlobAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBlobValue(value);
    }
}
