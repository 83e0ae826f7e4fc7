package org.talleto.sapi.search;

/**
 * How a query criterion joins the next one.
 */
public enum VfsBoolType {
    AND,
    OR
}
