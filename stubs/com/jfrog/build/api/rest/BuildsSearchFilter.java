// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.rest;

/**
 * Paging of a build search: how many records and from which offset.
 */
public class BuildsSearchFilter {
    private long limit;
    private long offset;

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
