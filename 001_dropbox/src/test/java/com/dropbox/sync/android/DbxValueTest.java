/*
 * Checks value semantics in DbxFields and DbxValue. Numbers compare and hash by value across long
 * and double, and values sort by kind, then by content. Getters are strict about the stored kind,
 * and byte arrays are copied both on the way in and on the way out.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbxValueTest {

    @Test
    public void longsAndDoublesAreEqualAndOrderedByNumber() {
        assertEquals(new DbxFields().set("n", 3L), new DbxFields().set("n", 3.0));
        assertEquals(new DbxFields().set("n", 3L).hashCode(), new DbxFields().set("n", 3.0).hashCode());
        // Double.hashCode differs for 0.0 and -0.0, so this requires hashing by numeric value,
        // with negative zero folded into zero.
        assertEquals(new DbxFields().set("n", 0L).hashCode(), new DbxFields().set("n", -0.0).hashCode());
        assertNotEquals(new DbxFields().set("n", 3L), new DbxFields().set("n", 3.5));
        assertNotEquals(new DbxFields(), null);

        // Numbers interleave across long and double; other kinds order by ValueType.
        List<DbxValue> sorted = Arrays.asList(DbxValue.create(false), DbxValue.create(true),
                DbxValue.create(-1L), DbxValue.create(2.5), DbxValue.create(3L),
                DbxValue.create(3.5), DbxValue.create("a"),
                DbxValue.create(new byte[] { 1 }), DbxValue.create(new byte[] { (byte) 0xff }),
                DbxValue.create(new Date(5)),
                DbxValue.create(Arrays.asList(DbxAtom.create(1L))),
                DbxValue.create(Arrays.asList(DbxAtom.create(1L), DbxAtom.create("x"))));
        // The expected list is already in order. Bytes {1} come before {0xff}, so bytes compare
        // unsigned, since 0xff is -1 as a signed byte. A list that is a prefix of another comes
        // first.
        List<DbxValue> values = new ArrayList<DbxValue>(sorted);
        // A fixed seed gives the same shuffled start order on every run.
        Collections.shuffle(values, new Random(7));
        Collections.sort(values);
        assertEquals(sorted, values);
    }

    @Test
    public void wrongTypeGetterThrowsAndBytesAreCopied() {
        byte[] bytes = { 1, 2 };
        DbxFields f = new DbxFields().set("n", 5L).set("b", bytes);
        try {
            // Equality treats 5L and 5.0 alike, yet the getter still refuses a long read as a
            // double.
            f.getDouble("n");
            fail("a long read as double");
        } catch (DbxFields.WrongValueType expected) {
        }
        try {
            f.getList("b");
            fail("bytes read as a list");
        } catch (DbxFields.WrongValueType expected) {
        }

        // One write goes to the caller's original array and one to a returned array; the stored
        // {1, 2} must survive both.
        bytes[0] = 9;
        f.getBytes("b")[1] = 9;
        assertArrayEquals(new byte[] { 1, 2 }, f.getBytes("b"));
    }
}
