// Stand-in for the API server: the account's datastores behind /1/datastores/* (list, create,
// delete, get_deltas, put_delta), each a list of deltas and the records they build.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Datastores {
    private static final class Datastore {
        /** Delta number i has rev i; the datastore's rev is their count. */
        final List<JSONArray> deltas = new ArrayList<>();
        /** {tid: {rid: {field: value}}} after all deltas. */
        JSONObject tables = new JSONObject();
    }

    private final Map<String, Datastore> mAll = new TreeMap<>();

    synchronized JSONObject call(String op, Map<String, String> p) throws JSONException {
        if ("list".equals(op)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Datastore> d : mAll.entrySet()) {
                list.put(new JSONObject().put("dsid", d.getKey()).put("rev", d.getValue().deltas.size()));
            }
            String token = Integer.toHexString(list.toString().hashCode());
            return new JSONObject().put("datastores", list).put("token", token);
        }
        if ("create".equals(op)) {
            String id = p.get("dsid");
            if (null == id || id.isEmpty()) id = ApiServer.randomId(24);
            boolean created = !mAll.containsKey(id);
            if (created) mAll.put(id, new Datastore());
            return new JSONObject().put("dsid", id).put("rev", mAll.get(id).deltas.size()).put("created", created);
        }
        String id = p.get("dsid");
        Datastore ds = mAll.get(id);
        if (null == ds) throw new ApiServer.Fail(404, "No datastore " + id);
        int rev = ds.deltas.size();
        switch (op) {
            case "delete":
                mAll.remove(id);
                return new JSONObject().put("ok", "Deleted datastore " + id);
            case "get_deltas": {
                JSONArray deltas = new JSONArray();
                for (int r = Math.max(0, Integer.parseInt(p.get("rev"))); r < rev; r++) {
                    deltas.put(new JSONObject().put("rev", r).put("changes", ds.deltas.get(r)));
                }
                return new JSONObject().put("deltas", deltas);
            }
            case "put_delta": {
                if (Integer.parseInt(p.get("rev")) != rev) {
                    throw new Conflict(rev);
                }
                JSONArray changes = new JSONArray(p.get("changes"));
                ds.tables = apply(new JSONObject(ds.tables.toString()), changes);
                ds.deltas.add(changes);
                return new JSONObject().put("rev", rev + 1);
            }
            default:
                throw new ApiServer.Fail(404, "Unknown call /1/datastores/" + op);
        }
    }

    /** put_delta on an old rev: 409 {"error": "conflict", "rev": current}. */
    static final class Conflict extends ApiServer.Fail {
        private static final long serialVersionUID = 1L;
        final int rev;

        Conflict(int rev) {
            super(409, "conflict");
            this.rev = rev;
        }

        @Override
        JSONObject reply() throws JSONException {
            return super.reply().put("rev", rev);
        }
    }

    /** Applies changes ["I", tid, rid, {field: value}], ["U", tid, rid, {field: op}], ["D", tid, rid]
     *  to a copy of the tables; a field op is ["P", value], ["D"] or a list op ["LC"], ["LP", i, v],
     *  ["LI", i, v], ["LD", i], ["LM", from, to]. A malformed change throws. */
    private static JSONObject apply(JSONObject tables, JSONArray changes) throws JSONException {
        for (int i = 0; i < changes.length(); i++) {
            JSONArray c = changes.getJSONArray(i);
            String tid = c.getString(1), rid = c.getString(2);
            JSONObject table = tables.optJSONObject(tid);
            if (null == table) tables.put(tid, table = new JSONObject());
            switch (c.getString(0)) {
                case "I":
                    table.put(rid, new JSONObject(c.getJSONObject(3).toString()));
                    break;
                case "U": {
                    JSONObject record = table.optJSONObject(rid), fields = c.getJSONObject(3);
                    if (null == record) table.put(rid, record = new JSONObject());
                    for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                        String name = f.next();
                        JSONArray u = fields.getJSONArray(name);
                        String fop = u.getString(0);
                        if ("P".equals(fop)) record.put(name, u.get(1));
                        else if ("D".equals(fop)) record.remove(name);
                        else if ("LC".equals(fop)) {
                            if (!record.has(name)) record.put(name, new JSONArray());
                        } else {
                            // A list op on a missing field works on an empty list, as the core's do.
                            JSONArray list = record.optJSONArray(name);
                            record.put(name, listOp(null == list ? new JSONArray() : list, u));
                        }
                    }
                    break;
                }
                case "D":
                    table.remove(rid);
                    break;
                default:
                    throw new JSONException("Unknown change " + c);
            }
            if (0 == table.length()) tables.remove(tid);
        }
        return tables;
    }

    private static JSONArray listOp(JSONArray list, JSONArray u) throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) items.add(list.get(i));
        switch (u.getString(0)) {
            case "LP": items.set(u.getInt(1), u.get(2)); break;
            case "LI": items.add(u.getInt(1), u.get(2)); break;
            case "LD": items.remove(u.getInt(1)); break;
            case "LM": items.add(u.getInt(2), items.remove(u.getInt(1))); break;
            default: throw new JSONException("Unknown field change " + u);
        }
        return new JSONArray(items);
    }
}
