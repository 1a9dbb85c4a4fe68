package com.dropbox.sync.android;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A DbxDatastoreManager manages an application's local datastores for a single Dropbox user.
 * It lists, opens, creates and deletes datastores and notifies listeners when the list of
 * datastores changes.
 */
public class DbxDatastoreManager extends CoreClient {

    private static String TAG = DbxDatastoreManager.class.getName();

    /**
     * The ID of the datastore opened by {@link DbxDatastoreManager#openDefaultDatastore()}.
     */
    public static String DEFAULT_DATASTORE_ID = "default";

    /**
     * Each account gets its manager through this factory. The cache directory carries the
     * "-datastores" suffix.
     */
    private static class Factory extends CoreClient.Factory<DbxDatastoreManager> {
        @Override
        public String getCacheDirSuffix() {
            return "-datastores";
        }

        @Override
        public DbxDatastoreManager create(DbxAccount acct, NativeApp app, File cacheDir)
                throws NativeException {
            return new DbxDatastoreManager(acct, app, cacheDir);
        }
    }

    private static final Factory FACTORY = new Factory();

    public static DbxDatastoreManager forAccount(DbxAccount acct) throws DbxException.Unauthorized {
        // The account builds its client from FACTORY; getFactory returns the same instance.
        return acct.getClient(FACTORY);
    }

    /**
     * A listener to be notified when the list of datastores changes.
     */
    public interface ListListener {
        /**
         * Called when the list of datastores changes.
         */
        public void onDatastoreListChange(DbxDatastoreManager manager);
    }

    private final NativeDatastoreManager mNativeDatastoreManager;
    private final DbxAccount mAcct;
    private final DbxSyncService.ActivityTracker mActivityTracker;
    private final CopyOnWriteArraySet<ListListener> mListListeners =
            new CopyOnWriteArraySet<ListListener>();
    private boolean mIsOpen = false;

    private DbxDatastoreManager(DbxAccount acct, NativeApp app, File cacheDir)
            throws NativeException {
        super(cacheDir);

        mAcct = acct;
        mActivityTracker = new DbxSyncService.ActivityTracker(acct.getCoreAccountManager().getAppContext());
        // The database sits inside the cache directory, for example "<cacheDir>/datastoresv0.db".
        mNativeDatastoreManager = new NativeDatastoreManager(app, this,
                cacheDir.getPath() + "/datastoresv0.db");
        mIsOpen = true;

        // Pushes the initial native activity state into the tracker.
        statusCallback();
    }

    @Override
    protected void finalize() {
        // A null deinit exception marks a shutdown caused by garbage collection rather than an
        // explicit call.
        shutDown(null);
    }

    /**
     * This closes the database connection to save resources.  After this, the object will
     * be completely inert and unusable.
     */
    public void shutDown() {
        shutDown(new NativeException.Deinitialized("DbxDatastoreManager", "Datastore manager shut down."));
    }

    /**
     * Cleans everything up.
     */
    @Override
    void shutDown(NativeException deinitException) {
        // Only the first call gets past this check, so shutDown() and finalize may both run
        // without repeating the work.
        synchronized (this) {
            if (!mIsOpen) return;
            mIsOpen = false;

            mAcct.getLogger().i(TAG, "Closing DbxDatastoreManager for uid='" + mAcct.getUserId() + "'.");

            // Disable list callbacks before clearing list listeners.
            mNativeDatastoreManager.setListCallbackEnabled(false);
            mListListeners.clear();

            mNativeDatastoreManager.shutDown(deinitException);
            // Tells the account that this client has stopped.
            mAcct.onClientStopped(this);
        }

        // Idle the activity tracker.
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);
    }

    /**
     * Indicates whether this DbxDatastoreManager has been shut down and
     * can no longer be used.
     *
     * @return true if this DbxDatastoreManager has been shut down.
     */
    public synchronized boolean isShutDown() {
        // Reports the native manager's state, not mIsOpen.
        return !mNativeDatastoreManager.isInitialized();
    }

    /**
     * Returns a set of {@link DbxDatastoreInfo}
     * for each datastore the currently linked {@link DbxAccount} has access to.
     *
     * @throws DbxException if the list of datastores can't be retrieved.
     */
    public Set<DbxDatastoreInfo> listDatastores() throws DbxException {
        Set<String> ids;
        try {
            ids = mNativeDatastoreManager.listDatastoreIds();
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
        Set<DbxDatastoreInfo> infos = new HashSet<DbxDatastoreInfo>();
        // An account with no datastores yields an empty set.
        for (String id : ids) {
            infos.add(new DbxDatastoreInfo(id));
        }
        return infos;
    }

    /**
     * Opens the {@link DbxDatastore} with the given id.
     *
     * @param id the id of the datastore to open
     * @return the opened DbxDatastore
     */
    public DbxDatastore openDatastore(String id) throws DbxException {
        try {
            // The ID is checked before the native open, so an invalid ID never reaches native
            // code.
            return new DbxDatastore(this, id,
                    mNativeDatastoreManager.openDatastore(DbxDatastore.checkId(id)));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }


    /**
     * Creates the datastore when it does not exist yet; openDefaultDatastore relies on this.
     */
    DbxDatastore openOrCreateDatastore(String id) throws DbxException {
        try {
            return new DbxDatastore(this, id,
                    mNativeDatastoreManager.openOrCreateDatastore(DbxDatastore.checkId(id)));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * @return the default DbxDatastore
     */
    public DbxDatastore openDefaultDatastore() throws DbxException {
        return openOrCreateDatastore(DEFAULT_DATASTORE_ID);
    }

    /**
     * Creates a datastore with a randomly-assigned ID.
     */
    public DbxDatastore createDatastore() throws DbxException {
        try {
            NativeDatastore nds = mNativeDatastoreManager.createDatastore();
            // The ID is assigned by native code and then checked again by the DbxDatastore
            // constructor.
            return new DbxDatastore(this, nds.getId(), nds);
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Delete a datastore.
     *
     * @param id The ID of the datastore to delete.
     */
    public void deleteDatastore(String id) throws DbxException {
         try {
            mNativeDatastoreManager.deleteDatastore(DbxDatastore.checkId(id));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Attach a listener that will fire whenever the list of datastores changes.
     */
    public synchronized void addListListener(ListListener l) {
        // Unlike DbxDatastore, which throws NullPointerException, a null listener here throws
        // IllegalArgumentException.
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        // After shutdown, listeners are ignored silently.
        if (!mIsOpen) return;

        // Native list callbacks stay enabled only while at least one listener is registered, so
        // the first add turns them on.
        if (mListListeners.isEmpty()) {
            mNativeDatastoreManager.setListCallbackEnabled(true);
        }

        mListListeners.add(l);
    }

    /**
     * Remove a listener attached via {@link DbxDatastoreManager#addListListener}. If the given
     * listener hasn't been added, nothing happens.
     */
    public synchronized void removeListListener(ListListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (!mIsOpen) return;

        boolean wasEmpty = mListListeners.isEmpty();
        mListListeners.remove(l);
        // Callbacks are disabled only when this removal took the set from non-empty to empty.
        // Removing an unknown listener, or leaving others registered, changes nothing.
        if (wasEmpty || !mListListeners.isEmpty()) {
            return;
        }

        mNativeDatastoreManager.setListCallbackEnabled(false);
    }

    //=========================================
    // Callbacks from native code
    //=========================================

    // Called when the status changes.
    void statusCallback() {
        // The tracker mirrors the native activity state on every status change.
        mActivityTracker.setState(mNativeDatastoreManager.getActivityState());
    }

    // Called when the list of datastore IDs changes.
    void listCallback() {
        // The iterator is taken now, so the posted callback notifies the listeners present at this
        // moment.
        final Iterator<ListListener> postListeners = mListListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (postListeners.hasNext()) {
                    postListeners.next().onDatastoreListChange(DbxDatastoreManager.this);
                }
            }
        });
    }

    @Override
    CoreClient.Factory<? extends CoreClient> getFactory() {
        return FACTORY;
    }
}
