// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the native core library "DropboxSync": DbxRecord's natives. A record handle is a
 * StubDatastore.RecordRef; reads look the record up in its datastore, writes record "U" and "D"
 * changes there. Values go back to Java through DbxRecord's JNI helpers.
 */
@Implements(value = DbxRecord.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowDbxRecord {

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return StubDatastore.isValidName(id);
    }

    @Implementation
    protected static boolean nativeIsValidFieldName(String name) {
        return StubDatastore.isValidName(name);
    }

    @Implementation
    protected static void nativeFree(long nativeHandle) {
        StubCore.free(nativeHandle);
    }

    @Implementation
    protected static String nativeGetId(long nativeHandle) {
        return StubDatastore.RecordRef.of(nativeHandle).rid;
    }

    /** The record's fields; a deleted record has none. */
    private static Map<String, StubValue> fields(long nativeHandle, String context) {
        StubDatastore.RecordRef r = StubDatastore.RecordRef.of(nativeHandle);
        Map<String, StubValue> fields = r.opened.ds.fields(r, context);
        return fields == null ? new TreeMap<String, StubValue>() : fields;
    }

    @Implementation
    protected static void nativeGetFields(long nativeHandle, Map<String, DbxValue> out) {
        for (Map.Entry<String, StubValue> f : fields(nativeHandle, "nativeGetFields").entrySet()) {
            StubCore.callStatic(DbxRecord.class, "addValueToMap", out, f.getKey(),
                    f.getValue().toJava());
        }
    }

    @Implementation
    protected static void nativeGetFieldNames(long nativeHandle, Set<String> out) {
        for (String name : fields(nativeHandle, "nativeGetFieldNames").keySet()) {
            StubCore.callStatic(DbxRecord.class, "addStringToSet", out, name);
        }
    }

    @Implementation
    protected static int nativeGetFieldType(long nativeHandle, String key) {
        StubValue v = fields(nativeHandle, "nativeGetFieldType").get(key);
        return v == null ? 0 : v.type;
    }

    @Implementation
    protected static DbxValue nativeGetField(long nativeHandle, String key) {
        StubValue v = fields(nativeHandle, "nativeGetField").get(key);
        return v == null ? null : (DbxValue) v.toJava();
    }

    @Implementation
    protected static boolean nativeHasField(long nativeHandle, String key) {
        return fields(nativeHandle, "nativeHasField").containsKey(key);
    }

    /** Value handle 0 deletes the field. */
    @Implementation
    protected static void nativeUpdate(long nativeHandle, String[] keys, long[] values) {
        JSONObject ops = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                ops.put(keys[i], 0 == values[i] ? new JSONArray().put("D")
                        : new JSONArray().put("P").put(StubValue.of(values[i]).toJson()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        update(nativeHandle, "nativeUpdate", ops);
    }

    private static void update(long nativeHandle, String context, JSONObject ops) {
        StubDatastore.RecordRef r = StubDatastore.RecordRef.of(nativeHandle);
        r.opened.ds.update(r, context, ops);
    }

    /** One list op on one field, e.g. ["LD", 2]. */
    private static void listOp(long nativeHandle, String context, String name, JSONArray op) {
        try {
            update(nativeHandle, context, new JSONObject().put(name, op));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object atom(long atom) {
        try {
            return StubValue.of(atom).toJson();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deleting a deleted record does nothing. */
    @Implementation
    protected static void nativeDeleteRecord(long nativeHandle) {
        StubDatastore.RecordRef r = StubDatastore.RecordRef.of(nativeHandle);
        if (r.opened.ds.fields(r, "nativeDeleteRecord") != null) r.opened.ds.deleteRecord(r);
    }

    @Implementation
    protected static boolean nativeIsDeleted(long nativeHandle) {
        StubDatastore.RecordRef r = StubDatastore.RecordRef.of(nativeHandle);
        return r.opened.ds.fields(r, "nativeIsDeleted") == null;
    }

    /** The list in a field: null if there is no such field; TYPE if it is not a list. */
    private static List<StubValue> list(long nativeHandle, String context,
                                                  String name) {
        StubValue v = fields(nativeHandle, context).get(name);
        if (v != null && v.type != StubValue.LIST) {
            throw StubCore.failDatastoreUnchecked(context, DbxError.TYPE,
                    "Field '" + name + "' is not a list.");
        }
        return v == null ? null : v.list();
    }

    @Implementation
    protected static int nativeListSize(long nativeHandle, String name) {
        List<StubValue> list = list(nativeHandle, "nativeListSize", name);
        return list == null ? 0 : list.size();
    }

    @Implementation
    protected static DbxAtom nativeListGet(long nativeHandle, String name, int index) {
        List<StubValue> list = list(nativeHandle, "nativeListGet", name);
        if (list == null || index < 0 || index >= list.size()) {
            throw StubCore.failDatastoreUnchecked("nativeListGet", DbxError.INDEX,
                    "Index " + index + " is out of bounds.");
        }
        return (DbxAtom) list.get(index).toJava();
    }

    /** Appends at the list's current size. */
    @Implementation
    protected static void nativeListAppend(long nativeHandle, String name, long atom) {
        listOp(nativeHandle, "nativeListAppend", name, new JSONArray().put("LI")
                .put(nativeListSize(nativeHandle, name)).put(atom(atom)));
    }

    @Implementation
    protected static void nativeListInsert(long nativeHandle, String name, int index, long atom) {
        listOp(nativeHandle, "nativeListInsert", name,
                new JSONArray().put("LI").put(index).put(atom(atom)));
    }

    @Implementation
    protected static void nativeListPut(long nativeHandle, String name, int index, long atom) {
        listOp(nativeHandle, "nativeListPut", name,
                new JSONArray().put("LP").put(index).put(atom(atom)));
    }

    @Implementation
    protected static void nativeListDelete(long nativeHandle, String name, int index) {
        listOp(nativeHandle, "nativeListDelete", name,
                new JSONArray().put("LD").put(index));
    }

    @Implementation
    protected static void nativeListMove(long nativeHandle, String name, int fromIndex,
                                         int toIndex) {
        listOp(nativeHandle, "nativeListMove", name,
                new JSONArray().put("LM").put(fromIndex).put(toIndex));
    }

    /** Makes an empty list field if there is none; a field of another type is TYPE. */
    @Implementation
    protected static void nativeListCreate(long nativeHandle, String name) {
        if (list(nativeHandle, "nativeListCreate", name) == null) {
            listOp(nativeHandle, "nativeListCreate", name, new JSONArray().put("LC"));
        }
    }
}
