// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.function.LongConsumer;

/**
 * Stand-in for the native core library "DropboxSync": NativeHttp's natives. A progress handle is
 * a StubCore handle to a LongConsumer, told the bytes moved so far; 0 means no one listens.
 */
@Implements(value = NativeHttp.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeHttp {

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected static void nativeUpdateFileProgress(long progressHandle, long bytesTransferred) {
        if (0 != progressHandle) {
            StubCore.get(progressHandle, LongConsumer.class).accept(bytesTransferred);
        }
    }
}
