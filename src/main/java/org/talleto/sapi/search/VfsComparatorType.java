package org.talleto.sapi.search;

/**
 * How a query criterion compares a field or property with its value. NONE matches items that do
 * not have the property at all.
 */
public enum VfsComparatorType {
    EQUAL,
    LOWER_THAN,
    LOWER_THAN_EQUAL,
    CONTAINS,
    NOT_CONTAINS,
    NONE
}
