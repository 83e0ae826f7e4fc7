// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetExtractor<T> {

    T extract(ResultSet rs) throws SQLException;
}
