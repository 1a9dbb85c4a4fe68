// Stand-in for the API server: the account's datastores behind /1/datastores/* (list, create,
// delete, get_deltas, put_delta), each a list of deltas.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Datastores {
    private static final class Datastore {
        /** Delta number i has rev i; the datastore's rev is their count. */
        final List<JSONArray> deltas = new ArrayList<>();
    }

    private final Map<String, Datastore> mAll = new TreeMap<>();

    synchronized JSONObject call(String op, Map<String, String> p) throws JSONException {
        if ("list".equals(op)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Datastore> d : mAll.entrySet()) {
                list.put(new JSONObject().put("dsid", d.getKey()).put("rev", d.getValue().deltas.size()));
            }
            return new JSONObject().put("datastores", list);
        }
        if ("create".equals(op)) {
            String id = p.get("dsid");
            if (null == id || id.isEmpty()) id = ApiServer.randomId(24);
            mAll.putIfAbsent(id, new Datastore());
            return new JSONObject().put("dsid", id).put("rev", mAll.get(id).deltas.size());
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
                    throw new ApiServer.Fail(409, "conflict");
                }
                ds.deltas.add(new JSONArray(p.get("changes")));
                return new JSONObject().put("rev", rev + 1);
            }
            default:
                throw new ApiServer.Fail(404, "Unknown call /1/datastores/" + op);
        }
    }
}
