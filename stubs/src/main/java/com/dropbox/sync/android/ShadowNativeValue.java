// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native core library "DropboxSync": NativeValue's natives. Each makes a new
 * StubValue behind a handle, which the caller frees; handle 0 (a null value) frees nothing.
 */
@Implements(value = NativeValue.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeValue {

    private static long make(int type, Object value) {
        return StubCore.put(new StubValue(type, value));
    }

    @Implementation
    protected static long nativeIntegerAtom(long value) {
        return make(StubValue.INTEGER, value);
    }

    @Implementation
    protected static long nativeIntegerValue(long value) {
        return make(StubValue.INTEGER, value);
    }

    @Implementation
    protected static long nativeTimestampAtom(long value) {
        return make(StubValue.TIMESTAMP, value);
    }

    @Implementation
    protected static long nativeTimestampValue(long value) {
        return make(StubValue.TIMESTAMP, value);
    }

    @Implementation
    protected static long nativeDoubleAtom(double value) {
        return make(StubValue.DOUBLE, value);
    }

    @Implementation
    protected static long nativeDoubleValue(double value) {
        return make(StubValue.DOUBLE, value);
    }

    @Implementation
    protected static long nativeBooleanAtom(boolean value) {
        return make(StubValue.BOOL, value);
    }

    @Implementation
    protected static long nativeBooleanValue(boolean value) {
        return make(StubValue.BOOL, value);
    }

    @Implementation
    protected static long nativeStringAtom(String value) {
        return make(StubValue.STRING, value);
    }

    @Implementation
    protected static long nativeStringValue(String value) {
        return make(StubValue.STRING, value);
    }

    @Implementation
    protected static long nativeBlobAtom(byte[] value) {
        return make(StubValue.BLOB, value.clone());
    }

    @Implementation
    protected static long nativeBlobValue(byte[] value) {
        return make(StubValue.BLOB, value.clone());
    }

    /** Copies the atoms; the caller still frees their handles. */
    @Implementation
    protected static long nativeListValue(long[] values) {
        List<StubValue> atoms = new ArrayList<>();
        for (long atom : values) atoms.add(StubValue.of(atom));
        return make(StubValue.LIST, Collections.unmodifiableList(atoms));
    }

    @Implementation
    protected static long nativeFreeAtom(long handle) {
        if (handle != 0) StubValue.of(handle); // a stale or foreign handle is a fault
        StubCore.free(handle);
        return 0;
    }

    @Implementation
    protected static long nativeFreeValue(long handle) {
        return nativeFreeAtom(handle);
    }
}
