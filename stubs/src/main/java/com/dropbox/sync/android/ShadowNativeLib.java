// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the native core library "DropboxSync": NativeLib's natives. The temp dir, and
 * paths: parsed with the checks behind DbxError's path codes, kept as StubPath objects with
 * reference counts.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeLib {

    /** Names the server keeps for itself, compared case-insensitively. */
    private static final Set<String> RESERVED_NAMES = new HashSet<>(Arrays.asList(
            ".dropbox", ".dropbox.attr", ".dropbox.cache", "desktop.ini", "thumbs.db",
            ".ds_store", "icon\r"));
    private static final int MAX_COMPONENT_LENGTH = 255;

    /** The temp dir nativeSetup was given. */
    static volatile File sTempDir;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected void nativeSetup(String tmpDirPath) throws NativeException {
        File dir = new File(tmpDirPath);
        if (!dir.isDirectory()) {
            throw new NativeException("nativeSetup", DbxError.SYSTEM,
                    "No temp dir " + tmpDirPath);
        }
        sTempDir = dir;
    }

    @Implementation
    protected long nativeCreatePath(String rawPath) {
        DbxError err = check(rawPath);
        if (null != err) {
            // Thrown as the core throws it, though the method declares nothing.
            throw StubCore.<RuntimeException>sneaky(new NativeException("createPath", err,
                    null == rawPath ? "" : rawPath));
        }
        String path = normalize(rawPath);
        return StubCore.put(new StubPath(path, path.toLowerCase(Locale.ROOT)));
    }

    @Implementation
    protected long nativeIncrementPathRef(long pathHandle) {
        StubPath path = StubPath.of(pathHandle);
        synchronized (path) {
            path.refs++;
        }
        return pathHandle;
    }

    @Implementation
    protected void nativeReleasePathRef(long pathHandle) {
        StubPath path = StubPath.of(pathHandle);
        synchronized (path) {
            if (--path.refs == 0) {
                StubCore.free(pathHandle);
            }
        }
    }

    @Implementation
    protected String nativeGetCanonicalPath(long pathHandle) {
        return StubPath.of(pathHandle).canonical;
    }

    @Implementation
    protected String nativeGetOriginalPath(long pathHandle) {
        return StubPath.of(pathHandle).original;
    }

    /** Each component becomes the first 8 hex digits of its canonical form's SHA-1. */
    @Implementation
    protected String nativeGetHashedPath(long pathHandle) {
        String canonical = StubPath.of(pathHandle).canonical;
        if (canonical.equals("/")) return "/";
        StringBuilder sb = new StringBuilder();
        for (String component : canonical.substring(1).split("/")) {
            sb.append('/').append(hash(component));
        }
        return sb.toString();
    }

    /** "" and "/" give the root; otherwise one leading "/" and no trailing "/". */
    static String normalize(String rawPath) {
        String path = rawPath.startsWith("/") ? rawPath : "/" + rawPath;
        return path.length() > 1 && path.endsWith("/")
                ? path.substring(0, path.length() - 1) : path;
    }

    /** The path code a string fails, or null if it is a good path. */
    static DbxError check(String rawPath) {
        if (null == rawPath) return DbxError.PATH_NULL;
        for (int i = 0; i < rawPath.length(); i++) {
            char c = rawPath.charAt(i);
            // U+0000 crosses JNI as the overlong pair C0 80, which is not UTF-8.
            if (c == 0) return DbxError.UTF8_ERROR;
            if (c == '\\') return DbxError.BACKSLASH;
            if (c == 0xFEFF || c == 0xFFFE || c == 0xFFFF || (c >= 0xFDD0 && c <= 0xFDEF)) {
                return DbxError.NONCHARACTER;
            }
            if (Character.isHighSurrogate(c) && i + 1 < rawPath.length()
                    && Character.isLowSurrogate(rawPath.charAt(i + 1))) {
                return DbxError.ASTRAL_PLANE;
            }
            if (Character.isSurrogate(c)) return DbxError.SURROGATE;
        }
        if (rawPath.isEmpty() || rawPath.equals("/")) return null;
        // "//" normalises to "/" but has an empty component.
        for (String component : normalize(rawPath).substring(1).split("/", -1)) {
            if (component.isEmpty()) return DbxError.SLASHSLASH;
            if (component.equals(".")) return DbxError.DOT;
            if (component.equals("..")) return DbxError.DOTDOT;
            if (component.endsWith(" ")) return DbxError.ENDS_WITH_SPACE;
            if (component.length() > MAX_COMPONENT_LENGTH) return DbxError.COMPONENT_LENGTH;
            if (RESERVED_NAMES.contains(component.toLowerCase(Locale.ROOT))) {
                return DbxError.RESERVED_NAME;
            }
        }
        return null;
    }

    private static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
