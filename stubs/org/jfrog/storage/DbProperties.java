// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage;

import java.util.Properties;

/**
 * Database connection properties (the {@code db.properties} keys). The database type is the {@code type}
 * key, POSTGRESQL when absent.
 */
public class DbProperties {

    public static final String KEY_TYPE = "type";

    private final Properties properties;
    private final DbType dbType;

    public DbProperties(Properties properties) {
        this.properties = new Properties();
        this.properties.putAll(properties);
        String type = this.properties.getProperty(KEY_TYPE);
        this.dbType = type == null || type.isBlank() ? DbType.POSTGRESQL : DbType.parse(type);
    }

    public DbType getDbType() {
        return dbType;
    }

    public boolean isPostgres() {
        return dbType == DbType.POSTGRESQL;
    }

    /**
     * The value of a property, or the default when it is not set.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
