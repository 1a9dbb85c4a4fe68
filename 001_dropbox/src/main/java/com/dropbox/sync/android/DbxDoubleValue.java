/*
 * Holds a double stored in a record. compareTo and equals treat a DbxLongValue as a number,
 * promoting the long to double, so doubles and longs mix in ordering and equality. Any other type
 * is ordered by valueType. hashCode folds the double's bit pattern after mapping -0.0 to 0.0.
 */
package com.dropbox.sync.android;

/**
 *
 * This class represents a double value stored in a {@link DbxRecord}.
 */
class DbxDoubleValue extends DbxAtom {

    public final double value;

    DbxDoubleValue(double v) {
        super(DbxFields.ValueType.DOUBLE, DbxFields.AtomType.DOUBLE);
        this.value = v;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        // The DbxLongValue branch comes before the type fallback, so numeric types compare by
        // value instead of by valueType.
        if (other instanceof DbxDoubleValue) {
            double otherValue = other.asDouble();
            return (value == otherValue ? 0 : (value > otherValue ? 1 : -1));
        } else if (other instanceof DbxLongValue) {
            long otherValue = other.asLong();
            // The long is promoted to double for the comparison. For example, 2.5 against long 2
            // gives 1, and 2.0 against long 2 gives 0.
            return (value == otherValue ? 0 : (value > otherValue ? 1 : -1));
        } else {
            return valueType.compareTo(other.valueType);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof DbxDoubleValue) {
            double otherValue = ((DbxDoubleValue) other).asDouble();
            return value == otherValue;
        } else if (other instanceof DbxLongValue) {
            long otherValue = ((DbxLongValue) other).asLong();
            // So a double of 3.0 equals a long value of 3.
            return value == otherValue;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // -0.0 equals 0.0, so it hashes as 0.0.
        long longBits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        // Folds the high 32 bits into the low 32 so both halves of the bit pattern affect the int
        // hash.
        return (int) (longBits ^ (longBits >> 32));
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeDoubleAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeDoubleValue(value);
    }
}
