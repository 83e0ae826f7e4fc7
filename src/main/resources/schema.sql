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

CREATE TABLE IF NOT EXISTS artifactory_servers (
    server_id VARCHAR(128) NOT NULL PRIMARY KEY,
    start_time BIGINT NOT NULL,
    server_state VARCHAR(16) NOT NULL,
    artifactory_version VARCHAR(64),
    last_heartbeat BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS distributed_locks (
    category VARCHAR(64) NOT NULL,
    lock_key VARCHAR(1024) NOT NULL,
    owner VARCHAR(128) NOT NULL,
    owner_thread BIGINT NOT NULL,
    owner_thread_name VARCHAR(128),
    acquire_time BIGINT NOT NULL,
    PRIMARY KEY (category, lock_key)
);

CREATE TABLE IF NOT EXISTS task_history (
    run_id SERIAL PRIMARY KEY,
    external_id VARCHAR(255),
    task_type VARCHAR(255) NOT NULL,
    task_id VARCHAR(255) NOT NULL,
    manually_activated BOOLEAN NOT NULL,
    username VARCHAR(255),
    status VARCHAR(16) NOT NULL,
    status_message TEXT,
    start_time BIGINT NOT NULL,
    finish_time BIGINT
);

-- Central configuration and repository configuration: the repository configs, each as a JSON blob
CREATE TABLE IF NOT EXISTS repository_config (
    repo_key VARCHAR(255) NOT NULL PRIMARY KEY,
    repo_type VARCHAR(32) NOT NULL,
    package_type VARCHAR(64),
    created BIGINT NOT NULL,
    modified BIGINT NOT NULL,
    revision BIGINT NOT NULL,
    repository_info BYTEA NOT NULL
);
CREATE INDEX IF NOT EXISTS repository_config_type_idx ON repository_config (repo_type);
