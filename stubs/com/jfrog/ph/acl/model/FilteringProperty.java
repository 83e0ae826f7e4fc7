// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * One property condition of an artifact search: name, value and how the value is matched.
 */
public record FilteringProperty(String propertyName, String propertyValue, Mode mode) {

    public enum Mode {
        CASE_SENSITIVE,
        CASE_INSENSITIVE,
        VALUE_CASE_INSENSITIVE
    }
}
