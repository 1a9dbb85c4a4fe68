package com.dropbox.sync.android;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This is the starting point for the synced file API.  It provides the following:
 * - list folders
 * - file operations (create, open, delete)
 * - folder operations (create, move, delete)
 * - events
 *      - sync status changes
 *      - path changes
 */
public class DbxFileSystem extends CoreClient {
    /**
     * Tag for every log line from this class, so its messages can be filtered together.
     */
    private static String TAG = DbxFileSystem.class.getName();

    /**
     * Listener for sync status changes of a {@link DbxFileSystem}.
     */
    public static interface SyncStatusListener {
        /**
         * Called when the sync status of the file system changes.  Use
         * {@link DbxFileSystem#getSyncStatus getSyncStatus} to get the current status.
         *
         * @param filesystem The file system whose sync status changed.
         */
        void onSyncStatusChange(DbxFileSystem filesystem);
    }

    /**
     * Listener for changes to a path.
     * @see #addPathListener addPathListener
     */
    public static interface PathListener {
        /**
         * Callback fired when a listened to path changes.
         * @param fileSystem An instance of {@link DbxFileSystem}, for convenience.
         * @param affectedPath The listened to path.
         * @param mode The mode the listener was registered with.
         * @see #addPathListener addPathListener
         */
        void onPathChange(DbxFileSystem fileSystem, DbxPath affectedPath, Mode mode);
        enum Mode {
            /**
             * Fires for changes to the path itself.
             */
            PATH_ONLY,
            /**
             * Fires for changes to the path itself as well as to its direct children.
             */
            PATH_OR_CHILD,
            /**
             * Fires for changes to the path itself as well as to any descendant.
             */
            PATH_OR_DESCENDANT,
        }
    }

    public enum ThumbSize {
        XS,
        S,
        M,
        L,
        XL,
    }
    public enum ThumbFormat {
        JPG,
        PNG,
    }

    enum CreatePref {
        OPEN_EXISTING,
        CREATE_NEW,
        OPEN_OR_CREATE
    }

    enum RevPref {
        PREFER_LATEST,
        PREFER_CACHED,
    }

    /** Factory for the {@link DbxFileSystem} of a linked account. */
    private static class Factory extends CoreClient.Factory<DbxFileSystem> {
        @Override
        public String getCacheDirSuffix() {
            // An empty suffix leaves the cache directory given to create unchanged.
            return "";
        }
        @Override
        public DbxFileSystem create(DbxAccount acct, NativeApp app,
                                    File cacheDir) throws NativeException {
            return new DbxFileSystem(acct, app, cacheDir);
        }
    }
    private static final Factory FACTORY = new Factory();

    /**
     * Returns the {@code DbxFileSystem} instance associated with the account.
     * The instance should be shut down via {@link #shutDown shutDown} when done.
     *
     * @param acct The {@link DbxAccount}.
     */
    public static DbxFileSystem forAccount(DbxAccount acct)
        throws DbxException.Unauthorized
    {
        // Goes through the account rather than the constructor, so the account decides whether an
        // existing instance is reused.
        return acct.getClient(FACTORY);
    }

    private final CoreLogger mLog;
    private final NativeClient mClient;

    private final DbxAccount mAcct;
    private final DbxSyncService.ActivityTracker mActivityTracker;

    private final CopyOnWriteArraySet<SyncStatusListener> mSyncStatusListeners =
        new CopyOnWriteArraySet<SyncStatusListener>();
    /**
     * One entry per (path, mode) key. A key is in this map exactly when a native path listener is
     * registered for it. Each set holds the Java listeners that share that registration.
     */
    private final Map<NativeClient.PathListenerKey, CopyOnWriteArraySet<PathListener>> mPathListeners =
        new HashMap<NativeClient.PathListenerKey, CopyOnWriteArraySet<PathListener>>();

    /**
     * Guarded by this object's lock. Once shutDown clears it, the add methods silently ignore new
     * listeners.
     */
    private boolean isOpen = false;

    private DbxFileSystem(DbxAccount acct, NativeApp app,
                          File cacheDir)
        throws NativeException
    {
        super(cacheDir);

        mLog = acct.getLogger();
        mAcct = acct;
        mActivityTracker = new DbxSyncService.ActivityTracker(
            acct.getCoreAccountManager().getAppContext());

        mClient = doInitialize(acct, app);
        // Set before the first callback so the instance counts as open while its initial sync
        // state is read.
        isOpen = true;

        // Runs once by hand to set the activity tracker from the current status. No listeners
        // exist yet, so the posted runnable iterates an empty set.
        syncStatusCallback();
    }

    /**
     * Builds the native client and hooks its sync status events to syncStatusCallback.
     */
    private NativeClient doInitialize(DbxAccount acct, NativeApp app)
        throws NativeException
    {
        NativeClient client = new NativeClient(app, getCacheDir(), acct.getConfig().userCacheSizeLimit);
        mLog.i(TAG, "Created DbxFileSystem for uid='" + acct.getUserId() + "'.");

        // If registering the status listener throws, the finally block deinitializes the client. A
        // half-built client is never left initialized, and the exception still leaves the
        // constructor.
        boolean success = false;
        try {
            client.setSyncStatusListener(new NativeClient.SyncStatusListener() {
                @Override
                public void onSyncStatusChange() {
                    syncStatusCallback();
                }
            });
            success = true;
        } finally {
            if (!success) {
                client.deinitialize(new NativeException.Deinitialized("DbxFileSystem", "Deinitialized."));
            }
        }

        return client;
    }

    /**
     * Shuts down the file system: stops syncing with the account and removes all listeners.
     * The cache is not deleted and the account is not unlinked.
     *
     * May be called multiple times; calls after the first have no effect.
     */
    public void shutDown() {
        shutDown(new NativeException.Deinitialized("DbxFileSystem", "File system shut down."));
    }

    /**
     * Only the first call does any work. The isOpen check and the flag change happen under the
     * lock, so concurrent callers cannot both deinitialize the client or report the stop to the
     * account twice.
     */
    @Override
    void shutDown(NativeException deinitException) {
        synchronized (this) {
            if (!isOpen) return;

            isOpen = false;
            mLog.i(TAG, "Closing DbxFileSystem for uid='" + mAcct.getUserId() + "'.");
            mClient.deinitialize(deinitException);
            mAcct.onClientStopped(this);
        }
        // Runs between the two locked sections, so the tracker is set to IDLE without holding this
        // object's lock.
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);

        // Listeners are dropped after deinitialization. Callbacks already posted still hold their
        // own iterators and may still run.
        synchronized (this) {
            mSyncStatusListeners.clear();
            mPathListeners.clear();
        }
    }

    @Override
    protected void finalize() {
        if (isOpen) {
            shutDown();
        }
    }

    /**
     * Reports the native client's state rather than isOpen.
     */
    public boolean isShutDown() {
        return !mClient.isInitialized();
    }

    /**
     * Returns the account backing the file system.
     */
    public DbxAccount getAccount() {
        return mAcct;
    }

    /**
     * Returns {@code true} if there has been at least one successful sync with the account.
     *
     * @return {@code true} if there has been at least one successful sync with the account.
     */
    public boolean hasSynced() throws DbxException {
        try {
            return mClient.hasSynced();
        }
        catch (NativeException e) {
            throw DbxException.from("Checking for first sync failed.", e);
        }
    }

    /**
     * Blocks until the first sync with the account has completed.
     */
    public void awaitFirstSync() throws DbxException
    {
        try {
            mClient.awaitFirstSync();
        }
        catch (NativeException e) {
            throw DbxException.from("Awaiting first sync failed.", e);
        }
    }

    /**
     * Forces a sync and waits until it completes.
     *
     * This blocks for an indeterminate amount of time.  It's recommended that this is not called
     * from the main thread.
     */
    public void syncNowAndWait() throws DbxException {
        mLog.d(TAG, "Forcing a sync and waiting.");
        try {
            mClient.syncNowAndWait();
        } catch (NativeException e) {
            throw DbxException.from("Failed to sync and wait.", e);
        }
    }

    /**
     * Returns a {@link DbxSyncStatus} instance.
     */
    public DbxSyncStatus getSyncStatus() throws DbxException {
        try {
            return mClient.getSyncStatus();
        } catch (NativeException e) {
            throw DbxException.from("Failed to get sync status.", e);
        }
    }

    /**
     * Calls made after shutdown are accepted but have no effect. A null listener is rejected even
     * then.
     */
    public synchronized void addSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (isOpen) mSyncStatusListeners.add(l);
    }
    public synchronized void removeSyncStatusListener(SyncStatusListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        mSyncStatusListeners.remove(l);
    }

    /**
     * Listeners are grouped by path and mode. The first listener for a key registers a single
     * native callback; later ones only join the set. The same path under two modes gets two
     * separate native registrations.
     */
    public synchronized void addPathListener(final PathListener l, DbxPath path, PathListener.Mode mode) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (null == path) throw new IllegalArgumentException("Path must be non-null.");
        if (null == mode) throw new IllegalArgumentException("Mode must be non-null.");
        if (!isOpen) return;

        NativeClient.PathListenerKey key = new NativeClient.PathListenerKey(path, toNative(mode));

        // A freshly built key finds the existing entry only if keys with equal path and mode
        // compare equal.
        CopyOnWriteArraySet<PathListener> listeners = mPathListeners.get(key);

        if (null == listeners) {
            mClient.setPathListener(key, new NativeClient.PathListener() {
                @Override
                public void onPathChange(NativeClient.PathListenerKey key) {
                    pathCallback(key);
                }
            });
            listeners = new CopyOnWriteArraySet<PathListener>();
            mPathListeners.put(key, listeners);
        }

        listeners.add(l);
    }
    /**
     * Mirrors addPathListener: when the last Java listener for a key goes, the map entry and the
     * native registration are both removed. This keeps the map and the native side in step.
     */
    public synchronized void removePathListener(PathListener l, DbxPath path, PathListener.Mode mode) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");
        if (null == path) throw new IllegalArgumentException("Path must be non-null.");
        if (null == mode) throw new IllegalArgumentException("Mode must be non-null.");
        if (!isOpen) return;

        NativeClient.PathListenerKey key = new NativeClient.PathListenerKey(path, toNative(mode));

        CopyOnWriteArraySet<PathListener> listeners = mPathListeners.get(key);
        if (null != listeners) {
            listeners.remove(l);
            if (listeners.isEmpty()) {
                mPathListeners.remove(key);
                mClient.setPathListener(key, null);
            }
        }
    }
    /**
     * Removes the listener under every path and mode it was added with. Keys left with no
     * listeners are unregistered from the native client.
     */
    public synchronized void removePathListenerForAll(PathListener l) {
        if (null == l) throw new IllegalArgumentException("Listener must be non-null.");

        Iterator<Map.Entry<NativeClient.PathListenerKey, CopyOnWriteArraySet<PathListener>>> it =
            mPathListeners.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<NativeClient.PathListenerKey, CopyOnWriteArraySet<PathListener>> entry = it.next();

            Set<PathListener> listeners = entry.getValue();
            if (listeners.remove(l)) {
                if (listeners.isEmpty()) {
                    // Removing through the iterator avoids a ConcurrentModificationException from
                    // the HashMap during the loop.
                    it.remove();
                    mClient.setPathListener(entry.getKey(), null);
                }
            }
        }
    }

    /**
     * Lists the contents of a folder.
     *
     * Waits for the first sync to complete first; if that fails, the cached contents are listed.
     *
     * @param path The folder to list.
     */
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        // A failed first sync is only logged. Listing then uses whatever is cached, and only a
        // failure of the listing itself reaches the caller.
        try {
            mClient.awaitFirstSync();
        } catch (NativeException e) {
            // If first sync fails, we can still return cached contents.
            mLog.w(TAG, "First sync failed.  Listing folder with cached contents.");
        }

        try {
            return mClient.listFolder(path);
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to list folder.", e);
        }
    }

    /**
     * Returns the file info for a path.
     *
     * Throws an exception if the path does not exist or the info could not be retrieved.
     *
     * @param path The path to get the info of.
     * @return The metadata information for the path.
     */
    public DbxFileInfo getFileInfo(DbxPath path) throws DbxException {
        try {
            DbxFileInfo info = mClient.getFileInfo(path);
            // A null info means the path does not exist. Here it becomes a NOTFOUND error, while
            // exists, isFile and isFolder return false for it instead.
            if (null == info)
                throw DbxException.from("Cannet get file info; file does not exist.", DbxError.NOTFOUND);

            return info;
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    public boolean exists(DbxPath path) throws DbxException {
        try {
            DbxFileInfo info = mClient.getFileInfo(path);
            return null != info;
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    public boolean isFile(DbxPath path) throws DbxException {
        try {
            DbxFileInfo info = mClient.getFileInfo(path);
            // A missing path counts as neither a file nor a folder.
            return null != info && !info.isFolder;
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    public boolean isFolder(DbxPath path) throws DbxException {
        try {
            DbxFileInfo info = mClient.getFileInfo(path);
            return null != info && info.isFolder;
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    /**
     * Opens an existing file at a path in the file system.
     *
     * @param path The path of the file to open.
     */
    public DbxFile open(DbxPath path)
        throws DbxException
    {
        return open(path, CreatePref.OPEN_EXISTING, RevPref.PREFER_CACHED);
    }

    /**
     * Creates a new file at a path in the file system and opens it.
     *
     * @param path The path at which to create a file.
     */
    public DbxFile create(DbxPath path)
        throws DbxException
    {
        return open(path, CreatePref.CREATE_NEW, RevPref.PREFER_CACHED);
    }

    /**
     * Every public open and create call funnels through here. With OPEN_EXISTING and PREFER_CACHED
     * the flags come out as 0.
     */
    DbxFile open(DbxPath path, CreatePref cp, RevPref rp)
        throws DbxException
    {
        return new DbxFile(mClient, path, makeFileOpenFlags(cp, rp));
    }

    /**
     * Opens a thumbnail of a file at a path in the file system.
     *
     * @param path The path for which to retreive a thumbnail.
     * @param size The size of the thumbnail the caller wants.
     * @param format The image format for the thumbnail.
     */
    public DbxFile openThumbnail(
        DbxPath path, ThumbSize size, ThumbFormat format)
        throws DbxException
    {
        return new DbxFile(mClient, path, makeThumbnailOpenFlags(size, format));
    }

    /**
     * Creates a folder, along with any missing parent folders.
     *
     * @param folderPath The destination path to create.
     */
    public void createFolder(DbxPath folderPath)
        throws DbxException
    {
        mLog.d(TAG, "Creating folder: " + folderPath.log());
        try {
            mClient.createFolders(folderPath);
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to make folder.", e);
        }
    }

    /**
     * Deletes a path from the file system.  All files rooted in the folder will also be deleted.
     *
     * @param path The path to delete.
     */
    public void delete(DbxPath path)
        throws DbxException
    {
        mLog.d(TAG, "Deleting: " + path.log());
        try {
            mClient.recursiveDelete(path);
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to delete.", e);
        }
    }

    /**
     * Moves a file or folder in the file system from {@code oldPath} to {@code newPath}.
     *
     * @param oldPath The source path.
     * @param newPath The destination path.
     */
    public void move(DbxPath oldPath, DbxPath newPath)
        throws DbxException
    {
        mLog.d(TAG, "Moving: " + oldPath.log() + " -> " + newPath.log());
        try {
            mClient.recursiveMove(oldPath, newPath);
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to move.", e);
        }
    }

    /**
     * Fetch a shareable link for a file or folder.
     *
     * @param path The file or folder to fetch a share link for.
     * @param shorten Whether to fetch a shortened link.
     * @return The public URL for the given path.
     */
    public URL fetchShareLink(DbxPath path, boolean shorten)
        throws DbxException
    {
        mLog.d(TAG, "Fetching share link: " + path.log());
        try {
            return mClient.fetchShareLink(path, shorten);
        }
        catch (NativeException e) {
            throw DbxException.from("Failed to fetch share link.", e);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called by the native client when the sync status changes.
    private void syncStatusCallback() {
        try {
            DbxSyncStatus status = mClient.getSyncStatus();

            DbxSyncService.ActivityTracker.State newState =
                DbxSyncService.ActivityTracker.State.IDLE;

            // Transfers in progress outrank background sync, so the state is FOREGROUND even when
            // isSyncActive is also set.
            if (status.anyInProgress()) {
                newState = DbxSyncService.ActivityTracker.State.FOREGROUND;
            } else if (status.isSyncActive) {
                newState = DbxSyncService.ActivityTracker.State.BACKGROUND;
            }
            mActivityTracker.setState(newState);
        }
        catch (NativeException e) {
            // If the status cannot be read, the tracker keeps its previous state, but listeners
            // are still notified.
            mLog.e(TAG, "Failed to get sync status in callback.", e);
        }

        // A CopyOnWriteArraySet iterator is a snapshot taken here. Listeners added before the
        // runnable runs are not called; ones removed meanwhile still are.
        final Iterator<SyncStatusListener> postListeners = mSyncStatusListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (postListeners.hasNext())
                    postListeners.next().onSyncStatusChange(DbxFileSystem.this);
            }
        });
    }

    /**
     * The key lookup and the snapshot of its listener set are taken under the lock that add/remove
     * use. User code then runs outside it, on the callback path chosen by postUserCallback.
     */
    private void pathCallback(NativeClient.PathListenerKey key) {
        final Runnable postRunnable;
        synchronized (DbxFileSystem.this) {
            final CopyOnWriteArraySet<PathListener> listeners = mPathListeners.get(key);
            // The last listener for the key was removed, or the file system shut down, meanwhile.
            if (null == listeners) return;
            final Iterator<PathListener> postListeners = listeners.iterator();
            final DbxPath postPath = key.path;
            final PathListener.Mode postMode = fromNativePathListenerMode(key.nativeMode);
            postRunnable = new Runnable() {
                @Override
                public void run() {
                    while (postListeners.hasNext())
                        postListeners.next().onPathChange(DbxFileSystem.this, postPath, postMode);
                }
            };
        }
        CoreAndroidUtil.postUserCallback(postRunnable);
    }

    /**
     * Must stay the exact inverse of fromNativePathListenerMode: 0, 1 and 2 map to PATH_ONLY,
     * PATH_OR_CHILD and PATH_OR_DESCENDANT in both directions.
     */
    private int toNative(PathListener.Mode mode) {
        switch (mode) {
            case PATH_ONLY:
                return 0;
            case PATH_OR_CHILD:
                return 1;
            case PATH_OR_DESCENDANT:
                return 2;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException(
                    "Unhandled PathListener.Mode: " + mode));
        }
    }
    private PathListener.Mode fromNativePathListenerMode(int nativeMode) {
        switch (nativeMode) {
            case 0:
                return PathListener.Mode.PATH_ONLY;
            case 1:
                return PathListener.Mode.PATH_OR_CHILD;
            case 2:
                return PathListener.Mode.PATH_OR_DESCENDANT;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException(
                    "Unhandled native path listener mode: " + nativeMode));
        }
    }

    /**
     * Combines one creation choice and one revision choice into a single bit set. Choices without
     * a case here throw.
     */
    private int makeFileOpenFlags(CreatePref cp, RevPref rp) {
        int flags = 0;

        switch (cp) {
            case OPEN_EXISTING:
                break;
            case CREATE_NEW:
                flags |= NativeClient.FILE_OPEN_CREATE_EXCL;
                break;
            case OPEN_OR_CREATE:
                flags |= 1;
                break;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown CreatePref value."));
        }

        switch (rp) {
            case PREFER_LATEST:
                flags |= 4;
                break;
            case PREFER_CACHED:
                break;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown CreatePref value."));
        }

        return flags;
    }
    /**
     * Exactly one size bit and one format bit are ORed together.
     */
    private int makeThumbnailOpenFlags(ThumbSize sz, ThumbFormat fmt) {
        int flags = 0;

        switch (sz) {
            case XS:
                flags |= NativeClient.FILE_OPEN_THUMB_XS;
                break;
            case S:
                flags |= NativeClient.FILE_OPEN_THUMB_S;
                break;
            case M:
                flags |= NativeClient.FILE_OPEN_THUMB_M;
                break;
            case L:
                flags |= NativeClient.FILE_OPEN_THUMB_L;
                break;
            case XL:
                flags |= NativeClient.FILE_OPEN_THUMB_XL;
                break;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown ThumbSize value."));
        }

        switch (fmt) {
            case JPG:
                flags |= NativeClient.FILE_OPEN_THUMB_JPG;
                break;
            case PNG:
                flags |= NativeClient.FILE_OPEN_THUMB_PNG;
                break;
            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown ThumbFormat value."));
        }

        return flags;
    }

    @Override
    CoreClient.Factory<? extends CoreClient> getFactory() {
        return FACTORY;
    }
}
