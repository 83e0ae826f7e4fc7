// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.router.registration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A path (regular expression) the router sends to a service, optionally rewritten to another path
 * ("$1" refers to the first group).
 */
@Getter
@ToString
@EqualsAndHashCode
public class RoutePath {
    private final String path;
    private final String rewrite;

    public RoutePath(String path) {
        this(path, null);
    }

    public RoutePath(String path, String rewrite) {
        this.path = path;
        this.rewrite = rewrite;
    }
}
