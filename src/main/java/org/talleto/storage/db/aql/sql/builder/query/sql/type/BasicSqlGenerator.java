package org.talleto.storage.db.aql.sql.builder.query.sql.type;

/**
 * The base of the generators that turn an AQL query into SQL for one domain. Whether joins between the
 * domain tables are written as inner joins (instead of the default left outer joins) is one flag for all
 * generators on a thread; a query that needs inner joins switches it on around its run and off again.
 */
public abstract class BasicSqlGenerator {

    private static final ThreadLocal<Boolean> USE_INNER_JOIN = ThreadLocal.withInitial(() -> false);

    public static void setUseInnerJoin(boolean useInnerJoin) {
        USE_INNER_JOIN.set(useInnerJoin);
    }

    /**
     * True while joins are written as inner joins on this thread.
     */
    public static boolean isUseInnerJoin() {
        return USE_INNER_JOIN.get();
    }
}
