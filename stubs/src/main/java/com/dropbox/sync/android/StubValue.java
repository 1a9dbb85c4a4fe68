// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native core library "DropboxSync": a field value or list atom behind a
 * NativeValue handle. Immutable. The type ids are those of DbxRecord's NVT_* constants.
 * <p>
 * On the wire and in the cache file a value is JSON: a boolean or string as itself, an integer as
 * {"I": "decimal"}, a double as {"F": "Double.toString"}, bytes as {"B": "base64"}, a timestamp
 * as {"T": "milliseconds"}, a list as an array of atoms.
 * </p>
 */
@DoNotInstrument
final class StubValue {
    static final int BOOL = 1;
    static final int INTEGER = 2;
    static final int DOUBLE = 3;
    static final int STRING = 4;
    static final int BLOB = 5;
    static final int TIMESTAMP = 6;
    static final int LIST = 7;

    final int type;
    /** Boolean, Long (INTEGER and TIMESTAMP), Double, String, byte[] or List of StubValue. */
    final Object value;

    StubValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    static StubValue of(long handle) {
        return StubCore.get(handle, StubValue.class);
    }

    @SuppressWarnings("unchecked")
    List<StubValue> list() {
        return (List<StubValue>) value;
    }

    Object toJson() throws JSONException {
        switch (type) {
            case BOOL:
            case STRING:
                return value;
            case INTEGER:
                return new JSONObject().put("I", value.toString());
            case DOUBLE:
                return new JSONObject().put("F", value.toString());
            case BLOB:
                return new JSONObject().put("B",
                        Base64.getEncoder().encodeToString((byte[]) value));
            case TIMESTAMP:
                return new JSONObject().put("T", value.toString());
            default:
                JSONArray atoms = new JSONArray();
                for (StubValue atom : list()) atoms.put(atom.toJson());
                return atoms;
        }
    }

    static StubValue fromJson(Object json) throws JSONException {
        if (json instanceof Boolean) return new StubValue(BOOL, json);
        if (json instanceof String) return new StubValue(STRING, json);
        if (json instanceof JSONArray) {
            JSONArray atoms = (JSONArray) json;
            List<StubValue> list = new ArrayList<>();
            for (int i = 0; i < atoms.length(); i++) list.add(fromJson(atoms.get(i)));
            return new StubValue(LIST, Collections.unmodifiableList(list));
        }
        if (!(json instanceof JSONObject)) throw new JSONException("Untyped value " + json);
        JSONObject tagged = (JSONObject) json;
        if (tagged.has("I")) return new StubValue(INTEGER, Long.parseLong(tagged.getString("I")));
        if (tagged.has("F")) {
            return new StubValue(DOUBLE, Double.parseDouble(tagged.getString("F")));
        }
        if (tagged.has("B")) {
            return new StubValue(BLOB, Base64.getDecoder().decode(tagged.getString("B")));
        }
        if (tagged.has("T")) return new StubValue(TIMESTAMP, Long.parseLong(tagged.getString("T")));
        throw new JSONException("Unknown value " + json);
    }

    /** The Java value, made through DbxRecord's JNI helpers (createAtom..., createValue). */
    Object toJava() {
        switch (type) {
            case BOOL:
                return callHelper("createAtom", boolean.class, value);
            case INTEGER:
                return callHelper("createAtom", long.class, value);
            case DOUBLE:
                return callHelper("createAtom", double.class, value);
            case STRING:
                return callHelper("createAtom", String.class, value);
            case BLOB:
                return callHelper("createAtom", byte[].class, value);
            case TIMESTAMP:
                return callHelper("createAtomTimestamp", long.class, value);
            default:
                DbxAtom[] atoms = new DbxAtom[list().size()];
                for (int i = 0; i < atoms.length; i++) atoms[i] = (DbxAtom) list().get(i).toJava();
                return callHelper("createValue", DbxAtom[].class, atoms);
        }
    }

    /** Calls one overload of a static DbxRecord helper, as JNI's GetStaticMethodID picks it. */
    private static Object callHelper(String name, Class<?> paramType, Object arg) {
        try {
            Method m = DbxRecord.class.getDeclaredMethod(name, paramType);
            m.setAccessible(true);
            return m.invoke(null, arg);
        } catch (InvocationTargetException e) {
            throw StubCore.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
