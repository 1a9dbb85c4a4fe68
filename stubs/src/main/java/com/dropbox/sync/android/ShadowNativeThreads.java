// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core library "DropboxSync": NativeThreads' natives. A run-funcs handle
 * is a StubCore.RunFuncs, which gives the thread count and runs each thread's loop.
 */
@Implements(value = NativeThreads.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeThreads {

    @Implementation
    protected static int nativeGetThreadCount(long nativeRunFuncHandle) {
        return StubCore.get(nativeRunFuncHandle, StubCore.RunFuncs.class).threadCount();
    }

    @Implementation
    protected static void nativeRunThread(long nativeRunFuncHandle, long nativeObjHandle,
                                          int threadIndex) throws NativeException {
        StubCore.get(nativeRunFuncHandle, StubCore.RunFuncs.class).run(nativeObjHandle, threadIndex);
    }
}
