package org.talleto.storage.db;

import org.jfrog.storage.DbType;

/**
 * The database the program stores its data in.
 */
public interface DbService {

    /**
     * The kind of database in use.
     */
    DbType getDatabaseType();
}
