/*
 * Drives UMDropBoxHandler through sign-in, profile lookup, sharing, and sign-out against the test
 * API server, building each handler as the share SDK would. Tokens go into the "dropbox"
 * preferences file that the handler reads at onCreate. Sign-in is played by giving AuthActivity
 * the browser's reply and then handing the handler an activity result. Events records every
 * callback as a string, and its await() drains the main looper until exactly one callback arrives.
 * The number after complete or error is the action: 0 for authorize, 1 for deleteAuth, 2 for
 * profile.
 */
package com.umeng.socialize.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UmengErrorCode;
import com.umeng.socialize.media.DropSharePreference;
import com.umeng.socialize.media.UMImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.ApiServer;
import stubs.server.Browser;

/** The handler's jobs, with the test doing the share SDK's part against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UMDropBoxHandlerTest {
    private ApiServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = ApiServer.shared();
        // setup() takes the activity through create, start, and resume, so it can start
        // AuthActivity for the handler.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void createRestoresStoredTokenOfEitherKind() {
        // Both token kinds must be restored; store() runs before newHandler() because the handler
        // reads the file at onCreate.
        for (boolean oauth2 : new boolean[] {true, false}) {
            String[] token = store(oauth2);
            UMDropBoxHandler handler = newHandler();
            assertTrue(handler.isAuthorize());
            Events events = new Events();
            handler.getPlatformInfo(events);
            assertEquals("complete 2", events.await());
            assertEquals(server.displayName, events.data.get("screen_name"));
            assertEquals(server.displayName, events.data.get("name"));
            assertEquals(server.country, events.data.get("country"));
            assertEquals(server.email, events.data.get("email"));
            // The secret is reported under both access_secret and accessToken.
            assertEquals(token[1], events.data.get("access_secret"));
            assertEquals(token[1], events.data.get("accessToken"));
        }
    }

    @Test
    public void authorizeSignsInAndStoresToken() {
        UMDropBoxHandler handler = newHandler();
        assertFalse(handler.isAuthorize());
        Events events = new Events();
        // authorize() only starts AuthActivity; the callback waits until signIn() hands back the
        // result.
        handler.authorize(events);
        signIn(handler);
        assertEquals("complete 0", events.await());
        DropSharePreference stored = new DropSharePreference(activity, "dropbox");
        // A sign-in stores the fixed key "oauth2:" with the OAuth2 token as the secret.
        assertEquals("oauth2:", stored.getmAccesskey());
        assertEquals(stored.getmAccesssecret(), events.data.get("access_secret"));
        // A fresh handler reading the same file must see the token, which shows it was committed
        // and not only kept in memory.
        assertTrue(newHandler().isAuthorize());
    }

    @Test
    public void signInGivenUpReachesOnError() {
        UMDropBoxHandler handler = newHandler();
        Events events = new Events();
        handler.authorize(events);
        ActivityController<AuthActivity> auth = startAuthActivity();
        // Pausing and resuming with no new intent plays a return from the browser without a reply;
        // AuthActivity must then be finishing.
        auth.pause().resume(); // back from the browser without signing in
        assertTrue(auth.get().isFinishing());
        // A cancelled result still ends in onError with AuthorizeFailed, not in onCancel.
        handler.onActivityResult(handler.getRequestCode(), Activity.RESULT_CANCELED, null);
        assertTrue(events.await().startsWith("error 0 " + UmengErrorCode.AuthorizeFailed));
        assertFalse(handler.isAuthorize());
    }

    @Test
    public void shareImageStoresBytesAtLocalPathAndOverwrites() throws IOException {
        store(true);
        UMDropBoxHandler handler = newHandler();
        File file = write("photo.png", "first");
        ShareContent content = new ShareContent();
        content.mMedia = new UMImage(file);
        Events events = new Events();
        assertTrue(handler.share(content, events));
        assertEquals("result", events.await());
        // The server keeps the upload under the file's local absolute path.
        assertArrayEquals("first".getBytes(), server.fileBytes(file.getAbsolutePath()));

        // Same path, new bytes: the second share must replace the stored copy rather than fail on
        // the existing file.
        write("photo.png", "second");
        events = new Events();
        handler.share(content, events);
        assertEquals("result", events.await());
        assertArrayEquals("second".getBytes(), server.fileBytes(file.getAbsolutePath()));
    }

    @Test
    public void shareFile() throws IOException {
        store(false);
        File file = write("my notes.txt", "some notes");
        ShareContent content = new ShareContent();
        content.file = file;
        Events events = new Events();
        newHandler().share(content, events);
        assertEquals("result", events.await());
        assertArrayEquals("some notes".getBytes(), server.fileBytes(file.getAbsolutePath()));
    }

    @Test
    public void shareRefusesOtherContent() {
        store(true);
        ShareContent content = new ShareContent();
        // A plain string as media is neither an image nor a file, so share fails with
        // ShareDataTypeIllegal through the share listener's onError, which carries no action
        // number.
        content.mMedia = "text";
        Events events = new Events();
        newHandler().share(content, events);
        assertTrue(events.await().startsWith("error " + UmengErrorCode.ShareDataTypeIllegal));
    }

    @Test
    public void shareOfMissingFileReachesOnError() {
        store(true);
        ShareContent content = new ShareContent();
        // The image points at a file that was never written, so the upload cannot happen and share
        // reports ShareFailed.
        content.mMedia = new UMImage(new File(activity.getCacheDir(), "missing.png"));
        Events events = new Events();
        newHandler().share(content, events);
        assertTrue(events.await().startsWith("error " + UmengErrorCode.ShareFailed));
    }

    @Test
    public void shareWhenNotAuthorizedSignsInThenShares() throws IOException {
        UMDropBoxHandler handler = newHandler();
        File file = write("later.txt", "after sign-in");
        ShareContent content = new ShareContent();
        content.file = file;
        Events events = new Events();
        // Without a token, share starts sign-in first and uploads only after signIn() delivers the
        // result.
        handler.share(content, events);
        signIn(handler);
        assertEquals("result", events.await());
        assertArrayEquals("after sign-in".getBytes(), server.fileBytes(file.getAbsolutePath()));
    }

    @Test
    public void platformInfoWhenNotAuthorizedSignsInFirst() {
        UMDropBoxHandler handler = newHandler();
        Events events = new Events();
        handler.getPlatformInfo(events);
        signIn(handler);
        assertEquals("complete 2", events.await());
        assertEquals(server.email, events.data.get("email"));
        assertEquals(new DropSharePreference(activity, "dropbox").getmAccesssecret(),
                events.data.get("accessToken"));
    }

    @Test
    public void revokedTokenReachesOnError() throws IOException {
        String[] token = store(true);
        // The token is revoked on the server but stays stored locally, so the handler still counts
        // as authorized and the API answers 401.
        assertEquals(200, ApiServer.http("POST", "https://api.dropbox.com/1/disable_access_token",
                "Bearer " + token[1], new byte[0]).status);
        UMDropBoxHandler handler = newHandler();
        ShareContent content = new ShareContent();
        content.file = write("refused.txt", "x");
        Events events = new Events();
        handler.share(content, events);
        // The error message joins the error code and the HTTP status, for example ShareFailed
        // followed by 401.
        assertTrue(events.await().startsWith("error " + UmengErrorCode.ShareFailed + "401"));

        events = new Events();
        handler.getPlatformInfo(events);
        assertTrue(events.await().startsWith("error 2 " + UmengErrorCode.RequestForUserProfileFailed + "401"));
    }

    @Test
    public void deleteAuthForgetsToken() {
        store(true);
        UMDropBoxHandler handler = newHandler();
        Events events = new Events();
        handler.deleteAuth(events);
        assertEquals("complete 1", events.await());
        assertFalse(handler.isAuthorize());
        // Both the live handler and one rebuilt from the file must be signed out.
        assertFalse(newHandler().isAuthorize());
    }

    /** Creates and sets up the handler as the share SDK does. */
    private UMDropBoxHandler newHandler() {
        PlatformConfig.APPIDPlatform config = new PlatformConfig.APPIDPlatform(SHARE_MEDIA.DROPBOX);
        // appId carries the app key, and appkey carries the app secret.
        config.appId = ApiServer.APP_KEY;
        config.appkey = ApiServer.APP_SECRET;
        UMDropBoxHandler handler = new UMDropBoxHandler();
        handler.onCreate(activity, config);
        return handler;
    }

    /** Stores a token the server issued, as an earlier sign-in would have. */
    private String[] store(boolean oauth2) {
        String[] token = server.issueToken(ApiServer.APP_KEY, oauth2);
        // commit() writes synchronously, so a handler created right after this reads the token.
        new DropSharePreference(activity, "dropbox").setmAccesskey(token[0]).setmAccesssecret(token[1]).commit();
        return token;
    }

    private ActivityController<AuthActivity> startAuthActivity() {
        // Consumes the next activity the test activity started, and requires it to be
        // AuthActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup();
    }

    /** The user signs in in the browser; the share SDK hands the activity result to the handler. */
    private void signIn(UMDropBoxHandler handler) {
        ActivityController<AuthActivity> auth = startAuthActivity();
        // Delivering the browser's sign-in reply as a new intent makes AuthActivity finish. The
        // handler's request code with RESULT_OK and no data then completes the flow.
        auth.newIntent(Browser.signIn(auth.get()));
        assertTrue(auth.get().isFinishing());
        handler.onActivityResult(handler.getRequestCode(), Activity.RESULT_OK, null);
    }

    private File write(String name, String text) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /** Records what the handler tells its listener. */
    private static class Events implements UMAuthListener, UMShareListener {
        /**
         * A thread-safe list and a volatile map, so callbacks made on any thread are seen by
         * await() on the test thread.
         */
        final List<String> got = new CopyOnWriteArrayList<String>();
        volatile Map<String, String> data;

        /** Runs the main looper until the first event, which it returns. */
        String await() {
            // Polls for up to 10 s, idling the main looper and parking 10 ms each turn. The assert
            // after the loop requires exactly one event, which catches both a timeout and a
            // duplicate callback.
            for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                java.util.concurrent.locks.LockSupport.parkNanos(10_000_000L);
            }
            assertEquals(1, got.size());
            return got.get(0);
        }

        public void onStart(SHARE_MEDIA platform) {
        }

        /**
         * Keeps the last data map; the tests read profile fields and tokens from it.
         */
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            this.data = data;
            got.add("complete " + action);
        }

        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            got.add("error " + action + " " + t.getMessage());
        }

        public void onCancel(SHARE_MEDIA platform, int action) {
            got.add("cancel " + action);
        }

        public void onResult(SHARE_MEDIA platform) {
            got.add("result");
        }

        public void onError(SHARE_MEDIA platform, Throwable t) {
            got.add("error " + t.getMessage());
        }

        public void onCancel(SHARE_MEDIA platform) {
            got.add("cancel");
        }
    }
}
