package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

/**
 * This is the "jni-like" layer that sits behind the HTTP layer in the core and knows about native
 * data types (e.g. download file progress handle). The core calls into the Java layer via methods
 * here whenever it needs to make an HTTP request.
 *
 * Errors are handled by using the native error reporting methods: the request result is
 * set to be empty (null).
 */
class NativeHttp {

    private static final String TAG = NativeHttp.class.getName();

    private static final boolean DEBUG_LOG_HTTP = false;

    private final CoreLogger mLog;

    private final NativeEnv mEnv;
    private final CoreHttpRequestor mRequestor;
    private final ThreadLocal<byte[]> mBuffer;

    private boolean mIsShutDown = false;

    static {
        // The library must be loaded before nativeClassInit runs, because that method is
        // implemented in it.
        System.loadLibrary("DropboxSync");
        nativeClassInit();
    }

    private static native void nativeClassInit();

    NativeHttp(NativeEnv nativeEnv) {
        mLog = new CoreLogger(nativeEnv);
        mEnv = nativeEnv;
        mRequestor = mEnv.createHttpRequestor();
        // Every stream copy in this class goes through a 64 KiB (65,536-byte) buffer of its
        // request thread, whatever the request type.
        mBuffer = new ThreadLocal<byte[]>() {
            @Override
            protected byte[] initialValue() {
                return new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE];
            }
        };
    }

    /**
     * Creates a stub instance with no environment, logger or requestor.
     */
    NativeHttp() {
        mLog = null;
        mEnv = null;
        mRequestor = null;
        mBuffer = null;
    }

    /** Simple class to return both response code and response bytes from native methods. */
    private static class NativeHttpResponse {
        public final int responseCode;
        public final byte[] responseBytes;

        NativeHttpResponse(int responseCode, byte[] responseBytes) {
            this.responseCode = responseCode;
            this.responseBytes = responseBytes;
        }
    }

    /** Shuts things down. */
    @SuppressWarnings("unused")
    private void httpShutDown() {
        try {
            // The flag is set before the requestor shuts down. Requests that fail because of the
            // shutdown are then reported as SHUTDOWN rather than as network errors.
            setShutDown(true);
            mRequestor.shutDown();
        }
        catch (Throwable throwable) {
            // Nothing may escape into the native caller, so failures are reported here instead of
            // rethrown.
            CoreAssert.uncaughtExceptionInCallback(throwable, mLog, TAG);
        }
    }

    /**
     * Sends an HTTP request and reads the whole response into memory before returning.
     * @return The response data. Returns null on any error sending the request. 
     */
    @SuppressWarnings("unused")
    private NativeHttpResponse httpRequest(String url,
                                           String[] headerNames, String[] headerValues,
                                           byte[] requestData,
                                           int responseTimeout) {
        try {
            NativeHttpResponse response;
            // Any non-null body, even an empty array, selects POST; only null selects GET.
            if (null != requestData) {
                response = doPost(url, headerNames, headerValues, requestData, responseTimeout);
            }
            else {
                response = doGet(url, headerNames, headerValues, responseTimeout);
            }

            return response;
        }
        catch (Throwable throwable) {
            String httpStr = (null == requestData ? "GET" : "POST");
            handleHttpError(httpStr, throwable);
            // Null is the failure signal; the details were handed over through setErrorStatus in
            // handleHttpError.
            return null;
        }
    }

    /**
     * Sends an HTTP GET and returns the data in a file.
     *
     * If the request fails with non-200, the error response is returned in the response bytes and
     * it can be used for error display. If there was an error trying to send the request, null is
     * returned.
     */
    @SuppressWarnings("unused")
    private NativeHttpResponse httpGetToFile(String url,
                                             String[] headerNames, String[] headerValues,
                                             String fileName, long progressHandle) {
        try {
            return doGetToFile(
                    url, headerNames, headerValues, fileName, progressHandle);
        }
        catch (Throwable throwable) {
            handleHttpError("GET-to-file", throwable);
            return null;
        }
    }

    /**
     * Sends an HTTP PUT of a file and returns the server's response data.
     * @return The response data. Returns null on any error sending the request.
     */
    @SuppressWarnings("unused")
    private NativeHttpResponse httpPutFile(String url,
                                           String[] headerNames, String[] headerValues,
                                           String fileName, long startOffset, long length,
                                           long progressHandle) {
        try {
            return doPutFile(url, headerNames, headerValues,
                             fileName, startOffset, length, progressHandle);
        }
        catch (Throwable throwable) {
            handleHttpError("PUT-file", throwable);
            return null;
        }
    }

    /**
     * Handles an http error. The caller should return null for the call in progress. Meant to
     * be called in an exception handler, so don't throw exceptions from here.
     */
    private void handleHttpError(String httpStr, Throwable throwable) {
        try {
            HttpErrorInfo errInfo = getNativeErrorInfo(httpStr, throwable);
            // For example, an IOException with message "reset" gives "java.io.IOException: reset";
            // a null message gives just the class name.
            String exceptStr = throwable.getClass().getName() +
                    (null == throwable.getMessage() ? "" : (": " + throwable.getMessage()));
            mEnv.setErrorStatus(
                    errInfo.dbxError,
                    errInfo.logLevel,
                    exceptStr);
        }
        catch (Throwable t) {
            // Nothing is rethrown, so the caller still returns null as its failure result.
            mLog.e(TAG, "Failed to set error code: ", t);
        }
    }

    /** Returns error information to pass on to the core for an http error. */
    private HttpErrorInfo getNativeErrorInfo(String httpStr, Throwable throwable) {

        // This is checked first, so after shutdown no throwable is classified further or reported
        // as an uncaught callback error.
        if (isShutDown()) {
            // Whatever the actual exception, assume the cause is due to shutdown.
            mLog.i(TAG, httpStr + " failed after shutdown: " +
                    throwable.getClass().getName() + ": " + throwable.getMessage());
            return new HttpErrorInfo(DbxError.SHUTDOWN, NativeEnv.LOG_INFO);
        }

        mLog.w(TAG, httpStr + " failed: " +
               throwable.getClass().getName() + ": " + throwable.getMessage());

        if (throwable instanceof RuntimeException || throwable instanceof Error) {
            // Unexpected exception, possibly an implementation error. Report it, then
            // return errors to the caller.
            CoreAssert.uncaughtExceptionInCallback(throwable, mLog, TAG);
        }

        // Non-IO throwables, including the RuntimeException and Error reported just above, all
        // become INTERNAL.
        if (!(throwable instanceof IOException)) {

            // We would only expect to catch network/system exceptions, otherwise it's an
            // implementation error.

            return new HttpErrorInfo(DbxError.INTERNAL, NativeEnv.LOG_ERROR);

        } else {

            // Was there an actual error during the request (like network error).
            IOException ioExc = (IOException) throwable;
            // These defaults apply to a plain IOException that matches none of the cases below.
            DbxError errCode = DbxError.NETWORK;
            int logLevel = NativeEnv.LOG_WARNING;

            // Local file errors are system errors.
            if (ioExc instanceof CoreIOUtil.FileReadException ||
                    ioExc instanceof CoreIOUtil.FileWriteException) {
                errCode = DbxError.SYSTEM;
                logLevel = NativeEnv.LOG_WARNING;
                // Unwrapping runs in a fixed order: file wrapper, then read/write wrapper, then
                // the leaf type. A later match overrides SYSTEM, so a file wrapper around a
                // SocketTimeoutException ends up as TIMEOUT.
                ioExc = ((CoreIOUtil.WrappedException) ioExc).getUnderlying();
            }

            if (ioExc instanceof CoreIOUtil.ReadException ||
                    ioExc instanceof CoreIOUtil.WriteException) {
                // Network error, translate further down
                errCode = DbxError.NETWORK;
                logLevel = NativeEnv.LOG_INFO;
                ioExc = ((CoreIOUtil.WrappedException) ioExc).getUnderlying();
            }

            // Translate to dbx errors if possible, leave as NETWORK for generics.
            if (ioExc instanceof SocketTimeoutException) {
                errCode = DbxError.TIMEOUT;
                logLevel = NativeEnv.LOG_INFO;
            } else if (ioExc instanceof ConnectException) {
                errCode = DbxError.CONNECTION;
                logLevel = NativeEnv.LOG_INFO;
            } else if (ioExc instanceof SSLException) {
                // If this is some sort of SSL failure, report as SSL error.
                errCode = DbxError.SSL;
                logLevel = NativeEnv.LOG_WARNING;
            }

            return new HttpErrorInfo(errCode, logLevel);
        }
    }

    /** Creates the complete header list with all headers passed to caller. */
    private ArrayList<CoreHttpRequestor.Header> makeHeaders(String[] headerNames,
                                                            String[] headerValues)
    {
        // The capacity covers the user agent plus each passed header. POST and PUT append one more
        // header, which only grows the list.
        ArrayList<CoreHttpRequestor.Header> headers =
                new ArrayList<CoreHttpRequestor.Header>(headerNames.length + 1);

        // Add the user agent.
        headers.add(makeUserAgentHeader());

        // Add passed headers.
        for (int i = 0; i < headerNames.length; i++) {
            // Each name pairs with the value at the same index, so headerValues must be at least
            // as long as headerNames. User-Agent always comes first, ahead of any passed header
            // with the same name.
            headers.add(new CoreHttpRequestor.Header(headerNames[i], headerValues[i]));
        }

        return headers;
    }

    /**
     * Posts a blob body and returns the response body.
     * @return { response code, response bytes }
     */
    private NativeHttpResponse doPost(String url,
                                      String[] headerNames,
                                      String[] headerValues,
                                      byte[] requestData,
                                      int responseTimeout)
            throws IOException {
        mLog.d(TAG, "Sending HTTP POST");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        // Content-Type is appended after the caller's headers.
        headers.add(new CoreHttpRequestor.Header(
                "Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));

        // Send the request, copy the response and get the status code.
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Uploader uploader = null;
        ByteArrayOutputStream bodyOut = null;
        InputStream bodyIn = null;
        try {
            // The declared length is the exact size of requestData, which is written below in a
            // single call.
            uploader = req.startPost(url, headers, requestData.length, responseTimeout);
            bodyOut = new ByteArrayOutputStream();
            uploader.body.write(requestData);
            CoreHttpRequestor.Response resp = uploader.finish();
            bodyIn = resp.body;
            CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer.get(), null);
            byte[] respBytes = bodyOut.toByteArray();

            mLog.d(TAG, "HTTP POST status " + resp.statusCode);
            return new NativeHttpResponse(resp.statusCode, respBytes);
        }
        finally {
            if (null != bodyOut) uploader.close();
            if (null != bodyOut) bodyOut.close();
            if (null != bodyIn) bodyIn.close();
            // The request is finished last, after the streams are closed, on both success and
            // failure.
            req.finish();
        }
    }

    /**
     * Gets and returns the response body for the given URL.
     * @return { response code, response bytes }
     */
    private NativeHttpResponse doGet(String url,
                                     String[] headerNames,
                                     String[] headerValues,
                                     int responseTimeout)
            throws IOException {
        mLog.d(TAG, "Sending HTTP GET");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();

        // Send the request, copy the response and get the status code.
        InputStream bodyIn = null;
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        try {
            // The response timeout comes from the core; doGetToFile passes -1 instead.
            CoreHttpRequestor.Response resp = req.doGet(url, headers, responseTimeout);
            bodyIn = resp.body;
            CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer.get(), null);
            byte[] respBytes = bodyOut.toByteArray();

            mLog.d(TAG, "HTTP GET status " + resp.statusCode);
            return new NativeHttpResponse(resp.statusCode, respBytes);
        }
        finally {
            bodyOut.close();
            if (null != bodyIn) bodyIn.close();
            req.finish();
        }
    }

    /**
     * Gets the given URL and writes the response body to a file on success.
     * @return { response code, response bytes }
     */
    private NativeHttpResponse doGetToFile(String url,
                                           String[] headerNames,
                                           String[] headerValues,
                                           String fileName,
                                           final long progressHandle)
            throws IOException {
        mLog.d(TAG, "Sending HTTP GET");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);

        // Send the request, copy the response and get the status code.
        InputStream bodyIn = null;
        OutputStream bodyOut = null;
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        try {
            // -1: no response timeout
            CoreHttpRequestor.Response resp = req.doGet(url, headers, -1);
            bodyIn = resp.body;
            byte[] respBytes;

            // Only status 200 writes the file. Any other status, including other 2xx codes, is
            // read into memory instead, and the file is not written.
            if (200 == resp.statusCode) {
                CoreIOUtil.ProgressListener progress = new CoreIOUtil.ProgressListener() {
                    @Override
                    public void onProgress(long bytesTransferred) {
                        // Forwards each progress report to the core under the handle the core
                        // supplied.
                        nativeUpdateFileProgress(progressHandle, bytesTransferred);
                    }
                };

                CoreIOUtil.copyStreamToFile(bodyIn, new File(fileName), mBuffer.get(), progress);
                // On success the response object is non-null but its bytes are null. A null
                // response object is reserved for send failures.
                respBytes = null;
                mLog.d(TAG, "HTTP GET status " + resp.statusCode);
            }
            else {
                // Error status code. Return just the response bytes for reporting to UI.
                ByteArrayOutputStream bodyArrayOut = new ByteArrayOutputStream();
                // Assigning this to bodyOut lets the finally block close it. On the file path
                // bodyOut stays null.
                bodyOut = bodyArrayOut;
                CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer.get(), null);
                respBytes = bodyArrayOut.toByteArray();
                mLog.d(TAG, "HTTP GET status " + resp.statusCode);
            }

            return new NativeHttpResponse(resp.statusCode, respBytes);
        }
        finally {
            if (null != bodyOut) bodyOut.close();
            if (null != bodyIn) bodyIn.close();
            req.finish();
        }
    }

    /**
     * Sends an HTTP PUT of a file and returns the response body.
     * @return { response code, response bytes }
     */
    private NativeHttpResponse doPutFile(String url,
                                         String[] headerNames,
                                         String[] headerValues,
                                         String fileName,
                                         final long startOffset,
                                         final long length,
                                         final long progressHandle)
            throws IOException {
        mLog.d(TAG, "Sending HTTP PUT");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        headers.add(new CoreHttpRequestor.Header("Content-Type", "application/octet-stream"));

        // Send the request, copy the response and get the status code.
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        try {
            CoreHttpRequestor.Uploader uploader = req
                    .startPut(url, headers, -1, -1);
            CoreHttpRequestor.Response resp = null;
            InputStream bodyIn = null;
            try {
                CoreIOUtil.ProgressListener progress = new CoreIOUtil.ProgressListener() {
                    @Override
                    public void onProgress(long bytesTransferred) {
                        nativeUpdateFileProgress(progressHandle, bytesTransferred);
                    }
                };

                CoreIOUtil.copyFileToStream(
                        new File(fileName), uploader.body, mBuffer.get(), startOffset, length, progress);

                resp = uploader.finish();
                bodyIn = resp.body;
            }
            finally {
                // The uploader is closed before the response body is read, even when the copy or
                // finish() threw.
                uploader.close();
            }

            // Execution reaches here only when finish() returned, so resp and bodyIn are set.
            ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
            try {
                CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer.get(), null);
                byte[] respBytes = bodyOut.toByteArray();

                mLog.d(TAG, "HTTP PUT status " + resp.statusCode);
                return new NativeHttpResponse(resp.statusCode, respBytes);
            }
            finally {
                bodyOut.close();
                if (null != bodyIn) {
                    bodyIn.close();
                }
            }
        }
        finally {
            // The request is finished after the uploader and both body streams are closed.
            req.finish();
        }
    }

    /** Returns the header carrying the configured user agent. */
    private CoreHttpRequestor.Header makeUserAgentHeader() {
        // The user agent is read from the environment's config on every request.
        return new CoreHttpRequestor.Header("User-Agent", mEnv.getConfig().userAgent);
    }

    private static class HttpErrorInfo {
        public final DbxError dbxError;
        public final int logLevel;

        public HttpErrorInfo(DbxError dbxError, int logLevel) {
            this.dbxError = dbxError;
            this.logLevel = logLevel;
        }
    }

    /**
     * Synchronized so that a shutdown set on one thread is seen by request threads classifying
     * their errors.
     */
    private synchronized void setShutDown(boolean isShutDown) {
        mIsShutDown = isShutDown;
    }

    private synchronized boolean isShutDown() {
        return mIsShutDown;
    }

    //
    // Methods implemented in the core.
    //

    @SuppressWarnings("unused")
    private static native void nativeUpdateFileProgress(long progressHandle,
                                                        long bytesTransferred);
}
