/*
 * Read-only model of a paged package-listing response: data.packages holds pageInfo (hasNextPage,
 * endCursor for fetching the next page) and a list of edges, each wrapping a node with a name and
 * package type.
 */
package org.talleto.ph.mdsmodel;

import java.util.List;

import lombok.Getter;

@Getter
public class MdsResponse {

    private Data data;

    @Getter
    public static class Data {
        private Packages packages;
    }

    @Getter
    public static class Packages {
        private PageInfo pageInfo;
        private List<Edge> edges;
    }

    @Getter
    public static class PageInfo {
        private boolean hasNextPage;
        private String endCursor;
    }

    @Getter
    public static class Edge {
        private Node node;
    }

    @Getter
    public static class Node {
        private String name;
        private String packageType;
    }
}
