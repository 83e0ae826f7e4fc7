package org.talleto.descriptor.repo;

/**
 * How a reverse proxy in front of the server routes Docker requests to repositories.
 */
public enum ReverseProxyMethod {
    SUBDOMAIN("subDomain"),
    PORTPERREPO("portPerRepo"),
    REPOPATHPREFIX("repoPathPrefix");

    private final String val;

    ReverseProxyMethod(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
