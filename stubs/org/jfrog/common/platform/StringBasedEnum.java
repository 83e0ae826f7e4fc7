// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.platform;

/**
 * An enum whose constants are written as (and read from) a string of their own.
 */
public interface StringBasedEnum {

    String getString();
}
