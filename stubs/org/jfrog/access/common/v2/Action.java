// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common.v2;

/**
 * Actions of a permission scope (the resource:target:action strings of tokens). In a scope string
 * each action is one letter: r, w, a, d, m, s, x.
 */
public enum Action {
    READ,
    WRITE,
    ANNOTATE,
    DELETE,
    MANAGE,
    SCAN,
    EXECUTE
}
