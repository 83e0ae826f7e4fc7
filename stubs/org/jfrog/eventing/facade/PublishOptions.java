// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

/**
 * Options of a publish; only the defaults are used.
 */
public final class PublishOptions {
    private static final PublishOptions DEFAULTS = new PublishOptions();

    private PublishOptions() {
    }

    public static PublishOptions defaults() {
        return DEFAULTS;
    }
}
