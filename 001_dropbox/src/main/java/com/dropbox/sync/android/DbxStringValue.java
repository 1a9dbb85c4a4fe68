/*
 * Holds a non-null string as a leaf atom, which is compared, hashed and printed by that string. On
 * request it is turned into a native atom or native value handle for the native layer.
 */
package com.dropbox.sync.android;

/** A leaf value in a data value tree. */
class DbxStringValue extends DbxAtom {
    public final String value;

    DbxStringValue(String v) {
        super(DbxFields.ValueType.STRING, DbxFields.AtomType.STRING);
        // Rejecting null here lets equals, hashCode and compareTo use the value without null
        // checks.
        if (null == v) throw new NullPointerException("String value can't be null.");
        value = v;
    }

    @Override
    public String asString() {
        return value;
    }

    public int compareTo(DbxValue another) {
        if (null == another) throw new NullPointerException();
        if (this == another) return 0;
        if (!(another instanceof DbxStringValue)) {
            // A value of another class is ordered by its value type's enum order, not by its
            // content.
            return valueType.compareTo(another.valueType);
        }
        return value.compareTo(((DbxStringValue) another).value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxStringValue)) return false;
        return value.equals(((DbxStringValue) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
    
    @Override
    long getNativeAtom() {
        // The caller owns the returned handle; DbxRecord frees it with nativeFreeAtom after use.
        return NativeValue.nativeStringAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeStringValue(value);
    }
}
