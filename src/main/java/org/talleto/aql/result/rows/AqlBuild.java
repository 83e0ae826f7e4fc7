package org.talleto.aql.result.rows;

/**
 * One row of a build query.
 */
public interface AqlBuild {
}
