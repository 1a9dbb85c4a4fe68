// Stand-in for the native core library "DropboxSync" (tests and examples only; see README).
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core library "DropboxSync": DbxTable's natives. A table handle is a
 * StubDatastore.TableRef; inserting records an "I" change in its datastore.
 */
@Implements(value = DbxTable.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowDbxTable {

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return StubDatastore.isValidName(id);
    }

    @Implementation
    protected static void nativeFree(long nativeHandle) {
        StubCore.free(nativeHandle);
    }

    /** Handle 0 among the values is a null value: no field. */
    @Implementation
    protected static long nativeInsert(long nativeHandle, String[] names, long[] values) {
        StubDatastore.TableRef table = StubCore.get(nativeHandle, StubDatastore.TableRef.class);
        JSONObject fields = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                if (0 != values[i]) fields.put(names[i], StubValue.of(values[i]).toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String rid = table.opened.ds.insert(table.opened, table.tid, fields);
        return StubCore.put(new StubDatastore.RecordRef(table.opened, table.tid, rid));
    }

    @Implementation
    protected static long nativeGetRecord(long nativeHandle, String id) {
        StubDatastore.TableRef table = StubCore.get(nativeHandle, StubDatastore.TableRef.class);
        if (!table.opened.ds.hasRecord(table.opened, "nativeGetRecord", table.tid, id)) return 0;
        return StubCore.put(new StubDatastore.RecordRef(table.opened, table.tid, id));
    }
}
