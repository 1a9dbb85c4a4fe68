/*
 * Implements the requestor on HttpURLConnection and tracks every open connection in a shared set,
 * so shutDown can disconnect them all. open registers each new connection and refuses once shut
 * down. getResponse reads the status and picks the normal or error body. StandardRequest.finish
 * removes its connection and disconnects it. Uploads stream, with a fixed length when it is known
 * and chunked otherwise, so bodies are not held in memory. mConnections and mIsShutDown are only
 * touched under the requestor's lock.
 */
package com.dropbox.sync.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link CoreHttpRequestor} on {@link HttpURLConnection}.
 */
class CoreStandardHttpRequestor extends CoreHttpRequestor {

    /**
     * The connect timeout is fixed, and the per-call timeout sets only the read timeout.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * The connections of requests that are not finished, which shutDown disconnects.
     */
    private final Set<HttpURLConnection> mConnections = new HashSet<HttpURLConnection>();
    /**
     * Once set it is never cleared, so every request started after shutDown fails.
     */
    private boolean mIsShutDown = false;

    @Override
    SingleRequest startSingleRequest() {
        return new StandardRequest();
    }

    @Override
    void shutDown() {
        Set<HttpURLConnection> open;
        synchronized (this) {
            mIsShutDown = true;
            // The set is copied and cleared under the lock, and the copy is disconnected after the
            // lock is released.
            open = new HashSet<HttpURLConnection>(mConnections);
            mConnections.clear();
        }
        // Disconnecting closes the sockets, so requests blocked in them fail at once.
        for (HttpURLConnection conn : open) {
            conn.disconnect();
        }
    }

    private synchronized void checkNotShutDown() throws IOException {
        if (mIsShutDown) throw new IOException("HTTP requestor is shut down.");
    }

    private HttpURLConnection open(String url, String method, Iterable<Header> headers,
            int timeout) throws IOException {
        // openConnection does not connect yet. The connection is registered before any network
        // use, so shutDown can always reach it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this) {
            // The check and the add happen under one lock, so no connection can join the set after
            // shutDown has copied and cleared it.
            checkNotShutDown();
            mConnections.add(conn);
        }
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        // HttpURLConnection reads 0 as no timeout, so a negative timeout maps to 0; -1 gives 0 and
        // 5000 stays 5000.
        conn.setReadTimeout(timeout < 0 ? 0 : timeout);
        for (Header h : headers) {
            // addRequestProperty keeps a repeated key as several values rather than replacing the
            // earlier one.
            conn.addRequestProperty(h.key, h.value);
        }
        return conn;
    }

    private Response getResponse(HttpURLConnection conn) throws IOException {
        int status;
        try {
            status = conn.getResponseCode();
        } catch (HttpRetryException e) {
            // In streaming mode HttpURLConnection reports a 401 or a redirect this way, and its
            // body is gone.
            status = e.responseCode();
            checkNotShutDown();
            // An empty stream stands in for the lost body, so callers can always read and close
            // Response.body.
            return new Response(status, new ByteArrayInputStream(new byte[0]));
        }
        // A request that got through while shutDown ran still fails.
        checkNotShutDown();
        // Statuses of 400 and up read the error stream, since getInputStream throws for them. A
        // null error stream becomes an empty body.
        InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new Response(status, null != body ? body : new ByteArrayInputStream(new byte[0]));
    }

    private class StandardRequest extends SingleRequest {
        private HttpURLConnection mConn;

        @Override
        Response doGet(String url, Iterable<Header> headers, int timeout) throws IOException {
            mConn = open(url, "GET", headers, timeout);
            return getResponse(mConn);
        }

        @Override
        Uploader startPost(String url, Iterable<Header> headers, long length, int timeout)
                throws IOException {
            return startUpload("POST", url, headers, length, timeout);
        }

        @Override
        Uploader startPut(String url, Iterable<Header> headers, long length, int timeout)
                throws IOException {
            return startUpload("PUT", url, headers, length, timeout);
        }

        private Uploader startUpload(String method, String url, Iterable<Header> headers,
                long length, int timeout) throws IOException {
            mConn = open(url, method, headers, timeout);
            mConn.setDoOutput(true);
            if (length < 0) {
                // Chunk length 0 lets HttpURLConnection pick its default chunk size.
                mConn.setChunkedStreamingMode(0);
            } else {
                mConn.setFixedLengthStreamingMode(length);
            }
            // Captured as a final local so the anonymous Uploader refers to this connection.
            final HttpURLConnection conn = mConn;
            return new Uploader(conn.getOutputStream()) {
                private boolean mFinished = false;

                @Override
                Response finish() throws IOException {
                    // Closing the output completes the body, and only then can the status be read.
                    body.close();
                    mFinished = true;
                    return getResponse(conn);
                }

                @Override
                void close() {
                    // Closing the body would end it, and the server would take the part sent so
                    // far as the whole request, so an unfinished request is dropped instead. A
                    // finished one has its body closed and its response left to be read.
                    if (!mFinished) conn.disconnect();
                }
            };
        }

        @Override
        void finish() {
            // A request that never opened a connection has nothing to release.
            if (null == mConn) return;
            synchronized (CoreStandardHttpRequestor.this) {
                // Removed from the set before disconnecting, so a later shutDown does not
                // disconnect it again.
                mConnections.remove(mConn);
            }
            mConn.disconnect();
        }
    }
}
