/*
 * Acts as a translucent trampoline around AuthActivity. makeIntent nests AuthActivity's launch
 * intent inside an intent for this activity. On first creation onCreate launches that nested
 * intent and sets mStarting so the resume that follows creation is skipped. When the user comes
 * back, onResume reads the static AuthActivity.result, passes it to finishAuth to store the token,
 * sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.android.AuthActivity;

/**
 *
 * An activity for Dropbox authentication.
 */
public class DbxAuthActivity extends Activity {

    /**
     * Creates an intent that will start {@code DbxAuthActivity}.
     */
   static Intent makeIntent(Context context, CoreConfig config) {
        // The real auth intent rides along as a parcelable extra so onCreate can pull it back out
        // and launch it.
        Intent intent = new Intent(context, DbxAuthActivity.class);
        intent.putExtra(
                EXTRA_REAL_INTENT,
                AuthActivity.makeIntent(context, config.publicConfig.appKey, config.publicConfig.appSecret, config.hosts.web,
                        API_TYPE_SYNC));

        return intent;
    }

    private static final String EXTRA_REAL_INTENT = "EXTRA_REAL_INTENET";

    private static final String API_TYPE_SYNC = "sync";

    private boolean mStarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved state means the activity is being recreated while auth is already under way, so
        // the auth screen is not launched again.
        if (null == savedInstanceState) {
            Intent intent = getIntent();
            Intent realIntent = intent.getParcelableExtra(EXTRA_REAL_INTENT);
            startActivity(realIntent);
            // Marks the onResume right after creation as the one to skip. When recreated from
            // saved state this stays false, so that first resume goes on to finish the activity.
            mStarting = true;
        }

        // Set before super.onCreate so the translucent, title-less theme is in place when the
        // window is built.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the resume after returning from the auth screen gets here.
        if (!mStarting) {
            Intent result = AuthActivity.result;
            // RESULT_OK needs both a non-null result and an account manager instance to take the
            // new account.
            if (result != null && finishAuth(result)) {
                setResult(Activity.RESULT_OK, result);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }

        // Cleared so the next resume, after the user leaves the auth screen, reports a result and
        // finishes.
        mStarting = false;
    }

    /**
     *
     * @param resultData The result intent received in {@link #onResume()}
     * @return true if the callback looks valid; false if we don't have a
     * {@link DbxAccountManager} instance.
     */
    private static boolean finishAuth(Intent resultData) {
        if (resultData == null) {
            throw new IllegalArgumentException("Result intent can't be null.");
        }
        String accessToken = resultData.getStringExtra("ACCESS_TOKEN");
        String accessSecret = resultData.getStringExtra("ACCESS_SECRET");
        String uid = resultData.getStringExtra("UID");

        // A result missing any one of token, secret or uid throws instead of returning false.
        if (null == accessToken || null == accessSecret || null == uid) {
            throw new IllegalArgumentException(
                    "Invalid result intent passed in. Didn't contain access token, secret, or uid.");
        }

        // With no account manager there is nowhere to store the token, so this returns false and
        // onResume reports RESULT_CANCELED.
        if (!DbxAccountManager.hasInstance()) {
            return false;
        }

        DbxAccountManager.getInstance()
                .getAccountManager().addLinkedAcct(uid, new DbxToken(accessToken, accessSecret));

        return true;
    }
}
