/*
 * Holds a fixed list of atoms as a record value. The constructor copies the given list into an
 * unmodifiable one, so later changes to the caller's list do not show and asList can return the
 * stored list directly. Ordering is element by element through the atoms' own compareTo, and
 * equality and hashing come from the list. getNativeValue converts each atom to a native atom,
 * builds the native list, then frees those atoms.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * This class represents a list value stored in a {@link DbxRecord}: a fixed list of atoms.
 */
class DbxListValue extends DbxValue {

    /**
     * One shared empty instance, reusable because a list value never changes.
     */
    static final DbxListValue EMPTY = new DbxListValue(Collections.<DbxAtom>emptyList());

    /**
     * An unmodifiable copy of the atoms given to the constructor.
     */
    private final List<DbxAtom> value;

    DbxListValue(List<DbxAtom> atoms) {
        super(DbxFields.ValueType.LIST);
        value = Collections.unmodifiableList(new ArrayList<DbxAtom>(atoms));
    }

    @Override
    public List<DbxAtom> asList() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;

        if (!(other instanceof DbxListValue)) {
            // Values of different kinds are ordered by their valueType alone.
            return valueType.compareTo(other.valueType);
        }

        // Element by element; a prefix sorts before the longer list.
        List<DbxAtom> otherValue = ((DbxListValue) other).value;
        int n = Math.min(value.size(), otherValue.size());
        for (int i = 0; i < n; i++) {
            // The first unequal pair decides the order. With an equal prefix the shorter list
            // sorts first, so [a] comes before [a, b].
            int c = value.get(i).compareTo(otherValue.get(i));
            if (c != 0) return c;
        }
        return value.size() == otherValue.size() ? 0 : (value.size() < otherValue.size() ? -1 : 1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxListValue)) return false;
        return value.equals(((DbxListValue) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    long getNativeValue() {
        // The native list copies the atoms, so the atoms made for it are freed right after.
        long[] atoms = new long[value.size()];
        try {
            for (int i = 0; i < atoms.length; i++) {
                // If a conversion throws, the finally block still frees the atoms made so far.
                atoms[i] = value.get(i).getNativeAtom();
            }
            return NativeValue.nativeListValue(atoms);
        } finally {
            for (long atom : atoms) {
                // Slots never filled stay 0 and are skipped, so only atoms actually made are
                // freed.
                if (0 != atom) NativeValue.nativeFreeAtom(atom);
            }
        }
    }
}
