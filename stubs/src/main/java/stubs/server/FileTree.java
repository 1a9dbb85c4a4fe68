// Stand-in for the API server: the account's file tree behind the file calls (delta, fileops,
// shares, files, files_put, thumbnails), kept in memory.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Keeps every file and folder in one map keyed by lower-case path, so lookups ignore case while
 * each entry keeps its path as first given. Every change is numbered, and that number becomes the
 * entry's rev. Moves and deletions renumber every entry under the path. Delta cursors carry a
 * change number so each delta reports only later changes.
 */
final class FileTree {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final DateTimeFormatter RFC_1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
    private static final Map<String, Integer> THUMB_SIZES =
            Map.of("xs", 32, "s", 64, "m", 128, "l", 640, "xl", 1024);

    private static final class Entry {
        String path;
        final boolean dir;
        final byte[] data;
        final boolean image;
        long modified = System.currentTimeMillis(), rev;

        Entry(String path, boolean dir, byte[] data) {
            this.path = path;
            this.dir = dir;
            this.data = data;
            this.image = null != data && null != decode(data);
        }
    }

    /** Entries by lower-case path; the root is not among them. */
    private final Map<String, Entry> mEntries = new HashMap<>();
    /** Lower-case path → number of the last change there (deletions included), for delta. */
    private final Map<String, Long> mChanged = new HashMap<>();
    private final Map<String, String> mShareIds = new HashMap<>();
    private final Entry mRoot = new Entry("/", true, null);
    /** Tells this server's cursors from those of an earlier one. */
    private final String mEpoch = Long.toHexString(System.nanoTime());
    private long mChanges;

    private static String norm(String path) {
        if (null == path) throw new ApiServer.Fail(400, "Missing path.");
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String lower(String path) {
        return norm(path).toLowerCase(Locale.ROOT);
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return 0 == slash ? "/" : path.substring(0, slash);
    }

    private static boolean isUnder(String lowerPath, String lowerFolder) {
        return lowerPath.equals(lowerFolder)
                || lowerPath.startsWith("/".equals(lowerFolder) ? "/" : lowerFolder + "/");
    }

    private Entry get(String path) {
        String key = lower(path);
        return "/".equals(key) ? mRoot : mEntries.get(key);
    }

    private Entry existing(String path) {
        Entry e = get(path);
        if (null == e) throw new ApiServer.Fail(404, "Path '" + path + "' not found");
        return e;
    }

    /** Records a change at a path and returns its number, which is also the new rev there. */
    private long touch(String lowerPath) {
        mChanged.put(lowerPath, ++mChanges);
        return mChanges;
    }

    private void add(Entry e) {
        String key = lower(e.path);
        mEntries.put(key, e);
        e.rev = touch(key);
    }

    /** The path as shown: the parent's shown path (created if missing) and the last name as given. */
    private String makeParents(String path) {
        String p = norm(path), parent = parent(p);
        Entry e = get(parent);
        if (null == e) {
            e = new Entry(makeParents(parent), true, null);
            add(e);
        } else if (!e.dir) {
            throw new ApiServer.Fail(403, "Parent '" + parent + "' is a file");
        }
        return ("/".equals(e.path) ? "" : e.path) + p.substring(p.lastIndexOf('/'));
    }

    private JSONObject meta(Entry e) throws JSONException {
        return new JSONObject().put("path", e.path).put("is_dir", e.dir)
                .put("bytes", e.dir ? 0 : e.data.length)
                .put("modified", RFC_1123.format(Instant.ofEpochMilli(e.modified)))
                .put("rev", Long.toHexString(e.rev)).put("thumb_exists", e.image)
                .put("icon", e.dir ? "folder" : e.image ? "page_white_picture" : "page_white");
    }

    synchronized JSONObject delta(String cursor) throws JSONException {
        long since = sinceCursor(cursor);
        boolean reset = since < 0;
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Long> c : new TreeMap<>(mChanged).entrySet()) {
            Entry e = mEntries.get(c.getKey());
            if (c.getValue() > since && !(reset && null == e)) {
                entries.put(new JSONArray().put(c.getKey()).put(null == e ? JSONObject.NULL : meta(e)));
            }
        }
        // This stub returns every change in one reply, so has_more is always false; the real delta
        // call can split a large result over several replies.
        return new JSONObject().put("entries", entries).put("cursor", mEpoch + ":" + mChanges)
                .put("reset", reset).put("has_more", false);
    }

    /** The change number a cursor stands for, or -1 when it is missing or not this server's. */
    private long sinceCursor(String cursor) {
        if (null == cursor || !cursor.startsWith(mEpoch + ":")) return -1;
        try {
            long since = Long.parseLong(cursor.substring(mEpoch.length() + 1));
            return since <= mChanges ? since : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    synchronized JSONObject createFolder(String path) throws JSONException {
        if (null != get(path)) throw new ApiServer.Fail(403, "A file or folder already exists at '" + path + "'");
        Entry e = new Entry(makeParents(path), true, null);
        add(e);
        return meta(e);
    }

    synchronized JSONObject delete(String path) throws JSONException {
        Entry e = existing(path);
        if (e == mRoot) throw new ApiServer.Fail(403, "Can't delete the root folder");
        String key = lower(path);
        for (String k : new ArrayList<>(mEntries.keySet())) {
            if (isUnder(k, key)) {
                mEntries.remove(k);
                touch(k);
            }
        }
        return meta(e);
    }

    synchronized JSONObject move(String from, String to) throws JSONException {
        Entry e = existing(from);
        String fromKey = lower(from), toKey = lower(to);
        if (e == mRoot || isUnder(toKey, fromKey) && !toKey.equals(fromKey)) {
            throw new ApiServer.Fail(403, "Can't move '" + from + "' into itself");
        }
        if (null != get(to) && !toKey.equals(fromKey)) {
            throw new ApiServer.Fail(403, "A file or folder already exists at '" + to + "'");
        }
        String shown = makeParents(to);
        List<Entry> moved = new ArrayList<>();
        for (String k : new TreeMap<>(mEntries).keySet()) {
            if (isUnder(k, fromKey)) {
                moved.add(mEntries.remove(k));
                touch(k);
            }
        }
        int cut = e.path.length();
        for (Entry m : moved) {
            m.path = shown + m.path.substring(cut);
            add(m);
        }
        return meta(e);
    }

    synchronized JSONObject share(String path, boolean shortUrl) throws JSONException {
        Entry e = existing(path);
        String id = mShareIds.computeIfAbsent(lower(path), k -> ApiServer.randomId(15));
        String name = e.path.substring(e.path.lastIndexOf('/') + 1);
        return new JSONObject()
                .put("url", shortUrl ? "https://db.tt/" + id
                        : "https://www.dropbox.com/s/" + id + "/" + ApiServer.encode(name));
    }

    /** Stores a file, replacing the file there; one put where a folder is is stored as "name (n).ext". */
    synchronized JSONObject put(String path, byte[] data) throws JSONException {
        String p = norm(path);
        if ("/".equals(p)) throw new ApiServer.Fail(403, "Can't write the root folder");
        Entry old = get(p);
        boolean keepOld = null != old && old.dir;
        if (keepOld) {
            int dot = p.lastIndexOf('.') > p.lastIndexOf('/') + 1 ? p.lastIndexOf('.') : p.length();
            for (int n = 1; null != get(p); n++) {
                p = norm(path).substring(0, dot) + " (" + n + ")" + norm(path).substring(dot);
            }
        }
        Entry e = new Entry(keepOld || null == old ? makeParents(p) : old.path, false, data);
        add(e);
        return meta(e);
    }

    synchronized byte[] read(String path) {
        Entry e = existing(path);
        if (e.dir) throw new ApiServer.Fail(404, "Path '" + path + "' is a folder");
        return e.data;
    }

    synchronized byte[] fileBytes(String path) {
        Entry e = get(path);
        return null == e || e.dir ? null : e.data.clone();
    }

    byte[] thumbnail(String path, String size, String format) throws IOException {
        byte[] data;
        synchronized (this) {
            Entry e = existing(path);
            if (!e.image) throw new ApiServer.Fail(404, "No thumbnail for '" + path + "'");
            data = e.data;
        }
        Integer box = THUMB_SIZES.get(size.toLowerCase(Locale.ROOT));
        if (null == box) throw new ApiServer.Fail(400, "Unknown size " + size);
        BufferedImage image = decode(data);
        double f = (double) box / Math.max(image.getWidth(), image.getHeight());
        int w = Math.max(1, (int) Math.round(image.getWidth() * f));
        int h = Math.max(1, (int) Math.round(image.getHeight() * f));
        boolean png = "png".equals(format);
        BufferedImage thumb =
                new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, png ? null : Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, png ? "png" : "jpeg", out);
        return out.toByteArray();
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
