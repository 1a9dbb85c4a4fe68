/*
 * Wraps a long field value of a record and defines how it orders against, equals and hashes with
 * other values. A double with the same number is treated as the same value, so 3 and 3.0 are equal
 * and hash alike. Values of any other kind are ordered by value type only. The number can also be
 * turned into a native atom or a native value for the core.
 */
package com.dropbox.sync.android;

/**
 *
 * This class represents a long value stored in a {@link DbxRecord}.
 */
class DbxLongValue extends DbxAtom {

    public final long value;

    DbxLongValue(long v) {
        super(DbxFields.ValueType.LONG, DbxFields.AtomType.LONG);
        this.value = v;
    }

    @Override
    public long asLong() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        // Comparable requires a NullPointerException for null rather than some ordering.
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        if (other instanceof DbxLongValue) {
            long otherValue = other.asLong();
            // Compares explicitly rather than by subtracting, since value - otherValue can
            // overflow: Long.MAX_VALUE minus -1 wraps to a negative number and would reverse the
            // order.
            return (value == otherValue ? 0 : (value > otherValue ? 1 : -1));
        } else if (other instanceof DbxDoubleValue) {
            // The mirror of DbxDoubleValue.compareTo: this long is widened to double, and a NaN
            // double sorts before every long.
            double otherValue = other.asDouble();
            return (value == otherValue ? 0 : (value < otherValue ? -1 : 1));
        } else {
            // Any other kind is ordered by valueType alone.
            return valueType.compareTo(other.valueType);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // A DbxDoubleValue with the same number is equal, for example 3 and 3.0.
        if (other instanceof DbxLongValue) {
            return value == ((DbxLongValue) other).value;
        } else if (other instanceof DbxDoubleValue) {
            return value == ((DbxDoubleValue) other).value;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the value as a double, as DbxDoubleValue does, so that 3 and 3.0, which are
        // equal, get the same hash code.
        long longBits = Double.doubleToLongBits(value);
        return (int) (longBits ^ (longBits >> 32));
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    long getNativeAtom() {
        // Makes a native integer atom; getNativeValue below makes a full native value instead,
        // which the caller must free.
        return NativeValue.nativeIntegerAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeIntegerValue(value);
    }
}
