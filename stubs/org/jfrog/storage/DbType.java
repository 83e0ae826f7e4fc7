// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage;

import java.util.Locale;

/**
 * The database kinds the storage library knows.
 */
public enum DbType {
    DERBY,
    MYSQL,
    MARIADB,
    ORACLE,
    MSSQL,
    POSTGRESQL;

    /**
     * The type named by a {@code type} value of the database properties, case-insensitive; "postgres" is
     * accepted for POSTGRESQL and "sqlserver" for MSSQL.
     */
    public static DbType parse(String name) {
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "postgres", "postgresql" -> POSTGRESQL;
            case "sqlserver", "mssql" -> MSSQL;
            default -> valueOf(normalized.toUpperCase(Locale.ROOT));
        };
    }
}
