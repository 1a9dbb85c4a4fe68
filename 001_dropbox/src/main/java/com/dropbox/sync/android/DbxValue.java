/*
 * Base of every field value. It stores the value's kind, builds the matching subclass through
 * overloaded create factories, and offers typed accessors. Each subclass overrides the accessor
 * for its own kind, and the rest throw. Subclasses also turn themselves into native values for the
 * core.
 */
package com.dropbox.sync.android;

import java.util.Date;
import java.util.List;

/**
 * A field value of a {@link DbxRecord} or {@link DbxFields}: an atom (see {@link DbxAtom}) or a
 * list of atoms. Values are immutable.
 */
abstract class DbxValue implements Comparable<DbxValue> {

    /**
     * The kind of this value. Values of different kinds compare by this alone, except longs and
     * doubles, which compare numerically.
     */
    final DbxFields.ValueType valueType;

    DbxValue(DbxFields.ValueType valueType) {
        this.valueType = valueType;
    }

    DbxFields.ValueType valueType() {
        return valueType;
    }

    /*
     * Factories. The object ones return null for a null argument, which is how the setters of
     * DbxFields and DbxRecord clear a field.
     */

    static DbxAtom create(boolean value) {
        // Booleans reuse two shared constants instead of creating an object each time, which works
        // because values are immutable.
        return value ? DbxBooleanValue.TRUE : DbxBooleanValue.FALSE;
    }

    /**
     * A primitive argument can't be null, so this factory and the boolean and double ones never
     * return null.
     */
    static DbxAtom create(long value) {
        return new DbxLongValue(value);
    }

    static DbxAtom create(double value) {
        return new DbxDoubleValue(value);
    }

    static DbxAtom create(String value) {
        return null == value ? null : new DbxStringValue(value);
    }

    static DbxAtom create(byte[] value) {
        return null == value ? null : new DbxBytesValue(value);
    }

    static DbxAtom create(Date value) {
        // Only the millisecond time is kept, so later changes to the caller's Date do not reach
        // the value.
        return null == value ? null : new DbxDateValue(value.getTime());
    }

    static DbxValue create(List<DbxAtom> value) {
        return null == value ? null : new DbxListValue(value);
    }

    /*
     * Typed accessors. Each subclass overrides the one of its own kind; the others throw
     * WrongValueType, which the getters of DbxFields, DbxRecord and DbxList pass on.
     */

    public boolean asBoolean() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.BOOLEAN);
    }

    public long asLong() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.LONG);
    }

    public double asDouble() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.DOUBLE);
    }

    public String asString() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.STRING);
    }

    public byte[] asBytes() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.BYTES);
    }

    public Date asDate() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.DATE);
    }

    public List<DbxAtom> asList() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.LIST);
    }

    /**
     * Creates a new native value holding this value; the caller frees it with
     * {@link NativeValue#nativeFreeValue}.
     */
    abstract long getNativeValue();
}
