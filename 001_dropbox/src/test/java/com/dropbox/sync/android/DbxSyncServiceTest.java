/*
 * Checks that a network change reported while DbxSyncService is stopped still reaches the sync
 * core. The test connects the default datastore, fakes a disconnect, and waits for the service to
 * stop. It then fakes a reconnect and calls listDatastores, which fails if the core never heard of
 * the reconnect.
 */
package com.dropbox.sync.android;

import static com.dropbox.sync.android.TestAccounts.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DbxSyncServiceTest {

    @Before
    public void setUp() throws Exception {
        // Shuts down and clears the library's singletons and threads left by an earlier test, so
        // the account and core start from stored state only.
        TestAccounts.newProcess();
    }

    @Test
    public void networkComingBackReachesTheCoreWhileTheServiceIsStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbxDatastoreManager mgr = DbxDatastoreManager.forAccount(TestAccounts.linked(app));
        DbxDatastore ds = mgr.openDefaultDatastore();
        await(() -> ds.getSyncStatus().isConnected);

        // Offline with nothing pending: every tracker goes idle and the service is stopped.
        setConnected(app, false);
        await(() -> !ds.getSyncStatus().isConnected && !TestAccounts.syncServiceRunning(app));

        setConnected(app, true);
        // Connected status alone is not the point; listDatastores below shows that the core itself
        // is back online.
        await(() -> ds.getSyncStatus().isConnected);
        mgr.listDatastores(); // throws while the core thinks it is offline
        ds.close();
    }

    /** Android's sticky broadcast after a change of the active network. */
    private static void setConnected(Context context, boolean connected) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, network type, subtype 0, available, and coarse
        // state; both states follow the connected flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the registered receivers now, because Robolectric delivers
        // broadcasts through it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
