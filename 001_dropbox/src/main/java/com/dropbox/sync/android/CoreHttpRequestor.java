/*
 * Declares the HTTP contract that NativeHttp relies on and leaves the transport to subclasses. The
 * caller takes a SingleRequest and runs one doGet, startPost or startPut on it. For an upload the
 * body goes to Uploader.body, and Uploader.finish returns the Response. SingleRequest.finish must
 * follow in every case, and shutDown is the only call that acts on all requests at once.
 */
package com.dropbox.sync.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the HTTP requests of {@link NativeHttp}. Each request is one {@link SingleRequest}:
 * a GET, or a POST or PUT whose body is written through an {@link Uploader}; the caller closes
 * the response body and then calls {@link SingleRequest#finish}. Timeouts are in milliseconds,
 * a negative one meaning none.
 */
abstract class CoreHttpRequestor {

    /**
     * A request header.
     */
    static final class Header {
        final String key;
        final String value;

        Header(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * A response: its status and its body, which is also there for an error status.
     */
    static final class Response {
        /**
         * Holds any status, including 4xx and 5xx, and callers check it themselves because an
         * error status does not throw.
         */
        final int statusCode;
        final InputStream body;

        Response(int statusCode, InputStream body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * The body of a POST or PUT in progress: write to {@link #body}, then {@link #finish} sends
     * the request and returns the response. {@link #close} may be called at any time: before
     * finish it drops the request, so the server never gets an unfinished body; after finish it
     * leaves the response readable.
     */
    abstract static class Uploader {
        final OutputStream body;

        Uploader(OutputStream body) {
            this.body = body;
        }

        abstract Response finish() throws IOException;

        abstract void close();
    }

    /**
     * One request. {@link #finish} releases it, whether or not the request succeeded.
     */
    abstract static class SingleRequest {
        /**
         * Returns once the status is known, and the body is then read from Response.body.
         */
        abstract Response doGet(String url, Iterable<Header> headers, int timeout)
                throws IOException;

        /**
         * @param length the body length, or negative if unknown (the body is then sent in
         *               chunks).
         */
        abstract Uploader startPost(String url, Iterable<Header> headers, long length,
                int timeout) throws IOException;

        /**
         * @param length the body length, or negative if unknown (the body is then sent in
         *               chunks).
         */
        abstract Uploader startPut(String url, Iterable<Header> headers, long length,
                int timeout) throws IOException;

        abstract void finish();
    }

    abstract SingleRequest startSingleRequest();

    /**
     * Makes the requests in flight fail, and every later one with an IOException.
     */
    abstract void shutDown();
}
