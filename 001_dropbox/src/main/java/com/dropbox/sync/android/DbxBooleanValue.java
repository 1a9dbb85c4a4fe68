/*
 * Holds a boolean stored in a record. The constructor is private, so TRUE and FALSE are the only
 * instances this class creates. Comparison against another type falls back to the order of the
 * value types. Two booleans order false before true. The getNativeAtom and getNativeValue methods
 * pass the flag on to NativeValue.
 */
package com.dropbox.sync.android;

/**
 *
 * This class represents a boolean value stored in a {@link DbxRecord}.
 */
class DbxBooleanValue extends DbxAtom {

    /**
     * Shared instances, so callers reuse these instead of allocating new ones.
     */
    static final DbxBooleanValue TRUE = new DbxBooleanValue(true);
    static final DbxBooleanValue FALSE = new DbxBooleanValue(false);

    /**
     * This value.
     */
    public final boolean value;

    private DbxBooleanValue(boolean v) {
        super(DbxFields.ValueType.BOOLEAN, DbxFields.AtomType.BOOLEAN);
        this.value = v;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        if (!(other instanceof DbxBooleanValue)) {
            // Values of different types are ordered by their valueType enum order, not by content.
            return valueType.compareTo(other.valueType);
        }

        boolean otherValue = other.asBoolean();
        // false sorts before true, so FALSE.compareTo(TRUE) gives -1 and TRUE.compareTo(FALSE)
        // gives 1.
        return value == otherValue ? 0 : (value ? 1 : -1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxBooleanValue)) return false;
        return value == ((DbxBooleanValue)other).value;
    }

    @Override
    public int hashCode() {
        // Two fixed constants, one per value, so equal values always hash alike.
        return value ? 1169740999 : -873369085;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBooleanAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBooleanValue(value);
    }
}
