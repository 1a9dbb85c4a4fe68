/*
 * Puts both server error replies and network or parse failures into one checked exception. The
 * underlying exception is kept as the cause when there is one.
 */
package com.dropbox.client2.exception;

/**
 * Thrown by {@link com.dropbox.client2.DropboxAPI} calls: an error answer from the server (its
 * status and message are in the message) or a failure to talk to it (the cause).
 */
public class DropboxException extends Exception {

    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
