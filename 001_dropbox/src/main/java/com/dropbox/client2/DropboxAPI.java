/*
 * Talks to the Dropbox HTTP API over HttpURLConnection on behalf of one session. Every request
 * goes through open, which sets the method and adds the session's Authorization header when it has
 * a token. Every reply goes through readReply, which returns a 2xx body and turns any other status
 * into a DropboxException. accountInfo parses /1/account/info into an Account, while
 * putFileOverwriteRequest only builds the URL and returns an UploadRequest whose upload() later
 * streams the file with a PUT. Each call opens its own connection and disconnects it in a finally
 * block, so only the session is kept between calls.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A small client of the Dropbox API (version 1, paths under root {@code auto}), signed by its
 * session's token.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private static final String API_HOST = "api.dropbox.com";
    private static final String CONTENT_HOST = "api-content.dropbox.com";

    /**
     * Read again on every request, so a token set on the session later applies to the next call.
     */
    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** The signed-in user's account, as {@code /1/account/info} tells it. */
    public static class Account {
        public final String displayName;
        public final String country;
        public final String email;

        Account(JSONObject json) {
            // optString with a null fallback leaves a field null when the reply lacks it, instead
            // of throwing.
            displayName = json.optString("display_name", null);
            country = json.optString("country", null);
            email = json.optString("email", null);
        }
    }

    /** An upload made but not yet sent. */
    public interface UploadRequest {
        /** Sends the file; returns when the server has stored it. */
        void upload() throws DropboxException;
    }

    public Account accountInfo() throws DropboxException {
        HttpURLConnection conn = open("GET", "https://" + API_HOST + "/1/account/info");
        try {
            byte[] body = readReply(conn);
            // The body is decoded as UTF-8 and then parsed. A malformed body raises JSONException
            // and is reported as a bad reply; a non-2xx status has already thrown from readReply.
            return new Account(new JSONObject(new String(body, "UTF-8")));
        } catch (JSONException e) {
            throw new DropboxException("Bad reply from the server: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new DropboxException("Network error: " + e.getMessage(), e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Makes a request that stores {@code length} bytes of {@code is} at {@code path},
     * replacing the file there. The stream is read by {@link UploadRequest#upload()} and left
     * open.
     *
     * @param listener told of the progress, no more often than its interval
     */
    public UploadRequest putFileOverwriteRequest(String path, final InputStream is, final long length,
            final ProgressListener listener) throws DropboxException {
        // The path is percent-encoded segment by segment, so the path /a b/c gives
        // .../1/files_put/auto/a%20b/c?overwrite=true.
        final String url = "https://" + CONTENT_HOST + "/1/files_put/auto" + encodePath(path)
                + "?overwrite=true";
        return new UploadRequest() {
            public void upload() throws DropboxException {
                HttpURLConnection conn = open("PUT", url);
                try {
                    conn.setDoOutput(true);
                    // Fixed-length streaming sends the body without buffering it all, and the loop
                    // below writes exactly length bytes to match the declared size.
                    conn.setFixedLengthStreamingMode(length);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream out = conn.getOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    long sent = 0;
                    long lastReport = 0;
                    while (sent < length) {
                        // Each read asks for no more than the bytes still owed, so a longer stream
                        // is not over-read; with length 40000 the reads ask for 16384, 16384, then
                        // 7232.
                        int n = is.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                        if (n < 0) {
                            // A stream shorter than length cannot fill the declared body, so the
                            // upload stops here and is reported as a network error.
                            throw new IOException("Stream ended after " + sent + " of " + length + " bytes.");
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is always reported. After
                        // that a report waits for progressInterval milliseconds, so the final
                        // count may go unreported if it comes too soon.
                        if (now - lastReport >= listener.progressInterval()) {
                            lastReport = now;
                            listener.onProgress(sent, length);
                        }
                    }
                    // Closing the output ends the body. readReply then waits for the status and
                    // throws on a non-2xx reply, so upload returns only after the server answered
                    // with success.
                    out.close();
                    readReply(conn);
                } catch (IOException e) {
                    throw new DropboxException("Network error: " + e.getMessage(), e);
                } finally {
                    conn.disconnect();
                }
            }
        };
    }

    /**
     * Only creates and configures the connection; nothing is sent until the caller writes a body
     * or asks for the reply. A session without a token sends no Authorization header.
     */
    private HttpURLConnection open(String method, String url) throws DropboxException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            String authorization = mSession.getAuthorizationHeader();
            if (null != authorization) {
                conn.setRequestProperty("Authorization", authorization);
            }
            return conn;
        } catch (IOException e) {
            throw new DropboxException("Network error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the reply body.
     *
     * @throws DropboxException with the status and the server's message when it is not 2xx
     */
    private static byte[] readReply(HttpURLConnection conn) throws IOException, DropboxException {
        int status = conn.getResponseCode();
        // For a non-2xx status the body is in the error stream. That stream may be null, and the
        // body then stays empty.
        InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (null != in) {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        if (status / 100 != 2) {
            String message = body.toString("UTF-8");
            try {
                // A JSON body with an error field gives just that field. For example, a 404 with
                // body {"error":"x"} throws "404 <reason phrase>: x"; any other body is used
                // whole.
                message = new JSONObject(message).getString("error");
            } catch (JSONException e) {
                // Not the JSON error form: the body itself is the message.
            }
            throw new DropboxException(status + " " + conn.getResponseMessage() + ": " + message);
        }
        return body.toByteArray();
    }

    /** {@code /a b/c} as {@code /a%20b/c}. */
    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        try {
            // Empty segments from leading, trailing or doubled slashes are dropped, so //a/ gives
            // /a and an empty path gives the empty string.
            for (String part : path.split("/")) {
                if (part.length() > 0) {
                    // URLEncoder does form encoding, which turns a space into +. Replacing + with
                    // %20 gives path encoding, and a literal + in a name was already encoded as
                    // %2B, so it is untouched.
                    sb.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch cannot run.
            throw new AssertionError(e);
        }
        return sb.toString();
    }
}
