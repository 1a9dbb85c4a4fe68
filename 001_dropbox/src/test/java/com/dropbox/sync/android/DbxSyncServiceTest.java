package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dropbox.sync.android.DbxSyncService.ActivityTracker;

@RunWith(RobolectricTestRunner.class)
public class DbxSyncServiceTest {

    @Before
    public void setUp() throws Exception {
        TestAccounts.newProcess();
    }

    @Test
    public void serviceRunsWhileAnyTrackerIsBusy() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ActivityTracker files = new ActivityTracker(app);
        ActivityTracker datastores = new ActivityTracker(app);

        files.setState(ActivityTracker.State.FOREGROUND);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DbxSyncService.class.getName(), started.getComponent().getClassName());
        datastores.setState(ActivityTracker.State.BACKGROUND);
        files.setState(ActivityTracker.State.IDLE);
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());

        datastores.setState(ActivityTracker.State.IDLE);
        Intent stopped = shadowApp.getNextStoppedService();
        assertEquals(DbxSyncService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void runningServicePassesConnectivityChangesToCore() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DbxSyncService> service =
                Robolectric.buildService(DbxSyncService.class).create();

        setConnected(app, false);
        assertFalse(CoreNetworkStatus.getInstance().isOnline());
        setConnected(app, true);
        assertTrue(CoreNetworkStatus.getInstance().isOnline());

        // Once stopped, the service no longer listens.
        service.destroy();
        setConnected(app, false);
        assertTrue(CoreNetworkStatus.getInstance().isOnline());
    }

    private static void setConnected(Context context, boolean connected) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
