// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core library "DropboxSync": NativeApp's natives. An app handle is a
 * StubApp, which makes the requests through the app's NativeHttp; account info comes from
 * GET /1/account/info and unlinkAuth disables the token with POST /1/disable_access_token.
 */
@Implements(value = NativeApp.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowNativeApp {

    private static final int TIMEOUT_MS = 30 * 1000;

    @RealObject
    private NativeApp mRealApp;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected long nativeInit(long envHandle, NativeHttp http, String userId, String tokenKey,
                              String tokenSecret) {
        return StubCore.put(new StubApp(mRealApp.getEnv(), mRealApp, http, userId, tokenKey,
                tokenSecret));
    }

    /** The core owns the app's NativeHttp and shuts it down with the app. */
    @Implementation
    protected static void nativeDeinit(long handle) {
        StubCore.call(StubApp.of(handle).http, "httpShutDown");
    }

    @Implementation
    protected static void nativeFree(long handle) {
        StubCore.free(handle);
    }

    @Implementation
    protected static DbxAccountInfo nativeGetAccountInfo(long handle) throws NativeException {
        StubApp app = StubApp.of(handle);
        StubApp.Reply reply = app.request(app.apiUrl("/1/account/info"), null, TIMEOUT_MS);
        try {
            if (200 != reply.status) {
                throw new JSONException("HTTP " + reply.status + ": " + reply.text());
            }
            JSONObject info = reply.json();
            JSONObject team = info.optJSONObject("team");
            // The user name is the e-mail address the user signs in with.
            return (DbxAccountInfo) StubCore.callStatic(NativeApp.class, "newAccountInfo",
                    info.get("uid").toString(), info.getString("display_name"),
                    info.getString("email"), null == team ? null : team.getString("name"));
        } catch (JSONException e) {
            throw StubCore.fail(app.env, "nativeGetAccountInfo", DbxError.SERVER, e.getMessage());
        }
    }

    /** A token the server already refuses counts as disabled. */
    @Implementation
    protected static void nativeUnlinkAuth(long handle) throws NativeException {
        StubApp app = StubApp.of(handle);
        try {
            StubApp.Reply reply = app.request(app.apiUrl("/1/disable_access_token"), "",
                    TIMEOUT_MS);
            if (200 != reply.status) {
                throw StubCore.fail(app.env, "nativeUnlinkAuth", DbxError.SERVER,
                        "HTTP " + reply.status + ": " + reply.text());
            }
        } catch (NativeException e) {
            if (DbxError.AUTH.getNativeCode() != e.getNativeErrCode()) throw e;
        }
    }
}
