// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * An artifact search under a repository path, optionally into sub-folders, with paging.
 */
public class PackageSearchContext {
    /**
     * A limit of this value or lower means no limit.
     */
    public static final int UNLIMITED = -1;

    private String repoKey;
    private String path;
    private boolean includeSubdirectories;
    private int limit = UNLIMITED;
    private int offset;

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isIncludeSubdirectories() {
        return includeSubdirectories;
    }

    public void setIncludeSubdirectories(boolean includeSubdirectories) {
        this.includeSubdirectories = includeSubdirectories;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
