/*
 * Holds the app key and secret. The key goes to the sign-in page, and both go into the OAuth 1
 * header.
 */
package com.dropbox.client2.session;

/**
 * An app's key and secret, as registered with Dropbox.
 */
public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
