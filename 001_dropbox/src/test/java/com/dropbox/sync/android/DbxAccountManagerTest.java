package com.dropbox.sync.android;

import static com.dropbox.sync.android.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.dropbox.client2.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import stubs.server.ApiServer;
import stubs.server.Browser;

/** The account jobs: account manager, link, restore, account info, unlink. */
@RunWith(RobolectricTestRunner.class)
public class DbxAccountManagerTest {

    private static final int REQUEST_LINK = 7;

    private Application mApp;
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        TestAccounts.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mServer = ApiServer.shared();
    }

    /** An app screen that keeps what onActivityResult got. */
    public static class HostActivity extends FragmentActivity {
        final List<Object> results = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            results.add(requestCode);
            results.add(resultCode);
        }
    }

    public static class HostFragment extends android.app.Fragment {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode);
            results.add(resultCode);
        }
    }

    public static class HostSupportFragment extends android.support.v4.app.Fragment {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode);
            results.add(resultCode);
        }
    }

    /**
     * Runs the link that host started: DbxAuthActivity, AuthActivity, the user in the browser, back
     * to DbxAuthActivity, whose result goes back to host. A forged callback carries another state.
     */
    private static void completeLink(Activity host, boolean forged) {
        ShadowActivity shadowHost = shadowOf(host);
        ShadowActivity.IntentForResult started = shadowHost.getNextStartedActivityForResult();
        ActivityController<DbxAuthActivity> dbxAuth =
                Robolectric.buildActivity(DbxAuthActivity.class, started.intent).setup();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(dbxAuth.get()).getNextStartedActivity()).setup();
        Intent callback = Browser.signIn(auth.get());
        if (forged) {
            callback.setData(Uri.parse(callback.getDataString().replaceAll("state=[^&]*", "state=forged")));
        }
        auth.newIntent(callback);
        dbxAuth.pause().resume();
        assertTrue(dbxAuth.get().isFinishing());
        shadowHost.receiveResult(started.intent, shadowOf(dbxAuth.get()).getResultCode(),
                shadowOf(dbxAuth.get()).getResultIntent());
    }

    private void assertLinked(DbxAccountManager mgr, List<Object> results, List<DbxAccount> told) {
        assertEquals(List.of(REQUEST_LINK, Activity.RESULT_OK), results);
        assertTrue(mgr.hasLinkedAccount());
        assertEquals(mServer.uid, mgr.getLinkedAccount().getUserId());
        await(() -> told.contains(mgr.getLinkedAccount()));
    }

    private DbxAccountManager managerTelling(List<DbxAccount> told) {
        DbxAccountManager mgr = TestAccounts.manager(mApp);
        mgr.addListener((m, acct) -> told.add(acct));
        return mgr;
    }

    @Test
    public void linkFromActivity() {
        List<DbxAccount> told = new ArrayList<>();
        DbxAccountManager mgr = managerTelling(told);
        assertFalse(mgr.hasLinkedAccount());
        assertNull(mgr.getLinkedAccount());
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        mgr.startLink(host, REQUEST_LINK);
        completeLink(host, false);

        assertLinked(mgr, host.results, told);
        try {
            mgr.startLink(host, REQUEST_LINK);
            fail("a second link");
        } catch (DbxAccountManager.MultipleAccountsException e) {
            // One account at a time.
        }
    }

    @Test
    public void linkFromFragment() {
        List<DbxAccount> told = new ArrayList<>();
        DbxAccountManager mgr = managerTelling(told);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        host.getFragmentManager().beginTransaction().add(fragment, "link").commitNow();

        mgr.startLink(fragment, REQUEST_LINK);
        completeLink(host, false);

        assertLinked(mgr, fragment.results, told);
    }

    @Test
    public void linkWithForgedStateIsCanceled() {
        DbxAccountManager mgr = TestAccounts.manager(mApp);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        mgr.startLink(host, REQUEST_LINK);
        completeLink(host, true);

        assertEquals(List.of(REQUEST_LINK, Activity.RESULT_CANCELED), host.results);
        assertFalse(mgr.hasLinkedAccount());
    }

    @Test
    public void linkFromSupportFragment() {
        List<DbxAccount> told = new ArrayList<>();
        DbxAccountManager mgr = managerTelling(told);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostSupportFragment fragment = new HostSupportFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "link").commit();
        host.getSupportFragmentManager().executePendingTransactions();

        mgr.startLink(fragment, REQUEST_LINK);
        completeLink(host, false);

        assertLinked(mgr, fragment.results, told);
    }

    @Test
    public void getInstanceRefusesOtherContextsOtherConfigsAndIncompleteManifests() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            TestAccounts.manager(activity);
            fail("an activity context");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("application context"));
        }

        DbxAccountManager mgr = TestAccounts.manager(mApp);
        assertSame(mgr, TestAccounts.manager(mApp));
        try {
            DbxAccountManager.getInstance(mApp, ApiServer.APP_KEY, "othersecret");
            fail("another config");
        } catch (DbxAccountManager.ConfigurationMismatchException e) {
            // The first config stays.
        }

        shadowOf(mApp.getPackageManager())
                .removeService(new ComponentName(mApp, DbxSyncService.class));
        try {
            TestAccounts.manager(mApp);
            fail("no sync service");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains(DbxSyncService.class.getName()));
        }
    }

    @Test
    public void linkedAccountSurvivesARestart() throws Exception {
        DbxAccount before = TestAccounts.linked(mApp);
        DbxToken token = before.getToken();
        // Fetched info is stored too.
        await(() -> mApp.getSharedPreferences("dropbox-credentials", 0).getString("accounts", "")
                .contains(mServer.displayName));
        DbxAccountInfo info = before.getAccountInfo();

        TestAccounts.newProcess();
        DbxAccount after = TestAccounts.manager(mApp).getLinkedAccount();

        assertNotNull(after);
        assertTrue(after.isLinked());
        assertEquals(token.serialize(), after.getToken().serialize());
        assertEquals(info, after.getAccountInfo());
    }

    @Test
    public void accountInfoIsFetchedInTheBackgroundAndListenersAreTold() {
        DbxAccount acct = TestAccounts.linked(mApp);
        await(() -> null != acct.getAccountInfo());
        DbxAccountInfo info = acct.getAccountInfo();
        assertEquals(mServer.displayName, info.displayName);
        assertEquals(mServer.email, info.userName);
        assertNull(info.orgName);

        List<DbxAccount> told = new ArrayList<>();
        acct.addListener(told::add);
        mServer.teamName = "Team";
        try {
            // Info older than 15 s is fetched again when asked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertSame(info, acct.getAccountInfo());
            await(() -> told.contains(acct));
            assertEquals("Team", acct.getAccountInfo().orgName);
        } finally {
            mServer.teamName = null;
        }
    }

    @Test
    public void failedAccountInfoFetchIsRetried() throws Exception {
        // Holds the background thread until the account is offline.
        CountDownLatch hold = new CountDownLatch(1);
        backgroundExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        DbxAccount acct = TestAccounts.linked(mApp);
        setNetwork(false);
        hold.countDown();
        File log = new File(mApp.getDir("DropboxSyncCache", 0), ApiServer.APP_KEY + "/logs/core.log");
        await(() -> read(log).contains("Failed to update account info."));
        assertNull(acct.getAccountInfo());
        try {
            DbxFileSystem.forAccount(acct).fetchShareLink(DbxPath.ROOT, false);
            fail("share link while offline");
        } catch (DbxException.Network expected) {
        }

        setNetwork(true);

        await(() -> null != acct.getAccountInfo());
    }

    @Test
    public void unlinkTellsTheServerAndDeletesTheCache() throws Exception {
        DbxAccount acct = TestAccounts.linked(mApp);
        String authorization = authorization(acct.getToken());
        File cache = DbxFileSystem.forAccount(acct).getCacheDir();
        assertTrue(cache.isDirectory());
        List<DbxAccount> told = new ArrayList<>();
        acct.addListener(told::add);

        acct.unlink();

        assertFalse(acct.isLinked());
        assertFalse(TestAccounts.manager(mApp).hasLinkedAccount());
        assertFalse(cache.exists());
        await(() -> told.contains(acct));
        await(() -> 401 == accountInfoStatus(authorization));
        await(() -> !acct.getNativeApp().getEnv().isInitialized());
    }

    @Test
    public void tokenDisabledOnTheServerUnlinksAtTheNextRequest() {
        DbxAccount acct = TestAccounts.linked(mApp);
        await(() -> null != acct.getAccountInfo());
        List<DbxAccount> told = new ArrayList<>();
        acct.addListener(told::add);
        ApiServer.http("POST", "https://api.dropbox.com/1/disable_access_token",
                authorization(acct.getToken()), new byte[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        acct.getAccountInfo();

        await(() -> told.contains(acct));
        assertFalse(acct.isLinked());
        assertFalse(TestAccounts.manager(mApp).hasLinkedAccount());
    }

    private void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        CoreNetworkStatus.getInstance().updateNetworkStatus(mApp);
    }

    private static ExecutorService backgroundExecutor() throws Exception {
        Field f = CoreBackgroundProcessor.class.getDeclaredField("mSched");
        f.setAccessible(true);
        return (ExecutorService) f.get(CoreBackgroundProcessor.getInstance());
    }

    private static String authorization(DbxToken token) {
        return "OAuth oauth_consumer_key=\"" + ApiServer.APP_KEY + "\", oauth_token=\"" + token.key
                + "\", oauth_signature=\"" + ApiServer.APP_SECRET + "&" + token.secret + "\"";
    }

    private static int accountInfoStatus(String authorization) {
        return ApiServer.http("GET", "https://api.dropbox.com/1/account/info", authorization, null)
                .status;
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
