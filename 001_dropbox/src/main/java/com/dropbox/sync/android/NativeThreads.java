/*
 * Runs a fixed group of Java threads, one per Runnable, where each Runnable either comes from the
 * caller or calls into native code with its thread index. Construction only validates and stores
 * the procs; initThreads starts them once, interruptThreads signals them, and joinThreads
 * interrupts and waits for each before clearing the list, which lets a later initThreads start a
 * fresh set. The thread list is the shared state and is guarded by the object's own monitor.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for encapsulating and managing a group of native threads.
 */
class NativeThreads {

    private static final String TAG = NativeThreads.class.getName();

    private final CoreLogger mLog;
    private final String mName;
    private final int mThreadCount;
    private final List<Runnable> mThreadProcs;

    /**
     * Null before initThreads and again after joinThreads; initThreads uses this to tell whether
     * threads already exist.
     */
    private List<Thread> mThreads = null;


    /**
     * Asks native code how many threads the run function wants and builds one Runnable per index
     * before delegating to the list constructor.
     */
    NativeThreads(String name, long nativeRunFuncHandle, long nativeObjHandle, CoreLogger logger) {
        this(name, createNativeThreadProcs(logger, nativeRunFuncHandle, nativeObjHandle), logger);
    }

    NativeThreads(String name, List<Runnable> threadProcs, CoreLogger logger) {

        // An empty list is rejected, so every group has at least one thread.
        if (threadProcs.isEmpty()) {
            throw new IllegalArgumentException("Expected at least 1 native thread.");
        }

        mLog = logger;
        if (null == mLog) {
            throw new IllegalArgumentException("logger shouldn't be null.");
        }

        mThreadCount = threadProcs.size();
        mThreadProcs = threadProcs;

        mName = name;
        if (null == mName) {
            throw new IllegalArgumentException("name shouldn't be null.");
        }
    }

    public synchronized void initThreads() {

        // Threads that are already running are not started again.
        if (null != mThreads) {
            return;
        }

        mThreads = new ArrayList<>();

        for (int threadIndex = 0; threadIndex < mThreadCount; ++threadIndex) {
            // Names follow the group name and index, e.g. name "sync" gives "sync[0]", "sync[1]"
            // and so on.
            final Thread thread =
                new Thread(mThreadProcs.get(threadIndex), mName + "[" + threadIndex + "]");

            // Report uncaught exceptions on these threads.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    CoreAssert.uncaughtExceptionOnApiThread(thread, e, mLog, TAG);
                }
            });

            thread.start();
            mThreads.add(thread);
        }
    }

    public synchronized void interruptThreads() {
        if (null != mThreads) {
            for (Thread t: mThreads) {
                t.interrupt();
            }
        }
    }

    /**
     * The list is read under the lock but joined outside it, so other synchronized calls are not
     * blocked while waiting.
     */
    public void joinThreads() {

        List<Thread> threads;
        synchronized (this) {
            threads = mThreads;
            if (threads == null) {
                return;
            }
        }

        for (Thread t: threads) {
            // Each thread is interrupted right before it is joined, so callers need not call
            // interruptThreads first.
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {

                // If the joining thread is interrupted, its flag is restored and the remaining
                // threads are not waited for; the list is still cleared below.
                Thread.currentThread().interrupt();
                break;
            }
        }

        synchronized (this) {
            mThreads = null;
        }
    }

    private static List<Runnable> createNativeThreadProcs(CoreLogger logger,
                                                          final long nativeRunFuncHandle,
                                                          final long nativeObjHandle)
    {
        final int threadCount = nativeGetThreadCount(nativeRunFuncHandle);
        if (threadCount <= 0) {
            throw logger.logAndThrow(TAG, new RuntimeException(
                                         "Invalid native thread count: " + threadCount));
        }

        List<Runnable> threadProcs = new ArrayList<>(threadCount);

        for (int i = 0; i < threadCount; ++i) {
            final int threadIndex = i;
            threadProcs.add(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Each Runnable passes its own index, from 0 to count minus one; a
                        // NativeException is rethrown unchecked and so reaches the handler
                        // installed in initThreads.
                        nativeRunThread(nativeRunFuncHandle, nativeObjHandle, threadIndex);
                    } catch (NativeException e) {
                        throw new RuntimeException("Native thread failed.", e);
                    }
                }
            });
        }

        return threadProcs;
    }

    private static native int nativeGetThreadCount(long nativeRunFuncHandle);
    private static native void nativeRunThread(long nativeRunFuncHandle, long nativeObjHandle,
                                               int threadIndex) throws NativeException;

}
