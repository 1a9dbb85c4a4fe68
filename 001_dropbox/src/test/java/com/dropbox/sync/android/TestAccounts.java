/*
 * Gives the library's tests a linked account, a reset between tests, and a bounded wait. linked()
 * adds a token issued by the test server straight to the account manager, skipping the sign-in
 * screens. newProcess() uses reflection on static fields to deinitialize the previous account,
 * join native threads, and stop the scheduler, then nulls the singletons. It also zeroes the start
 * and stop counts that syncServiceRunning() accumulates. await() polls a condition while draining
 * the main looper.
 */
package com.dropbox.sync.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/**
 * Test helper: a linked account without the sign-in screens, a fresh "process" for the
 * library's singletons (Robolectric keeps static fields from one test to the next), and waiting.
 */
final class TestAccounts {

    /** DbxSyncService's starts and stops seen in this test; the library makes them in turn. */
    private static int sStarted, sStopped;

    private TestAccounts() {}

    /** The account manager for the server's test app. */
    static DbxAccountManager manager(Context app) {
        return DbxAccountManager.getInstance(app, ApiServer.APP_KEY, ApiServer.APP_SECRET);
    }

    /** The linked account, linked now with a fresh token from the server if there is none. */
    static DbxAccount linked(Context app) {
        DbxAccountManager mgr = manager(app);
        // Linking happens only when nothing is stored; after newProcess() the account kept in
        // SharedPreferences is found again.
        if (!mgr.hasLinkedAccount()) {
            ApiServer server = ApiServer.shared();
            // The returned pair is used as the token's key, then its secret.
            String[] token = server.issueToken(ApiServer.APP_KEY, false);
            mgr.getAccountManager().addLinkedAcct(server.uid, new DbxToken(token[0], token[1]));
        }
        return mgr.getLinkedAccount();
    }

    /**
     * Ends the library's "process": its accounts are deinitialized, its background threads stop,
     * and its singletons are cleared, so the next getInstance starts over from what is stored
     * (SharedPreferences and files stay). Call it before each test.
     */
    static void newProcess() throws Exception {
        // Steps run in this order: the account is deinitialized, then native threads are joined,
        // then the scheduler is shut down, and only then are the singletons cleared.
        DbxAccountManager mgr = (DbxAccountManager) get(DbxAccountManager.class, "sInstance");
        if (null != mgr) {
            DbxAccount acct = mgr.getLinkedAccount();
            if (null != acct) acct.deinitialize();
        }
        NativeEnv env = (NativeEnv) get(CoreLogger.class, "sGlobalEnv");
        if (null != env) {
            ((NativeThreads) get(env, NativeEnv.class, "mNativeThreads")).joinThreads();
        }
        CoreBackgroundProcessor bg =
                (CoreBackgroundProcessor) get(CoreBackgroundProcessor.class, "sInstance");
        if (null != bg) {
            ScheduledThreadPoolExecutor sched =
                    (ScheduledThreadPoolExecutor) get(bg, CoreBackgroundProcessor.class, "mSched");
            // A task still running as the process ends drops its retry, as the process would.
            sched.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
            sched.shutdownNow();
        }
        set(DbxAccountManager.class, "sInstance", null);
        set(CoreBackgroundProcessor.class, "sInstance", null);
        set(CoreNetworkStatus.class, "sInstance", null);
        set(DbxSyncService.class, "sActiveTrackers", 0);
        set(DbxSyncService.class, "sReceiverRegistered", false);
        // The counts restart with each process, because syncServiceRunning() drains
        // ShadowApplication's queues into them and only ever adds.
        sStarted = sStopped = 0;
        set(CoreLogger.class, "sGlobalEnv", null);
        set(CoreLogger.class, "sGlobalNetListener", null);
        set(CoreLogger.class, "sGlobalInstance", new CoreLogger(null));
    }

    /** Whether the library has DbxSyncService started: it was started more often than stopped. */
    static boolean syncServiceRunning(Context app) {
        ShadowApplication shadow = shadowOf((Application) app);
        while (null != shadow.getNextStartedService()) sStarted++;
        while (null != shadow.getNextStoppedService()) sStopped++;
        return sStarted > sStopped;
    }

    /**
     * Waits up to 10 s for the condition, running what the main thread was posted meanwhile. The
     * tries are counted: Robolectric's clock, which this package reads, stands still.
     */
    static void await(BooleanSupplier condition) {
        // tries runs from 0 to 500, so the condition is checked 501 times with 500 sleeps of 20 ms
        // between checks: about 10 s plus the looper work.
        for (int tries = 0; true; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (tries == 500) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object get(Class<?> type, String name) throws Exception {
        return get(null, type, name);
    }

    /**
     * A null target reads a static field; setAccessible lets it read fields whatever their access
     * modifier.
     */
    private static Object get(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Writes static fields only, since the target passed to Field.set is always null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
