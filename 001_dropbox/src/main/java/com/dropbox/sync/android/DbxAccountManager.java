package com.dropbox.sync.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dropbox.client2.android.AuthActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Use a DbxAccountManager to manage the account state of your app.
 * </p>
 * <p>
 * Call {@link #getInstance} to get a global instance of DbxAccountManager.
 * </p>
 * <p>
 * Your app can link one Dropbox account at a time. {@link #startLink} throws
 * a {@link MultipleAccountsException} if an account is already linked, so the
 * existing account must be unlinked first.
 * </p>
 * <p>
 * To link a Dropbox account to your app, call {@link DbxAccountManager#startLink}.
 * </p>
 * 
 * <pre>
 * // Attempt to get account immediately...
 * DbxAccount account = mDbxAcctMgr.getLinkedAccount();
 * if (null != account) {
 *     // Stay up to date on the account state.
 *     account.addListener(mAcctListener);
 *     // If we already have the account info, go ahead and update UI... 
 * } else {
 *    // Otherwise we'll wait for user to make the link with Dropbox.
 *    mDbxAcctMgr.startLink((Activity) this, REQUEST_LINK_TO_DBX);
 * }
 * </pre>
 */
public class DbxAccountManager {

   // logging
   private static final String TAG = DbxAccountManager.class.getName();

   /**
    * Indicates the version of Dropbox SyncKit that your app is using.
    */
   public static final String SDK_VERSION_NAME = "2.0.3";

   /**
    * Stored accounts live in this preferences file; changing the name loses them.
    */
   private static final String SHARED_PREFS_NAME = "dropbox-credentials";

   // Guards sInstance.
   private static final Object sInitializeLock = new Object();
   /**
    * Read and written only while holding sInitializeLock.
    */
   private static DbxAccountManager sInstance = null;

   private final CoreLogger mLog;
   private final CoreAccountManager mAcctMgr;
   /**
    * Maps each public listener to its core wrapper, so removeListener can unregister the same
    * wrapper object.
    */
   private final Map<AccountListener, CoreAccountManager.AccountListener> mListeners = new HashMap<AccountListener, CoreAccountManager.AccountListener>();

   /**
    * Gets the global instance of DbxAccountManager.
    * <p>
    * The first call creates the instance. Later calls must pass the same
    * configuration, otherwise a {@link ConfigurationMismatchException} is
    * thrown.
    * </p>
    * 
    * @param applicationContext
    *           The current application context.
    * @param appKey
    *           Your app's Dropbox Developer Console app key.
    * @param appSecret
    *           Your app's Dropbox Developer Console app secret.
    * @return The one-and-only singleton instance for your app.
    */
   public static DbxAccountManager getInstance(
          Context applicationContext, String appKey, String appSecret) {
      SharedPreferences prefs = applicationContext.getSharedPreferences(
              SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      CoreAccountManager.AccountStorageProvider acctStorage =
              new CoreAccountManager.SharedPreferencesAccountStorage(prefs, CoreLogger.getGlobal());
      return getInstance(
              applicationContext, new DbxConfig(appKey, appSecret), CoreConfig.Hosts.DEFAULT, acctStorage);
   }

   // Allows the hosts and account storage to be supplied by the caller.
   static DbxAccountManager getInstance(
          Context applicationContext,
          DbxConfig config,
          CoreConfig.Hosts hosts,
          CoreAccountManager.AccountStorageProvider acctStorage) {
      if (null == applicationContext)
         throw new NullPointerException("applicationContext shouldn't be null.");
      if (null == config)
         throw new NullPointerException("config shouldn't be null.");

      // Validates the app's manifest and builds the config strings.
      AppConfigStrings appStrings = validateAppContext(applicationContext, config);

      // Manifest validation and config building run on every call, before the lock, so a bad
      // manifest fails even when an instance exists.
      CoreConfig coreConfig = new CoreConfig(config, hosts,
              appStrings.userAgent, appStrings.appVersion, appStrings.deviceId);

      synchronized (sInitializeLock) {
         if (null == sInstance) {
            sInstance = new DbxAccountManager(new CoreAccountManager(
                    applicationContext, coreConfig, acctStorage));
         }
         else if (!config.equals(sInstance.mAcctMgr.getConfig())) {
            // Only the DbxConfig is compared. Hosts and account storage passed on later calls are
            // ignored in favor of the first ones.
            throw new ConfigurationMismatchException(
                "Dropbox.ensureInitialized called with different configuration.");
         }

         return sInstance;
      }
   }

   private DbxAccountManager(CoreAccountManager acctMgr) {
      mLog = CoreLogger.getGlobal();
      mAcctMgr = acctMgr;

      CoreConfig cc = mAcctMgr.getCoreConfig();
      mLog.i(TAG, "Dropbox initialized for application: " + cc.publicConfig.appKey
          + " (" + cc.userAgent + ")");
   }

   /**
    * @exception IllegalStateException
    *               if the core library hasn't been initialized.
    */
   static DbxAccountManager getInstance() {
      // The no-argument form never creates the instance; one of the public getInstance overloads
      // must run first.
      synchronized (sInitializeLock) {
         if (null == sInstance)
            throw new IllegalStateException("Dropbox isn't initialized.");
         return sInstance;
      }
   }

   static boolean hasInstance() {
      synchronized (sInitializeLock) {
         return null != sInstance;
      }
   }

   /**
    * Returns the account manager, throwing if an account is already linked.
    */
   private CoreAccountManager getSingleAccountManagerOrThrow() {
      // Throws MultipleAccountsException, an IllegalStateException, whenever any account is
      // linked.
      CoreAccountManager mgr = getAccountManager();
      if (mgr.hasLinkedAccount())
         throw new MultipleAccountsException(
                 "Can't start link when an account is already linked.  Unlink first.");

      return mgr;
   }

   /**
    * <p>
    * Start the process of asking the user for OAuth credentials.
    * </p>
    * <p>
    * This (single-account) overload will throw an exception if there is already
    * a linked account on this device.
    * </p>
    * 
    * @param activity
    *           The {@link Activity} that starts the link process.
    * @param callbackRequestCode
    *           This code will be returned in {@code onActivityResult()} when
    *           the link step has finished.
    */
   public void startLink(Activity activity, int callbackRequestCode) {
      CoreAccountManager mgr = getSingleAccountManagerOrThrow();
      mgr.startLink(activity, callbackRequestCode);
   }

   /**
    * Alternate form for calling from a {@link Fragment}.
    * 
    * @param fragment
    *           The {@link Fragment} to start the activity for result.
    * @param callbackRequestCode
    *           This code will be returned in {@code onActivityResult()} when
    *           the link step has finished.
    * @see {@link DbxAccountManager#startLink}
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public void startLink(Fragment fragment, int callbackRequestCode) {
      CoreAccountManager mgr = getSingleAccountManagerOrThrow();
      mgr.startLink(fragment, callbackRequestCode);
   }

   /**
    * Alternate form for calling from a support library Fragment.
    * 
    * @param fragment
    *           The Fragment to start the activity for result.
    * @param callbackRequestCode
    *           This code will be returned in {@code onActivityResult()} when
    *           the link step has finished.
    * @see {@link DbxAccountManager#startLink}
    */
   public void startLink(
          android.support.v4.app.Fragment fragment, int callbackRequestCode) {
      CoreAccountManager mgr = getSingleAccountManagerOrThrow();
      mgr.startLink(fragment, callbackRequestCode);
   }

   /**
    * Unlinks all linked accounts from this device.
    */
   public void unlink() {
      getAccountManager().unlinkAll();
   }

   /**
    * @return True if there is a linked account on this device.
    */
   public boolean hasLinkedAccount() {
      return getAccountManager().hasLinkedAccount();
   }

   /**
    * @return The linked account or null if none exists.
    */
   public DbxAccount getLinkedAccount() {
      try {
         // Null means nothing is linked. More than one linked account is logged and rethrown as a
         // RuntimeException.
         return getAccountManager().getSingleLinkedAccount();
      }
      catch (MultipleAccountsException e) {
         throw mLog.logAndThrow(TAG, new RuntimeException("More than one account linked.", e));
      }
   }

   CoreAccountManager getAccountManager() {
      return mAcctMgr;
   }

   /**
    * Listener for account operations.
    */
   public interface AccountListener {
      /**
       * Called when the link state of the account changes.
       * 
       * @param acctMgr
       *           Account Manager that has received the change.
       * @param account
       *           Account whose link state changed.
       */
      void onLinkedAccountChange(DbxAccountManager acctMgr, DbxAccount account);
   }

   /**
    * Add an account listener for account link changes. Calls the listener for
    * changes until the listener is removed.
    * 
    * @param l
    *           Listener to receive account events.
    */
   public synchronized void addListener(AccountListener l) {
      // Null and duplicate listeners are ignored. The wrapper adds this manager as the first
      // callback argument.
      if (null != l && !mListeners.containsKey(l)) {
         final AccountListener dbxListener = l;

         CoreAccountManager.AccountListener mgrListener =
                 new CoreAccountManager.AccountListener() {
                    @Override
                    public void onLinkedAccountChange(DbxAccount acct) {
                       dbxListener.onLinkedAccountChange(DbxAccountManager.this, acct);
                    }
                 };
         // Registered with the core manager before being recorded, so removeListener only sees
         // wrappers that were added there.
         mAcctMgr.addListener(mgrListener);

         mListeners.put(dbxListener, mgrListener);
      }
   }

   /**
    * Remove an account listener.
    * 
    * @param l
    *           Listener previously added to this account manager.
    */
   public synchronized void removeListener(AccountListener l) {
      if (null != l) {
         CoreAccountManager.AccountListener mgrListener = mListeners.get(l);
         // Listeners never added, or already removed, are ignored.
         if (null != mgrListener) {
            mAcctMgr.removeListener(mgrListener);
            mListeners.remove(l);
         }
      }
   }

   /**
    * Thrown when multiple account usage is detected on a single account API (for
    * example, when trying to link Dropbox when an account is already linked).
    */
   public static class MultipleAccountsException extends IllegalStateException {
      public static final long serialVersionUID = 1;

      MultipleAccountsException(String message) {
         super(message);
      }
   }

   /**
    * Thrown when a global instance of {@link DbxAccountManager} is requested with
    * a different configuration than earlier uses.
    */
   public static class ConfigurationMismatchException extends
       IllegalArgumentException {
      public static final long serialVersionUID = 1;

      ConfigurationMismatchException(String message) {
         super(message);
      }
   }

   private static class AppConfigStrings {
      private final String userAgent;
      private final String appVersion;
      private final String deviceId;

      AppConfigStrings(String userAgent, String appVersion, String deviceId) {
         this.userAgent = userAgent;
         this.appVersion = appVersion;
         this.deviceId = deviceId;
      }
   }

   private static AppConfigStrings validateAppContext(Context appContext, DbxConfig config) {
      if (null == appContext)
         throw new IllegalArgumentException("The provided context is null.");

      // Only an application context passes. An Activity or Service context returns a different
      // object here.
      Context testContext = appContext.getApplicationContext();
      if (testContext != appContext) {
         throw new IllegalArgumentException(
                 "The provided context isn't an application context.");
      }

      // Test for the appropriate application attributes.
      PackageInfo pi = null;

      try {
         PackageManager pm = appContext.getPackageManager();
         CoreAssert.isTrue(null != pm);

         // These flags fill pi.activities, pi.services and pi.requestedPermissions for the checks
         // below. Any of them may still be null.
         pi = pm.getPackageInfo(appContext.getPackageName(),
                 PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                         | PackageManager.GET_PERMISSIONS);
         CoreAssert.isTrue(null != pi);
      }
      catch (PackageManager.NameNotFoundException e) {
         throw CoreLogger.getGlobal().logAndThrow(TAG,
                 new RuntimeException("Unable to get package info for app package.", e));
      }

      Set<String> requiredActivities = new HashSet<String>();
      // The auth activities are required only when validateApplicationDAuthConfig is set;
      // otherwise the set starts empty.
      if (config.validateApplicationDAuthConfig) {
         requiredActivities.add(DbxAuthActivity.class.getName());
         requiredActivities.add(AuthActivity.class.getName());
      }
      if (null != pi.activities) {
         // Each declared name is struck off. Whatever remains is missing from the manifest and is
         // listed in the error.
         for (ActivityInfo info : pi.activities) {
            if (null != info && null != info.name) {
               requiredActivities.remove(info.name);
            }
         }
      }
      if (!requiredActivities.isEmpty()) {
         throw new IllegalStateException(
                 "Required Sync API Activity isn't included in application manifest: "
                         + TextUtils.join(", ", requiredActivities));
      }

      Set<String> requiredServices = new HashSet<String>();
      // The sync service is required whatever the config says.
      requiredServices.add(DbxSyncService.class.getName());
      if (null != pi.services) {
         for (ServiceInfo info : pi.services) {
            if (null != info && null != info.name) {
               requiredServices.remove(info.name);
            }
         }
      }
      if (!requiredServices.isEmpty()) {
         throw new IllegalStateException(
                 "Required Sync API Service isn't included in application manifest: "
                         + TextUtils.join(", ", requiredServices));
      }

      Set<String> requiredPermissions = new HashSet<String>();
      // Both permissions must be requested; each missing one is named in the error.
      requiredPermissions.add(Manifest.permission.INTERNET);
      requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
      if (null != pi.requestedPermissions) {
         for (String perm : pi.requestedPermissions) {
            if (null != perm) {
               requiredPermissions.remove(perm);
            }
         }
      }
      if (!requiredPermissions.isEmpty()) {
         throw new IllegalStateException(
                 "Required Sync API permission isn't requested in application manifest: "
                         + TextUtils.join(", ", requiredPermissions));
      }

      // If we're able to auth via the API, let's make sure the dauth scheme
      // matches up.
      if (config.validateApplicationDAuthConfig) {
         AuthActivity.checkAppBeforeAuth(appContext, config.appKey, false);
      }

      // Everything appears ok, so let's generate some config strings.
      final String locale = Locale.getDefault().toString();
      // Example: package com.example.app with versionCode 12 gives "com.example.app/12
      // DropboxSync/2.0.3 (Android; …; MANUFACTURER MODEL ABI; en_US)".
      StringBuilder sbUserAgent = new StringBuilder();
      sbUserAgent.append(appContext.getPackageName()).append('/')
              .append(pi.versionCode);
      sbUserAgent.append(' ').append("DropboxSync/").append(SDK_VERSION_NAME);
      sbUserAgent.append(" (Android; ").append(CoreAndroidUtil.getSystemVersion()).append("; ")
              .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" ")
              .append(Build.CPU_ABI).append("; ").append(locale)
              .append(")");
      StringBuilder sbAppVersion = new StringBuilder();
      // Example: versionCode 12 gives "12 Dropbox-Sync-Sdk-Android/2.0.3".
      sbAppVersion.append(pi.versionCode).append(' ');
      sbAppVersion.append("Dropbox-Sync-Sdk-Android/").append(SDK_VERSION_NAME);

      return new AppConfigStrings(sbUserAgent.toString(), sbAppVersion.toString(),
              CoreAndroidUtil.getDeviceId(appContext));
   }
}
