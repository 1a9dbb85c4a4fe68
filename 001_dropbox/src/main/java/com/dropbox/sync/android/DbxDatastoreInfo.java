/*
 * Carries a datastore's ID, and compares, hashes and prints by that ID alone, so two infos with
 * the same ID are equal.
 */
package com.dropbox.sync.android;

/**
 * Information about a datastore, as listed by {@link DbxDatastoreManager#listDatastores}.
 */
public class DbxDatastoreInfo {

    /**
     * The ID of the datastore, which {@link DbxDatastoreManager#openDatastore} takes.
     */
    public final String id;

    DbxDatastoreInfo(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxDatastoreInfo)) return false;
        return id.equals(((DbxDatastoreInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The ID is quoted by jq, so an ID abc prints as {id="abc"}.
        return "{id=" + CoreStringUtil.jq(id) + "}";
    }
}
