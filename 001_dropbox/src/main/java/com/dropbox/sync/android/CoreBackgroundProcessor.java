/*
 * Runs account tasks on one shared background thread through a lazily created singleton: telling
 * the server about a local unlink, cleaning up after a server-side unlink, and refreshing account
 * info. Each entry point wraps the account in a BackgroundRunner subclass and passes it to
 * executeTask. When attemptRun returns false, the runner reschedules itself on the same executor
 * with a doubling delay. A task counter goes up before each submission or reschedule and down when
 * each run ends; once setContext has given a context, it switches the activity tracker between
 * FOREGROUND and IDLE.
 */
package com.dropbox.sync.android;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton that runs account-related background tasks on a single thread,
 * retrying failed tasks with exponential backoff.
 */
class CoreBackgroundProcessor {
    private static final String TAG = CoreBackgroundProcessor.class.getName();

    /**
     * With a single thread, tasks and their retries run one at a time, so no two attemptRun calls
     * overlap.
     */
    private static final int NUM_THREADS = 1;
    private static final Object sInitLock = new Object();
    private static CoreBackgroundProcessor sInstance = null;

    /**
     * Creates the instance lazily under sInitLock, so concurrent first callers all get the same
     * object.
     */
    public static CoreBackgroundProcessor getInstance() {
        synchronized (sInitLock) {
            if (null == sInstance) {
                sInstance = new CoreBackgroundProcessor();
            }
            return sInstance;
        }
    }

    // SCHEDULING AND EXECUTION //

    private CoreBackgroundProcessor() {
        mSched = Executors.newScheduledThreadPool(NUM_THREADS, new BackgroundThreadFactory());
    }

    // ACTIVITY TRACKING //

    private Context mContext;
    private DbxSyncService.ActivityTracker mActivityTracker;

    /**
     * Only the first call takes effect. Until then mActivityTracker is null, so the task count
     * still changes but no tracker state is set.
     */
    synchronized void setContext(Context context) {
        if (null == mContext) {
            mContext = context;
            mActivityTracker = new DbxSyncService.ActivityTracker(mContext);
        }
    }

    // SERVER NOTIFICATION FOR LOCAL UNLINK //

    void notifyServerOfLocalUnlink(DbxAccount acct) {
        // The account must already be unlinked locally before the server is told.
        CoreAssert.isTrue(!acct.isLinked());

        executeTask(new RunNotifyServerOfLocalUnlink(acct));
    }

    private class RunNotifyServerOfLocalUnlink extends BackgroundRunner {
        /**
         * Retry delays for this task are 5, 10, 20, ..., 2560 seconds, then 3600 for every later
         * failure.
         */
        private static final int INITIAL_RETRY_SECONDS = 5;
        private static final int MAX_RETRY_SECONDS = 3600;

        private final DbxAccount mAcct;

        RunNotifyServerOfLocalUnlink(DbxAccount acct) {
            super(acct.getLogger(), INITIAL_RETRY_SECONDS, MAX_RETRY_SECONDS);
            mAcct = acct;
            mLog.d(TAG, "Scheduling task to notify server of unlink of uid='" + acct.getUserId() +
                    "'.");
        }

        @Override
        public boolean attemptRun() {
            try {
                mLog.i(TAG, "Notifying server of unlink for uid='" + mAcct.getUserId() +
                        "'.");
                mAcct.getNativeApp().unlinkAuth();
                mAcct.getCoreAccountManager().onServerNotifiedOfUnlink(mAcct);
                return true;
            } catch (NativeException e) {
                mLog.i(TAG, "Failed to notify server of unlink for uid='" + mAcct.getUserId() +
                        "'.", e);
                return false;
            }
        }
    }

    // SERVER-INITIATED UNLINK//

    void processServerInitiatedUnlink(DbxAccount acct) {
        executeTask(new RunServerInitiatedUnlink(acct));
    }

    private class RunServerInitiatedUnlink extends BackgroundRunner {
        private final DbxAccount mAcct;

        RunServerInitiatedUnlink(DbxAccount acct) {
            // The one-argument constructor leaves mMaxRetrySeconds at -1, so this task is never
            // retried, and attemptRun always returns true anyway.
            super(acct.getLogger());
            mAcct = acct;
            mLog.d(TAG, "Scheduling task after server-initiated unlink of uid='" +
                    acct.getUserId() + "'.");
        }

        @Override
        public boolean attemptRun() {
            mLog.i(TAG, "Cleaning up account for uid='" + mAcct.getUserId() + "' after unlink from server.");
            mAcct.unlinkInitiatedByServer();
            return true;
        }
    }

    // ACCOUNT INFO UPDATE //

    void updateAccountInfo(DbxAccount acct) {
        executeTask(new RunAccountInfoUpdate(acct));
    }

    private class RunAccountInfoUpdate extends BackgroundRunner {
        /**
         * Retry delays here are 1, 2, 4, ..., 32 seconds, then 60 for every later failure.
         */
        private static final int INITIAL_RETRY_SECONDS = 1;
        private static final int MAX_RETRY_SECONDS = 60;

        private final DbxAccount mAcct;

        RunAccountInfoUpdate(DbxAccount acct) {
            super(acct.getLogger(), INITIAL_RETRY_SECONDS, MAX_RETRY_SECONDS);
            mAcct = acct;
            mLog.d(TAG, "Scheduling task to update account info for uid='" + acct.getUserId() +
                    "'.");
        }

        @Override
        public boolean attemptRun() {
            mLog.d(TAG, "Updating account info for uid='" + mAcct.getUserId() +
                    "'.");
            // The account's own result decides retry: false schedules another attempt with
            // backoff.
            return mAcct.updateAccountInfo();
        }
    }

    // SCHEDULING AND EXECUTION //

    int mTaskCount = 0;

    /**
     * On retry the same instance is scheduled again, so mCurRetrySeconds carries the backoff
     * across attempts.
     */
    private abstract class BackgroundRunner implements Runnable {
        protected final CoreLogger mLog;
        private final int mInitialRetrySeconds;
        private final int mMaxRetrySeconds;

        private int mCurRetrySeconds;

        public BackgroundRunner(CoreLogger logger) {
            mLog = logger;
            // -1 disables retry, because run() only reschedules when mMaxRetrySeconds is positive.
            mInitialRetrySeconds = -1;
            mMaxRetrySeconds = -1;
            mCurRetrySeconds = 0;
        }

        public BackgroundRunner(CoreLogger logger, int initialRetrySeconds, int maxRetrySeconds) {
            mLog = logger;
            mInitialRetrySeconds = initialRetrySeconds;
            mMaxRetrySeconds = maxRetrySeconds;
            mCurRetrySeconds = 0;
        }

        public void run() {
            try {
                boolean lastRun = attemptRun();
                if (!lastRun && mMaxRetrySeconds > 0) {
                    int retrySecs = getNextRetrySeconds();
                    mLog.d(TAG, "Background task will retry in " + retrySecs + "s.");
                    // The count is raised before rescheduling, and this run's finally lowers it
                    // afterwards, so it never reaches zero while a retry is pending and the
                    // tracker stays FOREGROUND.
                    incTaskCount();
                    mSched.schedule(this, retrySecs, TimeUnit.SECONDS);
                } else {
                    mLog.d(TAG, "Background task complete.");
                }
            } catch (RuntimeException e) {
                // try to log the error
                CoreAssert.uncaughtExceptionOnApiThread(Thread.currentThread(), e, mLog, TAG);
                // The throwable is logged through CoreAssert and rethrown; the finally below still
                // lowers the task count so the tracker can return to IDLE.
                throw e;
            } catch (Error e) {
                // try to log the error
                CoreAssert.uncaughtExceptionOnApiThread(Thread.currentThread(), e, mLog, TAG);
                throw e;
            } finally {
                decTaskCount();
            }
        }

        public abstract boolean attemptRun();

        private synchronized int getNextRetrySeconds() {
            // mCurRetrySeconds starts at 0, so the first call gives max(initial, min(0, max)) =
            // initial, and each later call doubles it, clipped to max; with 5 and 3600 the
            // sequence is 5, 10, ..., 2560, then min(5120, 3600) = 3600.
            mCurRetrySeconds = Math.max(mInitialRetrySeconds,
                Math.min(mCurRetrySeconds * 2, mMaxRetrySeconds));
            return mCurRetrySeconds;
        }
    }

    private void executeTask(Runnable task) {
        // Raised before submission so that decTaskCount in run's finally always has a matching
        // increment.
        incTaskCount();
        mSched.execute(task);
    }

    private synchronized void incTaskCount() {
        ++mTaskCount;
        if (null != mActivityTracker) {
            mActivityTracker.setState(DbxSyncService.ActivityTracker.State.FOREGROUND);
        }
    }

    private synchronized void decTaskCount() {
        // Each decrement must pair with an earlier incTaskCount; the tracker goes IDLE only when
        // the last outstanding task or pending retry finishes.
        CoreAssert.isTrue(mTaskCount > 0);
        --mTaskCount;
        if (null != mActivityTracker && 0 == mTaskCount) {
            mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);
        }
    }

    private final ScheduledExecutorService mSched;

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final ThreadFactory mDefaultFactory = Executors.defaultThreadFactory();
        private final AtomicLong mThreadIndex = new AtomicLong(0);

        BackgroundThreadFactory() {}

        public Thread newThread(Runnable r) {
            Thread t = mDefaultFactory.newThread(r);
            // Threads get a running index in their name and a handler that logs uncaught
            // throwables through the global logger.
            t.setName("SyncApiBackground[" + mThreadIndex.getAndIncrement() + "]");
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    CoreAssert.uncaughtExceptionOnApiThread(t, e, CoreLogger.getGlobal(), TAG);
                }
            });
            return t;
        }
    }
}
