package com.dropbox.sync.android;

/**
 * A path to a file or folder in the user's Dropbox. All paths are absolute (relative to the user's
 * Dropbox root directory).
 *
 * <p>
 * Paths are compared and hashed by their canonical form, as computed by the native library.
 * </p>
 */
public final class DbxPath implements Comparable<DbxPath> {

    /**
     * The string as given is kept for display and for building parent and child paths. Equality,
     * hashing and ordering use the canonical form instead, and log() returns the hashed form.
     */
    private final String mPath;
    private final String mCanonPath;
    private final String mHashedPath;

    /** Root path. */
    public static final DbxPath ROOT = new DbxPath();

    /** Private constructor, used only to generate the root path. */
    private DbxPath() {
        // The root goes through the public constructor, so it holds a native handle like any other
        // path.
        this("/");
    }

    /**
     * Create a path from a string that is formatted in Dropbox path format.
     * @param path Path formatted in Dropbox path format.
     * @throws InvalidPathException if the path string is malformatted.
     */
    public DbxPath(String path) throws InvalidPathException {
        NativeLib nl = NativeLib.getInstance();

        try {
            // The native handle is created first because all three strings are read from it. If
            // the native call throws, the object is never built, so no handle is released for it.
            mNativeHandle = nl.createPath(path);

            mPath = nl.getOriginalPath(mNativeHandle);
            mCanonPath = nl.getCanonicalPath(mNativeHandle);
            mHashedPath = nl.getHashedPath(mNativeHandle);
        } catch (NativeException e) {
            // The native failure is rethrown as InvalidPathException, which is unchecked. The
            // message includes the raw input string.
            throw new InvalidPathException("Invalid Dropbox path '" + path + "': " + e.getMessage(),
                                           DbxException.from(e));
        }
    }

    /** Exception thrown when a Dropbox path string is malformed. */
    public static class InvalidPathException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /** Construct a new {@code InvalidPathException} with the given details. */
        InvalidPathException(String message, Exception exc) {
            super(message, exc);
        }
    }

    /**
     * Creates a child path whose name is {@code childName} under the given parent.
     *
     * @param parent The parent.
     * @param childName The name of the child.
     * @throws InvalidPathException if the new path won't be a valid path.
     * @see #getChild
     */
    public DbxPath(DbxPath parent, String childName) throws InvalidPathException {
        // The child is built from the parent's original string, not its canonical one. For
        // example, parent "/a" with "b" gives "/a/b", and ROOT with "b" gives "/b".
        this(makeChildPath(parent.mPath, childName));
    }

    @Override
    protected void finalize() {
        // A zero handle holds no native reference, so there is nothing to release.
        if (0 != mNativeHandle) {
            NativeLib.getInstance().releasePathRef(mNativeHandle);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Two paths are equal if they are of the same class and their canonical paths are equal.
     * </p>
     *
     * @see Object#equals
     */
    @Override
    public boolean equals(Object o) {
        return null != o && o.getClass() == getClass() && equals((DbxPath) o);
    }

    private boolean equals(DbxPath o) {
        // Matches hashCode() and compareTo(), which also use the canonical form. Two spellings of
        // one path therefore compare equal.
        return mCanonPath.equals(o.mCanonPath);
    }

    /** Compares canon paths lexicographically. */
    public int compareTo(DbxPath rhs) {
        return this.mCanonPath.compareTo(rhs.mCanonPath);
    }

    @Override
    public int hashCode() {
        return mCanonPath.hashCode();
    }

    /**
     * @return Path formatted in Dropbox path format.
     */
    @Override
    public String toString() {
        return mPath;
    }

    /**
     * @return A log-safe path, which may have components of the path hashed out for
     *         privacy reasons.
     */
    public String log() {
        return mHashedPath;
    }

    /**
     * Returns the name of this file or folder.
     */
    public String getName() {
        String path = mPath;
        // For "/a/b" this gives "b". For the root, the result is the empty string.
        int pos = path.lastIndexOf("/");
        return path.substring(pos + 1);
    }

    /**
     * Returns the parent path of this file or folder, or {@code null} if this path is the
     * root directory.
     */
    public DbxPath getParent() {
        String path = mPath;
        if (path.equals("/")) return null;

        int pos = path.lastIndexOf("/");
        // A top-level path such as "/a" has its only slash at index 0, so its parent is the shared
        // ROOT.
        if (pos == 0) return ROOT;
        // For "/a/b" this gives "/a", which is parsed again and gets its own native handle.
        return new DbxPath(path.substring(0, pos));
    }

    /**
     * Returns this path with {@code name} appended as a child of this path.
     *
     * @throws InvalidPathException if the new path won't be a valid path.
     */
    public DbxPath getChild(String name) {
        // Avoids a doubled slash, so "x" under the root gives "/x".
        if (mPath.equals("/")) return new DbxPath("/" + name);
        return new DbxPath(mPath.endsWith("/") ? mPath + name : mPath + "/" + name);
    }

    /**
     * Determines if this path is a descendant of the given path.
     *
     * <p>
     * Note that a path isn't considered to be a descendant of itself: {@code
     * isDescendantOf(path)} returns true if and only if {@code other.isSameOrDescendantOf(path)}
     * returns true and {@code other.equals(path)} returns false.  If you want to test for the
     * "same or descendant" relationship, use {@link #isSameOrDescendantOf}.
     * </p>
     */
    public boolean isDescendantOf(DbxPath path) {
        // When the given path is the root, every path but the root itself is a descendant.
        if (path.mPath.equals("/")) return !mPath.equals("/");
        // The trailing slash stops "/ab" from matching "/a". The comparison is done on canonical
        // forms.
        return mCanonPath.startsWith(path.mCanonPath + "/");
    }

    /**
     * Determines if this path is this path or a descendant of the given path.
     *
     * <p>
     * Returns true if and only if either {@code this.equals(path)} or {@code
     * this.isDescendantOf(path)} is true.
     * </p>
     */
    public boolean isSameOrDescendantOf(DbxPath path) {
        return this.equals(path) || this.isDescendantOf(path);
    }

    /**
     * Returns the handle to the native path of this {@code DbxPath} instance.
     */
    long getNativeHandle() { return mNativeHandle; }

    /**
     * Each instance holds one native reference, which finalize() releases.
     */
    private final long mNativeHandle;

    /**
     * A slash is added only when the parent lacks a trailing one: "/a" + "b" gives "/a/b", and "/"
     * + "b" gives "/b".
     */
    private static String makeChildPath(String parentPath, String childName) {
        return parentPath.endsWith("/")
                ? (parentPath + childName) : (parentPath + "/" + childName);
    }

    // Wraps an existing native path handle, taking a reference to it.
    DbxPath(long nativePathHandle) {
        NativeLib nl = NativeLib.getInstance();

        mPath = nl.getOriginalPath(nativePathHandle);
        mCanonPath = nl.getCanonicalPath(nativePathHandle);
        mHashedPath = nl.getHashedPath(nativePathHandle);

        // The reference is taken so that the release in finalize() is balanced. The caller keeps
        // its own reference to the handle.
        nl.incrementPathRef(nativePathHandle);
        mNativeHandle = nativePathHandle;
    }
}
