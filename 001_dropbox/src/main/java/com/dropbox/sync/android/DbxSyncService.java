/*
 * Keeps the app's process alive while any part of the sync library reports work. It counts the
 * trackers that are not IDLE across the whole process, starting the service when the first one
 * becomes active and stopping it when the last one goes idle. The first tracker also registers a
 * receiver, once per process, that passes connectivity changes to the core's network status. The
 * service itself only logs its creation and destruction, is started but never bound, and is not
 * restarted by the system.
 */
package com.dropbox.sync.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * A service that keeps the app's process running while the Sync API has work to do. Apps declare
 * it in their manifest; the library starts and stops it through {@link ActivityTracker}s, the
 * first of which also starts passing network changes to the core, whether or not the service runs.
 */
public class DbxSyncService extends Service {
    private static final String TAG = DbxSyncService.class.getName();

    /**
     * How many trackers are not IDLE. The service is started when the count becomes 1 and stopped
     * when it drops back to 0. Guarded by the class lock of ActivityTracker.
     */
    private static int sActiveTrackers = 0;

    /** Registered once, on the application context, by the first tracker. */
    private static final BroadcastReceiver sConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CoreNetworkStatus.getInstance().updateNetworkStatus(context);
        }
    };
    /** Guarded by the class lock of ActivityTracker. */
    private static boolean sReceiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        CoreLogger.getGlobal().d(TAG, "Sync service started.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service restarted after its process died would have no tracker to stop it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CoreLogger.getGlobal().d(TAG, "Sync service stopped.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so only startService and stopService in
        // ActivityTracker drive it.
        return null;
    }

    /**
     * Reports how busy one part of the library is. The service runs while any tracker of the
     * app is not IDLE. A new tracker is IDLE.
     */
    static class ActivityTracker {
        enum State { FOREGROUND, BACKGROUND, IDLE }

        private final Context mContext;
        private State mState = State.IDLE;

        ActivityTracker(Context context) {
            // Keeps the application context, so a tracker does not hold an activity alive; the
            // receiver registered through it is never unregistered by this class and so lasts as
            // long as the process.
            mContext = context.getApplicationContext();
            synchronized (ActivityTracker.class) {
                if (!sReceiverRegistered) {
                    mContext.registerReceiver(sConnectivityReceiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    sReceiverRegistered = true;
                }
            }
        }

        void setState(State state) {
            synchronized (ActivityTracker.class) {
                boolean wasActive = State.IDLE != mState;
                boolean isActive = State.IDLE != state;
                mState = state;
                // A move between FOREGROUND and BACKGROUND, or setting the same state again,
                // leaves the count alone; only a change to or from IDLE updates it.
                if (wasActive == isActive) return;

                sActiveTrackers += isActive ? 1 : -1;
                Intent intent = new Intent(mContext, DbxSyncService.class);
                // Example: trackers A and B go active, so the count goes to 1 and then 2, and only
                // A's call starts the service. B then goes IDLE, dropping the count to 1, and
                // nothing is stopped. When A goes IDLE the count reaches 0 and the service is
                // stopped.
                if (isActive && 1 == sActiveTrackers) {
                    mContext.startService(intent);
                } else if (!isActive && 0 == sActiveTrackers) {
                    mContext.stopService(intent);
                }
            }
        }
    }
}
