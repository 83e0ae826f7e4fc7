// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage;

import javax.sql.DataSource;

/**
 * The data source type that the storage library works with.
 */
public interface JFrogDataSource extends DataSource {
}
