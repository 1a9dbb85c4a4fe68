package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** Paths: parse, canonical compare, parent/child/name, descendant, and the bad ones. */
@RunWith(RobolectricTestRunner.class)
public class DbxPathTest {

    @Test
    public void parseAndCompareCaseInsensitively() {
        DbxPath path = new DbxPath("Photos/Trip.JPG/");

        assertEquals("/Photos/Trip.JPG", path.toString());
        DbxPath other = new DbxPath("/photos/trip.jpg");
        assertEquals(other, path);
        assertEquals(other.hashCode(), path.hashCode());
        assertEquals(0, path.compareTo(other));
        assertTrue(new DbxPath("/a").compareTo(new DbxPath("/B")) < 0);
        assertEquals("/", new DbxPath("").toString());
        // The log form names no component.
        assertEquals(other.log(), path.log());
        assertFalse(path.log().toLowerCase().contains("photos"));
    }

    @Test
    public void parentChildAndName() {
        DbxPath path = new DbxPath("/Photos/Trip.jpg");

        assertEquals("Trip.jpg", path.getName());
        assertEquals(new DbxPath("/photos"), path.getParent());
        assertSame(DbxPath.ROOT, path.getParent().getParent());
        assertNull(DbxPath.ROOT.getParent());
        assertEquals("", DbxPath.ROOT.getName());
        assertEquals("/x", DbxPath.ROOT.getChild("x").toString());
        assertEquals("/Photos/Trip.jpg/a", path.getChild("a").toString());
        assertEquals("/Photos/b", new DbxPath(path.getParent(), "b").toString());
    }

    @Test
    public void descendants() {
        DbxPath a = new DbxPath("/A");
        DbxPath ab = new DbxPath("/a/b");

        assertTrue(ab.isDescendantOf(a));
        assertTrue(ab.isDescendantOf(DbxPath.ROOT));
        assertFalse(DbxPath.ROOT.isDescendantOf(DbxPath.ROOT));
        assertFalse(a.isDescendantOf(a));
        assertTrue(a.isSameOrDescendantOf(new DbxPath("/a")));
        assertFalse(new DbxPath("/ab").isDescendantOf(a));
        assertFalse(a.isDescendantOf(ab));
    }

    @Test
    public void badPathsAreRefusedWithTheirCode() {
        Map<String, DbxError> bad = new LinkedHashMap<>();
        bad.put("/a\u0000", DbxError.UTF8_ERROR);
        bad.put("/a/Thumbs.db", DbxError.RESERVED_NAME);
        bad.put("/\uD83D\uDE00", DbxError.ASTRAL_PLANE);
        bad.put("/\uDE00", DbxError.SURROGATE);
        bad.put("/\uFEFFa", DbxError.NONCHARACTER);
        bad.put("/a /b", DbxError.ENDS_WITH_SPACE);
        bad.put("/a/./b", DbxError.DOT);
        bad.put("/a/..", DbxError.DOTDOT);
        bad.put("/a\\b", DbxError.BACKSLASH);
        bad.put("/a//b", DbxError.SLASHSLASH);
        bad.put("//", DbxError.SLASHSLASH);
        bad.put("/" + "x".repeat(256), DbxError.COMPONENT_LENGTH);
        for (Map.Entry<String, DbxError> e : bad.entrySet()) {
            try {
                new DbxPath(e.getKey());
                fail(e.getKey());
            } catch (DbxPath.InvalidPathException ex) {
                DbxException cause = (DbxException) ex.getCause();
                assertTrue(cause instanceof DbxException.InvalidParameter);
                assertEquals(e.getKey(), e.getValue(), cause.getError());
            }
        }
        assertEquals(256, new DbxPath("/" + "x".repeat(255)).toString().length());
        try {
            new DbxPath((String) null);
            fail();
        } catch (NullPointerException e) {
            // PATH_NULL is thrown as a NullPointerException.
        }
    }
}
