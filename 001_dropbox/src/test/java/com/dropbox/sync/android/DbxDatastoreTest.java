/*
 * Exercises datastores end to end through the public calls. Each test starts from a new process
 * state and a linked account, then drives stores, tables, records and lists through a manager for
 * that account. The helper other() plays a second writer: it posts form-encoded requests straight
 * to the shared API server under its own token. This lets the sync tests read the deltas the
 * client sent and push concurrent changes for the client to pull. tearDown resets the process
 * state again, so no open datastore or manager carries into the next test.
 */
package com.dropbox.sync.android;

import static com.dropbox.sync.android.TestAccounts.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.ApiServer;

/**
 * Datastores through the public API, against the server stand-in. The test plays the other
 * writer with plain HTTP calls to the server, in the change format of the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DbxDatastoreTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced in the restart test, so the code after that point works with the
     * new process's account and manager.
     */
    private DbxAccount mAcct;
    private DbxDatastoreManager mMgr;

    @Before
    public void setUp() throws Exception {
        // newProcess acts as a fresh process start; the restart test shows that the datastore
        // cache files outlive it.
        TestAccounts.newProcess();
        mAcct = TestAccounts.linked(mApp);
        mMgr = DbxDatastoreManager.forAccount(mAcct);
    }

    @After
    public void tearDown() throws Exception {
        // Resetting here drops any datastore a failed test left open, so the next test's
        // openDatastore cannot hit AlreadyOpen.
        TestAccounts.newProcess();
    }

    /** A call of the other writer, who holds its own OAuth 2 token for the same account. */
    private static JSONObject other(String op, String... params) throws Exception {
        // params alternate name, value, name, value; an odd count reads past the end and throws.
        // For example ("dsid", "x", "rev", "0") gives "dsid=x&rev=0". Only the values are
        // URL-encoded.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // A new token is issued on each call, and index 1 of the returned pair is sent as the
        // bearer.
        String bearer = ApiServer.shared().issueToken(ApiServer.APP_KEY, true)[1];
        ApiServer.Response r = ApiServer.http("POST", "https://api.dropbox.com/1/datastores/" + op,
                "Bearer " + bearer, form.toString().getBytes(StandardCharsets.UTF_8));
        // The response text is the assertion message, so a failed call shows the server's own
        // error body.
        assertEquals(r.text(), 200, r.status);
        return new JSONObject(r.text());
    }

    /**
     * Lists every datastore as the other writer and returns the rev of the one whose dsid matches.
     * An unknown id fails the test rather than returning a default.
     */
    private static int serverRev(String dsid) throws Exception {
        JSONArray list = other("list").getJSONArray("datastores");
        for (int i = 0; i < list.length(); i++) {
            if (dsid.equals(list.getJSONObject(i).getString("dsid"))) {
                return list.getJSONObject(i).getInt("rev");
            }
        }
        throw new AssertionError("no datastore " + dsid);
    }

    /** Each call must throw the given type. */
    private static void refused(Class<? extends Throwable> type, ThrowingRunnable... calls) {
        // Each call gets its own assertThrows, so every lambda is checked; the first one that does
        // not throw stops the loop with a failure.
        for (ThrowingRunnable call : calls) assertThrows(type, call);
    }

    /**
     * Comparing ids rather than info objects keeps the checks independent of how DbxDatastoreInfo
     * defines equality.
     */
    private static Set<String> ids(Set<DbxDatastoreInfo> infos) {
        Set<String> ids = new HashSet<String>();
        for (DbxDatastoreInfo info : infos) ids.add(info.id);
        return ids;
    }

    @Test
    public void openCreateListAndDeleteDatastores() throws Exception {
        DbxDatastore def = DbxDatastore.openDefault(mAcct);
        assertEquals("default", def.getId());
        // While the default store is open, a second open through the manager is refused. After
        // close, opening it again by the id "default" works.
        refused(DbxException.AlreadyOpen.class, () -> mMgr.openDefaultDatastore());
        def.close();
        mMgr.openDatastore("default").close();

        // The listener may run after createDatastore returns, so the test waits on the counter
        // instead of checking it at once.
        final AtomicInteger listChanges = new AtomicInteger();
        mMgr.addListListener(new DbxDatastoreManager.ListListener() {
            @Override
            public void onDatastoreListChange(DbxDatastoreManager manager) {
                listChanges.incrementAndGet();
            }
        });
        DbxDatastore ds = mMgr.createDatastore();
        ds.close();
        // getId stays readable after close and yields an id that passes isValidId.
        assertTrue(DbxDatastore.isValidId(ds.getId()));
        assertTrue(ids(mMgr.listDatastores()).containsAll(Arrays.asList("default", ds.getId())));
        await(() -> listChanges.get() > 0);

        // The counter is cleared so that the wait below passes only on a notification caused by
        // the delete.
        listChanges.set(0);
        mMgr.deleteDatastore(ds.getId());
        await(() -> listChanges.get() > 0);
        assertFalse(ids(mMgr.listDatastores()).contains(ds.getId()));
        refused(DbxException.NotFound.class, () -> mMgr.openDatastore(ds.getId()));
    }

    @Test
    public void insertGetAndEveryFieldType() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        DbxTable tasks = ds.getTable("tasks");
        Date when = new Date(1234567890123L);
        // One field of every value type: boolean, long, double, string, bytes, date and list.
        DbxRecord r = tasks.insert(new DbxFields().set("done", true).set("n", 5L)
                .set("x", 2.5).set("s", "text").set("b", new byte[] {1, 2}).set("t", when)
                .set("l", new DbxList().add("a").add(7L)));

        DbxRecord got = tasks.get(r.getId());
        // get by id returns a record equal to the one insert gave, and each typed getter reads
        // back what was set.
        assertEquals(r, got);
        assertFalse(got.equals(null));
        assertTrue(got.getBoolean("done"));
        assertEquals(5L, got.getLong("n"));
        assertEquals(2.5, got.getDouble("x"), 0);
        assertEquals("text", got.getString("s"));
        assertArrayEquals(new byte[] {1, 2}, got.getBytes("b"));
        assertEquals(when, got.getDate("t"));
        assertEquals(new DbxList().add("a").add(7L), got.getList("l"));
        assertEquals(DbxFields.ValueType.DATE, got.getFieldType("t"));
        assertEquals(new HashSet<String>(Arrays.asList("done", "n", "x", "s", "b", "t", "l")),
                got.fieldNames());

        // The changes go through got, but they are checked through r, so both handles must see the
        // same record.
        got.setAll(new DbxFields().set("n", 6L).set("new", "v")).deleteField("x");
        assertEquals(6L, r.getLong("n"));
        assertEquals("v", r.getString("new"));
        assertFalse(r.hasField("x"));
        assertNull(r.getFieldType("x"));
        assertNull(tasks.get("nosuchrecord"));
        // Only the table with a record is listed. Once its last record is deleted, getTables is
        // empty again.
        assertEquals(Collections.singleton(tasks), ds.getTables());

        r.deleteRecord();
        // Deleting through r also marks the other handle, got, as deleted.
        assertTrue(got.isDeleted());
        assertNull(tasks.get(r.getId()));
        assertTrue(ds.getTables().isEmpty());
        ds.close();
    }

    @Test
    public void listFieldsInRecordsAndInMemory() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        DbxRecord r = ds.getTable("t").insert(new DbxFields());
        DbxList l = r.getOrCreateList("l");
        assertTrue(l.isEmpty());
        l.add("a").add(1L).add(0, true).set(1, 2.5).add(new Date(9)).add(new byte[] {3});
        // [true, 2.5, 1, date, bytes]
        l.move(0, 3).remove(1);
        // After the list shown above, move(0, 3) gives [2.5, 1, date, true, bytes] and remove(1)
        // drops the 1. That leaves four items, [2.5, date, true, bytes], which the asserts below
        // check by index.
        assertEquals(4, l.size());
        assertEquals(DbxFields.AtomType.DOUBLE, l.getType(0));
        assertEquals(new Date(9), l.getDate(1));
        assertTrue(l.getBoolean(2));
        assertArrayEquals(new byte[] {3}, r.getList("l").getBytes(3));
        // getOrCreateList on a field that already holds a list returns that list instead of
        // replacing it.
        assertEquals(l, r.getOrCreateList("l"));

        DbxFields mem = new DbxFields();
        // In memory, [x, y] becomes [y, x] after move(1, 0).
        mem.getOrCreateList("m").add("x").add("y").move(1, 0);
        r.set("copy", mem.getList("m"));
        assertEquals("y", r.getList("copy").getString(0));
        // Clearing the record's list leaves the in-memory list at two items, as the size check
        // below shows.
        r.getList("copy").clear();
        assertEquals(0, r.getList("copy").size());
        assertEquals(2, new DbxList(mem.getList("m")).size());
        ds.close();
    }

    @Test
    public void refusedNamesIdsTypesAndIndexes() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        DbxTable t = ds.getTable("t");
        DbxRecord r = t.insert(new DbxFields().set("s", "text").set("l", new DbxList().add(1L)));
        // Refused, in order: a field name starting with a colon, in a record and in memory;
        // inserting into a table whose id starts with a colon; a table id with a space; a record
        // id with "?"; an empty field name; the datastore id "Bad.Id."; and reading a missing
        // field.
        refused(IllegalArgumentException.class,
                () -> r.set(":reserved", 1L), () -> new DbxFields().set(":reserved", 1L),
                () -> ds.getTable(":reserved").insert(new DbxFields()),
                () -> ds.getTable("bad id"), () -> t.get("bad?id"), () -> r.set("", 1L),
                () -> mMgr.openDatastore("Bad.Id."), () -> r.getString("missing"));
        // Getting the ":reserved" table itself is allowed; only inserting into it was refused
        // above.
        assertEquals(":reserved", ds.getTable(":reserved").getId());

        // Each call reads a value as the wrong type: a string as a long or as a list, and a long
        // list item as a string.
        refused(DbxFields.WrongValueType.class,
                () -> r.getLong("s"), () -> r.getList("s"), () -> r.getOrCreateList("s"),
                () -> r.getList("l").getString(0));

        DbxList l = r.getList("l");
        DbxList mem = new DbxList().add(1L).add(2L);
        // l holds one item, so moving to index 1 is out of range; mem holds two, so index 2 is.
        refused(IndexOutOfBoundsException.class,
                () -> l.move(0, 1), () -> new DbxList().getLong(0), () -> mem.move(0, 2));
        // The refused calls left both lists as they were.
        assertEquals(new DbxList().add(1L), l);
        assertEquals(new DbxList().add(1L).add(2L), mem);
        ds.close();
    }

    @Test
    public void syncSendsOwnChangesAndReturnsOtherWriters() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        final AtomicInteger statusChanges = new AtomicInteger();
        ds.addSyncStatusListener(new DbxDatastore.SyncStatusListener() {
            @Override
            public void onDatastoreStatusChange(DbxDatastore store) {
                statusChanges.incrementAndGet();
            }
        });
        DbxRecord mine = ds.getTable("tasks").insert(new DbxFields().set("s", "mine"));
        // The unsent insert sets hasOutgoing and fires the status listener. The sync below pulls
        // nothing, so it returns an empty map and clears hasOutgoing.
        assertTrue(ds.getSyncStatus().hasOutgoing);
        await(() -> statusChanges.get() > 0);
        assertTrue(ds.sync().isEmpty());
        assertFalse(ds.getSyncStatus().hasOutgoing);

        // The other writer sees the insert, then updates it and inserts its own record.
        JSONArray change = other("get_deltas", "dsid", ds.getId(), "rev", "0")
                .getJSONArray("deltas").getJSONObject(0).getJSONArray("changes").getJSONArray(0);
        // The other writer reads from rev 0. The first change of the first delta is an array that
        // holds "I" at index 0, the record id at 2 and the field map at 3.
        assertEquals("I", change.getString(0));
        assertEquals(mine.getId(), change.getString(2));
        assertEquals("mine", change.getJSONObject(3).getString("s"));
        // The put is based on rev 1, the client's own delta. It updates mine's "s" with a P entry
        // and inserts r2 with n given as {"I":"42"} and l as [true, {"F":"1.5"}]. The client must
        // read these back as 42L and 1.5.
        other("put_delta", "dsid", ds.getId(), "rev", "1", "changes",
                "[[\"U\",\"tasks\",\"" + mine.getId() + "\",{\"s\":[\"P\",\"theirs\"]}],"
                + "[\"I\",\"tasks\",\"r2\",{\"n\":{\"I\":\"42\"},\"l\":[true,{\"F\":\"1.5\"}]}]]");
        await(() -> ds.getSyncStatus().hasIncoming);

        // sync maps each table id to the records changed in it: mine by the update and r2 by the
        // insert.
        Map<String, Set<DbxRecord>> changed = ds.sync();
        DbxRecord theirs = ds.getTable("tasks").get("r2");
        assertEquals(Collections.singletonMap("tasks",
                new HashSet<DbxRecord>(Arrays.asList(mine, theirs))), changed);
        assertEquals("theirs", mine.getString("s"));
        assertEquals(42L, theirs.getLong("n"));
        assertEquals(1.5, theirs.getList("l").getDouble(1), 0);
        assertFalse(ds.getSyncStatus().hasIncoming);
        ds.close();
    }

    @Test
    public void conflictingSyncTakesTheirsThenSendsAgain() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        DbxRecord r = ds.getTable("t").insert(new DbxFields().set("n", 1L));
        ds.sync();
        // This local change stays unsent, while the server moves from rev 1 to rev 2 with the
        // other writer's delta.
        r.set("n", 2L);
        // The other writer sends first, at the same revision.
        other("put_delta", "dsid", ds.getId(), "rev", "1", "changes",
                "[[\"U\",\"t\",\"" + r.getId() + "\",{\"s\":[\"P\",\"theirs\"]}]]");

        // The sync applies their "s" but keeps the local "n" of 2. It then sends the local change
        // again, which puts the server at rev 3 with nothing left outgoing.
        assertEquals(Collections.singleton(r), ds.sync().get("t"));
        assertEquals("theirs", r.getString("s"));
        assertEquals(2L, r.getLong("n"));
        assertEquals(3, serverRev(ds.getId()));
        assertFalse(ds.getSyncStatus().hasOutgoing);
        ds.close();
    }

    @Test
    public void closeAndShutDownRefuseLaterCallsAndStateSurvivesRestart() throws Exception {
        DbxDatastore ds = mMgr.createDatastore();
        DbxTable t = ds.getTable("t");
        DbxRecord r = t.insert(new DbxFields().set("s", "kept"));
        ds.close();
        // After close, every handle taken from the store refuses calls, whether it is the store, a
        // table or a record.
        refused(IllegalStateException.class,
                () -> ds.getTable("t"), () -> r.getString("s"), () -> r.set("s", "x"),
                () -> t.insert(new DbxFields()), () -> ds.getTables());

        // A new process finds the unsent insert in the cache file.
        TestAccounts.newProcess();
        // The fields are replaced so that tearDown and the rest of this test use the new process's
        // manager.
        mAcct = TestAccounts.linked(mApp);
        mMgr = DbxDatastoreManager.forAccount(mAcct);
        DbxDatastore again = mMgr.openDatastore(ds.getId());
        assertEquals("kept", again.getTable("t").get(r.getId()).getString("s"));
        // The insert was never sent before close, so the reopened store still reports it as
        // outgoing. Sending it puts the server at rev 1.
        assertTrue(again.getSyncStatus().hasOutgoing);
        again.sync();
        assertEquals(1, serverRev(ds.getId()));
        again.close();

        mMgr.shutDown();
        assertTrue(mMgr.isShutDown());
        // After shutDown, the manager refuses even an open of the default store.
        refused(DbxException.class, () -> mMgr.openDefaultDatastore());
    }
}
