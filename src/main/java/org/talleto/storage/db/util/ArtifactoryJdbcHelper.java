package org.talleto.storage.db.util;

import org.jfrog.storage.JFrogDataSource;
import org.jfrog.storage.JdbcHelper;

/**
 * The program's JDBC helper over its database; the query rate limiter hooks into it through
 * {@link #setQueryRateLimiter(org.jfrog.storage.qrl.QueryRateLimiter)}.
 */
public class ArtifactoryJdbcHelper extends JdbcHelper {

    public ArtifactoryJdbcHelper(JFrogDataSource dataSource) {
        super(dataSource);
    }
}
