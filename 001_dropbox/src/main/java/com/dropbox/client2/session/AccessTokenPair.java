/*
 * Holds an OAuth 1 token key and secret as two final fields, read by the session to build the
 * Authorization header.
 */
package com.dropbox.client2.session;

/**
 * An OAuth 1 access token and its secret, as returned by the sign-in.
 */
public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
