package org.talleto.aql.model;

/**
 * Sort direction of a query.
 */
public enum AqlSortTypeEnum {
    asc("$asc"),
    desc("$desc");

    public final String signature;

    AqlSortTypeEnum(String signature) {
        this.signature = signature;
    }
}
