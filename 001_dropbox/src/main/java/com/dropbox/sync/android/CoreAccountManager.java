/*
 * Keeps the accounts linked for one app key, stores them, and tells listeners when an account is
 * linked or unlinked. The constructor prepares a cache directory for the app key and empties the
 * native temp directory. It then sets up the global logger and background processor, loads stored
 * accounts, rewrites storage, and queues server notices for accounts unlinked only on the device.
 * Linking starts from an activity or fragment through an auth activity, and completes in
 * addLinkedAcct. Both account collections are guarded by this object's lock, and storage is
 * rewritten after each change. Unlink work and listener callbacks run outside the lock, with
 * callbacks posted to the main thread.
 */
package com.dropbox.sync.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

class CoreAccountManager
{
    private static final String TAG = CoreAccountManager.class.getName();

    private static final String CACHE_SUBDIR_NAME = "DropboxSyncCache";
    private static final String LOG_SUBDIR_NAME = "logs";
    private static final String TEMP_SUBDIR_NAME = "Temp";

    // Only one linked account is kept at a time.
    private static final boolean SINGLE_ACCOUNT_MODE = true;

    private final Context mAppContext;
    private final CoreConfig mConfig;
    private final DbxToken mAppToken;

    private final File mCacheDir;
    private final NativeLib mNativeLib;
    /**
     * Holds the global logger as it stood when the field was set; the constructor reassigns it
     * after CoreLogger.globalInitialize, so prepCacheDir logs through the earlier instance.
     */
    private CoreLogger mLog = CoreLogger.getGlobal();

    private final AccountStorageProvider mAcctStorage;

    /**
     * Keyed by user ID; with SINGLE_ACCOUNT_MODE, addLinkedAcct and loadAccounts keep it to at
     * most one entry.
     */
    private final Map<String, DbxAccount> mLinkedAccounts;
    /**
     * Accounts unlinked on the device whose server notice is not yet confirmed; they are saved
     * with the linked ones so the notice is queued again at the next construction.
     */
    private final Set<DbxAccount> mLocallyUnlinkedAccounts;

    /**
     * Copy-on-write, so an iterator taken under the lock can be walked later on the main thread
     * without seeing later adds or removes.
     */
    private final CopyOnWriteArraySet<AccountListener> mAcctListeners;

    CoreAccountManager(Context applicationContext, CoreConfig config, AccountStorageProvider acctStorage)
    {
        mAppContext = applicationContext;
        mConfig = config;
        mAppToken = new DbxToken(config.publicConfig.appKey, config.publicConfig.appSecret);

        File globalCacheRoot = applicationContext.getDir(CACHE_SUBDIR_NAME, Context.MODE_PRIVATE);
        // prepCacheDir deletes every entry under the root except the directory named after the app
        // key, so data kept for any other key is dropped.
        mCacheDir = prepCacheDir(globalCacheRoot, config.publicConfig.appKey);

        // The temp directory sits inside the per-key cache directory and is emptied on every
        // construction.
        mNativeLib = initNativeLib(new File(mCacheDir, TEMP_SUBDIR_NAME));
        mLinkedAccounts = new HashMap<String, DbxAccount>();
        mLocallyUnlinkedAccounts = new HashSet<DbxAccount>();
        mAcctListeners = new CopyOnWriteArraySet<AccountListener>();

        mAcctStorage = acctStorage;

        /*
         * Initialize singleton classes.
         */

        // Initialize CoreLogger before the CoreBackgroundProcessor is set up.
        CoreLogger.globalInitialize(applicationContext, config, getLoggingDir());
        // Re-read after globalInitialize so the rest of this instance logs through the initialized
        // logger.
        mLog = CoreLogger.getGlobal();
        CoreBackgroundProcessor.getInstance().setContext(applicationContext);

        // Provide the SecureRandom instance used by the AuthActivity.
        AuthActivity.setSecurityProvider(new AuthActivity.SecurityProvider() {
            public SecureRandom getSecureRandom()
            {
                return CoreSecurity.getSecureRandom();
            }
        });

        loadAccounts();
        // Saving right after loading rewrites storage with only the accepted accounts: duplicates,
        // extras and malformed entries are dropped, and an entry stored under another app key is
        // replaced by an empty list under the current key.
        saveAccounts();

        // Runs after the save so the queued accounts match what was just written.
        scheduleLocallyUnlinkedAccounts();
    }

    private NativeLib initNativeLib(File tempDir)
    {
        // Deleted and then recreated, so nothing left in the temp directory by an earlier run
        // reaches the native library.
        CoreFileUtil.recursiveDelete(tempDir);
        CoreFileUtil.prepCacheDirectory(tempDir);

        NativeLib nl = NativeLib.getInstance();
        try {
            nl.setTempDir(tempDir);
        } catch (NativeException e) {
            // A failure to set the temp directory is logged and becomes a RuntimeException, which
            // fails construction.
            throw mLog.logAndThrow(TAG,
                                   new RuntimeException("Failed to set temp dir.",
                                                        e));
        }
        return nl;
    }

    /**
     * @return
     *     The configuration instance for this API.
     */
    public DbxConfig getConfig()
    {
        return mConfig.publicConfig;
    }

    CoreConfig getCoreConfig()
    {
        return mConfig;
    }

    /**
     * @return
     *     The cache directory to use for storing sync data.
     */
    File getCacheDir()
    {
        return mCacheDir;
    }

    /**
     * @return
     *     The directory within which the API will store logs.
     */
    File getLoggingDir()
    {
        return new File(mCacheDir, LOG_SUBDIR_NAME);
    }

    /**
     * @return
     *     The {@link Context} instance for the application that constructed
     *     this API instance.
     */
    Context getAppContext()
    {
        return mAppContext;
    }

    /**
     * @return
     *     The native library reference to use for API calls.
     */
    NativeLib getNativeLib()
    {
        return mNativeLib;
    }

    public void startLink(Activity fromActivity, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        // If the check fails the method returns without starting anything, so no result arrives
        // for this requestCode.
        if (!AuthActivity.checkAppBeforeAuth(fromActivity, mConfig.publicConfig.appKey, false)) {
            return;
        }

        // Kick off the 'DbxAuthActivity' to link the user's account.
        Intent intent = DbxAuthActivity.makeIntent(fromActivity, mConfig);
        // The auth result comes back to fromActivity's onActivityResult with this requestCode.
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startLink(Fragment fromFragment, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");
        // The helper does the same check, but starts the activity from the fragment, so the result
        // is delivered to the fragment.
        Api11FragmentLinkHelper.startLink(fromFragment, requestCode, mConfig);
    }

    public void startLink(android.support.v4.app.Fragment fromFragment, int requestCode)
    {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");
        SupportV4FragmentLinkHelper.startLink(fromFragment, requestCode, mConfig);
    }

    public void unlinkAll()
    {
        Set<DbxAccount> accts = null;

        synchronized (this) {
            // The accounts are copied, the map is cleared and storage is saved under the lock;
            // unlink then runs on the copy after the lock is released.
            accts = new HashSet<DbxAccount>(mLinkedAccounts.values());
            mLinkedAccounts.clear();
            saveAccounts();
        }

        for (DbxAccount acct : accts) acct.unlink();
    }

    /*
     * Manages linked accounts.
     */

    void addLinkedAcct(String userId, DbxToken userToken)
    {
        DbxAccount newLinked = null;
        try {
            // The account is built before the lock is taken, so the native setup does not run
            // while the lock is held.
            newLinked = new DbxAccount(this, mConfig, userId, userToken, null, true);
        } catch (NativeException e) {
            throw mLog.logAndThrow(TAG,
                                   new RuntimeException("Failed to set up newly linked user account.",
                                                        e));
        }

        boolean shouldLink = true;
        Iterator<AccountListener> listeners = null;

        synchronized (this) {
            // Example: with account A linked, a link that completes for B leaves A in place; B is
            // not stored, is unlinked below, and no listener is notified.
            if (SINGLE_ACCOUNT_MODE) {
                if (!mLinkedAccounts.isEmpty()) {
                    CoreAssert.isTrue(1 == mLinkedAccounts.size());
                    DbxAccount alreadyLinked = mLinkedAccounts.values().iterator().next();

                    mLog.w(TAG, "Extra link completed for ID " + userId +
                            " when an account is already linked for ID " +
                            alreadyLinked.getUserId() + ".  Unlinking new account.");

                    shouldLink = false;
                }
            }

            if (shouldLink) {
                mLinkedAccounts.put(userId, newLinked);
                saveAccounts();
                // Listeners are snapshotted while the lock is held, so the set notified matches
                // the moment of the change.
                listeners = snapshotListeners();
            }
        }

        // A rejected account is unlinked only after the lock is released.
        if (!shouldLink) newLinked.unlink();

        // listeners stays null when the link was rejected, so only a stored account triggers a
        // callback.
        if (null != listeners) notifyListeners(listeners, newLinked);
    }

    /*
     * Public Account API.
     */

    public synchronized DbxAccount getSingleLinkedAccount()
    {
        // Returns null when nothing is linked, the sole account when there is exactly one, and
        // throws MultipleAccountsException otherwise.
        if (mLinkedAccounts.isEmpty()) return null;

        if (1 == mLinkedAccounts.size()) {
            return mLinkedAccounts.values().iterator().next();
        }

        throw new DbxAccountManager.MultipleAccountsException("There are multiple linked Dropbox accounts.  " +
                                                              "Use CoreAccountManager to select one.");
    }

    public synchronized boolean hasLinkedAccount()
    {
        return !mLinkedAccounts.isEmpty();
    }

    void onUnlink(DbxAccount acct, boolean isLocal)
    {
        // Precondition: the account must already report itself as not linked.
        CoreAssert.isTrue(!acct.isLinked());

        Iterator<AccountListener> listeners = null;
        synchronized (this) {
            mLinkedAccounts.remove(acct.getUserId());
            listeners = snapshotListeners();

            // A local unlink keeps the account in the saved set until the server confirms, so the
            // notice survives a restart.
            if (isLocal) mLocallyUnlinkedAccounts.add(acct);

            saveAccounts();
        }

        notifyListeners(listeners, acct);

        // A local unlink hands the account to the background processor to tell the server, and
        // deinitialization waits for onServerNotifiedOfUnlink; any other unlink deinitializes at
        // once.
        if (isLocal) {
            CoreBackgroundProcessor.getInstance().notifyServerOfLocalUnlink(acct);
        } else {
            acct.deinitialize();
        }
    }

    void onServerNotifiedOfUnlink(DbxAccount acct)
    {
        synchronized (this) {
            // Removing an account that is not in the set does nothing, so the save and
            // deinitialize still run.
            mLocallyUnlinkedAccounts.remove(acct);
            saveAccounts();
        }

        acct.deinitialize();
    }

    void onNewAccountInfo(DbxAccount acct)
    {
        // Storage is rebuilt from the account objects, so whatever toJSON now returns for this
        // account is written.
        saveAccounts();
    }

    public void addListener(AccountListener l)
    {
        // Null is ignored, and adding a listener that is already present has no effect because the
        // collection is a set.
        if (null != l) mAcctListeners.add(l);
    }

    public void removeListener(AccountListener l)
    {
        if (null != l) mAcctListeners.remove(l);
    }

    private File prepCacheDir(File cacheRoot, String appSubdir)
    {
        CoreFileUtil.prepCacheDirectory(cacheRoot);
        // Example: with entries "K1/" and "K2/" under the root and app key K2, "K1/" is deleted; a
        // plain file named K2 would also be deleted, since only a directory is kept.
        for (File f : cacheRoot.listFiles()) {
            if (!f.getName().equals(appSubdir) ||
                !f.isDirectory()) {
                CoreFileUtil.recursiveDelete(f);
            }
        }

        File appCacheDir = new File(cacheRoot, appSubdir);
        CoreFileUtil.prepCacheDirectory(appCacheDir);
        // The logs subdirectory is created here so it exists before the logger is initialized with
        // getLoggingDir.
        CoreFileUtil.prepCacheDirectory(new File(appCacheDir, LOG_SUBDIR_NAME));
        mLog.i(TAG, "Prepared cache dir '" + appCacheDir + "'.");

        return appCacheDir;
    }

    /**
     * getAccounts returns the accounts stored for the given app key; setAccounts replaces the
     * whole stored set for that key.
     */
    interface AccountStorageProvider
    {
        public Collection<DbxAccount>
            getAccounts(String appKey, CoreAccountManager acctMgr, CoreConfig config);

        public void
            setAccounts(String appKey, Collection<DbxAccount> acctSet);
    }

    /**
     * Stores the app key and a JSON array of account objects as two string entries in the given
     * preferences.
     */
    static class SharedPreferencesAccountStorage
        implements AccountStorageProvider
    {
        private static final String PREFKEY_APPKEY = "app_key";
        private static final String PREFKEY_ACCOUNTS = "accounts";

        private final SharedPreferences mPrefs;
        private final CoreLogger mLog;

        public SharedPreferencesAccountStorage(SharedPreferences prefs, CoreLogger log)
        {
            mPrefs = prefs;
            mLog = log;
        }

        public Collection<DbxAccount> getAccounts(String appKey, CoreAccountManager acctMgr, CoreConfig config)
        {
            Collection<DbxAccount> accounts = new ArrayList<DbxAccount>();

            // Check if the app key has changed.  If so, we ignore any previously stored linked accounts.
            String persistentAppKey = mPrefs.getString(PREFKEY_APPKEY, null);
            // A missing or different stored key yields an empty list, so accounts stored under
            // another app key are never loaded; the constructor's save then overwrites them.
            if (null == persistentAppKey || !persistentAppKey.equals(appKey)) return accounts;

            String strAccounts = mPrefs.getString(PREFKEY_ACCOUNTS, null);
            if (null == strAccounts) return accounts;

            try {
                JSONArray jsonAccounts = new JSONArray(strAccounts);
                // Each element has its own try, so one malformed or failing entry is logged and
                // skipped while the rest load; if the whole string fails to parse, the list comes
                // back empty.
                for (int i = 0; i < jsonAccounts.length(); ++i) {
                    try {
                        DbxAccount acct = DbxAccount.fromJSON(acctMgr,
                                                              config,
                                                              jsonAccounts.getJSONObject(i));
                        accounts.add(acct);
                    } catch (JSONException e) {
                        mLog.e(TAG, "Ignoring malformed account in persistent linked accounts set: ", e);
                    } catch (NativeException e) {
                        mLog.e(TAG, "Ignoring persistent account with load error: ", e);
                    }
                }
            } catch (JSONException e) {
                mLog.e(TAG, "Error parsing persistent credentials: ", e);
            }

            return accounts;
        }

        public void setAccounts(String appKey, Collection<DbxAccount> accounts)
        {
            SharedPreferences.Editor ed = mPrefs.edit();
            // The preferences are cleared first, so only the app key and accounts entries remain
            // after the commit.
            ed.clear();
            ed.putString(PREFKEY_APPKEY, appKey);

            JSONArray jsonAccounts = new JSONArray();
            for (DbxAccount acct : accounts) {
                jsonAccounts.put(acct.toJSON());
            }
            ed.putString(PREFKEY_ACCOUNTS, jsonAccounts.toString());

            // commit writes the change to disk before returning.
            ed.commit();
        }
    }

    /**
     * Example: stored [A linked, A linked, B linked, C not linked] gives A in the linked map, the
     * second A and B deinitialized, and C in the locally unlinked set.
     */
    private void loadAccounts()
    {
        synchronized (this) {
            // Both collections are cleared first, so loading replaces the in-memory state instead
            // of merging with it.
            mLinkedAccounts.clear();
            mLocallyUnlinkedAccounts.clear();

            for (DbxAccount acct : mAcctStorage.getAccounts(mAppToken.key, this, mConfig)) {
                if (acct.isLinked()) {
                    if (mLinkedAccounts.containsKey(acct.getUserId())) {
                        // Don't allow linking the same account twice.
                        mLog.e(TAG, "Ignoring duplicate account in persistent linked accounts set for uid=" +
                               acct.getUserId() + ".");
                        acct.deinitialize();
                    } else if (SINGLE_ACCOUNT_MODE && !mLinkedAccounts.isEmpty()) {
                        mLog.e(TAG, "Single account mode ignoring extra account in persistent linked accounts set for uid=" +
                               acct.getUserId() + ".");
                        acct.deinitialize();
                    } else {
                        mLinkedAccounts.put(acct.getUserId(), acct);
                    }
                } else {
                    // Accounts that are not linked skip the duplicate and single-account checks.
                    mLocallyUnlinkedAccounts.add(acct);
                }
            }
        }
    }

    private void saveAccounts()
    {
        ArrayList<DbxAccount> accounts = new ArrayList<DbxAccount>();

        // The lock is reentrant, so callers that already hold it keep holding it through the
        // storage write below.
        synchronized (this) {
            accounts.addAll(mLinkedAccounts.values());
            accounts.addAll(mLocallyUnlinkedAccounts);
        }

        mAcctStorage.setAccounts(mAppToken.key, accounts);
    }

    private void scheduleLocallyUnlinkedAccounts()
    {
        Set<DbxAccount> accts = null;
        synchronized (this) {
            // Copied under the lock so that notifying the background processor happens without
            // holding it.
            accts = new HashSet<DbxAccount>(mLocallyUnlinkedAccounts);
        }

        for (DbxAccount acct : accts) {
            CoreBackgroundProcessor.getInstance().notifyServerOfLocalUnlink(acct);
        }
    }

    /**
     * Called on the main thread with the account that changed, both when an account is linked and
     * when one is unlinked.
     */
    public interface AccountListener
    {
        public void onLinkedAccountChange(DbxAccount account);
    }

    private Iterator<AccountListener> snapshotListeners()
    {
        // A CopyOnWriteArraySet iterator shows the set as it was when created and does not support
        // remove.
        return mAcctListeners.iterator();
    }

    private static void notifyListeners(final Iterator<AccountListener> postListeners,
                                        final DbxAccount postAccount)
    {
        // The snapshot is walked on the main thread, so a listener added or removed after the
        // change does not affect this round.
        Runnable cb = new Runnable() {
            public void run() {
                while (postListeners.hasNext()) {
                    AccountListener listener = postListeners.next();
                    listener.onLinkedAccountChange(postAccount);
                }
            }
        };

        CoreAndroidUtil.postUserCallback(cb);
    }

    private static class Api11FragmentLinkHelper {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static void startLink(Fragment fromFragment, int requestCode, CoreConfig config)
        {
            // The fragment's activity is used for the check and the intent, but the result returns
            // to the fragment.
            if (!AuthActivity.checkAppBeforeAuth(fromFragment.getActivity(), config.publicConfig.appKey, false)) {
                return;
            }

            // Kick off the 'DbxAuthActivity' to link the user's account.
            Intent intent = DbxAuthActivity.makeIntent(fromFragment.getActivity(), config);
            fromFragment.startActivityForResult(intent, requestCode);
        }
    }

    private static class SupportV4FragmentLinkHelper
    {
        public static void startLink(android.support.v4.app.Fragment fromFragment, int requestCode, CoreConfig config)
        {
            // Same as the platform helper, for support-library fragments.
            if (!AuthActivity.checkAppBeforeAuth(fromFragment.getActivity(), config.publicConfig.appKey, false)) {
                return;
            }

            // Kick off the 'DbxAuthActivity' to link the user's account.
            Intent intent = DbxAuthActivity.makeIntent(fromFragment.getActivity(), config);
            fromFragment.startActivityForResult(intent, requestCode);
        }
    }
}
