package com.dropbox.sync.android;

/**
 * An exception caused by an error with a native API. Typically this is thrown when
 * a native call returns an error. The members of this exception are set to values
 * returned by the native API.
 */
class NativeException extends Exception
{
    static public final String TAG = NativeException.class.getName();
    public static final long serialVersionUID = 0;

    static {
        // The library must load before nativeClassInit, which is itself native.
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    /**
     * Fields get the INTERNAL code and empty strings, so the getters never return null for this
     * instance.
     */
    NativeException()
    {
        super("Dummy exception for keepalive.");
        mNativeContext = "";
        mNativeErrCode = DbxError.INTERNAL.getNativeCode();
        mNativeMessage = "";
    }

    public NativeException(String context, int errcode, String message)
    {
        // The message must be non-null. For example, context "nativeInit" with an empty message
        // gives "nativeInit: " plus the error description, and a non-empty message is appended
        // after ": ".
        super(context + ": " + DbxError.getErrorDescription(errcode) +
                (0 == message.length() ? "" : ": " + message));
        mNativeContext = context;
        mNativeErrCode = errcode;
        mNativeMessage = message;

        // Every construction is logged at debug level, including exceptions that are then
        // converted to unchecked ones below.
        CoreLogger.getGlobal().d(TAG, getMessage());
    }

    public NativeException(String context, DbxError errcode, String message)
    {
        super(context + ": " + errcode.getDescription() +
                (0 == message.length() ? "" : ": " + message));
        mNativeContext = context;
        mNativeErrCode = errcode.getNativeCode();
        mNativeMessage = message;

        CoreLogger.getGlobal().d(TAG, getMessage());
    }

    public int getNativeErrCode()
    {
        return mNativeErrCode;
    }

    public String getNativeMessage()
    {
        return mNativeMessage;
    }

    // A non-null string describing the context that provided the failure. This might typically
    // be the name of the call that failed.
    //
    // The contents of this variable have no specific formatting.
    private final String mNativeContext;

    // The native error code. The value of this variable corresponds to a value in DbxError.
    private final int mNativeErrCode;

    // A non-null string description of the failure. The contents of this variable
    // have no specific formatting.
    private final String mNativeMessage;

    private static native void nativeClassInit();

    /**
     * Throws the datastore-specific unchecked exception for the given NativeException,
     * if there is one:
     *
     * If the error is CLOSED or DELETED, throw IllegalStateException.
     * Otherwise, if the error is INDEX, throw IndexOutOfBoundsException.
     * Otherwise, if the error is TYPE, throw WrongValueType.
     *
     * Otherwise returns normally.
     */
    private static void maybeThrowDatastoreSpecificUncheckedException(NativeException ne)
    {
        // CLOSED and DELETED are checked first, so they map to IllegalStateException regardless of
        // the later branches.
        if ((ne.getNativeErrCode() == DbxError.CLOSED.getNativeCode()) ||
                (ne.getNativeErrCode() == DbxError.DELETED.getNativeCode()))
        {
            throw new IllegalStateException(ne.getMessage(), ne);
        }
        else if (ne.getNativeErrCode() == DbxError.INDEX.getNativeCode())
        {
            // IndexOutOfBoundsException has no cause constructor, so initCause attaches the native
            // exception.
            IndexOutOfBoundsException ex = new IndexOutOfBoundsException(ne.getMessage());
            ex.initCause(ne);
            throw ex;
        }
        else if (ne.getNativeErrCode() == DbxError.TYPE.getNativeCode())
        {
            throw new DbxFields.WrongValueType(ne.getMessage(), ne);
        }
    }

    /**
     * Tries to throw a datastore-specific exception, but if there isn't one available, throws
     * a normal old NativeException.
     */
    private static void throwDatastoreNativeException(String context, int errCode, String message)
            throws NativeException
    {
        NativeException ne = new NativeException(context, errCode, message);
        // This returns only for codes with no unchecked mapping, in which case the checked
        // exception is thrown.
        maybeThrowDatastoreSpecificUncheckedException(ne);
        throw ne;
    }

    /**
     * Tries to throw a datastore-specific exception, but if there isn't one available,
     * throw an "Unexpected" exception.
     */
    private static void throwDatastoreUncheckedException(String context, int errCode, String message)
    {
        NativeException ne = new NativeException(context, errCode, message);
        maybeThrowDatastoreSpecificUncheckedException(ne);
        // Any unmapped code becomes DbxException.Unexpected, so this method never returns
        // normally.
        throw new DbxException.Unexpected(DbxException.from(ne));
    }


    /**
     * An exception caused by the underlying (native) Datastore Manager having been deinitialized.
     */
    public static class Deinitialized extends NativeException
    {
        public static final long serialVersionUID = 0;
        Deinitialized(String context, String message)
        {
            // The code is fixed to USAGE, so callers matching on the native code see USAGE, not a
            // shutdown-specific code.
            super(context, DbxError.USAGE, message);
        }
    }

    /**
     * An exception caused by the current app's unlinking from the account and no longer having access to any data
     */
    public static class AccountUnlinked extends NativeException
    {
        public static final long serialVersionUID = 0;
        AccountUnlinked(String context, String message)
        {
            // The code is fixed to AUTH for every unlink, whatever the message says.
            super(context, DbxError.AUTH, message);
        }
    }
}
