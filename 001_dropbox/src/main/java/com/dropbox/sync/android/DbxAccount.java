package com.dropbox.sync.android;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An app can have one or more Dropbox accounts {@link DbxAccount}s. Although
 * {@link DbxAccountManager} helps you manage the mapping between local accounts
 * and Dropbox accounts, one {@link DbxAccount} object effectively represents
 * one Dropbox account.
 * </p>
 * <p>
 * The {@link DbxAccount} provides info about the Dropbox account, notifies you
 * when the account changes and allows you to unlink it.
 * </p>
 * <p>
 * {@link DbxAccount} refreshes the user's account info in the background when
 * {@link #getAccountInfo()} is called and the cached info is missing or stale.
 * </p>
 * 
 * @see DbxAccountManager
 */
public class DbxAccount {

   /**
    * Tag passed to every log call in this class.
    */
   private static final String TAG = DbxAccount.class.getName();

   // info refresh time limit.
   private static final long MIN_MILLIS_BETWEEN_ACCT_INFO_FETCHES = 15*1000L;

/*
 * State variables.
 */

   // Set in constructor. Can safely be read from any thread.
   private final CoreAccountManager mAcctMgr;
   private final CoreConfig mConfig;
   private final String mUserId;
   private final DbxToken mUserToken;
   private final CoreLogger mLog;
   private final NativeApp mApp;
   private final NativeEnv mEnv;

   // The remaining state variables are guarded by this object's lock, which
   // must be held when reading or writing them.
   //
   // Note: Some methods are not synchronized directly. getClient returns
   // clients that are themselves thread safe.
   private boolean mIsLinked;
   private boolean mIsUnlinkLocal;
   private final Map<String, CoreClient> mClients = new HashMap<String, CoreClient>();
   private CopyOnWriteArraySet<DbxAccount.Listener> mListeners = new CopyOnWriteArraySet<DbxAccount.Listener>();

   // account info variables.
   private DbxAccountInfo mAccountInfo = null;
   /**
    * -1 means never fetched. The staleness test then measures time since boot, so uptime of 10,000
    * ms gives 10,001 ms, under the 15,000 ms limit.
    */
   private long mLastInfoFetchMillis = -1;
   /**
    * True while a background refresh is queued, so getAccountInfo doesn't queue another.
    * updateAccountInfo clears it unless it wants a retry.
    */
   private boolean mInfoFetchScheduled = false;

   // network status listener
   private CoreNetworkStatus.Listener mNetworkStatusListener = null;

   /**
    * Field order matters: doInitialize reads mEnv, so the environment must be built before the
    * native app.
    */
   DbxAccount(CoreAccountManager acctMgr, CoreConfig config, String userId,
       DbxToken userToken, DbxAccountInfo info, boolean isLinked) throws NativeException {
      mAcctMgr = acctMgr;
      mConfig = config;
      mUserId = userId;
      mUserToken = userToken;
      mIsLinked = isLinked;
      mIsUnlinkLocal = true; // initial value.
      mAccountInfo = info;

      mEnv = doInitializeEnv(config, acctMgr.getNativeLib(), acctMgr.getLoggingDir());
      mLog = new CoreLogger(mEnv);
      // Must follow the mEnv assignment above, because doInitialize passes mEnv to NativeApp.
      mApp = doInitialize(config, userId, userToken, acctMgr.getNativeLib(), acctMgr.getLoggingDir());

      // If we fail to initialize for some reason, an exception will have
      // been thrown. Otherwise, keep track of active accounts.
      if (mIsLinked) {
         mLog.i(TAG, "Dropbox user " + userId + " linked.");
         CoreLogger.setLatestLinkedUser(userId);
         // A linked account asks for fresh info right away, even if stored info was passed in.
         CoreBackgroundProcessor.getInstance().updateAccountInfo(this);
      }
      else {
         mLog.i(TAG, "Unlinked dropbox user " + userId + " created.");
      }

      // Keep track of network status so the native environment is told
      // when the network goes away and comes back.
      synchronized (this) {
         mNetworkStatusListener = new CoreNetworkStatus.Listener() {
            @Override
            public void onNetworkStatusChange(boolean isOnline) {
               setNetworkStatus(isOnline);
            }
         };

         CoreNetworkStatus ns = CoreNetworkStatus.getInstance();
         ns.addListener(mNetworkStatusListener);
         // Push the current state now, since the listener only reports later changes.
         setNetworkStatus(ns.isOnline());
      }
   }

   NativeEnv doInitializeEnv(CoreConfig config, NativeLib nativeLib, File loggingDir)
   		   throws NativeException {
      return new NativeEnv(nativeLib, config, loggingDir);
   }

   /**
    * Server-initiated unlinks are handed to the background processor rather than handled on the
    * native callback's thread.
    */
   NativeApp doInitialize(CoreConfig config, String userId, DbxToken userToken,
                          NativeLib nativeLib, File loggingDir)
          throws NativeException {
      return new NativeApp(nativeLib, mEnv, userId, userToken,
              new NativeApp.UnlinkListener() {
                 @Override
                 public void onUnlink() {
                    CoreBackgroundProcessor.getInstance().processServerInitiatedUnlink(DbxAccount.this);
                 }
              });
   }

   /**
    * Removing the network listener first stops further setNetworkStatus calls into mEnv during
    * teardown. Clients and the app are shut down outside the lock.
    */
   void deinitialize() {
      NativeException deinitException = null;
      synchronized (this) {
         if (null != mNetworkStatusListener) {
            CoreNetworkStatus ns = CoreNetworkStatus.getInstance();
            ns.removeListener(mNetworkStatusListener);
            mNetworkStatusListener = null;
         }

         // Use the native deinit exception as the client exception
         // for simplicity and consistency.
         deinitException = getNativeDeinitException();
      }

      // Clients are shut down before the native app they were created from.
      shutDownClients(deinitException);
      mApp.deinitialize(deinitException);
      mEnv.deinitialize(deinitException);
   }

   @Override
   protected void finalize() {
      // mApp is null if the constructor threw before assigning it. The finalizer can still run on
      // such an object.
      if (null != mApp)
         deinitialize();
   }

   /**
    * Listener for account state changes.
    */
   public interface Listener {
      /**
       * Called when the account is unlinked or its account info changes.
       * <p>
       * Delivered as a posted user callback.
       * 
       * @param acct
       *           The account that just changed.
       */
      void onAccountChange(DbxAccount acct);
   }

   /**
    * @return The user id associated with this account.
    */
   public String getUserId() {
      return mUserId;
   }

   /**
    * @return The configuration associated with this account.
    */
   DbxConfig getConfig() {
      return mConfig.publicConfig;
   }

   DbxToken getToken() {
      return mUserToken;
   }

   CoreLogger getLogger() {
      return mLog;
   }

   /**
    * @return True if the account is still linked to Dropbox.
    */
   public synchronized boolean isLinked() {
      return mIsLinked;
   }

   CoreAccountManager getCoreAccountManager() {
      return mAcctMgr;
   }

   NativeApp getNativeApp() {
      return mApp;
   }

   /**
    * Account info includes the user's name and other account info. If there's
    * an account change (like rename), you will be notified through the
    * {@link Listener} mechanism.
    * <p>
    * Returns the cached account info. If the account is linked and no info has
    * been fetched yet, or the last fetch is older than
    * {@link #MIN_MILLIS_BETWEEN_ACCT_INFO_FETCHES}, a background refresh is
    * scheduled.
    * </p>
    * <p>
    * Account info can be null very early during the account creation process
    * (soon after link).
    * </p>
    * 
    * @return AccountInfo or null if not yet filled in.
    */
   public synchronized DbxAccountInfo getAccountInfo() {
      // Never queues a refresh while one is pending or after unlink; returns the cached value
      // either way.
      if (!mInfoFetchScheduled && mIsLinked) {
         // if we haven't gotten account info in awhile, or
         // if we've never gotten account info, it might time to ask for updated values.

         final long msSinceLastSuccess = SystemClock.elapsedRealtime()
             - mLastInfoFetchMillis;

         // Example: last success at 100,000 ms. At 114,999 ms the gap is 14,999, so no refresh; at
         // 115,000 ms a refresh is queued.
         if (null == mAccountInfo
             || MIN_MILLIS_BETWEEN_ACCT_INFO_FETCHES <= msSinceLastSuccess) {
            CoreBackgroundProcessor.getInstance().updateAccountInfo(this);
            mInfoFetchScheduled = true;
         }
      }
      return mAccountInfo;
   }

   /**
    * One client per factory key, created lazily and cached. Throws Unauthorized once the account
    * is unlinked.
    */
   synchronized <T extends CoreClient> T getClient(CoreClient.Factory<T> f)
          throws DbxException.Unauthorized {
      checkLinked();

      String key = f.key();
      // The cast relies on each factory key only ever mapping to that factory's client type.
      T rval = (T) mClients.get(key);
      if (null == rval) {
         try {
            // All clients operate in per-account cache directories.
            File cacheDir = new File(mAcctMgr.getCacheDir(), mUserId + f.getCacheDirSuffix());
            // Each client type gets its own directory under the manager's cache dir, named userId
            // plus the factory suffix.
            CoreFileUtil.prepCacheDirectory(cacheDir);

            rval = f.create(this, mApp, cacheDir);
            // Cached only after create succeeds, so a failed creation is attempted again on the
            // next call.
            mClients.put(key, rval);
         }
         catch (NativeException e) {
            throw mLog.logAndThrow(TAG, new RuntimeException("Client initialization failed: " + e.getMessage(), e));
         }
      }

      return rval;
   }

   /**
    * Shut down any existing clients with the given exception.
    */
   void shutDownClients(final NativeException deinitException) {
      List<CoreClient> clientsToShutdown = null;
      synchronized (this) {
         // Copied under the lock so shutDown runs without holding it. Later changes to mClients,
         // such as removals in onClientStopped, don't disturb the loop.
         clientsToShutdown = new ArrayList<CoreClient>(mClients.values());
      }

      for (final CoreClient c : clientsToShutdown) {
         c.shutDown(deinitException);
      }
   }

   /**
    * <p>
    * Unlinks this Dropbox account. Unlink should be called when the user
    * explicitly unlinks their account from the app.
    * </p>
    * 
    * @see #unlinkInitiatedByServer()
    * @see #isLinked()
    */
   public void unlink() {
      doUnlink(true);
   }

   /**
    * Should only be called by the sync API, to indicate server-initiated
    * unlink.
    */
   void unlinkInitiatedByServer() {
      doUnlink(false);
   }

   /**
    * Only the first unlink flips state and notifies listeners. Clients and the account manager are
    * still told on every call.
    */
   private void doUnlink(boolean isLocal) {
      // For callbacks.
      Iterator<DbxAccount.Listener> listeners = null;

      NativeException deinitException = null;
      synchronized (this) {
         if (mIsLinked) {
            mLog.i(TAG, "User " + mUserId + " unlinked ("
                + (isLocal ? "locally" : "remotely") + ").");
            mIsLinked = false;
            // Decides which message checkLinked and getNativeDeinitException use from now on.
            mIsUnlinkLocal = isLocal;

            // Grab any listeners for later notification and clear them out.
            listeners = mListeners.iterator();
            // A CopyOnWriteArraySet iterator is a snapshot, so the listeners taken above are still
            // notified after this clear.
            mListeners.clear();
         }

         // Use the native deinit exception as the client exception
         // for simplicity and consistency.
         deinitException = getNativeDeinitException();
      }

      // Clients get AccountUnlinked here because mIsLinked is already false.
      shutDownClients(deinitException);

      // Outside the lock.
      if (null != listeners)
         notifyListeners(listeners);

      // Should always try to unlink the account manager.
      mAcctMgr.onUnlink(this, isLocal);
   }

   /**
    * Cache data is deleted only when the client stops after unlink. A client stopped while linked
    * keeps its directory for reuse.
    */
   synchronized void onClientStopped(CoreClient c) {
      mClients.remove(c.getFactory().key());

      // Immediately wipe out the client's cache directory since
      // we'll never use the data there again.
      if (!mIsLinked) {
         CoreFileUtil.recursiveDelete(c.getCacheDir());
      }
   }

   /**
    * Add a listener for changes to this account while its linked. Silently
    * ignored if already present or unlinked.
    * 
    * @param l
    *           The listener to add.
    */
   public synchronized void addListener(DbxAccount.Listener l) {
      // Listeners added after unlink are dropped, since the set was already cleared and will never
      // be notified again.
      if (mIsLinked && null != l)
         mListeners.add(l);
   }

   /**
    * Remove a listener for this account. Silently ignored if not present.
    * 
    * @param l
    *           The listener to remove.
    */
   public synchronized void removeListener(DbxAccount.Listener l) {
      // After unlink the set is already empty, so ignoring removals loses nothing.
      if (mIsLinked && null != l)
         mListeners.remove(l);
   }

   /**
    * The snapshot iterator is consumed later, on the user-callback thread.
    */
   private void notifyListeners(final Iterator<DbxAccount.Listener> listeners) {

      CoreAndroidUtil.postUserCallback(new Runnable() {
         @Override
         public void run() {
            while (listeners.hasNext()) {
               DbxAccount.Listener listener = listeners.next();
               listener.onAccountChange(DbxAccount.this);
            }
         }
      });
   }

   /**
    * Returns true when done, or false when the caller should try again. That happens only while
    * linked and no info has ever been fetched.
    */
   boolean updateAccountInfo() {
      DbxAccountInfo info = null;
      try {
         // The native fetch runs outside the lock so getAccountInfo callers don't wait on it.
         info = mApp.getAccountInfo();
      }
      catch (NativeException e) {
         // log only; a retry may be requested below.
         mLog.w(TAG, "Failed to update account info.", e);
      }

      // for callbacks.
      Iterator<DbxAccount.Listener> listeners = null;

      boolean shouldRetry = false;
      synchronized (this) {
         if (null != info) {
            // Only a successful fetch resets the staleness clock.
            mLastInfoFetchMillis = SystemClock.elapsedRealtime();

            // Listeners are notified only when the info actually differs.
            if (null == mAccountInfo || !mAccountInfo.equals(info)) {
               mAccountInfo = info;
               listeners = mListeners.iterator();
            }
         }
         else {
            // we failed to get account info. retry only if we're
            // still linked and have never gotten any.
            shouldRetry = mIsLinked && (null == mAccountInfo);
         }
      }

      // outside the lock.
      if (null != listeners) {
         // The account manager learns of new info before account listeners are posted.
         mAcctMgr.onNewAccountInfo(this);
         notifyListeners(listeners);
      }

      // we're possibly trying again, so don't allow future refreshes yet.
      synchronized (this) {
         // Leaving the flag set during a retry blocks getAccountInfo from queuing a duplicate
         // fetch.
         mInfoFetchScheduled = shouldRetry;
         return !shouldRetry;
      }
   }

   synchronized JSONObject toJSON() {
      try {
         JSONObject json = new JSONObject();
         json.put(JSON_USER_ID, mUserId);
         json.put(JSON_USER_TOKEN, mUserToken.serialize());
         json.put(JSON_IS_LINKED, mIsLinked);
         // Putting null removes the key, so an account without info is stored with no accountInfo
         // entry.
         json.put(JSON_ACCT_INFO, null == mAccountInfo ? null
             : mAccountInfo.toJSON());

         return json;
      }
      catch (JSONException e) {
         throw mLog.logAndThrow(TAG, new RuntimeException("Bug in JSON generation.", e));
      }
   }

   static DbxAccount fromJSON(CoreAccountManager acctMgr, CoreConfig config,
       JSONObject json) throws JSONException, NativeException {
      try {
         JSONObject jsonAcctInfo = json.optJSONObject(JSON_ACCT_INFO);
         DbxAccountInfo acctInfo = null;
         // Stored info lacking a userName is treated as absent rather than failing the whole load.
         if (jsonAcctInfo != null
             && jsonAcctInfo.opt(DbxAccountInfo.JSON_USER_NAME) != null) {
            acctInfo = DbxAccountInfo.fromJSON(jsonAcctInfo);
         }
         // Building the account also initializes its native environment, so NativeException can
         // escape here.
         return new DbxAccount(acctMgr, config, json.getString(JSON_USER_ID),
             DbxToken.parse(json.getString(JSON_USER_TOKEN)), acctInfo,
             json.getBoolean(JSON_IS_LINKED));
      }
      catch (DbxToken.FormatException e) {
         // Bad tokens are reported as JSONException so callers handle one kind of error for
         // corrupt stored data. initCause keeps the original.
         JSONException newe = new JSONException("Bad token format: " + e.getMessage());
         newe.initCause(e);
         throw newe;
      }
   }

   private synchronized void checkLinked() throws DbxException.Unauthorized {
      if (!mIsLinked)
         throw new DbxException.Unauthorized((mIsUnlinkLocal) ? "Account unlinked."
             : "Account unlinked from server.");
   }

   private synchronized NativeException getNativeDeinitException() {
      // Deinitialized while still linked, AccountUnlinked afterwards, with the local or server
      // reason.
      return (mIsLinked) ? new NativeException.Deinitialized("DbxAccount",
          "Deinitialized") : new NativeException.AccountUnlinked("DbxAccount",
          (mIsUnlinkLocal) ? "Account unlinked." : "Account unlinked by server.");
   }

   private synchronized void setNetworkStatus(boolean isOnline) {
      try {
         // Failures are only logged; the next status change will try again.
         mEnv.setOnline(isOnline);
      }
      catch (NativeException e) {
         mLog.w(TAG, "Failed to set network status: " + e);
      }
   }

   // Keys for JSON serialization.
   private static final String JSON_USER_ID = "userId";
   /**
    * These keys define the stored format. Renaming them makes previously saved accounts
    * unreadable.
    */
   private static final String JSON_USER_TOKEN = "userToken";
   private static final String JSON_IS_LINKED = "isLinked";
   private static final String JSON_ACCT_INFO = "accountInfo";
}
