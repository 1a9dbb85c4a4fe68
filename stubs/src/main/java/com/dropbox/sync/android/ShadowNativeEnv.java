// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;

/**
 * Stand-in for the native core library "DropboxSync": NativeEnv's natives. An env handle is a
 * StubCore.EnvState: the config, the log file in the log dir, the online flag, and the error the
 * Java side reported for the request in progress.
 */
@Implements(value = NativeEnv.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeEnv {

    /** How often the log upload loop looks for shutdown. */
    private static final long LOG_UPLOAD_POLL_MS = 1000;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected long nativeInit(NativeEnv.Config config) throws NativeException {
        File logDir = new File(config.logDir);
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            throw new NativeException("nativeInit", DbxError.SYSTEM,
                    "Can't create log dir " + logDir);
        }
        return StubCore.put(new StubCore.EnvState(config));
    }

    @Implementation
    protected void nativeFree(long handle) {
        StubCore.get(handle, StubCore.EnvState.class).shutDown = true;
        StubCore.free(handle);
    }

    @Implementation
    protected void nativeLog(long handle, int logLevel, String logTag, String logMsg) {
        StubCore.get(handle, StubCore.EnvState.class).log(logLevel, logTag, logMsg);
    }

    /** Nothing is uploaded: the loop only waits until its thread is interrupted or the env freed. */
    @Implementation
    protected void nativeLogUploadThread(long handle, int mode) {
        StubCore.EnvState state = StubCore.get(handle, StubCore.EnvState.class);
        while (!state.shutDown) {
            try {
                Thread.sleep(LOG_UPLOAD_POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Kept for the request that is failing on this thread (StubApp reads it back). */
    @Implementation
    protected boolean nativeSetError(long handle, int errCode, int sev, String msg) {
        StubCore.EnvState state = StubCore.get(handle, StubCore.EnvState.class);
        state.lastError.set(new Object[] {DbxError.fromNative(errCode), msg});
        state.log(sev, "NativeEnv", "Error " + errCode + ": " + msg);
        return true;
    }

    @Implementation
    protected void nativeSetOnline(long handle, boolean online) {
        StubCore.get(handle, StubCore.EnvState.class).online = online;
    }
}
