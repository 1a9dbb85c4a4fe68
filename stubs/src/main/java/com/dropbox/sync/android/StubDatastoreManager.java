// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native core library "DropboxSync": what the core keeps per
 * NativeDatastoreManager handle. Its datastores (StubDatastore) and the list of datastore IDs are
 * kept in the cache file the manager names, as JSON. Its one thread polls the server's datastore
 * list every POLL_MS: a changed list calls listCallback (while enabled), newer revisions of open
 * datastores set their incoming flag, and status changes call the status callbacks.
 */
@DoNotInstrument
final class StubDatastoreManager {

    static final int TIMEOUT_MS = 30 * 1000;
    static final long POLL_MS = 500;

    /** The thread procedures behind nativeGetRunFuncs: one polling thread. */
    static final StubCore.RunFuncs RUN_FUNCS = new StubCore.RunFuncs() {
        @Override
        public int threadCount() {
            return 1;
        }

        @Override
        public void run(long objHandle, int threadIndex) {
            StubDatastoreManager mgr = of(objHandle);
            while (!mgr.shutDown) {
                mgr.poll();
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    // Interrupted for shut-down; the loop condition decides.
                }
            }
        }
    };

    final StubApp app;
    private final File cacheFile;
    /** The NativeDatastoreManager, for its callbacks. */
    private final Object owner;
    final Map<String, StubDatastore> stores = new ConcurrentHashMap<>();
    private volatile Set<String> knownIds = Collections.emptySet();
    volatile boolean listCallbackEnabled;
    volatile boolean shutDown;
    volatile boolean connected;
    private final AtomicInteger lastStatus = new AtomicInteger(0);
    private final Object fileLock = new Object();

    StubDatastoreManager(StubApp app, File cacheFile, Object owner) {
        this.app = app;
        this.cacheFile = cacheFile;
        this.owner = owner;
        if (!cacheFile.exists()) return;
        try {
            JSONObject saved = new JSONObject(
                    new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
            Set<String> ids = new TreeSet<>();
            JSONArray list = saved.getJSONArray("ids");
            for (int i = 0; i < list.length(); i++) ids.add(list.getString(i));
            knownIds = ids;
            JSONObject datastores = saved.getJSONObject("datastores");
            for (Iterator<String> it = datastores.keys(); it.hasNext(); ) {
                String dsid = it.next();
                stores.put(dsid, new StubDatastore(this, dsid, datastores.getJSONObject(dsid)));
            }
        } catch (IOException | JSONException e) {
            app.envState.log(NativeEnv.LOG_WARNING, "StubDatastoreManager",
                    "Unreadable cache " + cacheFile + ": " + e);
        }
    }

    static StubDatastoreManager of(long handle) {
        return StubCore.get(handle, StubDatastoreManager.class);
    }

    /** POSTs /1/datastores/op with the given names and values. */
    StubApp.Reply call(String op, String... params) throws NativeException {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
        return app.request(app.apiUrl("/1/datastores/" + op), StubApp.form(form), TIMEOUT_MS);
    }

    /** The JSON of a 200 reply; 404 is NOTFOUND, anything else a server error. */
    JSONObject checkOk(String context, StubApp.Reply reply) throws NativeException {
        if (reply.status == 404) {
            throw StubCore.failDatastore(context, DbxError.NOTFOUND, reply.text());
        }
        try {
            if (reply.status != 200) throw new JSONException("HTTP " + reply.status);
            return reply.json();
        } catch (JSONException e) {
            throw StubCore.failDatastore(context, DbxError.SERVER,
                    e.getMessage() + ": " + reply.text());
        }
    }

    /** The server's datastore IDs and revisions. */
    Map<String, Integer> list(String context) throws NativeException {
        JSONObject json = checkOk(context, call("list"));
        Map<String, Integer> revs = new TreeMap<>();
        try {
            JSONArray list = json.getJSONArray("datastores");
            for (int i = 0; i < list.length(); i++) {
                JSONObject ds = list.getJSONObject(i);
                revs.put(ds.getString("dsid"), ds.getInt("rev"));
            }
        } catch (JSONException e) {
            throw StubCore.failDatastore(context, DbxError.SERVER, e.getMessage());
        }
        updateKnownIds(revs.keySet());
        return revs;
    }

    private void updateKnownIds(Set<String> ids) {
        boolean changed;
        synchronized (this) {
            changed = !ids.equals(knownIds);
            knownIds = new TreeSet<>(ids);
        }
        if (changed) {
            save();
            if (listCallbackEnabled && !shutDown) StubCore.call(owner, "listCallback");
        }
    }

    /** One round of the polling thread. */
    void poll() {
        try {
            Map<String, Integer> revs = list("poll");
            connected = true;
            for (StubDatastore ds : stores.values()) {
                Integer rev = revs.get(ds.id);
                if (rev != null) ds.serverRev = Math.max(ds.serverRev, rev);
            }
        } catch (Exception e) {
            // Offline, unlinked or shut down: not connected until the next round succeeds.
            connected = false;
        }
        for (StubDatastore ds : stores.values()) ds.notifyStatus();
        notifyStatus();
    }

    /**
     * Opens a datastore, creating it on the server first if asked (dsid null: the server picks
     * the ID). One not kept locally yet gets the server's deltas first.
     */
    synchronized long open(String context, String dsid, boolean create) throws NativeException {
        StubDatastore ds = null == dsid ? null : stores.get(dsid);
        boolean fresh = null == ds;
        if (fresh) {
            if (create) {
                JSONObject created = checkOk(context,
                        null == dsid ? call("create") : call("create", "dsid", dsid));
                dsid = created.optString("dsid", dsid);
            } else if (!list(context).containsKey(dsid)) {
                throw StubCore.failDatastore(context, DbxError.NOTFOUND,
                        "No datastore " + dsid);
            }
            ds = new StubDatastore(this, dsid);
        }
        if (null != ds.opened) {
            throw StubCore.failDatastore(context, DbxError.ALREADYOPEN,
                    "Datastore " + dsid + " is already open.");
        }
        if (fresh) {
            try {
                ds.download(null);
            } catch (JSONException e) {
                throw StubCore.failDatastore(context, DbxError.SERVER, e.getMessage());
            }
            stores.put(dsid, ds);
        }
        StubDatastore.Opened opened = new StubDatastore.Opened(ds);
        ds.opened = opened;
        return StubCore.put(opened);
    }

    synchronized void delete(String dsid) throws NativeException {
        checkOk("nativeDeleteDs", call("delete", "dsid", dsid));
        StubDatastore ds = stores.remove(dsid);
        if (null != ds) ds.deleted = true;
        save();
    }

    void shutDown() {
        shutDown = true;
        for (StubDatastore ds : stores.values()) {
            StubDatastore.Opened opened = ds.opened;
            if (null != opened) opened.closed = true;
            ds.opened = null;
        }
        save();
    }

    /** The manager's status: the flags of its datastores together. */
    int status() {
        int status = 0;
        for (StubDatastore ds : stores.values()) status |= ds.status();
        return status;
    }

    void notifyStatus() {
        int status = status();
        if (lastStatus.getAndSet(status) != status && !shutDown) {
            StubCore.call(owner, "statusCallback");
        }
    }

    /** Writes the cache file from the datastores' snapshots. */
    void save() {
        synchronized (fileLock) {
            try {
                JSONObject datastores = new JSONObject();
                for (StubDatastore ds : stores.values()) {
                    if (null != ds.snapshot) datastores.put(ds.id, ds.snapshot);
                }
                JSONObject json = new JSONObject().put("ids", new JSONArray(knownIds))
                        .put("datastores", datastores);
                try (Writer w = new FileWriter(cacheFile, StandardCharsets.UTF_8)) {
                    w.write(json.toString());
                }
            } catch (IOException | JSONException e) {
                // The cache dir goes away on unlink; the state then goes with it.
                app.envState.log(NativeEnv.LOG_WARNING, "StubDatastoreManager",
                        "Cache not written: " + e);
            }
        }
    }
}
