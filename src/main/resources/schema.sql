-- The program's database schema (PostgreSQL). At start, when one of the tables named here is missing, the
-- whole file runs in one transaction: every statement must be idempotent (CREATE TABLE IF NOT EXISTS,
-- CREATE INDEX IF NOT EXISTS), so that tables added later are created in an existing database too.
-- A part that owns tables adds them at the end of the file, in a block of its own under a comment naming it.

-- Database layer: ids, config store, servers, locks, task history
CREATE TABLE IF NOT EXISTS unique_ids (
    index_type VARCHAR(64) NOT NULL PRIMARY KEY,
    current_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS configs (
    config_name VARCHAR(255) NOT NULL PRIMARY KEY,
    last_modified BIGINT NOT NULL,
    data TEXT NOT NULL
);
