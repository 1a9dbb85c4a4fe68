// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the native core library "DropboxSync": what the core keeps per NativeApp handle,
 * and its way to the server. Every request goes through the app's NativeHttp, signed with the
 * app's and the user's tokens; a 401 unlinks the account through NativeApp's callback.
 */
@DoNotInstrument
final class StubApp {

    /** A reply: status and body. */
    @DoNotInstrument
    static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            return new JSONObject(text());
        }
    }

    final NativeEnv env;
    final StubCore.EnvState envState;
    final Object owner;      // the NativeApp
    final Object http;       // its NativeHttp
    final String userId;
    final String tokenKey;
    final String tokenSecret;
    volatile boolean unlinked;

    StubApp(NativeEnv env, Object owner, Object http, String userId, String tokenKey,
            String tokenSecret) {
        this.env = env;
        this.envState = StubCore.get(env.getNativeHandle(), StubCore.EnvState.class);
        this.owner = owner;
        this.http = http;
        this.userId = userId;
        this.tokenKey = tokenKey;
        this.tokenSecret = tokenSecret;
    }

    static StubApp of(long handle) {
        return StubCore.get(handle, StubApp.class);
    }

    String apiUrl(String path) {
        return "https://" + envState.config.apiHost + path;
    }

    String contentUrl(String path) {
        return "https://" + envState.config.contentHost + path;
    }

    /** Encodes a path for the URL, keeping its slashes. */
    static String encodePath(String path) {
        return form(path).replace("%2F", "/").replace("+", "%20");
    }

    static String form(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form-encodes pairs of names and values. */
    static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(form(e.getKey())).append('=').append(form(e.getValue()));
        }
        return sb.toString();
    }

    private String authorization() {
        if ("oauth2:".equals(tokenKey)) {
            return "Bearer " + tokenSecret;
        }
        return "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\""
                + ", oauth_consumer_key=\"" + envState.config.appKey + "\""
                + ", oauth_token=\"" + tokenKey + "\""
                + ", oauth_signature=\"" + envState.config.appSecret + "&" + tokenSecret + "\"";
    }

    /** GET (body null) or POST a form. Throws on a failed send and on 401; other codes return. */
    Reply request(String url, String formBody, int timeoutMs) throws NativeException {
        checkUsable();
        byte[] body = formBody == null ? null : formBody.getBytes(StandardCharsets.UTF_8);
        return check(send("httpRequest", url, new String[] {"Authorization"},
                new String[] {authorization()}, body, timeoutMs));
    }

    /** GETs into a file, telling progressHandle's listener. On 200 the body is in the file. */
    Reply getToFile(String url, File file, long progressHandle) throws NativeException {
        checkUsable();
        return check(send("httpGetToFile", url, new String[] {"Authorization"},
                new String[] {authorization()}, file.getPath(), progressHandle));
    }

    /** PUTs a whole file. */
    Reply putFile(String url, File file, long progressHandle) throws NativeException {
        checkUsable();
        return check(send("httpPutFile", url, new String[] {"Authorization"},
                new String[] {authorization()}, file.getPath(), 0L, file.length(),
                progressHandle));
    }

    /** Requests run at once on the threads that make them, as the core's do. */
    private Object send(String method, Object... args) {
        return StubCore.call(http, method, args);
    }

    private void checkUsable() throws NativeException {
        if (unlinked) {
            throw StubCore.fail(env, "request", DbxError.AUTH, "Account unlinked");
        }
        if (!envState.online) {
            throw StubCore.fail(env, "request", DbxError.CONNECTION, "Offline");
        }
    }

    private Reply check(Object response) throws NativeException {
        if (response == null) {
            Object[] err = envState.lastError.get();
            envState.lastError.remove();
            DbxError code = err == null ? DbxError.NETWORK : (DbxError) err[0];
            throw StubCore.fail(env, "request", code, err == null ? "" : (String) err[1]);
        }
        Reply reply = new Reply((Integer) StubCore.field(response, "responseCode"),
                (byte[]) StubCore.field(response, "responseBytes"));
        if (reply.status == 401) {
            unlink();
            throw StubCore.fail(env, "request", DbxError.AUTH, reply.text());
        }
        return reply;
    }

    /** The server refused the token: the app is unlinked once and its owner told. */
    void unlink() {
        synchronized (this) {
            if (unlinked) return;
            unlinked = true;
        }
        envState.log(NativeEnv.LOG_WARNING, "StubApp", "Token refused; unlinking " + userId);
        StubCore.call(owner, "onUnlink");
    }
}
