// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core library "DropboxSync": NativeException's class init. The stand-in
 * finds the thrower methods by reflection when it throws, so there is nothing to look up here.
 */
@Implements(value = NativeException.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeException {

    @Implementation
    protected static void nativeClassInit() {
    }
}
