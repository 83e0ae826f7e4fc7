package org.talleto.storage.db.aql.sql.builder.query.sql.type;

/**
 * The base of the generators that turn an AQL query into SQL for one domain. Whether joins between the
 * domain tables are written as inner joins (instead of the default left outer joins) is one flag for all
 * generators; a query that needs inner joins switches it on around its run and off again.
 */
public abstract class BasicSqlGenerator {

    private static volatile boolean useInnerJoin;

    public static void setUseInnerJoin(boolean useInnerJoin) {
        BasicSqlGenerator.useInnerJoin = useInnerJoin;
    }

    /**
     * True while joins are written as inner joins.
     */
    public static boolean isUseInnerJoin() {
        return useInnerJoin;
    }
}
