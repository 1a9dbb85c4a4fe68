// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongConsumer;

/**
 * Stand-in for the native core library "DropboxSync": the file system client behind a
 * NativeClient handle. It keeps the account's tree as last pulled with /1/delta plus the local
 * changes not yet sent, file contents in a cache under the client's cache dir, and the open file
 * handles. Thread 0 sends local changes (fileops, uploads) and pulls /1/delta every
 * {@link #POLL_MILLIS} and on demand; thread 1 downloads contents and thumbnails of open files.
 * Java callbacks are never made while the client's lock is held.
 */
@DoNotInstrument
final class StubClient {

    static final int THREAD_COUNT = 2;
    private static final long POLL_MILLIS = 500;
    private static final int TIMEOUT_MILLIS = 30000;

    /** Bits of NativeClient's native sync status. */
    private static final int SYNC_ACTIVE = 0x1;
    private static final int SYNC_DOWNLOADING = 0x2;
    private static final int SYNC_UPLOADING = 0x4;
    private static final int SYNC_METADATA = 0x8;

    /** NativeClient's open flags. */
    private static final int OPEN_OR_CREATE = 0x1;
    private static final int CREATE_EXCL = 0x2;
    private static final String[] THUMB_SIZES = {"xs", "s", "m", "l", "xl"};
    private static final int THUMB_SIZE_SHIFT = 8;
    private static final int THUMB_JPG = 0x10000;

    /** DbxFileStatus.PendingOperation indexes. */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_UPLOAD = 1;
    private static final int PENDING_DOWNLOAD = 2;

    /** An error kept for later: its code and message. */
    private static final class Failure {
        final DbxError code;
        final String message;

        Failure(DbxError code, String message) {
            this.code = code;
            this.message = message;
        }

        static Failure of(NativeException e) {
            return new Failure(DbxError.fromNative(e.getNativeErrCode()), e.getNativeMessage());
        }
    }

    /** One version of a file's contents. Contents, once cached, never change. */
    private static final class Version {
        String path;
        String rev;              // null until uploaded
        long size;
        long modified;
        boolean thumbExists;
        String icon = "page_white";
        File content;            // null until downloaded
        boolean uploadPending;
        boolean transferring;
        long transferred;        // of the last (or current) transfer, as progress reported it
        long total;
        Failure failure;
        int attempts;            // finished download attempts
    }

    /** A file or folder of the tree. */
    private static final class Node {
        String path;
        final boolean isFolder;
        long modified;
        Version version;         // files only

        Node(String path, boolean isFolder) {
            this.path = path;
            this.isFolder = isFolder;
        }
    }

    /** An open file (or thumbnail). */
    private static final class Handle {
        final String canon;
        final String path;
        final int thumbFlags;
        Version version;
        boolean listening;
        File thumb;
        boolean thumbTransferring;
        Failure thumbFailure;
        int thumbAttempts;

        Handle(String canon, String path, int thumbFlags) {
            this.canon = canon;
            this.path = path;
            this.thumbFlags = thumbFlags;
        }
    }

    /** A path listener registration; the core holds a reference to its path handle. */
    private static final class Reg {
        final String canon;
        final int mode;
        final long pathHandle;

        Reg(String canon, int mode, long pathHandle) {
            this.canon = canon;
            this.mode = mode;
            this.pathHandle = pathHandle;
        }
    }

    /** A local change to send: create_folder, delete, move or upload. */
    private static final class Op {
        final String kind;
        final String path;
        final String to;
        final Version version;

        Op(String kind, String path, String to, Version version) {
            this.kind = kind;
            this.path = path;
            this.to = to;
            this.version = version;
        }
    }

    private static final Object STATUS_EVENT = new Object();

    final StubApp app;
    final NativeEnv env;
    private final Object owner;
    private final File filesDir;
    private final File tmpDir;
    long handle;

    // Guarded by this.
    private final Map<String, Node> nodes = new HashMap<>();
    private final List<Op> ops = new ArrayList<>();
    private final Map<Long, Handle> handles = new HashMap<>();
    private final Map<String, Reg> regs = new HashMap<>();
    /** Callbacks to make once the lock is released: Reg, Long (file handle) or STATUS_EVENT. */
    private final Set<Object> events = new LinkedHashSet<>();
    private boolean statusCallback;
    private int reportedStatus = -1;
    private boolean shutDown;
    private String cursor;
    private boolean synced;
    private int pulls;
    private Failure pullFailure;
    private long roundsRequested;
    private long roundsDone;
    private Failure roundFailure;
    private boolean metaBusy;
    private boolean uploadBusy;
    private boolean downloadBusy;

    StubClient(StubApp app, Object owner, File cacheDir) {
        this.app = app;
        this.env = app.env;
        this.owner = owner;
        this.filesDir = new File(cacheDir, "files");
        this.tmpDir = new File(cacheDir, "tmp");
        // The tree is not kept across runs, so neither are contents cached for it.
        CoreFileUtil.recursiveDelete(filesDir);
        filesDir.mkdirs();
        tmpDir.mkdirs();
        Node root = new Node("/", true);
        nodes.put("/", root);
    }

    static StubClient of(long handle) {
        return StubCore.get(handle, StubClient.class);
    }

    // Paths ////////////////////////////////////////////////////////////////////////////////////

    private static String canon(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static String parentOf(String path) {
        int pos = path.lastIndexOf('/');
        return pos <= 0 ? "/" : path.substring(0, pos);
    }

    /** Whether a is b or below it. */
    private static boolean within(String a, String b) {
        return a.equals(b) || "/".equals(b) || a.startsWith(b + "/");
    }

    private static String moved(String path, String from, String to) {
        return to + path.substring(from.length());
    }

    // Sync status and events ///////////////////////////////////////////////////////////////////

    synchronized boolean hasSynced() {
        return synced;
    }

    synchronized int syncStatus() {
        int status = 0;
        if (metaBusy) status |= SYNC_METADATA;
        if (uploadBusy) status |= SYNC_UPLOADING;
        if (downloadBusy) status |= SYNC_DOWNLOADING;
        if (0 != status || !ops.isEmpty() || null != nextDownload()) status |= SYNC_ACTIVE;
        return shutDown ? 0 : status;
    }

    synchronized void setStatusCallback(boolean enabled) {
        statusCallback = enabled;
    }

    void setPathCallback(long pathHandle, int mode, boolean enabled) {
        StubPath path = StubPath.of(pathHandle);
        String key = path.canonical + "\0" + mode;
        Reg old;
        synchronized (this) {
            old = enabled ? regs.get(key) : regs.remove(key);
            if (enabled && null == old) {
                NativeLib.getInstance().incrementPathRef(pathHandle);
                regs.put(key, new Reg(path.canonical, mode, pathHandle));
            }
        }
        if (!enabled && null != old) {
            NativeLib.getInstance().releasePathRef(old.pathHandle);
        }
    }

    synchronized void setFileCallback(long fileHandle, boolean enabled) {
        Handle h = handles.get(fileHandle);
        if (null != h) h.listening = enabled;
    }

    /** Queues the callbacks of the listeners that watch a changed path. */
    private void pathChanged(String canon) {
        for (Reg r : regs.values()) {
            boolean hit = r.canon.equals(canon)
                    || (1 == r.mode && !"/".equals(canon) && r.canon.equals(parentOf(canon)))
                    || (2 == r.mode && within(canon, r.canon));
            if (hit) events.add(r);
        }
        fileChanged(canon);
    }

    /** Queues the callbacks of the open files of a path. */
    private void fileChanged(String canon) {
        for (Map.Entry<Long, Handle> e : handles.entrySet()) {
            if (e.getValue().canon.equals(canon) && e.getValue().listening) events.add(e.getKey());
        }
    }

    /** Makes the queued callbacks, and the status callback if the status changed. Unlocked. */
    private void flush() {
        List<Object> todo;
        synchronized (this) {
            int status = syncStatus();
            if (status != reportedStatus) {
                reportedStatus = status;
                if (statusCallback) events.add(STATUS_EVENT);
            }
            if (events.isEmpty()) return;
            todo = new ArrayList<>(events);
            events.clear();
        }
        for (Object event : todo) {
            if (STATUS_EVENT == event) {
                StubCore.call(owner, "syncStatusCallback");
            } else if (event instanceof Reg) {
                Reg r = (Reg) event;
                synchronized (this) {
                    if (!regs.containsValue(r)) continue;
                }
                StubCore.call(owner, "pathCallback", r.pathHandle, r.mode);
            } else {
                StubCore.call(owner, "fileCallback", event);
            }
        }
    }

    void shutDown() {
        synchronized (this) {
            shutDown = true;
            notifyAll();
        }
    }

    private void checkOpen(String context) throws NativeException {
        if (shutDown) throw StubCore.fail(env, context, DbxError.SHUTDOWN, "Client shut down.");
    }

    /** Waits on the lock; an interrupt ends the wait with an error. */
    private void await(String context, long millis) throws NativeException {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw StubCore.fail(env, context, DbxError.INTERNAL, "Interrupted.");
        }
    }

    private NativeException failWith(String context, Failure f) throws NativeException {
        throw StubCore.fail(env, context, f.code, f.message);
    }

    void awaitFirstSync() throws NativeException {
        synchronized (this) {
            int start = pulls;
            while (!synced && !shutDown && !(pulls > start && null != pullFailure)) {
                await("awaitFirstSync", 0);
            }
            checkOpen("awaitFirstSync");
            if (!synced) throw failWith("awaitFirstSync", pullFailure);
        }
    }

    void syncNowAndWait() throws NativeException {
        synchronized (this) {
            checkOpen("syncNowAndWait");
            long request = ++roundsRequested;
            notifyAll();
            while (roundsDone < request && !shutDown) {
                await("syncNowAndWait", 0);
            }
            checkOpen("syncNowAndWait");
            if (null != roundFailure) throw failWith("syncNowAndWait", roundFailure);
        }
    }

    // Tree /////////////////////////////////////////////////////////////////////////////////////

    private DbxFileInfo info(Node n) {
        Version v = n.version;
        return (DbxFileInfo) StubCore.callStatic(NativeClient.class, "createFileInfo", n.path,
                n.isFolder, null == v ? 0L : v.size, null == v ? n.modified : v.modified,
                null != v && v.thumbExists, null == v ? "folder" : v.icon);
    }

    synchronized DbxFileInfo fileInfo(StubPath path) {
        Node n = nodes.get(path.canonical);
        return null == n ? null : info(n);
    }

    void listFolder(StubPath path, List<DbxFileInfo> out) throws NativeException {
        synchronized (this) {
            Node n = nodes.get(path.canonical);
            if (null == n) throw StubCore.fail(env, "listFolder", DbxError.NOTFOUND, path.original);
            if (!n.isFolder) {
                throw StubCore.fail(env, "listFolder", DbxError.INVALID, "Not a folder: " + path.original);
            }
            Map<String, Node> children = new TreeMap<>();
            for (Map.Entry<String, Node> e : nodes.entrySet()) {
                if (!"/".equals(e.getKey()) && parentOf(e.getKey()).equals(path.canonical)) {
                    children.put(e.getKey(), e.getValue());
                }
            }
            for (Node child : children.values()) {
                StubCore.callStatic(NativeClient.class, "addFileInfoToList", out, info(child));
            }
        }
    }

    /** Whether a queued local change touches the path, above or below it. */
    private boolean isPending(String canon) {
        for (Op op : ops) {
            String a = canon(op.path);
            if (within(canon, a) || within(a, canon)) return true;
            if (null != op.to) {
                String b = canon(op.to);
                if (within(canon, b) || within(b, canon)) return true;
            }
        }
        return false;
    }

    /** Checks that the parents of a path are folders or absent; PARENT if one is a file. */
    private void checkParents(String context, String path) throws NativeException {
        for (String p = parentOf(path); ; p = parentOf(p)) {
            Node n = nodes.get(canon(p));
            if (null != n && !n.isFolder) {
                throw StubCore.fail(env, context, DbxError.PARENT, "Not a folder: " + n.path);
            }
            if ("/".equals(p)) return;
        }
    }

    /** Adds the missing parent folders of a path locally, queueing their creation if asked. */
    private void addParents(String path, boolean send) {
        String parent = parentOf(path);
        if (nodes.containsKey(canon(parent))) return;
        addParents(parent, send);
        Node n = new Node(parent, true);
        n.modified = System.currentTimeMillis();
        nodes.put(canon(parent), n);
        if (send) ops.add(new Op("create_folder", parent, null, null));
        pathChanged(canon(parent));
    }

    /** Removes a node and all below it. */
    private void removeTree(String canon) {
        Iterator<String> it = nodes.keySet().iterator();
        while (it.hasNext()) {
            String c = it.next();
            if (!"/".equals(c) && within(c, canon)) {
                it.remove();
                pathChanged(c);
            }
        }
    }

    void createFolders(StubPath path) throws NativeException {
        try {
            synchronized (this) {
                checkOpen("createFolders");
                if (nodes.containsKey(path.canonical)) {
                    throw StubCore.fail(env, "createFolders", DbxError.EXISTS, path.original);
                }
                checkParents("createFolders", path.original);
                addParents(path.original, true);
                Node n = new Node(path.original, true);
                n.modified = System.currentTimeMillis();
                nodes.put(path.canonical, n);
                ops.add(new Op("create_folder", path.original, null, null));
                pathChanged(path.canonical);
                notifyAll();
            }
        } finally {
            flush();
        }
    }

    void delete(StubPath path) throws NativeException {
        try {
            synchronized (this) {
                checkOpen("delete");
                if ("/".equals(path.canonical)) {
                    throw StubCore.fail(env, "delete", DbxError.INVALID, "Can't delete the root.");
                }
                if (!nodes.containsKey(path.canonical)) {
                    throw StubCore.fail(env, "delete", DbxError.NOTFOUND, path.original);
                }
                removeTree(path.canonical);
                ops.add(new Op("delete", path.original, null, null));
                notifyAll();
            }
        } finally {
            flush();
        }
    }

    void move(StubPath from, StubPath to) throws NativeException {
        try {
            synchronized (this) {
                checkOpen("move");
                Node n = nodes.get(from.canonical);
                if (null == n) throw StubCore.fail(env, "move", DbxError.NOTFOUND, from.original);
                if ("/".equals(from.canonical) || (within(to.canonical, from.canonical)
                        && !to.canonical.equals(from.canonical))) {
                    throw StubCore.fail(env, "move", DbxError.INVALID,
                            "Can't move " + from.original + " to " + to.original);
                }
                if (nodes.containsKey(to.canonical) && !to.canonical.equals(from.canonical)) {
                    throw StubCore.fail(env, "move", DbxError.EXISTS, to.original);
                }
                checkParents("move", to.original);
                addParents(to.original, true);
                Map<String, Node> movedNodes = new HashMap<>();
                Iterator<Map.Entry<String, Node>> it = nodes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Node> e = it.next();
                    if (within(e.getKey(), from.canonical) && !"/".equals(e.getKey())) {
                        it.remove();
                        pathChanged(e.getKey());
                        Node m = e.getValue();
                        m.path = moved(m.path, from.original, to.original);
                        if (null != m.version) m.version.path = m.path;
                        movedNodes.put(canon(m.path), m);
                    }
                }
                nodes.putAll(movedNodes);
                for (String c : movedNodes.keySet()) pathChanged(c);
                ops.add(new Op("move", from.original, to.original, null));
                notifyAll();
            }
        } finally {
            flush();
        }
    }

    String shareLink(StubPath path, boolean shorten) throws NativeException {
        synchronized (this) {
            checkOpen("fetchShareLink");
            if (!nodes.containsKey(path.canonical)) {
                throw StubCore.fail(env, "fetchShareLink", DbxError.NOTFOUND, path.original);
            }
        }
        // A path the server doesn't have yet is sent first.
        boolean pending;
        synchronized (this) {
            pending = isPending(path.canonical);
        }
        if (pending) syncNowAndWait();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("short_url", Boolean.toString(shorten));
        StubApp.Reply reply = app.request(app.apiUrl("/1/shares/auto" + StubApp.encodePath(path.original)),
                StubApp.form(params), TIMEOUT_MILLIS);
        if (200 != reply.status) {
            throw StubCore.fail(env, "fetchShareLink",
                    404 == reply.status ? DbxError.NOTFOUND : DbxError.SERVER, reply.text());
        }
        try {
            return reply.json().getString("url");
        } catch (JSONException e) {
            throw StubCore.fail(env, "fetchShareLink", DbxError.SERVER, "Bad reply: " + reply.text());
        }
    }

    // Files ////////////////////////////////////////////////////////////////////////////////////

    private Handle handle(String context, long fileHandle) throws NativeException {
        checkOpen(context);
        Handle h = handles.get(fileHandle);
        if (null == h) throw StubCore.fail(env, context, DbxError.BADFILE, "No file " + fileHandle);
        return h;
    }

    long open(StubPath path, int flags) throws NativeException {
        try {
            synchronized (this) {
                checkOpen("open");
                int thumbFlags = NativeClient.isOpenThumbFlags(flags) ? flags : 0;
                for (Handle h : handles.values()) {
                    if (h.canon.equals(path.canonical) && h.thumbFlags == thumbFlags) {
                        throw StubCore.fail(env, "open", DbxError.ALREADYOPEN, path.original);
                    }
                }
                Node n = nodes.get(path.canonical);
                if (null != n && 0 != (flags & CREATE_EXCL)) {
                    throw StubCore.fail(env, "open", DbxError.EXISTS, path.original);
                }
                if (null != n && n.isFolder) {
                    throw StubCore.fail(env, "open", DbxError.INVALID, "Is a folder: " + path.original);
                }
                if (null == n && (0 != thumbFlags || 0 == (flags & (CREATE_EXCL | OPEN_OR_CREATE)))) {
                    throw StubCore.fail(env, "open", DbxError.NOTFOUND, path.original);
                }
                if (0 != thumbFlags && !n.version.thumbExists) {
                    throw StubCore.fail(env, "open", DbxError.NO_THUMB, path.original);
                }
                if (null == n) {
                    checkParents("open", path.original);
                    n = newFile(path.original, emptyFile());
                }
                Handle h = new Handle(path.canonical, n.path, thumbFlags);
                h.version = n.version;
                long id = StubCore.put(h);
                handles.put(id, h);
                notifyAll();
                return id;
            }
        } finally {
            flush();
        }
    }

    private File emptyFile() throws NativeException {
        File f = new File(filesDir, UUID.randomUUID().toString());
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw StubCore.fail(env, "open", DbxError.CACHE, e.toString());
        }
        return f;
    }

    /** A new local version of a file (creating the file and its parents), to be uploaded. */
    private Node newFile(String path, File content) {
        String c = canon(path);
        Node n = nodes.get(c);
        if (null == n) {
            addParents(path, true);
            n = new Node(path, false);
            nodes.put(c, n);
        }
        Version v = new Version();
        v.path = n.path;
        v.content = content;
        v.size = content.length();
        v.total = v.size;
        v.transferred = 0;
        v.modified = System.currentTimeMillis();
        v.uploadPending = true;
        n.version = v;
        // An upload still queued for an older version is replaced by this one.
        Iterator<Op> it = ops.iterator();
        while (it.hasNext()) {
            Op op = it.next();
            if ("upload".equals(op.kind) && c.equals(canon(op.path)) && !op.version.transferring) {
                op.version.uploadPending = false;
                it.remove();
            }
        }
        ops.add(new Op("upload", n.path, null, v));
        pathChanged(c);
        return n;
    }

    synchronized void close(long fileHandle) {
        handles.remove(fileHandle);
        StubCore.free(fileHandle);
    }

    synchronized DbxFileInfo fileInfo(long fileHandle) throws NativeException {
        Handle h = handle("getFileInfo", fileHandle);
        Node n = new Node(h.path, false);
        n.version = h.version;
        return info(n);
    }

    void awaitReady(long fileHandle) throws NativeException {
        synchronized (this) {
            Handle h = handle("awaitFileReady", fileHandle);
            if (0 != h.thumbFlags) {
                int start = h.thumbAttempts;
                h.thumbFailure = null;
                notifyAll();
                while (null == h.thumb && !(h.thumbAttempts > start && null != h.thumbFailure)) {
                    await("awaitFileReady", 0);
                    handle("awaitFileReady", fileHandle);
                }
                if (null == h.thumb) throw failWith("awaitFileReady", h.thumbFailure);
                return;
            }
            Version v = h.version;
            int start = v.attempts;
            v.failure = null;
            notifyAll();
            while (null == v.content && !(v.attempts > start && null != v.failure)) {
                await("awaitFileReady", 0);
                handle("awaitFileReady", fileHandle);
            }
            if (null == v.content) throw failWith("awaitFileReady", v.failure);
        }
    }

    synchronized String readFile(long fileHandle) throws NativeException {
        Handle h = handle("getReadFile", fileHandle);
        File f = 0 != h.thumbFlags ? h.thumb : h.version.content;
        if (null == f) throw StubCore.fail(env, "getReadFile", DbxError.NOTCACHED, h.path);
        return f.getPath();
    }

    /** Cached contents never change (a new version gets a new file), so a reader holds nothing. */
    void closeReadFile(long fileHandle) {
    }

    void write(long fileHandle, File file, boolean shouldSteal) throws NativeException {
        try {
            synchronized (this) {
                Handle h = handle("writeFile", fileHandle);
                if (0 != h.thumbFlags) {
                    throw StubCore.fail(env, "writeFile", DbxError.INVALID, "Thumbnails are read-only.");
                }
                checkParents("writeFile", h.path);
                File content = new File(filesDir, UUID.randomUUID().toString());
                try {
                    if (!shouldSteal || !file.renameTo(content)) {
                        Files.copy(file.toPath(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if (shouldSteal) file.delete();
                    }
                } catch (IOException e) {
                    throw StubCore.fail(env, "writeFile", DbxError.CACHE, e.toString());
                }
                h.version = newFile(h.path, content).version;
                notifyAll();
            }
        } finally {
            flush();
        }
    }

    synchronized boolean update(long fileHandle) throws NativeException {
        Handle h = handle("updateFile", fileHandle);
        Node n = nodes.get(h.canon);
        if (null == n || n.isFolder || n.version == h.version || null == n.version.content) {
            return false;
        }
        h.version = n.version;
        return true;
    }

    synchronized DbxFileStatus fileStatus(long fileHandle, boolean newer) throws NativeException {
        Handle h = handle("getFileStatus", fileHandle);
        Node n = nodes.get(h.canon);
        Version latest = null == n ? null : n.version;
        if (newer) {
            if (null == latest || latest == h.version) return null;
            return status(latest, true);
        }
        if (0 != h.thumbFlags) {
            return (DbxFileStatus) StubCore.callStatic(NativeClient.class, "createFileStatus",
                    null != h.thumb, true, null == h.thumb ? PENDING_DOWNLOAD : PENDING_NONE,
                    0, "", 0L, 0L);
        }
        return status(h.version, latest == h.version);
    }

    private DbxFileStatus status(Version v, boolean isLatest) {
        int pending = v.uploadPending ? PENDING_UPLOAD
                : (null == v.content && null == v.failure) ? PENDING_DOWNLOAD : PENDING_NONE;
        Failure f = v.failure;
        return (DbxFileStatus) StubCore.callStatic(NativeClient.class, "createFileStatus",
                null != v.content, isLatest, pending, null == f ? 0 : f.code.getNativeCode(),
                null == f ? "" : f.message, v.transferred, v.total);
    }

    // Threads //////////////////////////////////////////////////////////////////////////////////

    void runThread(int index) {
        try {
            if (0 == index) {
                runSync();
            } else {
                runDownloads();
            }
        } catch (InterruptedException e) {
            // Shut down.
        }
    }

    /** Thread 0: rounds of sending local changes and pulling the server's. */
    private void runSync() throws InterruptedException {
        while (true) {
            long target;
            synchronized (this) {
                if (shutDown) return;
                target = roundsRequested;
                // A quiet periodic poll is not reported as sync activity.
                metaBusy = !synced || !ops.isEmpty() || roundsDone < target;
            }
            flush();
            Failure failure = null;
            try {
                sendOps();
                pull();
            } catch (NativeException e) {
                failure = Failure.of(e);
            } catch (RuntimeException e) {
                failure = new Failure(DbxError.INTERNAL, e.toString());
            }
            if (null != failure) {
                app.envState.log(NativeEnv.LOG_WARNING, "StubClient", "Sync failed: " + failure.message);
            }
            synchronized (this) {
                metaBusy = false;
                uploadBusy = false;
                roundsDone = target;
                roundFailure = failure;
                pulls++;
                if (null == failure) {
                    synced = true;
                } else {
                    pullFailure = failure;
                }
                notifyAll();
            }
            flush();
            synchronized (this) {
                long end = System.currentTimeMillis() + POLL_MILLIS;
                long left;
                while (!shutDown && roundsRequested == target
                        && (left = end - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            }
        }
    }

    private void sendOps() throws NativeException {
        while (true) {
            Op op;
            synchronized (this) {
                checkOpen("sync");
                if (ops.isEmpty()) return;
                op = ops.get(0);
                if (null != op.version) {
                    uploadBusy = true;
                    op.version.transferring = true;
                    op.version.transferred = 0;
                    op.version.total = op.version.content.length();
                    op.version.failure = null;
                }
            }
            flush();
            try {
                send(op);
            } catch (NativeException e) {
                synchronized (this) {
                    uploadBusy = false;
                    if (null != op.version) {
                        op.version.transferring = false;
                        op.version.failure = Failure.of(e);
                        fileChanged(canon(op.version.path));
                    }
                }
                flush();
                throw e;
            }
            synchronized (this) {
                ops.remove(op);
                uploadBusy = false;
                if (null != op.version) {
                    op.version.transferring = false;
                    op.version.uploadPending = false;
                    pathChanged(canon(op.version.path));
                }
            }
            flush();
        }
    }

    private void send(Op op) throws NativeException {
        if (null != op.version) {
            final Version v = op.version;
            long progress = StubCore.put((LongConsumer) bytes -> progress(v, bytes));
            StubApp.Reply reply;
            try {
                reply = app.putFile(app.contentUrl("/1/files_put/auto"
                        + StubApp.encodePath(op.path) + "?overwrite=true"), v.content, progress);
            } finally {
                StubCore.free(progress);
            }
            if (200 != reply.status) {
                dropped(op, reply);
                return;
            }
            try {
                JSONObject meta = reply.json();
                synchronized (this) {
                    v.rev = meta.getString("rev");
                    v.thumbExists = meta.optBoolean("thumb_exists");
                    v.icon = meta.optString("icon", v.icon);
                    v.modified = parseDate(meta.optString("modified"), v.modified);
                }
            } catch (JSONException e) {
                throw StubCore.fail(env, "upload", DbxError.SERVER, "Bad reply: " + reply.text());
            }
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("root", "auto");
        if ("move".equals(op.kind)) {
            params.put("from_path", op.path);
            params.put("to_path", op.to);
        } else {
            params.put("path", op.path);
        }
        StubApp.Reply reply = app.request(app.apiUrl("/1/fileops/" + op.kind),
                StubApp.form(params), TIMEOUT_MILLIS);
        if (200 != reply.status) dropped(op, reply);
    }

    /** A change the server refused (e.g. a folder that exists there already) is given up. */
    private void dropped(Op op, StubApp.Reply reply) {
        app.envState.log(NativeEnv.LOG_WARNING, "StubClient",
                op.kind + " " + op.path + " refused: " + reply.status + " " + reply.text());
    }

    private void progress(Version v, long bytes) {
        synchronized (this) {
            v.transferred = bytes;
            fileChanged(canon(v.path));
        }
        flush();
    }

    /** Pulls /1/delta, applying what isn't changed locally. */
    private void pull() throws NativeException {
        String c;
        synchronized (this) {
            checkOpen("delta");
            c = cursor;
        }
        StubApp.Reply reply = app.request(app.apiUrl("/1/delta"),
                null == c ? "" : "cursor=" + StubApp.form(c), TIMEOUT_MILLIS);
        if (200 != reply.status) {
            throw StubCore.fail(env, "delta", DbxError.SERVER, reply.status + " " + reply.text());
        }
        try {
            JSONObject delta = reply.json();
            synchronized (this) {
                apply(delta);
                cursor = delta.getString("cursor");
            }
        } catch (JSONException e) {
            throw StubCore.fail(env, "delta", DbxError.SERVER, "Bad reply: " + reply.text());
        }
        flush();
    }

    private void apply(JSONObject delta) throws JSONException {
        // On a reset: the paths it names, which are all there are.
        Set<String> resetSeen = delta.optBoolean("reset") ? new HashSet<>() : null;
        JSONArray entries = delta.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONArray entry = entries.getJSONArray(i);
            String c = canon(entry.getString(0));
            JSONObject meta = entry.optJSONObject(1);
            if (null != resetSeen) resetSeen.add(c);
            if ("/".equals(c) || isPending(c)) continue;
            Node n = nodes.get(c);
            if (null == meta) {
                if (null != n) removeTree(c);
                continue;
            }
            boolean isFolder = meta.optBoolean("is_dir");
            String path = meta.getString("path");
            if (null != n && n.isFolder != isFolder) {
                removeTree(c);
                n = null;
            }
            if (null == n) {
                addParents(path, false);
                n = new Node(path, isFolder);
                nodes.put(c, n);
            } else if (!n.path.equals(path)) {
                n.path = path;
            } else if (isFolder || meta.getString("rev").equals(n.version.rev)) {
                continue;
            }
            n.modified = parseDate(meta.optString("modified"), 0);
            if (!isFolder && (null == n.version || !meta.getString("rev").equals(n.version.rev))) {
                Version v = new Version();
                v.path = path;
                v.rev = meta.getString("rev");
                v.size = meta.optLong("bytes");
                v.total = v.size;
                v.modified = n.modified;
                v.thumbExists = meta.optBoolean("thumb_exists");
                v.icon = meta.optString("icon", v.icon);
                n.version = v;
            }
            pathChanged(c);
        }
        // What a reset didn't name is gone.
        if (null != resetSeen) {
            for (String c : new ArrayList<>(nodes.keySet())) {
                if (!resetSeen.contains(c) && nodes.containsKey(c) && !"/".equals(c)
                        && !isPending(c)) {
                    removeTree(c);
                }
            }
        }
    }

    private static long parseDate(String s, long otherwise) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    /** Thread 1: downloads what open files need: their version, a newer one, a thumbnail. */
    private void runDownloads() throws InterruptedException {
        while (true) {
            Object job = null;
            synchronized (this) {
                while (!shutDown && null == (job = nextDownload())) {
                    wait();
                }
                if (shutDown) return;
                downloadBusy = true;
                if (job instanceof Version) {
                    Version v = (Version) job;
                    v.transferring = true;
                    v.transferred = 0;
                    v.total = v.size;
                } else {
                    ((Handle) job).thumbTransferring = true;
                }
            }
            flush();
            if (job instanceof Version) {
                download((Version) job);
            } else {
                downloadThumb((Handle) job);
            }
            synchronized (this) {
                downloadBusy = false;
                notifyAll();
            }
            flush();
        }
    }

    private Object nextDownload() {
        for (Handle h : handles.values()) {
            if (0 != h.thumbFlags) {
                if (null == h.thumb && null == h.thumbFailure && !h.thumbTransferring) return h;
                continue;
            }
            if (needsDownload(h.version)) return h.version;
            Node n = nodes.get(h.canon);
            if (null != n && null != n.version && needsDownload(n.version)) return n.version;
        }
        return null;
    }

    private static boolean needsDownload(Version v) {
        return null == v.content && null == v.failure && !v.transferring && null != v.rev;
    }

    private void download(final Version v) {
        Object got = fetch(app.contentUrl("/1/files/auto" + StubApp.encodePath(v.path)),
                bytes -> progress(v, bytes), DbxError.NOTFOUND);
        synchronized (this) {
            v.transferring = false;
            v.attempts++;
            if (got instanceof File) {
                v.content = (File) got;
                v.size = v.content.length();
            } else {
                v.failure = (Failure) got;
            }
            fileChanged(canon(v.path));
        }
    }

    private void downloadThumb(Handle h) {
        int size = Integer.numberOfTrailingZeros(h.thumbFlags >> THUMB_SIZE_SHIFT);
        String format = 0 != (h.thumbFlags & THUMB_JPG) ? "jpeg" : "png";
        Object got = fetch(app.contentUrl("/1/thumbnails/auto" + StubApp.encodePath(h.path)
                + "?size=" + THUMB_SIZES[size] + "&format=" + format), bytes -> { }, DbxError.NO_THUMB);
        synchronized (this) {
            h.thumbTransferring = false;
            h.thumbAttempts++;
            if (got instanceof File) {
                h.thumb = (File) got;
            } else {
                h.thumbFailure = (Failure) got;
            }
            fileChanged(h.canon);
        }
    }

    /** GETs url into a new file of the cache: the file, or the Failure (notFound for a 404). */
    private Object fetch(String url, LongConsumer onProgress, DbxError notFound) {
        File tmp = new File(tmpDir, UUID.randomUUID().toString());
        Failure failure = null;
        long progress = StubCore.put(onProgress);
        try {
            StubApp.Reply reply = app.getToFile(url, tmp, progress);
            if (200 != reply.status) {
                failure = new Failure(404 == reply.status ? notFound : DbxError.SERVER,
                        reply.status + " " + reply.text());
            }
        } catch (NativeException e) {
            failure = Failure.of(e);
        } finally {
            StubCore.free(progress);
        }
        File content = new File(filesDir, UUID.randomUUID().toString());
        if (null == failure && !tmp.renameTo(content)) {
            failure = new Failure(DbxError.CACHE, "Can't keep " + tmp);
        }
        tmp.delete();
        return null == failure ? content : failure;
    }
}
