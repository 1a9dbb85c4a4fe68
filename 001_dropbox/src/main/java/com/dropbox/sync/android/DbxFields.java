package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of fields in a {@link DbxRecord}.
 */
public class DbxFields
{

    /* Fields */

    /**
     * Fields that are actually stored in memory here; <code>null</code> for subclasses
     * created with {@link SubclassInit#NO_MEM_FIELDS}.
     */
    private final Map<String, DbxValue> mMemFields;

    /**
     *The type of a field value.
     */
    public static enum ValueType {
        /**
         * LIST exists only here; AtomType lacks it, so list elements can never be lists
         * themselves.
         */
        BOOLEAN, LONG, DOUBLE, STRING, BYTES, DATE, LIST
    }

    /**
     *The static type of atoms in lists.
     */
    public static enum AtomType {
        BOOLEAN, LONG, DOUBLE, STRING, BYTES, DATE
    }

    /**
     * Initialization parameter for subclasses, used to indicate what, if any,
     * fields are to be instantiated in-memory.
     */
    enum SubclassInit { NO_MEM_FIELDS }

    /**
     * Constructor for subclasses to use.
     */
    DbxFields (SubclassInit init)
    {
        // Only NO_MEM_FIELDS is accepted; a null init throws NullPointerException from equals.
        // With mMemFields null, every base method that reads it directly (getValue, set, getList,
        // fieldNames, fieldMap, hashCode, toString) throws NullPointerException unless the
        // subclass overrides it.
        if (!init.equals(SubclassInit.NO_MEM_FIELDS)) {
            throw new IllegalArgumentException("Unknown DbxFields init value: " + init);
        }

        mMemFields = null;
    }

    /**
     * Create an empty field set for a new record that is not yet inserted in a table.
     */
    public DbxFields()
    {
        mMemFields = new HashMap<>();
    }

    /**
     * Create a duplicate set of fields in memory, that can be inserted as a new record with no
     * ID.
     *
     * @param fields Fields to clone
     */
    public DbxFields(DbxFields fields)
    {
        // fields.fieldMap() already returns a copy and is copied again. The DbxValue objects
        // themselves are shared between both instances.
        mMemFields = new HashMap<>(fields.fieldMap());
    }

    /**
     * Returns whether a field exists.
     */
    public boolean hasField(String name)
    {
        // The name is validated first, so an invalid name throws instead of returning false.
        return getValue(name) != null;
    }

    /**
     * Returns the type of a field's value or <code>null</code> if the field does not exist.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     */
    public ValueType getFieldType(String name)
    {
        DbxValue v = getValue(name);
        return v == null ? null : v.valueType;
    }

    /**
     * Gets a boolean value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public boolean getBoolean(String name)
    {
        // A missing field throws FieldNotFound, which is an IllegalArgumentException. A type
        // mismatch comes from asBoolean.
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asBoolean();
    }

    /**
     * Gets a long value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public long getLong(String name)
    {
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asLong();
    }

    /**
     * Gets a double value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public double getDouble(String name)
    {
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asDouble();
    }

    /**
     * Gets a string value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public String getString(String name)
    {
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asString();
    }

    /**
     * Gets a bytes value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public byte[] getBytes(String name)
    {
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asBytes();
    }

    /**
     * Gets a date value.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public Date getDate(String name)
    {
        final DbxValue v = getValue(name);
        if (v == null)
            throw new FieldNotFound(name);
        return v.asDate();
    }

    /**
     * Returns a list backed by the named field.
     *
     * @throws FieldNotFound if the field does not exist.
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public synchronized DbxList getList(String name)
    {
        // Reads mMemFields directly, not through getValue. The returned list holds only the name
        // and rereads the field on every operation.
        final DbxValue value = mMemFields.get(checkFieldName(name));
        if (null == value) {
            throw new FieldNotFound(name);
        }
        else if (value.valueType() != ValueType.LIST) {
            throw new WrongValueType(ValueType.LIST);
        }
        else {
            return new DbxList(new MemFieldListOps(name));
        }
    }

    /**
     * Returns a list backed by the named field, even if the field does not exist yet.
     *
     * @throws java.lang.ClassCastException if the field isn't of the requested type.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public synchronized DbxList getOrCreateList(String name)
    {
        // The write check runs before any lookup, because the returned list may create the field.
        // Reserved names are therefore refused even when the caller only reads.
        checkBeforeWrite(name);

        final DbxValue value = mMemFields.get(checkFieldName(name));
        if (null == value) {
            // No field is stored yet; it appears on the first append, insert or clear through the
            // list.
            return new DbxList(new MemFieldListOps(name));
        }
        else if (value.valueType() != ValueType.LIST) {
            throw new WrongValueType(ValueType.LIST);
        }
        else {
            return new DbxList(new MemFieldListOps(name));
        }
    }

    /* For internal use: get the DbxValue of a field, or null if the field
     * doesn't exist.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    synchronized DbxValue getValue (String name)
    {
        return mMemFields.get(checkFieldName(name));
    }

    /**
     * Sets or clears a boolean value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, boolean value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets or clears a long value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, long value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets or clears a double value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, double value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets or clears a string value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, String value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets or clears a bytes value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, byte[] value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets or clears a date value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, Date value)
    {
        return set(name, DbxValue.create(value));
    }

    /**
     * Sets a list value.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields set(String name, DbxList value)
    {
        // A null DbxList throws NullPointerException here instead of clearing the field.
        return set(name, DbxValue.create(value.toList()));
    }

    /**
     * Set to a given {@link DbxValue} for all type-specific setters, or clears the value if
     * <code>null</code> is given.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    synchronized DbxFields set(String name, DbxValue value)
    {
        // Reserved names (leading ':') are rejected by the write check before native validation
        // runs. A null name passes the reserved check and then throws NullPointerException from
        // checkFieldName.
        checkBeforeWrite(name);
        if (value != null) {
            mMemFields.put(checkFieldName(name), value);
        }
        else {
            // A null value removes the field, which is how deleteField works.
            mMemFields.remove(checkFieldName(name));
        }
        return this;
    }

    /**
     * Set these fields to all values in <code>fields</code>.
     *
     * @throws java.lang.NullPointerException if <code>fields</code> is <code>null</code>.
     */
    public DbxFields setAll(DbxFields fields)
    {
        return setAll(fields.fieldMap());
    }

    /**
     *Set each field in <code>fields</code> on this object; a <code>null</code>
     * value clears that field.  Other fields are left as they are.
     */
    synchronized DbxFields setAll(Map<String, DbxValue> fields)
    {
        // Not all-or-nothing: if one name is refused, the entries applied before it stay set. The
        // nested synchronized set call reenters the same lock.
        for (Map.Entry<String, DbxValue> ent : fields.entrySet()) {
            set(ent.getKey(), ent.getValue());
        }
        return this;
    }

    /**
     *Deletes a field.  Silently does nothing if the field doesn't exist.
     *
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    public DbxFields deleteField(String name)
    {
        set(name, (DbxValue) null);
        return this;
    }

    /**
     * Returns a set (not backed by this DbxFields object) of all field names in this set of fields.
     */
    public synchronized Set<String> fieldNames()
    {
        // A snapshot; later field changes do not show up in it, and edits to it do not affect this
        // object.
        return new HashSet<>(mMemFields.keySet());
    }

    /**
     * Returns a map (not backed by this DbxFields object) from field names to field values.
     */
    synchronized Map<String, DbxValue> fieldMap()
    {
        return new HashMap<>(mMemFields);
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }
        else if (o == this) {
            return true;
        }
        else if (getClass().equals(o.getClass())) {
            return fieldMap().equals(((DbxFields) o).fieldMap());
        }
        else {
            return false;
        }
    }

    @Override
    public synchronized int hashCode()
    {
        return mMemFields.hashCode();
    }

    @Override
    public synchronized String toString()
    {
        return mMemFields.toString();
    }




    /* Field name helpers: */

    /**
     * Checks if a field name is valid.
     *
     * @return <code>true</code> if and only if <code>name</code> is valid.
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     */
    public static boolean isValidFieldName(String name)
    {
        if (null == name) {
            throw new NullPointerException("Field name can't be null.");
        }

        // Validity is decided by native code. This check only adds the null guard.
        return DbxRecord.nativeIsValidFieldName(name);
    }

    /**
     * Throws an exception if <code>name</code> isn't a valid field name.
     *
     * @return <code>name</code> on success
     * @throws java.lang.NullPointerException if <code>name</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>name</code> is not valid
     */
    static String checkFieldName(String name)
    {
        if (!isValidFieldName(name)) {
            throw new IllegalFieldName(name);
        }

        return name;
    }

    /**
     * Return true if and only if <code>name</code> is an internal field name.
     */
    static boolean isReservedFieldName(String name)
    {
        // Names starting with ':' may pass checkFieldName but are still refused for writes by
        // checkWriteFieldName. A null name counts as not reserved.
        return name != null && name.startsWith(":");
    }

    /**
     * Throws an {@link DbxFields.IllegalFieldName} if <code>fieldName</code>
     * cannot be used as an external field name.
     *
     * @param fieldName The name to check.
     */
    static void checkWriteFieldName(final String fieldName)
    {
        if (isReservedFieldName(fieldName)) {
            throw new DbxFields.IllegalFieldName(fieldName);
        }
    }

    /**
     * Throws an {@link DbxFields.IllegalFieldName} if any field name in
     * <code>fieldNames</code> cannot be used as an external field name.
     *
     * @param fieldNames The names to check.
     */
    static void checkWriteFieldNames(final Iterable<String> fieldNames)
    {
        for (final String fieldName : fieldNames) {
            checkWriteFieldName(fieldName);
        }
    }

    /**
     * Subclasses to override if any checks need to be done before a
     * write operation.
     */
    void checkBeforeWrite()
    { // Do nothing.
    }

    /**
     * Check before writing to a field.  This method must be
     * called before <code>fieldName</code> is logically written.
     *
     * @param fieldName The name of the field written.
     */
    void checkBeforeWrite(final String fieldName)
    {
        // The dynamic subclass check runs before the name check, so its exception wins when both
        // would fail.
        checkBeforeWrite();          // Any dynamic checks
        checkWriteFieldName(fieldName);
    }

    /**
     * Check before writing a set of fields.  This method must be
     * called before any field in <code>fieldNames</code> is logically written.
     *
     * @param fieldNames The set of field names written.
     */
    void checkBeforeWrite(final Iterable<String> fieldNames)
    {
        checkBeforeWrite();          // Any dynamic checks
        checkWriteFieldNames(fieldNames);
    }

    private
    class MemFieldListOps implements DbxList.ListOps {
        /**
         * The field name in {@link #mMemFields} storing this list.
         */
        private final String mName;

        MemFieldListOps (String name) {
            // The name is validated once here, and later list operations rely on that.
            mName = checkFieldName(name);
        }

        @Override
        public List<DbxAtom> toList()
        {
            // Locks the outer instance, the same monitor as its synchronized methods. Each
            // read-modify-write of the field is therefore atomic against them.
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    return Collections.<DbxAtom>emptyList();
                }
                else {
                    return getValue(mName).asList();
                }
            }
        }

        @Override
        public int listSize()
        {
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    return 0;
                }
                else {
                    return v.asList().size();
                }
            }
        }

        @Override
        public void listClear()
        {
            // The write check runs outside the lock. Clearing stores an empty list, so an absent
            // field exists afterwards.
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                set(mName, DbxListValue.EMPTY);
            }
        }

        @Override
        public DbxAtom listGet(final int index)
        {
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    // An absent field behaves as an empty list, so every index is out of bounds.
                    throw new IndexOutOfBoundsException();
                }
                else {
                    return v.asList().get(index);
                }
            }
        }

        @Override
        public void listAppend(DbxAtom atom)
        {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    set(mName, DbxValue.create(Collections.singletonList(atom)));
                    return;
                }
                // The stored list may be immutable, such as the singletonList stored above, so it
                // is copied before adding.
                final List<DbxAtom> modList = new ArrayList<>(v.asList());
                modList.add(atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listInsert(final int index, final DbxAtom atom)
        {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    // As with an empty list, index 0 is the only valid insert position when the
                    // field is absent.
                    if (0 != index) {
                        throw new IndexOutOfBoundsException();
                    }
                    set(mName, DbxValue.create(Collections.singletonList(atom)));
                    return;
                }
                final List<DbxAtom> modList = new LinkedList<>(v.asList());
                // An out-of-range index throws here, before set, so the field is left unchanged.
                modList.add(index, atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listPut(int index, DbxAtom atom)
        {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    throw new IndexOutOfBoundsException();
                }
                final List<DbxAtom> modList = new ArrayList<>(getValue(mName).asList());
                // A bad index throws before set, leaving the field unchanged.
                modList.set(index, atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listDelete(int index)
        {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    throw new IndexOutOfBoundsException();
                }
                final List<DbxAtom> modList = new LinkedList<>(getValue(mName).asList());
                modList.remove(index);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listMove(int index, int newIndex)
        {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                final DbxValue v = getValue(mName);
                if (null == v) {
                    throw new IndexOutOfBoundsException();
                }
                // Returns without any bounds check, so equal out-of-range indexes are silently
                // accepted.
                if (index == newIndex) {
                    return;
                }
                final List<DbxAtom> modList = new LinkedList<>(getValue(mName).asList());
                // Shift the items between index and newIndex one step toward index:
                int offset = index < newIndex ? 1 : -1;
                // Example: for [a,b,c,d,e] with index 1 and newIndex 3, moved is b and c, d shift
                // down, giving [a,c,d,b,e]. For index 3 and newIndex 1, moved is d and b, c shift
                // up, giving [a,d,b,c,e]. A bad index throws in get before set, so the field is
                // unchanged.
                DbxAtom moved = modList.get(index);
                for (int i = index; i != newIndex; i += offset) {
                    // Move the item at i+offset down/up one spot:
                    modList.set(i, modList.get(i + offset));
                }
                // Just slam in the 'moved' item:
                modList.set(newIndex, moved);
                set(mName, DbxValue.create(modList));
            }
        }
    }

    /*
     * Exceptions:
     */
    public static class FieldNotFound extends IllegalArgumentException {
        private static final long serialVersionUID = 1;
        /**
         * Extends IllegalArgumentException, so handlers for invalid names also catch missing
         * fields.
         */
        FieldNotFound (String name) {
            super("Field '" + name + "' not found.");
        }
    }

    public static class IllegalFieldName extends IllegalArgumentException {
        private static final long serialVersionUID = 1;
        IllegalFieldName (String name) {
            super("Illegal field name '" + name + "'.");
        }
    }

    /**
     * Extends ClassCastException, which is what the getters document for a type mismatch.
     */
    public static class WrongValueType extends ClassCastException {
        private static final long serialVersionUID = 1;
        WrongValueType (ValueType t) {
            super("Field value does not have type '" + t + "'.");
        }

        /**
         * Used when the native side reports the mismatch; the native exception is kept as the
         * cause.
         */
        WrongValueType(String message, NativeException ne) {
            super("Field value does not have type.  " + message);
            initCause(ne);
        }
    }
}
