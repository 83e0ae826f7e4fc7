package org.talleto.storage.db.fs.dao;

import java.sql.SQLException;

/**
 * The node properties table.
 */
public interface PropertiesDao {

    /**
     * Deletes up to {@code batchSize} trash-time properties of folders (the trash keeps them on files only);
     * returns the rows deleted.
     */
    int removeDirsTrashcanTime(int batchSize) throws SQLException;
}
