package org.talleto.storage.db.postgresql.entity;

/**
 * The size of one database index and of its table: index and table size in bytes, and the table's
 * estimated row count.
 */
public record IndexSizeEntity(String indexName, String tableName, long indexSize, long tableSize, long tableRows) {
}
