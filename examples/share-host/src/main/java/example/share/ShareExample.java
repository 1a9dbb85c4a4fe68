/*
 * Runs UMDropBoxHandler end to end under Robolectric against the ApiServer, printing each outcome.
 * It creates the handler with a host Activity and a config, then authorizes by finishing the
 * sign-in through AuthActivity and Browser. It then shares an image, shares a text file, shares a
 * plain String, asks for platform info and deletes the authorization. One Listener takes every
 * callback and keeps only the latest event. Each handler call is therefore followed by await,
 * which pumps the main looper until an event appears and then clears it for the next call.
 */
package example.share;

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
import com.umeng.socialize.handler.UMDropBoxHandler;
import com.umeng.socialize.media.UMImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import stubs.server.ApiServer;
import stubs.server.Browser;

/**
 * A share SDK host using the Dropbox plug-in: it creates the handler with its Activity and a
 * platform config, authorizes, shares an image and a file, tries an unsupported content, reads
 * the platform info and deletes the authorization. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws IOException {
        // The same server is queried later with fileBytes, keyed by the local file's absolute
        // path, to show what each share uploaded.
        ApiServer server = ApiServer.shared();
        // setup() takes the host through its lifecycle to resumed. The host later supplies the
        // files directory and records the activity the handler starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PlatformConfig.APPIDPlatform config = new PlatformConfig.APPIDPlatform(SHARE_MEDIA.DROPBOX);
        // The config's appId field carries the server's APP_KEY, and its appkey field carries
        // APP_SECRET.
        config.appId = ApiServer.APP_KEY;
        config.appkey = ApiServer.APP_SECRET;
        UMDropBoxHandler handler = new UMDropBoxHandler();
        // onCreate is the first handler call, so getVersion and isAuthorize already see the host
        // and config.
        handler.onCreate(host, config);
        System.out.println("handler " + handler.getVersion() + " created, authorized: " + handler.isAuthorize());

        // One listener serves authorize, share, getPlatformInfo and deleteAuth alike. Its single
        // slot would be overwritten if two calls ran before an await.
        Listener listener = new Listener();
        handler.authorize(listener);
        // The user signs in in the browser; the host hands the activity result to the handler.
        Intent auth = shadowOf(host).getNextStartedActivity();
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // Delivers the Intent returned by Browser.signIn to the running AuthActivity, as when the
        // browser hands control back after the user signs in.
        authActivity.newIntent(Browser.signIn(authActivity.get()));
        // The handler receives its own request code and RESULT_OK with no data Intent, as a host
        // would forward the result.
        handler.onActivityResult(handler.getRequestCode(), Activity.RESULT_OK, null);
        System.out.println("authorize: " + listener.await() + ", authorized: " + handler.isAuthorize());

        File image = write(host, "example-image.png", "image bytes");
        ShareContent imageContent = new ShareContent();
        imageContent.mMedia = new UMImage(image);
        handler.share(imageContent, listener);
        // Decoding the stored bytes with the default charset lets the output show whether the
        // upload reached the server.
        System.out.println("share image: " + listener.await() + ", server holds "
                + new String(server.fileBytes(image.getAbsolutePath())));

        File file = write(host, "example-notes.txt", "notes written by the host");
        ShareContent fileContent = new ShareContent();
        // This content sets file and leaves mMedia unset, so it takes a different path from the
        // image share.
        fileContent.file = file;
        handler.share(fileContent, listener);
        System.out.println("share file: " + listener.await() + ", server holds "
                + new String(server.fileBytes(file.getAbsolutePath())));

        ShareContent text = new ShareContent();
        // A plain String in mMedia is neither a UMImage nor a file, so this is the unsupported
        // case; whatever event comes back is printed as is.
        text.mMedia = "plain text";
        handler.share(text, listener);
        System.out.println("share text: " + listener.await());

        handler.getPlatformInfo(listener);
        System.out.println("platform info: " + listener.await());

        handler.deleteAuth(listener);
        System.out.println("delete auth: " + listener.await() + ", authorized: " + handler.isAuthorize());
    }

    /**
     * Writes the text into the host's files directory, replacing any file of the same name.
     * getBytes uses the platform default charset.
     */
    private static File write(Activity host, String name, String text) throws IOException {
        File file = new File(host.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /** What the handler told the host last. */
    private static class Listener implements UMAuthListener, UMShareListener {
        /**
         * The field is volatile so that a callback writing it on another thread is seen by the
         * await loop.
         */
        private volatile String event;

        /** Runs the main looper until the handler answers. */
        String await() {
            // The loop idles the main looper to run posted tasks, then yields, for at most 10000
            // ms. If no event arrives in that time, await returns null, and the output prints
            // "null".
            for (long end = System.currentTimeMillis() + 10000; event == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            String got = event;
            // Clearing the slot makes the next await wait for a fresh event instead of returning
            // this one again.
            event = null;
            return got;
        }

        /**
         * onStart is declared by both listener interfaces. It records nothing, so a start notice
         * never counts as the answer.
         */
        public void onStart(SHARE_MEDIA platform) {
        }

        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // For an authorize or platform-info reply, the printed event includes the returned
            // map's entries.
            event = "complete " + data;
        }

        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // This is the authorize-side error, with an action code. If the Throwable has no
            // message, the event reads "error null".
            event = "error " + t.getMessage();
        }

        public void onCancel(SHARE_MEDIA platform, int action) {
            event = "cancelled";
        }

        public void onResult(SHARE_MEDIA platform) {
            // A finished share reports "done" here, with no data.
            event = "done";
        }

        /**
         * This is the share-side error, with no action code. It builds the same text as the
         * authorize-side one.
         */
        public void onError(SHARE_MEDIA platform, Throwable t) {
            event = "error " + t.getMessage();
        }

        public void onCancel(SHARE_MEDIA platform) {
            event = "cancelled";
        }
    }
}
