// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.release;

/**
 * A status change recorded when a build run is promoted.
 */
public class PromotionStatus {
}
