/*
 * Keeps an ordered list of typed values by delegating every operation to a ListOps backend,
 * wrapping each Java value in a DbxAtom on the way in and unwrapping it on the way out. The public
 * constructors always use the synchronized in-memory MemListOps, while the package constructor
 * accepts any backend. Mutators return this so calls can be chained, and equality, hashing and
 * printing all work on a snapshot taken through toList.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An editable list of values.
 */
public class DbxList {
    /**
     * Operations backing a {@link DbxList}.
     */
    interface ListOps {
        /**
         * Must return the current elements in order; equals, hashCode, toString and the copy
         * constructor all rely on it.
         */
        List<DbxAtom> toList();

        int listSize();
        void listClear();
        DbxAtom listGet(int index);

        void listAppend(DbxAtom atom);
        void listInsert(int index, DbxAtom atom);
        void listPut(int index, DbxAtom atom);
        void listDelete(int index);
        void listMove(int oldIndex, int newIndex);
    }

    //------------------------------------------------------------------------------
    // In-memory list implementation.

    private static class MemListOps implements ListOps {
        /**
         * Guarded by this object's monitor: every method is synchronized, so a multi-step
         * operation such as listMove is never interleaved with another call.
         */
        private final List<DbxAtom> mList;

        MemListOps() {
            mList = new ArrayList<DbxAtom>();
        }
        MemListOps(List<DbxAtom> list) {
            // Copies the argument, so later changes to the caller's list do not reach this one.
            mList = new ArrayList<DbxAtom>(list);
        }

        @Override
        public synchronized List<DbxAtom> toList() {
            // Returns a copy so callers can iterate or compare it without holding the lock and
            // without changing the stored list.
            return new ArrayList<DbxAtom>(mList);
        }

        @Override
        public synchronized int listSize() {
            return mList.size();
        }
        @Override
        public synchronized void listClear() {
            mList.clear();
        }
        @Override
        public synchronized DbxAtom listGet(int index) {
            // java.util.List throws an IndexOutOfBoundsException on error.
            return mList.get(index);
        }

        @Override
        public synchronized void listAppend(DbxAtom atom) {
            mList.add(atom);
        }
        @Override
        public synchronized void listInsert(int index, DbxAtom atom) {
            // ArrayList accepts index == size here, which appends; any larger or negative index
            // throws IndexOutOfBoundsException.
            mList.add(index, atom);
        }
        @Override
        public synchronized void listPut(int index, DbxAtom atom) {
            mList.set(index, atom);
        }
        @Override
        public synchronized void listDelete(int index) {
            mList.remove(index);
        }
        @Override
        public synchronized void listMove(int index, int newIndex) {
            // Both indexes are checked before anything changes; an out-of-range newIndex would
            // otherwise fail partway through the shifting loop and leave elements shifted.
            if (index < 0 || index >= mList.size())
                throw new IndexOutOfBoundsException("Index " + index + " is out of bounds of list of size " + mList.size() + ".");
            if (newIndex < 0 || newIndex >= mList.size())
                throw new IndexOutOfBoundsException("Index " + newIndex + " is out of bounds of list of size " + mList.size() + ".");

            if (index == newIndex) return;
            // The offset steps from index toward newIndex, so each slot on the way takes its
            // neighbour's value and the moved element lands in the freed slot.
            final int offset = (index < newIndex) ? 1 : -1;
            DbxAtom moved = mList.get(index);

            // For [a,b,c,d], move(0,2) gives offset 1, sets slot 0 to b and slot 1 to c, then slot
            // 2 to a, giving [b,c,a,d]; move(3,1) gives offset -1, sets slot 3 to c and slot 2 to
            // b, then slot 1 to d, giving [a,d,b,c].
            for (int i = index; i != newIndex; i += offset) {
                mList.set(i, mList.get(i + offset));
            }
            mList.set(newIndex, moved);
        }
    }

    //------------------------------------------------------------------------------

    private final ListOps mOps;

    DbxList(ListOps ops) {
        // Rejects a null backend at construction, so every later call can use mOps without a
        // check.
        if (null == ops) throw new NullPointerException("ListOps");
        mOps = ops;
    }

    public DbxList() {
        this(new MemListOps());
    }
    public DbxList(DbxList list) {
        // Takes a snapshot of the source; the new list is always memory-backed and independent of
        // the source's backend.
        this(new MemListOps(list.toList()));
    }

    public boolean isEmpty() {
        return 0 == mOps.listSize();
    }

    public int size() {
        return mOps.listSize();
    }
    public void clear() {
        mOps.listClear();
    }

    public DbxFields.AtomType getType(int index) {
        // An out-of-range index makes the backend throw IndexOutOfBoundsException, as the
        // in-memory listGet does.
        return mOps.listGet(index).atomType();
    }

    public boolean getBoolean(int index) {
        return mOps.listGet(index).asBoolean();
    }
    public long getLong(int index) {
        return mOps.listGet(index).asLong();
    }
    public double getDouble(int index) {
        return mOps.listGet(index).asDouble();
    }
    public String getString(int index) {
        return mOps.listGet(index).asString();
    }
    public byte[] getBytes(int index) {
        return mOps.listGet(index).asBytes();
    }
    public Date getDate(int index) {
        return mOps.listGet(index).asDate();
    }

    public DbxList add(boolean elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }
    public DbxList add(long elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }
    public DbxList add(double elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }
    public DbxList add(String elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }
    public DbxList add(byte[] elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }
    public DbxList add(Date elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    public DbxList add(int index, boolean elem) {
        // Inserts before the element at index, shifting it and every later element up by one;
        // index may equal size().
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList add(int index, long elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList add(int index, double elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList add(int index, String elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList add(int index, byte[] elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList add(int index, Date elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    public DbxList set(int index, boolean elem) {
        // Replaces the element at index in place; the size does not change.
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList set(int index, long elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList set(int index, double elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList set(int index, String elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList set(int index, byte[] elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }
    public DbxList set(int index, Date elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    public DbxList remove(int index) {
        mOps.listDelete(index);
        return this;
    }
    public DbxList move(int oldIndex, int newIndex) {
        // Takes the element out of oldIndex and puts it at newIndex; the elements in between shift
        // one place toward oldIndex.
        mOps.listMove(oldIndex, newIndex);
        return this;
    }

    List<DbxAtom> toList() {
        return mOps.toList();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof DbxList)) {
            return false;
        }

        // Compares the two snapshots element by element through DbxAtom.equals, so lists with
        // different backends are equal when their atoms match.
        return toList().equals(((DbxList) o).toList());
    }

    @Override
    public int hashCode() {
        // Hashes the same snapshot that equals compares, keeping hashCode consistent with equals.
        return mOps.toList().hashCode();
    }

    @Override
    public String toString() {
        return mOps.toList().toString();
    }
}
