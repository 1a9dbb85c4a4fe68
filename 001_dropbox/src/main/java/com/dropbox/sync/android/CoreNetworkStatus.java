/*
 * Tracks as a singleton whether the device is online, starting from online, and notifies
 * registered listeners when that changes. updateNetworkStatus reads the active network from
 * ConnectivityManager and calls the listeners only when the state flips.
 */
package com.dropbox.sync.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

class CoreNetworkStatus {
    private static final String TAG = CoreNetworkStatus.class.getName();
    private static final Object sInitLock = new Object();
    private static CoreNetworkStatus sInstance;

    public static CoreNetworkStatus getInstance() {
        synchronized (sInitLock) {
            if (null == sInstance) {
                sInstance = new CoreNetworkStatus();
            }
            return sInstance;
        }
    }

    public interface Listener {
        void onNetworkStatusChange(boolean isOnline);
    }

    private final CoreLogger mLog;
    private final Set<Listener> mListeners = new HashSet<Listener>();
    private boolean mIsOnline = true; // default to online

    private CoreNetworkStatus() {
        // Keeps the global logger current at creation, so a later globalInitialize does not change
        // the logger used here.
        mLog = CoreLogger.getGlobal();
    }

    public synchronized boolean isOnline() {
        return mIsOnline;
    }

    public void updateNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline.
        boolean isOnline = null != info && info.isConnected();
        mLog.d(TAG, "Updating network status: " + (isOnline ? "online" : "offline"));

        Set<Listener> listeners = null;
        synchronized (this) {
            if (isOnline != mIsOnline) {
                mIsOnline = isOnline;
                // Listeners are copied under the lock and called outside it, so a callback can add
                // or remove listeners or call isOnline while being notified.
                listeners = new HashSet<Listener>(mListeners);
            }
        }
        if (null != listeners) {
            for (Listener l : listeners) {
                l.onNetworkStatusChange(isOnline);
            }
        }
    }

    public synchronized void addListener(Listener l) {
        // Null is ignored, and the HashSet keeps one entry per listener, so a listener added twice
        // is still notified once.
        if (null != l) mListeners.add(l);
    }

    public synchronized void removeListener(Listener l) {
        if (null != l) mListeners.remove(l);
    }
}
