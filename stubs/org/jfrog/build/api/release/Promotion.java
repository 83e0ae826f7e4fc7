// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.release;

/**
 * A promotion of a build run.
 */
public class Promotion {
}
