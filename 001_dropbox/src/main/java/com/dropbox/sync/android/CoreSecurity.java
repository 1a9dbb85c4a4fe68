/*
 * Provides one process-wide SecureRandom, made when the class is loaded and shared by every caller
 * instead of creating one per use.
 */
package com.dropbox.sync.android;

import java.security.SecureRandom;

/**
 * Internal security utilities for use in the Sync lib.
 */
class CoreSecurity {

    private static final SecureRandom sSecureRandom = new SecureRandom();

    /**
     * The one shared random source. SecureRandom is safe to use from several threads.
     */
    static SecureRandom getSecureRandom() {
        return sSecureRandom;
    }
}
