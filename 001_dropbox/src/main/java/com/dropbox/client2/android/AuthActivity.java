/*
 * Runs the browser sign-in as a short-lived activity. onCreate makes a random 16-byte state nonce
 * and opens the connect page with the app key, nonce and api type; onSaveInstanceState keeps the
 * nonce if the activity is recreated. The browser's callback arrives through onNewIntent, which
 * accepts it only when its state matches the nonce, then stores token, secret and uid in the
 * static result. onResume uses mStarting to tell the first resume after create from a return with
 * no callback, which it treats as a cancel. result is static and shared, so one sign-in at a time
 * is meaningful, and each new one clears it.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.List;

/**
 * Signs the user in through the browser: opens the web host's {@code /1/connect} page and takes
 * the token back from the {@code db-<app key>://1/connect} callback, which the app's manifest
 * routes to this activity (launch mode singleTask, so it arrives as a new intent).
 *
 * The outcome is left in {@link #result} for whoever started the sign-in.
 */
public class AuthActivity extends Activity {

    /**
     * Supplies AuthActivity's random source; CoreAccountManager installs one backed by CoreSecurity.
     */
    public interface SecurityProvider
    {
        SecureRandom getSecureRandom();
    }

    private static final String TAG = AuthActivity.class.getName();

    /**
     * Set when a sign-in succeeds: an Intent with the extras {@code ACCESS_TOKEN},
     * {@code ACCESS_SECRET} and {@code UID}. Null while signing in and after a failed or
     * cancelled sign-in. For an OAuth 2 sign-in the token is {@code "oauth2:"} and the secret is
     * the bearer token.
     */
    public static Intent result = null;

    private static final String EXTRA_APP_KEY = "APP_KEY";
    private static final String EXTRA_WEB_HOST = "WEB_HOST";
    private static final String EXTRA_API_TYPE = "API_TYPE";

    private static final String STATE_NONCE = "STATE_NONCE";

    /**
     * The default makes a new SecureRandom on each call. A provider set through
     * setSecurityProvider is used by the next onCreate that starts a sign-in.
     */
    private static SecurityProvider sSecurityProvider = new SecurityProvider() {
        public SecureRandom getSecureRandom()
        {
            return new SecureRandom();
        }
    };

    /**
     * Lowercase hex of 16 random bytes, 32 characters; the callback's state must equal it exactly.
     */
    private String mAuthStateNonce;
    /**
     * True only between onCreate opening the browser and the first onResume after it.
     */
    private boolean mStarting = false;

    public static void setSecurityProvider(SecurityProvider provider) {
        sSecurityProvider = provider;
    }

    /**
     * Creates an intent that starts a sign-in. The secret is not needed by the browser flow.
     *
     * @param apiType sent to the server as {@code api}; {@code "oauth2"} asks for an OAuth 2 token
     */
    public static Intent makeIntent(Context context, String appKey, String appSecret, String webHost,
            String apiType) {
        // These extras are read back in onCreate to build the connect URL.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_WEB_HOST, webHost);
        intent.putExtra(EXTRA_API_TYPE, apiType);
        return intent;
    }

    /**
     * Checks that the callback {@code db-<app key>://1/connect} reaches this app.
     *
     * @return false (after telling the user, if {@code alertUser}) when another installed app
     *     handles the callback too, so it could take the token; else true
     * @throws IllegalStateException when no activity of this app handles it
     */
    public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
        String scheme = "db-" + appKey;
        // The test intent matches what the browser fires on the callback, so the lookup finds
        // every activity that could receive the token.
        Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://1/connect"));
        testIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> activities =
                context.getPackageManager().queryIntentActivities(testIntent, 0);

        boolean ours = false;
        if (null != activities) {
            for (ResolveInfo info : activities) {
                // Any match in this package sets ours; matches from other packages still count in
                // the size check below.
                if (context.getPackageName().equals(info.activityInfo.packageName)) {
                    ours = true;
                }
            }
        }
        if (!ours) {
            throw new IllegalStateException("URI scheme in your app's manifest is not set up correctly. "
                    + "You should have a " + AuthActivity.class.getName()
                    + " with the scheme: " + scheme);
        }
        // Reached only when ours is true, so activities is not null here. Exactly one match means
        // only this app receives the callback.
        if (activities.size() > 1) {
            String message = "Another app handles the sign-in callback " + scheme
                    + ", so signing in is disabled.";
            Log.w(TAG, message);
            if (alertUser) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreate the browser is already open and the nonce is in the saved state.
        if (null != savedInstanceState) {
            // Returning early keeps the sign-in already under way: result is not cleared and no
            // second browser page opens.
            mAuthStateNonce = savedInstanceState.getString(STATE_NONCE);
            return;
        }
        // A new sign-in drops the outcome of any earlier one, so an old token cannot be read as
        // this sign-in's.
        result = null;

        Intent intent = getIntent();
        byte[] bytes = new byte[16];
        sSecurityProvider.getSecureRandom().nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns a byte such as -1 into the int 255, printed as ff, so every byte
            // gives exactly two digits.
            nonce.append(String.format("%02x", b & 0xff));
        }
        mAuthStateNonce = nonce.toString();

        Uri url = new Uri.Builder().scheme("https")
                .authority(intent.getStringExtra(EXTRA_WEB_HOST))
                .path("1/connect")
                .appendQueryParameter("k", intent.getStringExtra(EXTRA_APP_KEY))
                .appendQueryParameter("state", mAuthStateNonce)
                .appendQueryParameter("api", intent.getStringExtra(EXTRA_API_TYPE))
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, url));
        // The resume right after this create is not a return from the browser.
        mStarting = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would have a null nonce, and onNewIntent would reject
        // the real callback.
        outState.putString(STATE_NONCE, mAuthStateNonce);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        // A callback with no data, before a nonce exists, or with another state is ignored with a
        // warning, and result keeps its value.
        if (null != uri && null != mAuthStateNonce
                && mAuthStateNonce.equals(uri.getQueryParameter("state"))) {
            String token = uri.getQueryParameter("oauth_token");
            String secret = uri.getQueryParameter("oauth_token_secret");
            String uid = uri.getQueryParameter("uid");
            // A matching callback that lacks any of the three values leaves result null, which the
            // session reads as a failed sign-in.
            if (null != token && null != secret && null != uid) {
                Intent data = new Intent();
                data.putExtra("ACCESS_TOKEN", token);
                data.putExtra("ACCESS_SECRET", secret);
                data.putExtra("UID", uid);
                result = data;
            }
        } else {
            Log.w(TAG, "Sign-in callback with a wrong state; ignored.");
        }
        // Finishes after any callback, matching or not, so one callback always ends the sign-in.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back from the browser without a callback: the user gave up.
        if (!mStarting && !isFinishing()) {
            result = null;
            finish();
        }
        mStarting = false;
    }
}
