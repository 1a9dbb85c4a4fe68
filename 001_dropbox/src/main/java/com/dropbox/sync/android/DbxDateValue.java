package com.dropbox.sync.android;

import java.util.Date;

/**
 *
 * This class represents a date value stored in a {@link DbxRecord}.
 * It is backed by a {@code long} corresponding to a Unix time stamp (milliseconds).
 */
class DbxDateValue extends DbxAtom {

    /**
     * The value in Unix time milliseconds.
     */
    public final long value;

    DbxDateValue(long v) {
        super(DbxFields.ValueType.DATE, DbxFields.AtomType.DATE);
        this.value = v;
    }

    @Override
    public Date asDate() {
        // Returns a fresh Date each time, so a caller changing it leaves the stored value
        // untouched.
        return new Date(value);
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        if (!(other instanceof DbxDateValue)) {
            // Values of different kinds are ordered by their valueType alone.
            return valueType.compareTo(other.valueType);
        }

        long otherValue = ((DbxDateValue) other).value;
        // Compares explicitly instead of subtracting, because the difference of two longs can
        // overflow.
        return (value == otherValue ? 0 : (value > otherValue ? 1 : -1));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxDateValue)) return false;
        return value == ((DbxDateValue) other).value;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 bits.
        return (int) (value ^ (value >> 32));
    }

    @Override
    public String toString() {
        return new Date(value).toString();
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeTimestampAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeTimestampValue(value);
    }
}
