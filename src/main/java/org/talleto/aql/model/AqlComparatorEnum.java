package org.talleto.aql.model;

/**
 * The comparisons a query criterion can make. Match patterns use '*' (any characters) and '?'
 * (one character).
 */
public enum AqlComparatorEnum {
    equals("$eq"),
    notEquals("$ne"),
    greaterEquals("$gte"),
    less("$lt"),
    lessEquals("$lte"),
    matches("$match"),
    notMatches("$nmatch"),
    /**
     * Key and value compared without regard to case.
     */
    equalsIgnoreCase("$eqic"),
    /**
     * Key compared exactly, value without regard to case.
     */
    equalsValueIgnoreCase("$eqvic");

    public final String signature;

    AqlComparatorEnum(String signature) {
        this.signature = signature;
    }
}
