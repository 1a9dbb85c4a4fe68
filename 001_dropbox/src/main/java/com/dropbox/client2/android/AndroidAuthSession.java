/*
 * Holds the app's key pair and at most one user token, either an OAuth 1 pair or an OAuth 2 bearer
 * token, and builds the Authorization header that DropboxAPI asks for on each request.
 * startOAuth2Authentication launches AuthActivity. Once the user is back, authenticationSuccessful
 * and finishAuthentication read the shared AuthActivity.result and store its token here. The two
 * setters clear each other's field, so only one kind of token is ever held.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * An app's keys and the user's token: signs the user in through {@link AuthActivity} and signs
 * the requests of {@link com.dropbox.client2.DropboxAPI}.
 */
public class AndroidAuthSession {

    /** The token key that marks an OAuth 2 sign-in; the secret is then the bearer token. */
    private static final String OAUTH2_KEY = "oauth2:";

    private static final String WEB_HOST = "www.dropbox.com";

    private final AppKeyPair mAppKeyPair;
    /**
     * Null unless the last token set was OAuth 1; it is set and cleared together with
     * mOAuth2AccessToken.
     */
    private AccessTokenPair mAccessTokenPair;
    private String mOAuth2AccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        mAppKeyPair = appKeyPair;
    }

    /** Uses an OAuth 1 token from now on. */
    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
        mOAuth2AccessToken = null;
    }

    /** Uses an OAuth 2 bearer token from now on. */
    public void setOAuth2AccessToken(String accessToken) {
        mOAuth2AccessToken = accessToken;
        mAccessTokenPair = null;
    }

    public String getOAuth2AccessToken() {
        return mOAuth2AccessToken;
    }

    /**
     * Starts {@link AuthActivity} for an OAuth 2 sign-in. When the user comes back, call
     * {@link #authenticationSuccessful()} and {@link #finishAuthentication()}.
     */
    public void startOAuth2Authentication(Context context) {
        // The app secret is passed along, but AuthActivity sends only the key, the web host and
        // the api type to the browser.
        context.startActivity(AuthActivity.makeIntent(context, mAppKeyPair.key, mAppKeyPair.secret, WEB_HOST,
                "oauth2"));
    }

    /** Whether the last sign-in left a token in {@link AuthActivity#result}. */
    public boolean authenticationSuccessful() {
        Intent data = AuthActivity.result;
        return null != data && null != data.getStringExtra("ACCESS_TOKEN");
    }

    /**
     * Takes the token of the last sign-in into this session.
     *
     * @return the user's id
     * @throws IllegalStateException when the sign-in did not succeed
     */
    public String finishAuthentication() throws IllegalStateException {
        Intent data = AuthActivity.result;
        // Runs the same check again, so an absent result or a missing ACCESS_TOKEN throws instead
        // of storing a null token.
        if (!authenticationSuccessful()) {
            throw new IllegalStateException("Sign-in did not succeed.");
        }
        String token = data.getStringExtra("ACCESS_TOKEN");
        String secret = data.getStringExtra("ACCESS_SECRET");
        // AuthActivity marks an OAuth 2 sign-in by the token oauth2:, with the bearer token in the
        // secret; any other token is stored as an OAuth 1 pair.
        if (OAUTH2_KEY.equals(token)) {
            setOAuth2AccessToken(secret);
        } else {
            setAccessTokenPair(new AccessTokenPair(token, secret));
        }
        return data.getStringExtra("UID");
    }

    /**
     * The {@code Authorization} header value for the current token: {@code Bearer} for OAuth 2,
     * else OAuth 1 PLAINTEXT; null when there is no token.
     */
    public String getAuthorizationHeader() {
        // The OAuth 2 token is checked first, but since each setter clears the other field, at
        // most one branch can apply.
        if (null != mOAuth2AccessToken) {
            return "Bearer " + mOAuth2AccessToken;
        }
        if (null == mAccessTokenPair) {
            return null;
        }
        // The PLAINTEXT signature is the app secret and the token secret joined by &. With app
        // secret s1 and token secret s2 the signature is s1&s2.
        return "OAuth oauth_consumer_key=\"" + mAppKeyPair.key + "\", oauth_token=\"" + mAccessTokenPair.key
                + "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\"" + mAppKeyPair.secret + "&"
                + mAccessTokenPair.secret + "\"";
    }
}
