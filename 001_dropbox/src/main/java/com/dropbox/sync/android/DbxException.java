package com.dropbox.sync.android;

import java.io.IOException;

/**
 *A <code>DbxException</code> indicates some kind of problem with a {@link DbxFileSystem}
 * operation.
 *
 *<p>
 * These exceptions are classified into the following groups, which can be discriminated
 * between using <code>instanceof</code> checks.  The utility of this distinction varies with the
 * recovery opportunities available to client code, which can only implement easy recovery for
 * {@link Network} and potentially {@link RecoverableSystem} exceptions. Note that invalid
 * {@link DbxPath}s also raise {@link InvalidParameter}s.
 *</p>
 *
 *<ol>
 *<li><code>ApiUsage</code> exceptions indicate an incorrect use of the API by the client.</li>
 *<li><code>RecoverableSystem</code> exceptions are caused by temporary local system problems.
 *You can't fix them, but they might go away on their own.</li>
 *<li><code>Network</code> exceptions indicate that something went wrong outside the local
 *device.  This class includes also Dropbox server errors.</li>
 *<li><code>Unexpected</code> exceptions indicate some kind of unrecoverable local problem.  You can't fix them, and they won't go away.</li>
 *</ol>
 */
public class DbxException extends IOException
{
    private static final String TAG = DbxException.class.getName();

    public static final long serialVersionUID = 0;

    private final DbxError mErr;

    /**
     * Throwable allows initCause only once, and initCause(null) would also count as that one call.
     * Skipping null leaves the cause unset.
     */
    DbxException(DbxError err, String message, Exception cause)
    {
        super(message);
        if (null != cause) {
            initCause(cause);
        }

        mErr = err;
    }

    DbxError getError()
    {
        return mErr;
    }

    @Override
    public String toString()
    {
        // mErr is dereferenced here, so every constructor must receive a non-null error.
        return super.toString() + "  " + mErr.getDescription();
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation raises a local (i.e., non-remote) exception.
     */
    public static class RecoverableSystem extends DbxException
    {
        private static final long serialVersionUID = 1;

        /**
         * Subclass constructors are private, so instances come only from the factory methods
         * below.
         */
        private RecoverableSystem(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation raises an exception because
     * there is insufficient disk space.
     */
    public static class DiskSpace extends RecoverableSystem
    {
        private static final long serialVersionUID = 1;

        /**
         * DiskSpace extends RecoverableSystem, so catching RecoverableSystem also covers
         * disk-space failures.
         */
        private DiskSpace(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation raises a network exception,
     * representing a failure to communicate with a Dropbox server.
     */
    public static class Network extends DbxException
    {
        private static final long serialVersionUID = 1;

        private Network(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation times out while communicating with a Dropbox
     * server.
     */
    public static class NetworkTimeout extends Network
    {
        /**
         * NetworkTimeout, like the other network subclasses below, extends Network, so catching
         * Network also catches timeouts, connection, SSL, server, auth and quota failures.
         */
        private static final long serialVersionUID = 1;

        private NetworkTimeout(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation cannot be completed because
     * there is no available network connection.
     */
    public static class NetworkConnection extends Network
    {
        private static final long serialVersionUID = 1;

        private NetworkConnection(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation cannot be completed due to an SSL error.
     */
    public static class Ssl extends Network
    {
        private static final long serialVersionUID = 1;

        private Ssl(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation cannot be completed because
     * communication with the Dropbox servers fails.
     */
    public static class Server extends Network
    {
        private static final long serialVersionUID = 1;

        private Server(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation is rejected because of missing authorization.
     */
    public static class Unauthorized extends Network
    {
        private static final long serialVersionUID = 1L;

        private Unauthorized(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }

        Unauthorized(String message)
        {
            // Always carries AUTH and no cause.
            this(DbxError.AUTH, message, null);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation raises an exception because
     * the user has exceeded their storage quota.
     */
    public static class Quota extends Network
    {
        private static final long serialVersionUID = 1;

        private Quota(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown in certain SDK calls that are not otherwise (checked)
     * declared to throw DbxException.  SDK programmers are generally
     * not expected to catch or handle these errors, unless they want
     * to handle errors generally.
     */
    static class Unexpected extends RuntimeException
    {
        private static final long serialVersionUID = 1;

        Unexpected(DbxException e)
        {
            // Wraps a checked DbxException as unchecked, keeping its message and the original as
            // the cause.
            super (e.getMessage(), e);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation raises an invalid parameter error.
     */
    public static class InvalidParameter extends DbxException
    {
        private static final long serialVersionUID = 1;

        private InvalidParameter(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation references a path that doesn't exist.
     */
    public static class NotFound extends DbxException
    {
        private static final long serialVersionUID = 1;

        private NotFound(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation references a path that already exists.
     */
    public static class Exists extends DbxException
    {
        private static final long serialVersionUID = 1;

        private Exists(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation references a file that is already open.
     */
    public static class AlreadyOpen extends DbxException
    {
        private static final long serialVersionUID = 1;

        private AlreadyOpen(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation places a file where a directory is expected,
     * or expects a parent path component to exist.
     */
    public static class Parent extends DbxException
    {
        private static final long serialVersionUID = 1;

        private Parent(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when the app is not allowed access for a {@link DbxFileSystem} operation.
     */
    public static class Disallowed extends DbxException
    {
        private static final long serialVersionUID = 1;

        private Disallowed(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation asks for a thumbnail of a file with no thumbnail available.
     */
    public static class NoThumb extends DbxException
    {
        private static final long serialVersionUID = 1;

        private NoThumb(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     *Thrown when a {@link DbxFileSystem} operation fails because of an incorrect use of the API.
     */
    public static class ApiUsage extends DbxException
    {
        private static final long serialVersionUID = 1;

        private ApiUsage(DbxError err, String message, Exception cause)
        {
            super(err, message, cause);
        }
    }

    /**
     * This class represents an assumption failure which should never
     * occur in normal operation.
     */
    static class SyncApiFatal extends RuntimeException {
        public static final long serialVersionUID = 0;

        public SyncApiFatal(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /* Factory: */

    static DbxException from(String message, DbxError err)
    {
        // No cause is attached; the error kind alone selects the subclass.
        return from(err,
                    message,
                    null);
    }

    static DbxException from(NativeException e)
    {
        return from(DbxError.fromNative(e.getNativeErrCode()),
                    e.getNativeMessage(),
                    e);
    }

    static DbxException from(String message, NativeException e)
    {
        // The caller's message comes first, then two spaces, then the native message.
        return from(DbxError.fromNative(e.getNativeErrCode()),
                    message + "  " + e.getNativeMessage(),
                    e);
    }

    static DbxException from(String message, IOException e)
    {
        // A DbxException being rewrapped keeps its error kind, so the new exception has the same
        // subclass. Any other IOException becomes SYSTEM, which yields a plain DbxException.
        if (e instanceof DbxException) {
            return from(((DbxException) e).getError(),
                        message + "  " + e.getMessage(),
                        e);
        }
        else {
            return from(DbxError.SYSTEM,
                        message + "  " + e.getMessage(),
                        e);
        }
    }

    private static DbxException from(DbxError err, String message, Exception cause)
    {
        // Some codes are thrown from here instead of returned (MEMORY, PATH_OUT_OF_MEMORY,
        // PATH_NULL). Callers writing "throw from(...)" see those propagate from inside this call.
        switch (err.getCategory()) {
            case GLOBAL:
                return fromGlobal(err, message, cause);

            case API_USAGE:
                return fromApiUsage(err, message, cause);

            case RECOVERABLE_SYSTEM:
                return fromRecoverableSystem(err, message, cause);

            case NETWORK:
                return fromNetwork(err, message, cause);

            case INVALID_PATH:
                return fromInvalidPath(err, message, cause);

            default:
                // Reached only if a Category value has no case above.
                throw CoreLogger.getGlobal().logAndThrow
                    (TAG,
                     new IllegalArgumentException("Unhandled DbxError category: " + err.getCategory()));
        }
    }

    private static DbxException fromGlobal(DbxError err, String message, Exception cause)
    {
        switch (err) {
            // Out-of-memory is raised as an Error instead of a DbxException. The message is
            // dropped, but the cause is kept.
            case MEMORY:
                Error errNow = new OutOfMemoryError("Out of memory for SDK.");
                errNow.initCause(cause);
                throw errNow;

            default:
                // All other global codes, including NONE, INTERNAL and unmapped native codes, give
                // the base DbxException. It matches none of the subclass instanceof checks.
                return new DbxException(err, message, cause);
        }
    }

    private static DbxException fromApiUsage(DbxError err, String message, Exception cause)
    {
        switch (err) {
            case INVALID:
                return new InvalidParameter(err, message, cause);

            case NOTFOUND:
                return new NotFound(err, message, cause);

            case EXISTS:
                return new Exists(err, message, cause);

            case ALREADYOPEN:
                return new AlreadyOpen(err, message, cause);

            case PARENT:
                return new Parent(err, message, cause);

            case DISALLOWED:
                return new Disallowed(err, message, cause);

            case NO_THUMB:
                return new NoThumb(err, message, cause);

            default: // usage, not empty, size limit, not cached, bad index, wrong type
                return new ApiUsage(err, message, cause);
        }
    }

    private static DbxException fromRecoverableSystem(DbxError err, String message, Exception cause)
    {
        if (DbxError.DISKSPACE == err) {
            return new DiskSpace(err, message, cause);
        }
        else {
            return new RecoverableSystem(err, message, cause);
        }
    }

    private static DbxException fromNetwork(DbxError err, String message, Exception cause)
    {
        switch (err) {
            case TIMEOUT:
                return new NetworkTimeout(err, message, cause);

            case CONNECTION:
                return new NetworkConnection(err, message, cause);

            case SSL:
                return new Ssl(err, message, cause);

            case SERVER:
                return new Server(err, message, cause);

            case AUTH:
                return new Unauthorized(err, message, cause);

            case QUOTA:
                return new Quota(err, message, cause);

            default:
                // Only NETWORK itself reaches this branch.
                return new Network(err, message, cause);
        }
    }

    private static DbxException fromInvalidPath(DbxError err, String message, Exception cause)
    {
        switch (err) {
            // These two path codes become Java runtime failures (an Error and a
            // NullPointerException), not DbxExceptions.
            case PATH_OUT_OF_MEMORY:
                Error errNow = new OutOfMemoryError("Out of memory for DbxPath allocation.");
                errNow.initCause(cause);
                throw errNow;

            case PATH_NULL:
                RuntimeException rteNow = new NullPointerException("Null pointer in path construction.");
                rteNow.initCause(cause);
                throw rteNow;

            default: // all normal invalid path issues
                // Every other path code becomes InvalidParameter, so invalid paths are caught like
                // any invalid parameter.
                return new InvalidParameter(err, message, cause);
        }
    }
}
