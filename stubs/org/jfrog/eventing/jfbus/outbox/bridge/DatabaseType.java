// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

public enum DatabaseType {
    GENERIC, POSTGRESQL, MYSQL, MARIADB, ORACLE, MSSQL, DERBY
}
