/*
 * Keeps a key and secret pair in memory, loaded from a named SharedPreferences file when the
 * object is built. The setters change only the in-memory copy and return this for chaining.
 * commit() writes both values, and delete() empties both the file and the copy.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The Dropbox credentials kept for the share handler: a token key and secret in a
 * SharedPreferences file. An OAuth2 token is kept as the secret under the "oauth2:" key.
 */
public class DropSharePreference {
    private static final String KEY_ACCESS_KEY = "access_key";
    private static final String KEY_ACCESS_SECRET = "access_secret";

    private final SharedPreferences mSharedPreferences;
    private String mAccesskey;
    private String mAccesssecret;

    public DropSharePreference(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Missing entries load as null.
        mAccesskey = mSharedPreferences.getString(KEY_ACCESS_KEY, null);
        mAccesssecret = mSharedPreferences.getString(KEY_ACCESS_SECRET, null);
    }

    public String getmAccesskey() {
        return mAccesskey;
    }

    public String getmAccesssecret() {
        return mAccesssecret;
    }

    /** Whether a secret is kept, that is whether the user has signed in. */
    public boolean isAuthze() {
        // Only the secret is checked: a stored key with a null or empty secret counts as signed
        // out.
        return !TextUtils.isEmpty(mAccesssecret);
    }

    public DropSharePreference setmAccesskey(String accesskey) {
        mAccesskey = accesskey;
        return this;
    }

    public DropSharePreference setmAccesssecret(String accesssecret) {
        mAccesssecret = accesssecret;
        return this;
    }

    /** Stores the key and secret set. */
    public boolean commit() {
        // Unlike apply(), commit() writes synchronously and returns false if the write failed.
        return mSharedPreferences.edit()
                .putString(KEY_ACCESS_KEY, mAccesskey)
                .putString(KEY_ACCESS_SECRET, mAccesssecret)
                .commit();
    }

    /** Forgets the key and secret, here and in the file. */
    public void delete() {
        mAccesskey = null;
        mAccesssecret = null;
        // clear() removes every entry in the file, not only the two keys.
        mSharedPreferences.edit().clear().commit();
    }
}
