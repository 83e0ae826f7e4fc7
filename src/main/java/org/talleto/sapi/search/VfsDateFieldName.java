package org.talleto.sapi.search;

/**
 * The dates of an item that queries compare, with the name a query uses for each.
 */
public enum VfsDateFieldName {
    CREATED("created"),
    LAST_MODIFIED("modified"),
    LAST_DOWNLOADED("last_downloaded"),
    LAST_REMOTE_DOWNLOADED("last_remote_downloaded");

    private final String propName;

    VfsDateFieldName(String propName) {
        this.propName = propName;
    }

    /**
     * @return the name to give {@link VfsQuery#prop(String)}
     */
    public String getPropName() {
        return propName;
    }
}
