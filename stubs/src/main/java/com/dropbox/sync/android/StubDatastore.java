// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Stand-in for the native core library "DropboxSync": one datastore of a datastore manager, as
 * the core keeps it. {@code base} holds the records at the synced revision {@code rev}, pending
 * the local changes not yet sent, and {@code visible} the records the app sees: base with the
 * pending changes applied. sync() sends the pending changes with put_delta; on a 409 it first
 * takes other writers' deltas into base and applies the pending changes again on top (dropping
 * those that no longer apply).
 * <p>
 * A change is a JSON array, sent and stored verbatim: ["I", tid, rid, {field: value}] inserts a
 * record, ["U", tid, rid, {field: op}] updates one, ["D", tid, rid] deletes one. A field op is
 * ["P", value] (put), ["D"] (delete), or a list op: ["LC"] (create if missing), ["LP", i, atom],
 * ["LI", i, atom], ["LD", i], ["LM", from, to]. Values are encoded as StubValue describes.
 * </p>
 */
@DoNotInstrument
final class StubDatastore {

    /** Table and record IDs and field names; a leading ':' marks a reserved one. */
    private static final Pattern NAME = Pattern.compile(":?[A-Za-z0-9_\\-/.+=]{1,64}");
    /** Datastore IDs: lowercase letters, digits, '.', '-', '_', not starting or ending with '.'. */
    private static final Pattern DSID =
            Pattern.compile("[a-z0-9_-]([a-z0-9._-]{0,30}[a-z0-9_-])?");

    static boolean isValidName(String name) {
        return NAME.matcher(name).matches();
    }

    static boolean isValidId(String dsid) {
        return DSID.matcher(dsid).matches();
    }

    /** {tid: {rid: {field: value}}}; a table exists while it has records. */
    @DoNotInstrument
    static final class Tables extends TreeMap<String, Map<String, Map<String, StubValue>>> {
        private static final long serialVersionUID = 1L;

        Tables copy() {
            Tables copy = new Tables();
            for (Map.Entry<String, Map<String, Map<String, StubValue>>> t : entrySet()) {
                Map<String, Map<String, StubValue>> records = new TreeMap<>();
                for (Map.Entry<String, Map<String, StubValue>> r : t.getValue().entrySet()) {
                    records.put(r.getKey(), new TreeMap<>(r.getValue()));
                }
                copy.put(t.getKey(), records);
            }
            return copy;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Map<String, Map<String, StubValue>>> t : entrySet()) {
                JSONObject records = new JSONObject();
                for (Map.Entry<String, Map<String, StubValue>> r : t.getValue().entrySet()) {
                    records.put(r.getKey(), fieldsToJson(r.getValue()));
                }
                json.put(t.getKey(), records);
            }
            return json;
        }

        static Tables fromJson(JSONObject json) throws JSONException {
            Tables tables = new Tables();
            for (Iterator<String> t = json.keys(); t.hasNext(); ) {
                String tid = t.next();
                JSONObject records = json.getJSONObject(tid);
                Map<String, Map<String, StubValue>> table = new TreeMap<>();
                for (Iterator<String> r = records.keys(); r.hasNext(); ) {
                    String rid = r.next();
                    table.put(rid, fieldsFromJson(records.getJSONObject(rid)));
                }
                tables.put(tid, table);
            }
            return tables;
        }

        Map<String, StubValue> record(String tid, String rid) {
            Map<String, Map<String, StubValue>> table = get(tid);
            return table == null ? null : table.get(rid);
        }
    }

    static JSONObject fieldsToJson(Map<String, StubValue> fields) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, StubValue> f : fields.entrySet()) {
            json.put(f.getKey(), f.getValue().toJson());
        }
        return json;
    }

    static Map<String, StubValue> fieldsFromJson(JSONObject json) throws JSONException {
        Map<String, StubValue> fields = new TreeMap<>();
        for (Iterator<String> f = json.keys(); f.hasNext(); ) {
            String name = f.next();
            fields.put(name, StubValue.fromJson(json.get(name)));
        }
        return fields;
    }

    /** A change that does not apply to the records as they are. */
    @DoNotInstrument
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final DbxError code;

        Refused(DbxError code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Applies one change to tables, as the server does; nothing changes if it is refused. */
    static void apply(Tables tables, JSONArray change) throws Refused, JSONException {
        String tid = change.getString(1);
        String rid = change.getString(2);
        Map<String, Map<String, StubValue>> table = tables.get(tid);
        switch (change.getString(0)) {
            case "I":
            case "U": {
                Map<String, StubValue> record = table == null ? null : table.get(rid);
                record = record == null || "I".equals(change.getString(0))
                        ? new TreeMap<String, StubValue>() : new TreeMap<>(record);
                JSONObject fields = change.getJSONObject(3);
                for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                    String name = f.next();
                    if ("I".equals(change.getString(0))) {
                        record.put(name, StubValue.fromJson(fields.get(name)));
                    } else {
                        applyFieldOp(record, name, fields.getJSONArray(name));
                    }
                }
                if (table == null) tables.put(tid, table = new TreeMap<>());
                table.put(rid, record);
                break;
            }
            case "D":
                if (table != null) {
                    table.remove(rid);
                    if (table.isEmpty()) tables.remove(tid);
                }
                break;
            default:
                throw new JSONException("Unknown change " + change);
        }
    }

    private static void applyFieldOp(Map<String, StubValue> record, String name, JSONArray op)
            throws Refused, JSONException {
        String kind = op.getString(0);
        if ("P".equals(kind)) {
            record.put(name, StubValue.fromJson(op.get(1)));
            return;
        }
        if ("D".equals(kind)) {
            record.remove(name);
            return;
        }
        StubValue old = record.get(name);
        if (old != null && old.type != StubValue.LIST) {
            throw new Refused(DbxError.TYPE, "Field '" + name + "' is not a list.");
        }
        List<StubValue> items = old == null ? new ArrayList<StubValue>()
                : new ArrayList<>(old.list());
        switch (kind) {
            case "LC":
                break;
            case "LP":
                items.set(index(op.getInt(1), items.size()), StubValue.fromJson(op.get(2)));
                break;
            case "LI":
                items.add(index(op.getInt(1), items.size() + 1), StubValue.fromJson(op.get(2)));
                break;
            case "LD":
                items.remove(index(op.getInt(1), items.size()));
                break;
            case "LM": {
                StubValue moved = items.remove(index(op.getInt(1), items.size()));
                items.add(index(op.getInt(2), items.size() + 1), moved);
                break;
            }
            default:
                throw new JSONException("Unknown field op " + op);
        }
        record.put(name, new StubValue(StubValue.LIST, Collections.unmodifiableList(items)));
    }

    private static int index(int index, int bound) throws Refused {
        if (index < 0 || index >= bound) {
            throw new Refused(DbxError.INDEX, "Index " + index + " is out of bounds.");
        }
        return index;
    }

    /** What a datastore handle stands for: one open of the datastore, until nativeDeinit. */
    @DoNotInstrument
    static final class Opened {
        final StubDatastore ds;
        /** The NativeDatastore, set by its nativeInit. */
        volatile Object owner;
        volatile boolean closed;

        Opened(StubDatastore ds) {
            this.ds = ds;
        }

        static Opened of(long handle) {
            return StubCore.get(handle, Opened.class);
        }

        /** Refuses use after close or delete, through the datastore throwers. */
        void check(String context) {
            if (closed) {
                throw StubCore.failDatastoreUnchecked(context, DbxError.CLOSED,
                        "Datastore " + ds.id + " is closed.");
            }
            if (ds.deleted) {
                throw StubCore.failDatastoreUnchecked(context, DbxError.DELETED,
                        "Datastore " + ds.id + " is deleted.");
            }
        }
    }

    /** What a table handle stands for. */
    @DoNotInstrument
    static final class TableRef {
        final Opened opened;
        final String tid;

        TableRef(Opened opened, String tid) {
            this.opened = opened;
            this.tid = tid;
        }
    }

    /** What a record handle stands for; the record itself is looked up on every call. */
    @DoNotInstrument
    static final class RecordRef {
        final Opened opened;
        final String tid;
        final String rid;

        RecordRef(Opened opened, String tid, String rid) {
            this.opened = opened;
            this.tid = tid;
            this.rid = rid;
        }

        static RecordRef of(long handle) {
            return StubCore.get(handle, RecordRef.class);
        }
    }

    final StubDatastoreManager manager;
    final String id;
    private volatile int rev;
    private Tables base = new Tables();
    private Tables visible = new Tables();
    private List<JSONArray> pending = new ArrayList<>();
    /** The newest revision the server told of. */
    volatile int serverRev;
    private volatile boolean downloading;
    private volatile boolean uploading;
    private volatile int pendingCount;
    volatile Opened opened;
    volatile boolean deleted;
    /** What this datastore holds for the cache file, taken under its lock. */
    volatile JSONObject snapshot;
    private final AtomicInteger lastStatus = new AtomicInteger(0);

    StubDatastore(StubDatastoreManager manager, String id) {
        this.manager = manager;
        this.id = id;
    }

    /** Restores a datastore from the cache file. */
    StubDatastore(StubDatastoreManager manager, String id, JSONObject saved)
            throws JSONException {
        this(manager, id);
        rev = saved.getInt("rev");
        serverRev = rev;
        base = Tables.fromJson(saved.getJSONObject("base"));
        JSONArray changes = saved.getJSONArray("pending");
        for (int i = 0; i < changes.length(); i++) pending.add(changes.getJSONArray(i));
        rebase();
        snapshot = saved;
    }

    /** The DbxDatastoreStatus flags, read without locking so callbacks may ask at any time. */
    int status() {
        int status = 0;
        if (opened != null && manager.connected) status |= NativeDatastore.SYNC_CONNECTED;
        if (downloading) status |= NativeDatastore.SYNC_DOWNLOADING;
        if (serverRev > rev) status |= NativeDatastore.SYNC_INCOMING;
        if (pendingCount > 0) status |= NativeDatastore.SYNC_OUTGOING;
        if (uploading) status |= NativeDatastore.SYNC_UPLOADING;
        return status;
    }

    /** Tells the NativeDatastore and the manager when the status changed. */
    void notifyStatus() {
        int status = status();
        Opened o = opened;
        if (lastStatus.getAndSet(status) != status && o != null && o.owner != null
                && StubCore.field(o.owner, "mOwner") != null) {
            StubCore.call(o.owner, "statusCallback");
        }
        manager.notifyStatus();
    }

    synchronized Set<String> tableIds(Opened o, String context) {
        o.check(context);
        return new TreeSet<>(visible.keySet());
    }

    synchronized boolean hasRecord(Opened o, String context, String tid, String rid) {
        o.check(context);
        return visible.record(tid, rid) != null;
    }

    /** A copy of the record's fields, or null if it is deleted. */
    synchronized Map<String, StubValue> fields(RecordRef r, String context) {
        r.opened.check(context);
        Map<String, StubValue> fields = visible.record(r.tid, r.rid);
        return fields == null ? null : new TreeMap<>(fields);
    }

    String insert(Opened o, String tid, JSONObject fields) {
        String rid = UUID.randomUUID().toString().replace("-", "");
        change(o, "nativeInsert", new JSONArray().put("I").put(tid).put(rid).put(fields), false);
        return rid;
    }

    void update(RecordRef r, String context, JSONObject fieldOps) {
        change(r.opened, context, new JSONArray().put("U").put(r.tid).put(r.rid).put(fieldOps),
                true);
    }

    void deleteRecord(RecordRef r) {
        change(r.opened, "nativeDeleteRecord", new JSONArray().put("D").put(r.tid).put(r.rid),
                true);
    }

    /** Applies a local change and keeps it for the next sync. */
    private void change(Opened o, String context, JSONArray change, boolean onRecord) {
        synchronized (this) {
            o.check(context);
            try {
                if (onRecord && visible.record(change.getString(1), change.getString(2)) == null) {
                    throw new Refused(DbxError.DELETED, "Record is deleted.");
                }
                apply(visible, change);
            } catch (Refused e) {
                throw StubCore.failDatastoreUnchecked(context, e.code, e.getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            pending.add(change);
            pendingCount = pending.size();
            save();
        }
        notifyStatus();
    }

    /**
     * Sends the pending changes with put_delta; a 409 (another writer was first) takes the new
     * deltas, applies the pending changes again on top and sends again. Then takes any deltas
     * after its own. Returns the record IDs that other writers' changes touched, per table ID.
     */
    Map<String, Set<String>> sync(Opened o) throws NativeException {
        Map<String, Set<String>> touched = new TreeMap<>();
        synchronized (this) {
            o.check("nativeSync");
            try {
                while (!pending.isEmpty()) {
                    uploading = true;
                    notifyStatus();
                    StubApp.Reply reply = manager.call("put_delta", "dsid", id, "rev",
                            Integer.toString(rev), "changes", new JSONArray(pending).toString());
                    uploading = false;
                    if (reply.status == 409) {
                        download(touched);
                        continue;
                    }
                    int newRev = manager.checkOk("nativeSync", reply).getInt("rev");
                    base = visible.copy();
                    pending = new ArrayList<>();
                    pendingCount = 0;
                    rev = newRev;
                }
                download(touched);
            } catch (JSONException e) {
                throw StubCore.failDatastore("nativeSync", DbxError.SERVER, e.getMessage());
            } finally {
                uploading = false;
                save();
            }
        }
        notifyStatus();
        return touched;
    }

    /** Applies the server's deltas after rev to base and rebases the pending changes. */
    synchronized void download(Map<String, Set<String>> touched)
            throws NativeException, JSONException {
        downloading = true;
        notifyStatus();
        try {
            downloadDeltas(touched);
        } finally {
            downloading = false;
        }
    }

    private void downloadDeltas(Map<String, Set<String>> touched)
            throws NativeException, JSONException {
        StubApp.Reply reply = manager.call("get_deltas", "dsid", id, "rev", Integer.toString(rev));
        JSONArray deltas = manager.checkOk("get_deltas", reply).getJSONArray("deltas");
        for (int i = 0; i < deltas.length(); i++) {
            JSONObject delta = deltas.getJSONObject(i);
            if (delta.getInt("rev") != rev) continue;
            JSONArray changes = delta.getJSONArray("changes");
            for (int j = 0; j < changes.length(); j++) {
                JSONArray change = changes.getJSONArray(j);
                try {
                    apply(base, change);
                } catch (Refused e) {
                    // The server took it; a change that cannot apply is skipped, as on rebase.
                }
                if (touched != null) {
                    Set<String> rids = touched.get(change.getString(1));
                    if (rids == null) touched.put(change.getString(1), rids = new TreeSet<>());
                    rids.add(change.getString(2));
                }
            }
            rev = delta.getInt("rev") + 1;
        }
        serverRev = Math.max(serverRev, rev);
        if (deltas.length() > 0) rebase();
        save();
    }

    /** visible = base + the pending changes that still apply; the others are dropped. */
    private void rebase() throws JSONException {
        visible = base.copy();
        List<JSONArray> kept = new ArrayList<>();
        for (JSONArray change : pending) {
            try {
                apply(visible, change);
                kept.add(change);
            } catch (Refused e) {
                // Another writer's change made this one impossible (e.g. a list index).
            }
        }
        pending = kept;
        pendingCount = kept.size();
    }

    /** Takes a snapshot for the cache file and has the manager write it. */
    private void save() {
        try {
            snapshot = new JSONObject().put("rev", rev).put("base", base.toJson())
                    .put("pending", new JSONArray(pending));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        manager.save();
    }
}
