/*
 * Wraps one NativeDatastore under a DbxDatastoreManager. The constructor validates the ID, makes
 * itself the native object's owner and marks the datastore open. Table lookup, sync and status
 * calls go to the native datastore, and NativeException is turned into DbxException. close is
 * idempotent and drops the listeners. finalize throws if the object is collected while still open,
 * so every opened datastore needs a close call. Native status changes reach statusCallback, which
 * posts a notification to each registered listener.
 */
package com.dropbox.sync.android;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DbxDatastore {

    /**
     * Thrown by checkId when the native validator rejects an ID, with the offending ID in the
     * message.
     */
    static class IllegalDatastoreId extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        IllegalDatastoreId(String id) {
            super("Illegal datastore ID '" + id + "'.");
        }
    }

    /**
     * Goes through the account's datastore manager, which opens the default datastore, or creates
     * it if missing.
     */
    public static DbxDatastore openDefault(DbxAccount acct) throws DbxException {
        return DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
    }

    private final DbxDatastoreManager mManager;
    private final String mId;
    private final NativeDatastore mNativeDatastore;
    /**
     * A copy-on-write set, so listeners can be added or removed while a notification iterates, and
     * adding the same listener twice keeps one entry.
     */
    private final Set<SyncStatusListener> mListeners = new CopyOnWriteArraySet<SyncStatusListener>();
    private boolean mIsOpen = false;

    DbxDatastore(DbxDatastoreManager mgr, String id, NativeDatastore ds) {
        if (null == mgr) throw new NullPointerException("Manager can't be null.");
        mManager = mgr;
        // The ID is checked before the native object is touched, so an invalid ID fails before
        // setOwner runs.
        mId = checkId(id);
        mNativeDatastore = ds;
        // Links the native datastore back to this wrapper, so native events can reach
        // statusCallback.
        ds.setOwner(this);
        mIsOpen = true;
    }

    @Override
    protected void finalize() {
        if (mIsOpen) {
            // Fail loudly when a datastore is garbage collected while still open.
            throw new RuntimeException("DbxDatastore was finalized without being closed.");
        }
    }

    public synchronized void close() {
        // Multiple close() calls are okay.
        if (!mIsOpen) {
            return;
        }

        // The flag is cleared before the native close, so a repeat call returns early.
        mIsOpen = false;
        mNativeDatastore.close();
        // Listeners are dropped on close, so no status notices are posted to them afterwards.
        mListeners.clear();
    }

    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    public DbxDatastoreManager getManager() {
        return mManager;
    }

    public String getId() {
        return mId;
    }

    public DbxTable getTable(String id) {
        // The table ID is validated through DbxTable.checkId before the native lookup.
        return mNativeDatastore.getTable(this, DbxTable.checkId(id));
    }

    public Set<DbxTable> getTables() {
        return mNativeDatastore.getTables(this);
    }

    public Map<String, Set<DbxRecord>> sync() throws DbxException {
        try {
            return mNativeDatastore.sync(this);
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    public DbxDatastoreStatus getSyncStatus() {
        // Builds a new status object from the native flag word on each call.
        return new DbxDatastoreStatus(mNativeDatastore.getStatus());
    }

    public void addSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new NullPointerException("listener should not be null.");
        mListeners.add(l);
    }

    public void removeSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new NullPointerException("listener should not be null.");
        mListeners.remove(l);
    }

    static boolean isValidId(String id) {
        // A null ID throws rather than returning false.
        if (null == id) throw new NullPointerException("ID can't be null.");
        return NativeDatastore.nativeIsValidId(id);
    }

    static String checkId(String id) {
        if (!isValidId(id)) throw new IllegalDatastoreId(id);
        return id;
    }

    void statusCallback() {
        // The iterator is taken now, and a CopyOnWriteArraySet iterator is a snapshot. The posted
        // runnable notifies the listeners registered at this moment, even if the set changes
        // before it runs.
        final Iterator<SyncStatusListener> postListeners = mListeners.iterator();
        // Delivery goes through CoreAndroidUtil.postUserCallback instead of calling listeners
        // directly from this method.
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onDatastoreStatusChange(DbxDatastore.this);
                }
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxDatastore)) return false;

        DbxDatastore ods = (DbxDatastore)other;
        // Equality uses only the manager and the ID, not the open state or the native object.
        return mManager.equals(ods.mManager) && mId.equals(ods.mId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mManager.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "<DbxDatastore " + mId + ">";
    }

    public interface SyncStatusListener {
        public void onDatastoreStatusChange(DbxDatastore ds);
    }
}
