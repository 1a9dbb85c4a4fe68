// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core library "DropboxSync": a path object behind a path handle, with
 * its reference count. The strings are set by the path parser (ShadowNativeLib).
 */
@DoNotInstrument
final class StubPath {
    /** The string as given, normalised to start with one "/" and have no trailing "/". */
    final String original;
    /** Compared case-insensitively: the lower-cased form of original. */
    final String canonical;
    int refs = 1;

    StubPath(String original, String canonical) {
        this.original = original;
        this.canonical = canonical;
    }

    static StubPath of(long handle) {
        return StubCore.get(handle, StubPath.class);
    }
}
