package org.talleto.aql;

import org.talleto.aql.api.domain.sensitive.AqlApiBuild;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlBuild;
import org.talleto.aql.result.rows.AqlItem;

/**
 * Runs queries on the stored items, properties, statistics and builds.
 */
public interface AqlService {

    AqlEagerResult<AqlItem> executeQueryEager(AqlApiItem query);

    /**
     * Runs a query written in the query language, e.g. {@code items.find({"repo":"libs"})}.
     */
    AqlEagerResult<AqlBaseFullRowImpl> executeQueryEager(String query);

    /**
     * The caller closes the result.
     */
    AqlLazyResult<AqlItem> executeQueryLazy(AqlApiItem query);

    /**
     * The caller closes the result.
     */
    AqlLazyResult<AqlBuild> executeQueryLazy(AqlApiBuild query);
}
