/*
 * Walks through the library as an app would, in one Robolectric test that prints each step. It
 * links an account by playing the sign-in screens, then waits for account info. It creates,
 * writes, lists, reads, moves, shares, thumbnails, and deletes files, syncing in between. It then
 * writes a record to the default datastore and lets a second writer change it through the server's
 * HTTP API. Finally it waits for that change to arrive and unlinks.
 */
package example.dropbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAuthActivity;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import javax.imageio.ImageIO;

import stubs.server.ApiServer;
import stubs.server.Browser;

/**
 * An app using the sync library: links an account, works with its files and its default
 * datastore, and unlinks. The server, the native core and the user's browser are the stand-ins
 * of stubs/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxExample {

    @Test
    public void run() throws Exception {
        // Makes sure the shared server exists before anything uses it.
        ApiServer.shared();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        DbxAccountManager manager = DbxAccountManager.getInstance(
                activity.getApplicationContext(), ApiServer.APP_KEY, ApiServer.APP_SECRET);
        System.out.println("account manager: linked " + manager.hasLinkedAccount());
        // link() starts an activity for a result, and signIn() builds DbxAuthActivity from that
        // intent.
        activity.link(manager);
        signIn(activity);
        DbxAccount account = manager.getLinkedAccount();
        System.out.println("linked account: " + account.getUserId());
        // The loop idles the main looper every 50 ms so that posted work can run, and gives up
        // after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; account.getAccountInfo() == null; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No account info after 20 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("account info: " + account.getAccountInfo().displayName);

        // Files.
        DbxFileSystem fs = DbxFileSystem.forAccount(account);
        fs.awaitFirstSync();
        DbxPath folder = new DbxPath("/Example/Notes");
        fs.createFolder(folder);
        DbxPath notes = new DbxPath(folder, "today.txt");
        DbxFile file = fs.create(notes);
        file.writeString("Written by the example.");
        file.appendString(" And appended.");
        file.close();
        DbxPath picture = new DbxPath("/Example/picture.png");
        file = fs.create(picture);
        file.writeFromExistingFile(makeImage(activity.getCacheDir()), true);
        file.close();
        fs.syncNowAndWait();
        for (DbxFileInfo info : fs.listFolder(new DbxPath("/Example"))) {
            System.out.println("listed: " + info.path + (info.isFolder ? " (folder)" : " " + info.size + " bytes"));
        }
        file = fs.open(notes);
        System.out.println("read: " + file.readString());
        file.close();
        DbxPath moved = new DbxPath("/Example/Archive/today.txt");
        fs.move(notes, moved);
        // After the move, the old path should not exist and the new one should be a file; both are
        // printed.
        System.out.println("moved: exists " + fs.exists(notes) + " -> " + fs.isFile(moved));
        System.out.println("share link: " + fs.fetchShareLink(moved, false));
        fs.syncNowAndWait();
        file = fs.openThumbnail(picture, DbxFileSystem.ThumbSize.M, DbxFileSystem.ThumbFormat.PNG);
        try (InputStream in = file.getReadStream()) {
            BufferedImage thumb = ImageIO.read(in);
            System.out.println("thumbnail: " + thumb.getWidth() + "x" + thumb.getHeight());
        }
        file.close();
        // Deleting the folder removes the moved file with it, which the next line prints.
        fs.delete(new DbxPath("/Example/Archive"));
        System.out.println("deleted: exists " + fs.exists(moved));
        fs.syncNowAndWait();

        // Datastores.
        DbxDatastore store = DbxDatastoreManager.forAccount(account).openDefaultDatastore();
        DbxTable tasks = store.getTable("tasks");
        // One field of each kind: string, boolean, long, double, bytes, and date.
        DbxRecord task = tasks.insert(new DbxFields()
                .set("title", "Try the example").set("done", false).set("count", 3L)
                .set("weight", 0.5).set("data", new byte[] {1, 2, 3}).set("due", new Date(0)));
        DbxList tags = task.getOrCreateList("tags");
        tags.add("example").add(7L);
        task.set("done", true);
        System.out.println("record: " + task);
        store.sync();
        // hasOutgoing after sync() shows whether local changes are still waiting to upload.
        System.out.println("synced, outgoing " + store.getSyncStatus().hasOutgoing);
        // The other writer needs the datastore id and record id to address the same record.
        otherWriter(store.getId(), task.getId());
        // Waits up to 20 s, sleeping 50 ms per check, until the status shows incoming changes.
        for (long end = System.currentTimeMillis() + 20_000; !store.getSyncStatus().hasIncoming; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No change from the other writer after 20 s");
            Thread.sleep(50);
        }
        // sync() applies the incoming change, so the title read afterward is the other writer's.
        System.out.println("sync brought back: " + store.sync() + " title now " + task.getString("title"));
        store.close();

        account.unlink();
        System.out.println("unlinked: linked " + manager.hasLinkedAccount());
    }

    /** The library's sign-in screens, with the example playing the user's browser. */
    private static void signIn(ExampleActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<DbxAuthActivity> dbxAuth =
                Robolectric.buildActivity(DbxAuthActivity.class, started.intent).setup();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(dbxAuth.get()).getNextStartedActivity()).setup();
        // The browser's reply reaches AuthActivity as a new intent; pausing and resuming
        // DbxAuthActivity then lets it pick up the outcome and set its result.
        auth.newIntent(Browser.signIn(auth.get()));
        dbxAuth.pause().resume();
        // Hands DbxAuthActivity's result code and intent to the example activity, matched to the
        // intent it originally started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(dbxAuth.get()).getResultCode(),
                shadowOf(dbxAuth.get()).getResultIntent());
    }

    /** A picture the example draws and saves as PNG. */
    private static File makeImage(File dir) throws Exception {
        // A 200 by 100 RGB canvas with a filled 160 by 60 rectangle, inset 20 px on each side.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(20, 20, 160, 60);
        File out = new File(dir, "picture.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            ImageIO.write(image, "png", stream);
        }
        return out;
    }

    /** Another device of the same user changes the record's title, through the server. */
    private static void otherWriter(String dsid, String recordId) throws Exception {
        String bearer = "Bearer " + ApiServer.shared().issueToken(ApiServer.APP_KEY, true)[1];
        String list = ApiServer.http("POST", "https://api.dropbox.com/1/datastores/list", bearer, new byte[0]).text();
        // Pulls the number after that datastore's "rev" from the list response. The pattern needs
        // "rev" right after the dsid and the text on one line, since . does not match line breaks.
        String rev = list.replaceAll(".*\"dsid\":\"" + dsid + "\",\"rev\":(\\d+).*", "$1");
        String changes = "[[\"U\",\"tasks\",\"" + recordId + "\",{\"title\":[\"P\",\"Changed elsewhere\"]}]]";
        // The changes JSON is URL-encoded because it travels in a form body alongside dsid and
        // rev.
        String form = "dsid=" + dsid + "&rev=" + rev + "&changes=" + URLEncoder.encode(changes, "UTF-8");
        System.out.println("other writer: " + ApiServer.http("POST",
                "https://api.dropbox.com/1/datastores/put_delta", bearer, form.getBytes()).text());
    }
}
