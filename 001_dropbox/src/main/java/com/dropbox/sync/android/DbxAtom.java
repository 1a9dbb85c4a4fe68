/*
 * Base for every non-list value. It records the atom kind beside the value type passed to
 * DbxValue, and adds getNativeAtom so a list value can build its native elements from these atoms.
 */
package com.dropbox.sync.android;

/**
 * A value that can be an element of a list: every kind of value except a list. The factories
 * are those of {@link DbxValue}, called as {@code DbxAtom.create(...)}.
 */
abstract class DbxAtom extends DbxValue {

    /**
     * The kind of this atom, matching {@link #valueType}.
     */
    final DbxFields.AtomType atomType;

    DbxAtom(DbxFields.ValueType valueType, DbxFields.AtomType atomType) {
        super(valueType);
        this.atomType = atomType;
    }

    DbxFields.AtomType atomType() {
        return atomType;
    }

    /**
     * Creates a new native atom holding this value; the caller frees it with
     * {@link NativeValue#nativeFreeAtom}.
     */
    abstract long getNativeAtom();
}
