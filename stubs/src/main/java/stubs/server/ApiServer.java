// Stand-in for the API server (api, api-content and www.dropbox.com): an HTTPS server on
// 127.0.0.1:443 that knows its apps, one account, its tokens, a file tree and datastores, and
// answers the wire protocol of shared/DESIGN.md from that state.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    public static final String APP_KEY = "testappkey1", APP_SECRET = "testappsecret1";

    /** System property holding the running HttpServer, so that a copy of this class loaded by
     *  another class loader (another Robolectric sandbox) can stop it and take the port over. */
    private static final String RUNNING = "stubs.server.http";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static ApiServer sShared;

    /** The account of this instance. */
    public final String uid, displayName, email, country;
    public volatile String teamName;

    private final Map<String, String> mApps = new ConcurrentHashMap<>();
    /** OAuth 1 token or OAuth 2 bearer token → what it stands for. */
    private final Map<String, Token> mTokens = new ConcurrentHashMap<>();
    private final FileTree mFiles = new FileTree();
    private final Datastores mDatastores = new Datastores();
    private HttpsServer mServer;

    private static final class Token {
        final String app, secret;
        final boolean oauth2;
        volatile boolean disabled;

        Token(String app, String secret, boolean oauth2) {
            this.app = app;
            this.secret = secret;
            this.oauth2 = oauth2;
        }
    }

    /** A failed call: the status and the message sent as {"error": message}. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }

        JSONObject reply() throws JSONException {
            return new JSONObject().put("error", getMessage());
        }
    }

    private ApiServer(String uid, String displayName, String email, String country) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.country = country;
    }

    /** Starts the server once per JVM (HTTPS, 127.0.0.1:443, keystore server.p12 of the stubs folder,
     *  found through system property "stubs.dir" or by walking up from user.dir to a folder holding
     *  stubs/server.p12), knowing app APP_KEY/APP_SECRET and one account. Returns it. */
    public static synchronized ApiServer shared() {
        if (null == sShared) {
            ApiServer server = new ApiServer("1001", "Test User", "test.user@example.com", "US");
            server.addApp(APP_KEY, APP_SECRET);
            server.start();
            sShared = server;
        }
        return sShared;
    }

    private void addApp(String key, String secret) {
        mApps.put(key, secret);
    }

    /** Issues a token as /1/connect does; oauth2 true gives {"oauth2:", bearer}, else {token, secret}. */
    public String[] issueToken(String appKey, boolean oauth2) {
        if (!mApps.containsKey(appKey)) throw new IllegalArgumentException("Unknown app key " + appKey);
        String token = randomId(16);
        if (oauth2) {
            mTokens.put(token, new Token(appKey, null, true));
            return new String[] {"oauth2:", token};
        }
        String secret = randomId(16);
        mTokens.put(token, new Token(appKey, secret, false));
        return new String[] {token, secret};
    }

    /** The bytes the server holds at a path (case-insensitive, leading "/"), or null. */
    public byte[] fileBytes(String path) {
        return mFiles.fileBytes(path);
    }

    static String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        }
        return id.toString();
    }

    private void start() {
        try {
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof HttpServer) {
                // Started by this class from another class loader: its state is out of reach.
                ((HttpServer) running).stop(0);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Another JVM's run (a test run of another module) may hold the port: wait for it.
            for (long deadline = System.currentTimeMillis() + 2 * 60_000L; null == mServer; ) {
                try {
                    mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("ApiServer: 127.0.0.1:443 is in use (another"
                                + " server running, or not allowed to bind a port below 1024)", e);
                    }
                    Thread.sleep(250);
                }
            }
            mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            mServer.createContext("/", this::handle);
            mServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts the server, so
            // a running server never keeps the JVM alive.
            Thread starter = new Thread(mServer::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.getProperties().put(RUNNING, mServer);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("ApiServer failed to start: " + e, e);
        }
    }

    private static File keyStore() {
        String dir = System.getProperty("stubs.dir");
        if (null != dir) return new File(dir, "server.p12");
        File up = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = up; null != d; d = d.getParentFile()) {
            File f = new File(d, "stubs/server.p12");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("ApiServer: no stubs/server.p12 above " + up);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) parseForm(new String(body, StandardCharsets.UTF_8), params);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            // One server answers all three hosts and picks the handler by the Host header with any
            // port dropped, so a call sent to the wrong host gets a 404 here.
            if ("www.dropbox.com".equals(host) && "/1/connect".equals(path)) {
                connect(ex, params);
            } else if ("api-content.dropbox.com".equals(host)) {
                auth(ex);
                content(ex, path, params, body);
            } else if ("api.dropbox.com".equals(host)) {
                auth(ex);
                api(ex, path, params);
            } else {
                throw new Fail(404, "Unknown call " + host + path);
            }
        } catch (Exception e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(400, String.valueOf(e));
            try {
                sendJson(ex, f.status, f.reply());
            } catch (JSONException j) {
                throw new IOException(j);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Answers at once with the callback redirect and a freshly issued token, with no page to sign
     * in on and no step to allow the app, unlike the real /1/connect, which serves a page where
     * the user signs in and allows the app.
     */
    private void connect(HttpExchange ex, Map<String, String> params) throws IOException {
        String key = params.get("k");
        if (null == key || !mApps.containsKey(key)) throw new Fail(400, "Invalid app key: " + key);
        String[] token = issueToken(key, "oauth2".equals(params.get("api")));
        String location = "db-" + key + "://1/connect?oauth_token=" + encode(token[0])
                + "&oauth_token_secret=" + encode(token[1]) + "&uid=" + encode(uid)
                + (params.containsKey("state") ? "&state=" + encode(params.get("state")) : "");
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** Checks the OAuth 1 PLAINTEXT or Bearer authorization header. */
    private Token auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Token token;
        if (null != header && header.startsWith("Bearer ")) {
            token = mTokens.get(header.substring(7).trim());
            if (null == token || !token.oauth2) throw new Fail(401, "Invalid bearer token.");
        } else {
            Map<String, String> oauth = new HashMap<>();
            if (null != header && header.startsWith("OAuth ")) {
                for (Matcher m = OAUTH_PARAM.matcher(header); m.find(); ) {
                    oauth.put(m.group(1), decode(m.group(2)));
                }
            }
            String app = oauth.get("oauth_consumer_key");
            token = mTokens.get(String.valueOf(oauth.get("oauth_token")));
            if (null == token || token.oauth2 || !token.app.equals(app)
                    || !(mApps.get(app) + "&" + token.secret).equals(oauth.get("oauth_signature"))) {
                throw new Fail(401, "Invalid OAuth request.");
            }
        }
        if (token.disabled || !mApps.containsKey(token.app)) throw new Fail(401, "Access token disabled.");
        return token;
    }

    private void api(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        if ("/1/account/info".equals(path)) {
            JSONObject info = new JSONObject()
                    .put("uid", Long.parseLong(uid))
                    .put("display_name", displayName).put("email", email).put("country", country);
            String team = teamName;
            if (null != team) info.put("team", new JSONObject().put("name", team));
            sendJson(ex, 200, info);
        } else if ("/1/disable_access_token".equals(path)) {
            auth(ex).disabled = true;
            sendJson(ex, 200, new JSONObject());
        } else if ("/1/delta".equals(path)) {
            sendJson(ex, 200, mFiles.delta(p.get("cursor")));
        } else if ("/1/fileops/create_folder".equals(path)) {
            sendJson(ex, 200, mFiles.createFolder(p.get("path")));
        } else if ("/1/fileops/delete".equals(path)) {
            sendJson(ex, 200, mFiles.delete(p.get("path")));
        } else if ("/1/fileops/move".equals(path)) {
            sendJson(ex, 200, mFiles.move(p.get("from_path"), p.get("to_path")));
        } else if (path.startsWith("/1/shares/auto")) {
            sendJson(ex, 200, mFiles.share(path.substring(14), !"false".equals(p.get("short_url"))));
        } else if (path.startsWith("/1/datastores/")) {
            sendJson(ex, 200, mDatastores.call(path.substring(14), p));
        } else {
            throw new Fail(404, "Unknown call " + path);
        }
    }

    private void content(HttpExchange ex, String path, Map<String, String> p, byte[] body) throws Exception {
        if (path.startsWith("/1/files_put/auto") && "PUT".equals(ex.getRequestMethod())) {
            sendJson(ex, 200, mFiles.put(path.substring(17), body));
        } else if (path.startsWith("/1/files/auto")) {
            send(ex, 200, "application/octet-stream", mFiles.read(path.substring(13)));
        } else if (path.startsWith("/1/thumbnails/auto")) {
            String format = "png".equalsIgnoreCase(p.get("format")) ? "png" : "jpeg";
            byte[] image = mFiles.thumbnail(path.substring(18), p.getOrDefault("size", "s"), format);
            send(ex, 200, "image/" + format, image);
        } else {
            throw new Fail(404, "Unknown call " + path);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, 0 == body.length ? -1 : body.length);
        if (0 < body.length) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (null == form || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (0 < eq) into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Plain HTTPS client for tests and examples playing another writer or the browser: does not
     *  follow redirects; returns status, body and the Location header. authorization may be null. */
    public static Response http(String method, String url, String authorization, byte[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            if (null != authorization) conn.setRequestProperty("Authorization", authorization);
            if (null != body) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "POST".equals(method)
                        ? "application/x-www-form-urlencoded" : "application/octet-stream");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = 400 <= status ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = null == in ? new byte[0] : readAll(in);
            if (null != in) in.close();
            return new Response(status, reply, conn.getHeaderField("Location"));
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + url + " failed: " + e, e);
        }
    }

    public static final class Response {
        public final int status;
        public final byte[] body;
        public final String location;

        Response(int status, byte[] body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
