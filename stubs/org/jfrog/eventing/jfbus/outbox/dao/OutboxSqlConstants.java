// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.dao;

/**
 * Names of the outbox tables.
 */
public final class OutboxSqlConstants {

    private OutboxSqlConstants() {
    }

    /**
     * The outbox table of a namespace, e.g. {@code jfbus_outbox_artifactory}.
     */
    public static String buildTableName(String namespace) {
        return "jfbus_outbox_" + namespace.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
    }
}
