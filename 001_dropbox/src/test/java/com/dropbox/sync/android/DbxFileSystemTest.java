/*
 * Exercises the file system API as an app calls it, against the shared API server. setUp gives
 * each test a new process state, a bearer header for direct server calls, a file system for the
 * linked account and a random folder of its own. serverPut plays another writer, and
 * syncNowAndWait runs a sync round that pushes local changes and pulls server ones. The results
 * are then checked on the server through mServer.fileBytes or serverFile. tearDown shuts the file
 * system down, so the next test's forAccount builds a live one.
 */
package com.dropbox.sync.android;

import static com.dropbox.sync.android.TestAccounts.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubs.server.ApiServer;

/** The file system jobs, through DbxFileSystem and DbxFile as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class DbxFileSystemTest {

    private ApiServer mServer;
    /**
     * The header is built once in setUp and reused by every direct server call in the test.
     */
    private String mAuth;
    private DbxFileSystem mFs;
    /** Each test works in a folder of its own: the server's tree lives as long as the JVM. */
    private DbxPath mDir;

    @Before
    public void setUp() throws Exception {
        TestAccounts.newProcess();
        mServer = ApiServer.shared();
        mAuth = "Bearer " + mServer.issueToken(ApiServer.APP_KEY, true)[1];
        mFs = DbxFileSystem.forAccount(TestAccounts.linked(RuntimeEnvironment.getApplication()));
        // The random name keeps this test's files apart from those of earlier tests, whose files
        // the server still holds.
        mDir = new DbxPath("/fs-" + UUID.randomUUID());
    }

    @After
    public void tearDown() {
        mFs.shutDown();
    }

    private DbxPath path(String name) {
        return new DbxPath(mDir, name);
    }

    /** Another writer changes a file on the server. */
    private void serverPut(DbxPath p, byte[] body) {
        // overwrite=true lets a second put to the same path replace the file, as the download test
        // needs. The path is joined straight after "auto" because its string form begins with a
        // slash.
        ApiServer.Response r = ApiServer.http("PUT", "https://api-content.dropbox.com/1/files_put/auto"
                + p + "?overwrite=true", mAuth, body);
        assertEquals(r.text(), 200, r.status);
    }

    /** The server's answer for a path: a file's bytes, else an error that tells a folder. */
    private String serverFile(DbxPath p) {
        // The text is returned on success and failure alike, so callers match substrings such as
        // "is a folder" or "not found".
        return ApiServer.http("GET", "https://api-content.dropbox.com/1/files/auto" + p, mAuth, null).text();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void listsFolderAndInfoAfterFirstSync() throws Exception {
        serverPut(path("a.txt"), utf8("abc"));
        serverPut(path("sub/b.txt"), utf8("b"));
        // A new file system pulls the tree on its first sync.
        mFs.shutDown();
        // A new file system is built after the server writes, so its first sync must pull both
        // files. awaitFirstSync blocks until that has happened.
        mFs = DbxFileSystem.forAccount(TestAccounts.linked(RuntimeEnvironment.getApplication()));
        mFs.awaitFirstSync();
        assertTrue(mFs.hasSynced());

        List<DbxFileInfo> list = mFs.listFolder(mDir);
        assertEquals(2, list.size());
        // The entries come back as a.txt first, then the sub folder. "abc" gives a size of 3.
        assertEquals(path("a.txt"), list.get(0).path);
        assertEquals(3, list.get(0).size);
        assertFalse(list.get(0).isFolder);
        assertTrue(list.get(1).isFolder);

        // Lookups ignore case, so "A.TXT" finds a.txt.
        assertTrue(mFs.exists(path("A.TXT")));
        assertTrue(mFs.isFile(path("a.txt")));
        assertTrue(mFs.isFolder(path("sub")));
        assertFalse(mFs.isFile(path("sub")));
        assertFalse(mFs.exists(path("none")));
        // The nested file is known too, with the 1-byte size of "b".
        assertEquals(1, mFs.getFileInfo(path("sub/b.txt")).size);
        try {
            mFs.getFileInfo(path("none"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
        try {
            mFs.listFolder(path("none"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
    }

    @Test
    public void createsWritesReadsAndUploads() throws Exception {
        DbxPath p = path("new.txt");
        DbxFile file = mFs.create(p);
        file.writeString("hello");
        // The file can be written and read before any sync; "hello" gives a size of 5.
        assertEquals("hello", file.readString());
        assertEquals(5, file.getInfo().size);
        // The write stream replaces the content, so reading back gives "stream" and not
        // "hellostream".
        FileOutputStream out = file.getWriteStream();
        out.write(utf8("stream"));
        out.close();
        FileInputStream in = file.getReadStream();
        assertEquals("stream", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        file.close();
        try {
            // Once the file is closed, even getInfo throws IllegalStateException.
            file.getInfo();
            fail("info of a closed file");
        } catch (IllegalStateException expected) {
        }

        mFs.syncNowAndWait();
        // Only the last content, "stream", reaches the server.
        assertArrayEquals(utf8("stream"), mServer.fileBytes(p.toString()));
        file = mFs.open(p);
        DbxFileStatus status = file.getSyncStatus();
        assertTrue(status.isCached && status.isLatest);
        assertEquals(DbxFileStatus.PendingOperation.NONE, status.pending);
        // 6 is the byte length of "stream"; a fully transferred, cached file reports it as both
        // done and total.
        assertEquals(6, status.bytesTransferred);
        assertEquals(6, status.bytesTotal);
        // Appending adds to the synced content, and the next round uploads "stream more".
        file.appendString(" more");
        assertEquals("stream more", file.readString());
        file.close();

        mFs.syncNowAndWait();
        assertArrayEquals(utf8("stream more"), mServer.fileBytes(p.toString()));
    }

    @Test
    public void syncServiceRunsWhileAnUploadIsPending() throws Exception {
        DbxFile file = mFs.create(path("up.txt"));
        // A round just ended: the next poll is half a second away.
        mFs.syncNowAndWait();
        file.writeString("up");
        // With the write pending upload, the file system reports sync as active and the sync
        // service is running.
        assertTrue(mFs.getSyncStatus().isSyncActive);
        assertTrue(TestAccounts.syncServiceRunning(RuntimeEnvironment.getApplication()));
        file.close();

        mFs.syncNowAndWait();
        assertFalse(mFs.getSyncStatus().isSyncActive);
        // After the round uploads the file, sync is inactive. The service may stop later than
        // that, so the test waits for it.
        await(() -> !TestAccounts.syncServiceRunning(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void writesFromExistingFileByCopyOrSteal() throws Exception {
        File src = File.createTempFile("src", ".txt");
        Files.write(src.toPath(), utf8("copied"));
        DbxFile file = mFs.create(path("c.txt"));
        // With false the source is copied and stays on disk; with true it is taken and no longer
        // exists.
        file.writeFromExistingFile(src, false);
        assertTrue(src.exists());
        assertEquals("copied", file.readString());

        Files.write(src.toPath(), utf8("stolen"));
        file.writeFromExistingFile(src, true);
        assertFalse(src.exists());
        assertEquals("stolen", file.readString());
        file.close();

        mFs.syncNowAndWait();
        assertArrayEquals(utf8("stolen"), mServer.fileBytes(path("c.txt").toString()));
    }

    @Test
    public void readsDownloadWithProgressAndUpdatesToNewerVersion() throws Exception {
        // 300 * 1024 = 307200 bytes. The last byte is nonzero, so a copy whose tail was left at
        // zero would not match.
        byte[] big = new byte[300 * 1024];
        big[big.length - 1] = 7;
        DbxPath p = path("big.bin");
        serverPut(p, big);
        mFs.syncNowAndWait();

        DbxFile file = mFs.open(p);
        final AtomicInteger changes = new AtomicInteger();
        file.addListener(new DbxFile.Listener() {
            @Override
            public void onFileChange(DbxFile f) {
                changes.incrementAndGet();
            }
        });
        FileInputStream in = file.getReadStream();
        // Reading the whole stream brings the full file down; afterwards it is cached and latest,
        // with both byte counts at 307200.
        assertArrayEquals(big, in.readAllBytes());
        in.close();
        DbxFileStatus status = file.getSyncStatus();
        assertTrue(status.isCached && status.isLatest);
        assertEquals(big.length, status.bytesTransferred);
        assertEquals(big.length, status.bytesTotal);
        assertNull(file.getNewerStatus());
        // No newer version exists yet, so update returns false.
        assertFalse(file.update());

        serverPut(p, utf8("v2"));
        mFs.syncNowAndWait();
        // getNewerStatus throws the checked DbxException, so the condition wraps it in an
        // AssertionError. The wait ends once the newer version is known and downloaded.
        await(() -> {
            try {
                return null != file.getNewerStatus() && file.getNewerStatus().isCached;
            } catch (DbxException e) {
                throw new AssertionError(e);
            }
        });
        // The open file still shows the old version, at its old size, until update is called.
        assertFalse(file.getSyncStatus().isLatest);
        assertEquals(big.length, file.getInfo().size);
        await(() -> changes.get() > 0);
        // update now switches to "v2", after which the file is latest and no newer version is
        // left.
        assertTrue(file.update());
        assertEquals("v2", file.readString());
        assertTrue(file.getSyncStatus().isLatest);
        assertNull(file.getNewerStatus());
        file.close();
    }

    @Test
    public void createsMovesAndDeletesFolders() throws Exception {
        // Missing parents are created, so a and a/b appear along with c.
        mFs.createFolder(path("a/b/c"));
        assertTrue(mFs.isFolder(path("a")));
        assertTrue(mFs.isFolder(path("a/b/c")));
        DbxFile file = mFs.create(path("a/b/f.txt"));
        file.writeString("f");
        file.close();
        mFs.syncNowAndWait();
        // The empty folder reached the server: a file read of it fails with an error naming a
        // folder.
        assertTrue(serverFile(path("a/b/c")).contains("is a folder"));

        // Moving a folder carries its children, both the folder c and the file f.txt, to the new
        // path on the device and, after sync, on the server.
        mFs.move(path("a/b"), path("z/y"));
        assertFalse(mFs.exists(path("a/b/c")));
        assertTrue(mFs.isFolder(path("z/y/c")));
        assertTrue(mFs.isFile(path("z/y/f.txt")));
        mFs.syncNowAndWait();
        assertTrue(serverFile(path("a/b")).contains("not found"));
        assertArrayEquals(utf8("f"), mServer.fileBytes(path("z/y/f.txt").toString()));

        // Deleting z removes everything under it. a stays, because only its child b was moved out.
        mFs.delete(path("z"));
        assertFalse(mFs.exists(path("z/y")));
        mFs.syncNowAndWait();
        assertTrue(serverFile(path("z")).contains("not found"));
        assertTrue(mFs.exists(path("a")));
    }

    @Test
    public void folderChangesRefuseBadPaths() throws Exception {
        mFs.createFolder(path("d"));
        mFs.create(path("f")).close();
        try {
            // In order: creating a folder that already exists, creating a folder under a file,
            // moving a missing path, moving onto an existing file and deleting a missing path.
            // Each is refused with its own exception type.
            mFs.createFolder(path("d"));
            fail();
        } catch (DbxException.Exists expected) {
        }
        try {
            mFs.createFolder(path("f/x"));
            fail();
        } catch (DbxException.Parent expected) {
        }
        try {
            mFs.move(path("none"), path("x"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
        try {
            mFs.move(path("d"), path("f"));
            fail();
        } catch (DbxException.Exists expected) {
        }
        try {
            mFs.delete(path("none"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
    }

    @Test
    public void fetchesShortAndLongShareLinks() throws Exception {
        DbxFile file = mFs.create(path("s.txt"));
        file.writeString("s");
        file.close();
        // Short and long links differ in host, and the long link's path ends with the file's name.
        URL shortUrl = mFs.fetchShareLink(path("s.txt"), true);
        assertEquals("db.tt", shortUrl.getHost());
        URL longUrl = mFs.fetchShareLink(path("s.txt"), false);
        assertEquals("www.dropbox.com", longUrl.getHost());
        assertTrue(longUrl.getPath().endsWith("/s.txt"));
        try {
            mFs.fetchShareLink(path("none"), true);
            fail();
        } catch (DbxException.NotFound expected) {
        }
    }

    @Test
    public void opensThumbnailsOfImagesOnly() throws Exception {
        // A 200 by 100 PNG is put on the server; after the sync round its info reports that a
        // thumbnail exists.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        serverPut(path("i.png"), png.toByteArray());
        serverPut(path("t.txt"), utf8("text"));
        mFs.syncNowAndWait();
        assertTrue(mFs.getFileInfo(path("i.png")).thumbExists);

        DbxFile thumb = mFs.openThumbnail(path("i.png"), DbxFileSystem.ThumbSize.XS,
                DbxFileSystem.ThumbFormat.PNG);
        assertTrue(thumb.isThumb());
        FileInputStream in = thumb.getReadStream();
        // The XS thumbnail of this 200-pixel-wide image comes back 32 pixels wide.
        assertEquals(32, ImageIO.read(in).getWidth());
        in.close();
        thumb.close();
        thumb = mFs.openThumbnail(path("i.png"), DbxFileSystem.ThumbSize.L,
                DbxFileSystem.ThumbFormat.JPG);
        in = thumb.getReadStream();
        byte[] jpg = in.readAllBytes();
        in.close();
        thumb.close();
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);

        try {
            // A text file has no thumbnail, so opening one throws NoThumb.
            mFs.openThumbnail(path("t.txt"), DbxFileSystem.ThumbSize.M, DbxFileSystem.ThumbFormat.JPG);
            fail();
        } catch (DbxException.NoThumb expected) {
        }
    }

    @Test
    public void tellsSyncStatusPathAndFileListeners() throws Exception {
        // The listeners are added only after the first sync.
        mFs.awaitFirstSync();
        final List<String> calls = new ArrayList<>();
        mFs.addSyncStatusListener(new DbxFileSystem.SyncStatusListener() {
            @Override
            public void onSyncStatusChange(DbxFileSystem fs) {
                calls.add("status");
            }
        });
        DbxFileSystem.PathListener listener = new DbxFileSystem.PathListener() {
            @Override
            public void onPathChange(DbxFileSystem fs, DbxPath p, Mode mode) {
                calls.add(mode + " " + p.getName());
            }
        };
        // One listener is registered on the same folder in all three modes. Each call records the
        // mode with the name of the path it was given.
        mFs.addPathListener(listener, mDir, DbxFileSystem.PathListener.Mode.PATH_ONLY);
        mFs.addPathListener(listener, mDir, DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
        mFs.addPathListener(listener, mDir, DbxFileSystem.PathListener.Mode.PATH_OR_DESCENDANT);

        // mDir does not exist on the server before this put, so the folder itself changes. The
        // asserts wait for a call in every mode named for mDir, plus a status call.
        serverPut(path("x/y.txt"), utf8("y"));
        mFs.syncNowAndWait();
        await(() -> calls.contains("PATH_OR_DESCENDANT " + mDir.getName())
                && calls.contains("PATH_ONLY " + mDir.getName())
                && calls.contains("PATH_OR_CHILD " + mDir.getName()) && calls.contains("status"));

        calls.clear();
        mFs.removePathListener(listener, mDir, DbxFileSystem.PathListener.Mode.PATH_ONLY);
        mFs.create(path("x/z.txt")).close();
        // With PATH_ONLY removed, a new file two levels down reaches only the descendant mode. x
        // already exists, so the folder's direct children are unchanged.
        await(() -> calls.contains("PATH_OR_DESCENDANT " + mDir.getName()));
        assertFalse(calls.contains("PATH_ONLY " + mDir.getName()));
        assertFalse(calls.contains("PATH_OR_CHILD " + mDir.getName()));
    }

    @Test
    public void shutDownEndsTheFileSystem() throws Exception {
        DbxFile file = mFs.create(path("open.txt"));
        mFs.shutDown();
        // After shutDown, both calls on the file system and calls on a file opened before it throw
        // ApiUsage. Closing that file is still allowed.
        assertTrue(mFs.isShutDown());
        try {
            mFs.listFolder(mDir);
            fail();
        } catch (DbxException.ApiUsage expected) {
        }
        try {
            file.getReadStream();
            fail();
        } catch (DbxException.ApiUsage expected) {
        }
        file.close();
        // forAccount after shutDown returns a file system that is live and can sync.
        mFs = DbxFileSystem.forAccount(TestAccounts.linked(RuntimeEnvironment.getApplication()));
        assertFalse(mFs.isShutDown());
        mFs.syncNowAndWait();
    }

    @Test
    public void refusesBadOpensAndStreamMixes() throws Exception {
        mFs.createFolder(path("dir"));
        try {
            // Refused, in order: opening a missing path, opening a folder and creating over a
            // folder.
            mFs.open(path("none"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
        try {
            mFs.open(path("dir"));
            fail();
        } catch (DbxException.InvalidParameter expected) {
        }
        try {
            mFs.create(path("dir"));
            fail();
        } catch (DbxException.Exists expected) {
        }
        DbxFile file = mFs.create(path("f.txt"));
        try {
            // Opening the same file, named in other case, while it is open throws AlreadyOpen.
            mFs.open(path("F.TXT"));
            fail();
        } catch (DbxException.AlreadyOpen expected) {
        }

        // While a read stream is open, getWriteStream and update are refused. While a write stream
        // is open, read and append streams are refused.
        FileInputStream in = file.getReadStream();
        try {
            file.getWriteStream();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        try {
            file.update();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        in.close();
        FileOutputStream out = file.getWriteStream();
        try {
            file.getReadStream();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        try {
            file.getAppendStream();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        out.close();
        file.close();
        try {
            file.readString();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Once closed, the file can be opened again.
        mFs.open(path("f.txt")).close();
    }
}
