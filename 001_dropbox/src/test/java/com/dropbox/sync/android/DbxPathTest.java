/*
 * Checks DbxPath alone, with no server or account. It covers parsing that adds the leading slash
 * and drops the trailing one, and equality, hash and order that ignore case. It also covers
 * parent, child and name steps, descendant tests, and the exceptions raised for bad input.
 */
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

/** Paths: parse, canonical compare, parent/child/name, descendant, and the bad ones. */
@RunWith(RobolectricTestRunner.class)
public class DbxPathTest {

    @Test
    public void parseAndCompareCaseInsensitively() {
        DbxPath path = new DbxPath("Photos/Trip.JPG/");

        // The parsed path gains a leading slash and loses the trailing one, but keeps its case.
        assertEquals("/Photos/Trip.JPG", path.toString());
        DbxPath other = new DbxPath("/photos/trip.jpg");
        assertEquals(other, path);
        assertEquals(other.hashCode(), path.hashCode());
        assertEquals(0, path.compareTo(other));
        assertFalse(path.equals(null));
        // Ordering ignores case too, so "/a" sorts before "/B". The empty string parses to the
        // root.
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
        // The parent of a top-level path is the ROOT constant itself, and ROOT has no parent and
        // an empty name.
        assertSame(DbxPath.ROOT, path.getParent().getParent());
        assertNull(DbxPath.ROOT.getParent());
        assertEquals("", DbxPath.ROOT.getName());
        assertEquals("/x", DbxPath.ROOT.getChild("x").toString());
        // getChild works on any path, even one whose last part looks like a file name.
        assertEquals("/Photos/Trip.jpg/a", path.getChild("a").toString());
        assertEquals("/Photos/b", new DbxPath(path.getParent(), "b").toString());
    }

    @Test
    public void descendants() {
        DbxPath a = new DbxPath("/A");
        DbxPath ab = new DbxPath("/a/b");

        assertTrue(ab.isDescendantOf(a));
        assertTrue(ab.isDescendantOf(DbxPath.ROOT));
        // isDescendantOf is strict, so no path is its own descendant; isSameOrDescendantOf also
        // accepts the path itself.
        assertFalse(DbxPath.ROOT.isDescendantOf(DbxPath.ROOT));
        assertFalse(a.isDescendantOf(a));
        assertTrue(a.isSameOrDescendantOf(new DbxPath("/a")));
        // The check works by whole components, so "/ab" is not under "/a" even though "/a" is a
        // prefix of its text.
        assertFalse(new DbxPath("/ab").isDescendantOf(a));
        assertFalse(a.isDescendantOf(ab));
    }

    @Test
    public void badPathsAreRefusedWithTheirCode() {
        try {
            new DbxPath("/a//b");
            fail();
        } catch (DbxPath.InvalidPathException ex) {
            // The InvalidPathException carries an InvalidParameter DbxException as its cause,
            // holding the error SLASHSLASH.
            DbxException cause = (DbxException) ex.getCause();
            assertTrue(cause instanceof DbxException.InvalidParameter);
            assertEquals(DbxError.SLASHSLASH, cause.getError());
        }
        try {
            new DbxPath((String) null);
            fail();
        } catch (NullPointerException e) {
            // PATH_NULL is thrown as a NullPointerException.
        }
    }
}
