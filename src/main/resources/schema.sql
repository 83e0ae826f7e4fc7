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

-- Repositories and storage: the items of the repositories (nodes: files and folders, the repository root
-- being the folder with path and name '.'), their properties, their download statistics, and the binaries
-- of the file store (data/filestore, addressed by sha1). Times are epoch milliseconds.
CREATE TABLE IF NOT EXISTS binaries (
    sha1 CHAR(40) NOT NULL PRIMARY KEY,
    sha256 CHAR(64) NOT NULL,
    md5 CHAR(32) NOT NULL,
    bin_length BIGINT NOT NULL
);
CREATE UNIQUE INDEX IF NOT EXISTS binaries_sha256_idx ON binaries (sha256);

CREATE TABLE IF NOT EXISTS nodes (
    node_id BIGSERIAL PRIMARY KEY,
    node_type SMALLINT NOT NULL,
    repo VARCHAR(64) NOT NULL,
    node_path VARCHAR(1024) NOT NULL,
    node_name VARCHAR(255) NOT NULL,
    depth INT NOT NULL,
    created BIGINT NOT NULL,
    created_by VARCHAR(64),
    modified BIGINT NOT NULL,
    modified_by VARCHAR(64),
    updated BIGINT NOT NULL,
    bin_length BIGINT,
    sha1_actual CHAR(40),
    sha1_original VARCHAR(1024),
    md5_actual CHAR(32),
    md5_original VARCHAR(1024),
    sha256 CHAR(64),
    repo_path_checksum CHAR(40)
);
CREATE UNIQUE INDEX IF NOT EXISTS nodes_repo_path_name_idx ON nodes (repo, node_path, node_name);
CREATE INDEX IF NOT EXISTS nodes_sha1_idx ON nodes (sha1_actual);
CREATE INDEX IF NOT EXISTS nodes_sha256_idx ON nodes (sha256);
CREATE INDEX IF NOT EXISTS nodes_md5_idx ON nodes (md5_actual);
CREATE INDEX IF NOT EXISTS nodes_name_idx ON nodes (node_name);

CREATE TABLE IF NOT EXISTS node_props (
    prop_id BIGSERIAL PRIMARY KEY,
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    prop_key VARCHAR(255) NOT NULL,
    prop_value VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS node_props_node_id_idx ON node_props (node_id);
CREATE INDEX IF NOT EXISTS node_props_key_value_idx ON node_props (prop_key, prop_value);

CREATE TABLE IF NOT EXISTS stats (
    node_id BIGINT NOT NULL PRIMARY KEY REFERENCES nodes (node_id) ON DELETE CASCADE,
    download_count BIGINT NOT NULL,
    last_downloaded BIGINT NOT NULL,
    last_downloaded_by VARCHAR(64),
    remote_download_count BIGINT NOT NULL DEFAULT 0,
    last_remote_downloaded BIGINT
);

-- DevOps agent: the error catalog (one template per error signature, one row per logged error) and the
-- request logs (inbound and outbound requests), each with a full-text index that a weekly job rebuilds.
-- Times are epoch milliseconds.
CREATE TABLE IF NOT EXISTS error_catalog_templates (
    id BIGSERIAL PRIMARY KEY,
    signature_hash VARCHAR(64) NOT NULL UNIQUE,
    severity VARCHAR(16) NOT NULL,
    logger_class VARCHAR(1024),
    exception_class VARCHAR(1024),
    template_message TEXT NOT NULL,
    occurrence_count BIGINT NOT NULL,
    last_occurred_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS error_catalog_templates_last_idx ON error_catalog_templates (last_occurred_at);
CREATE INDEX IF NOT EXISTS error_catalog_templates_msg_fts_idx ON error_catalog_templates
    USING GIN (to_tsvector('simple', template_message));

CREATE TABLE IF NOT EXISTS error_catalog (
    id BIGSERIAL PRIMARY KEY,
    template_id BIGINT NOT NULL REFERENCES error_catalog_templates (id),
    occurred_at BIGINT NOT NULL,
    raw_message TEXT
);
CREATE INDEX IF NOT EXISTS error_catalog_occurred_idx ON error_catalog (occurred_at);
CREATE INDEX IF NOT EXISTS error_catalog_template_idx ON error_catalog (template_id);

CREATE TABLE IF NOT EXISTS request_logs (
    id BIGSERIAL PRIMARY KEY,
    request_time BIGINT NOT NULL,
    trace_id VARCHAR(255),
    repo_key VARCHAR(255),
    http_method VARCHAR(16) NOT NULL,
    request_url TEXT NOT NULL,
    status_code INT NOT NULL,
    duration_ms BIGINT NOT NULL,
    search_vector TSVECTOR GENERATED ALWAYS AS
        (to_tsvector('simple', COALESCE(repo_key, '') || ' ' || request_url)) STORED
);
CREATE INDEX IF NOT EXISTS request_logs_time_idx ON request_logs (request_time);
CREATE INDEX IF NOT EXISTS request_logs_search_vector_idx ON request_logs USING GIN (search_vector);

CREATE TABLE IF NOT EXISTS outbound_request_logs (
    id BIGSERIAL PRIMARY KEY,
    request_time BIGINT NOT NULL,
    trace_id VARCHAR(255),
    repo_key VARCHAR(255),
    http_method VARCHAR(16) NOT NULL,
    request_url TEXT NOT NULL,
    status_code INT NOT NULL,
    duration_ms BIGINT NOT NULL,
    search_vector TSVECTOR GENERATED ALWAYS AS
        (to_tsvector('simple', COALESCE(repo_key, '') || ' ' || request_url)) STORED
);
CREATE INDEX IF NOT EXISTS outbound_rl_time_idx ON outbound_request_logs (request_time);
CREATE INDEX IF NOT EXISTS outbound_rl_search_vector_idx ON outbound_request_logs USING GIN (search_vector);

-- Async work queues and persistent event queues: the node event log (one row per create, update, delete or
-- property change of a node; the id orders the log; path is the full path "repoKey/path", hints one per line),
-- the cursors of its consumers (marker -1: nothing consumed yet), and the events they failed to handle and retry
CREATE TABLE IF NOT EXISTS node_events (
    event_id BIGSERIAL PRIMARY KEY,
    event_time BIGINT NOT NULL,
    event_type VARCHAR(16) NOT NULL,
    repo_key VARCHAR(64) NOT NULL,
    path VARCHAR(1024) NOT NULL,
    hints TEXT
);
CREATE INDEX IF NOT EXISTS node_events_repo_idx ON node_events (repo_key, event_id);
CREATE INDEX IF NOT EXISTS node_events_time_idx ON node_events (event_time);

CREATE TABLE IF NOT EXISTS node_event_cursor (
    operator_id VARCHAR(255) NOT NULL PRIMARY KEY,
    event_marker BIGINT NOT NULL,
    cursor_type VARCHAR(32) NOT NULL,
    status VARCHAR(32),
    last_updated BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS node_event_errors (
    error_id BIGSERIAL PRIMARY KEY,
    event_category VARCHAR(64) NOT NULL,
    operation_key VARCHAR(255) NOT NULL,
    event_type VARCHAR(16) NOT NULL,
    repo_key VARCHAR(64),
    path VARCHAR(1024),
    event_id BIGINT NOT NULL,
    event_time BIGINT NOT NULL,
    error_count INT NOT NULL,
    error_message TEXT,
    first_error_time BIGINT NOT NULL,
    last_error_time BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS node_event_errors_operation_idx ON node_event_errors (event_category, operation_key, event_id);
-- Builds and release bundles: the build runs indexed from the build-info JSON files of the build-info
-- repositories (one row per stored file), their modules with the artifacts they produced and the
-- dependencies they used, and their promotions; the release bundles and the nodes they hold.
-- Times are epoch milliseconds.
CREATE TABLE IF NOT EXISTS builds (
    build_id BIGSERIAL PRIMARY KEY,
    build_name VARCHAR(255) NOT NULL,
    build_number VARCHAR(255) NOT NULL,
    build_date BIGINT NOT NULL,
    build_started VARCHAR(64),
    ci_url VARCHAR(1024),
    created BIGINT NOT NULL,
    created_by VARCHAR(64),
    build_repo VARCHAR(64) NOT NULL,
    build_path VARCHAR(1024) NOT NULL
);
CREATE UNIQUE INDEX IF NOT EXISTS builds_repo_path_idx ON builds (build_repo, build_path);
CREATE INDEX IF NOT EXISTS builds_repo_name_idx ON builds (build_repo, build_name);

CREATE TABLE IF NOT EXISTS build_modules (
    module_id BIGSERIAL PRIMARY KEY,
    build_id BIGINT NOT NULL REFERENCES builds (build_id) ON DELETE CASCADE,
    module_name VARCHAR(1024) NOT NULL
);
CREATE INDEX IF NOT EXISTS build_modules_build_idx ON build_modules (build_id);

CREATE TABLE IF NOT EXISTS build_artifacts (
    artifact_id BIGSERIAL PRIMARY KEY,
    module_id BIGINT NOT NULL REFERENCES build_modules (module_id) ON DELETE CASCADE,
    artifact_name VARCHAR(1024),
    artifact_type VARCHAR(1024),
    sha1 VARCHAR(40),
    md5 VARCHAR(32)
);
CREATE INDEX IF NOT EXISTS build_artifacts_module_idx ON build_artifacts (module_id);
CREATE INDEX IF NOT EXISTS build_artifacts_sha1_idx ON build_artifacts (sha1);
CREATE INDEX IF NOT EXISTS build_artifacts_md5_idx ON build_artifacts (md5);

CREATE TABLE IF NOT EXISTS build_dependencies (
    dependency_id BIGSERIAL PRIMARY KEY,
    module_id BIGINT NOT NULL REFERENCES build_modules (module_id) ON DELETE CASCADE,
    dependency_name VARCHAR(1024),
    dependency_scopes VARCHAR(1024),
    dependency_type VARCHAR(1024),
    sha1 VARCHAR(40),
    md5 VARCHAR(32)
);
CREATE INDEX IF NOT EXISTS build_dependencies_module_idx ON build_dependencies (module_id);
CREATE INDEX IF NOT EXISTS build_dependencies_sha1_idx ON build_dependencies (sha1);
CREATE INDEX IF NOT EXISTS build_dependencies_md5_idx ON build_dependencies (md5);

CREATE TABLE IF NOT EXISTS build_promotions (
    build_id BIGINT NOT NULL REFERENCES builds (build_id) ON DELETE CASCADE,
    created BIGINT NOT NULL,
    created_by VARCHAR(64),
    status VARCHAR(64),
    repo VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS build_promotions_build_idx ON build_promotions (build_id);

CREATE TABLE IF NOT EXISTS artifact_bundles (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    version VARCHAR(255) NOT NULL,
    status VARCHAR(64) NOT NULL,
    date_created BIGINT NOT NULL,
    type VARCHAR(64) NOT NULL,
    storing_repo VARCHAR(64)
);
CREATE UNIQUE INDEX IF NOT EXISTS artifact_bundles_name_version_type_idx ON artifact_bundles (name, version, type);

CREATE TABLE IF NOT EXISTS bundle_files (
    id BIGSERIAL PRIMARY KEY,
    node_id BIGINT NOT NULL,
    bundle_id BIGINT NOT NULL REFERENCES artifact_bundles (id) ON DELETE CASCADE,
    repo_path VARCHAR(1024) NOT NULL
);
CREATE INDEX IF NOT EXISTS bundle_files_bundle_idx ON bundle_files (bundle_id);
CREATE INDEX IF NOT EXISTS bundle_files_node_idx ON bundle_files (node_id);

-- Remote repositories and downloads: request statistics of the remote repositories per repository, package
-- type, HTTP method and time bucket (epoch millis of the UTC hour or day), and their counts per status code
CREATE TABLE IF NOT EXISTS remote_repo_stats_hourly (
    repository_key VARCHAR(64) NOT NULL,
    repo_package_type VARCHAR(64) NOT NULL,
    http_method VARCHAR(16) NOT NULL,
    update_time BIGINT NOT NULL,
    total_request_count BIGINT NOT NULL,
    total_response_time_ms BIGINT NOT NULL,
    max_response_time_ms BIGINT NOT NULL,
    ttfb_avg BIGINT NOT NULL,
    total_response_size BIGINT NOT NULL,
    status_2xx_count BIGINT NOT NULL,
    status_3xx_count BIGINT NOT NULL,
    status_4xx_count BIGINT NOT NULL,
    status_5xx_count BIGINT NOT NULL,
    transfer_rate BIGINT NOT NULL,
    PRIMARY KEY (repository_key, repo_package_type, http_method, update_time)
);
CREATE TABLE IF NOT EXISTS remote_repo_stats_daily (LIKE remote_repo_stats_hourly INCLUDING ALL);
CREATE INDEX IF NOT EXISTS remote_repo_stats_hourly_time_idx ON remote_repo_stats_hourly (update_time);
CREATE INDEX IF NOT EXISTS remote_repo_stats_daily_time_idx ON remote_repo_stats_daily (update_time);
CREATE TABLE IF NOT EXISTS remote_repo_stats_status (
    repository_key VARCHAR(64) NOT NULL,
    repo_package_type VARCHAR(64) NOT NULL,
    http_method VARCHAR(16) NOT NULL,
    update_time BIGINT NOT NULL,
    aggregation_type VARCHAR(16) NOT NULL,
    status_code INT NOT NULL,
    request_count BIGINT NOT NULL,
    PRIMARY KEY (repository_key, repo_package_type, http_method, update_time, aggregation_type, status_code)
);
CREATE INDEX IF NOT EXISTS remote_repo_stats_status_time_idx ON remote_repo_stats_status (update_time);

-- Heavy query cache: the results of slow computations, one row per entry type and key, the value as JSON
-- bytes; created and expiry are epoch milliseconds (a daily job drops the expired rows)
CREATE TABLE IF NOT EXISTS heavy_query_cache (
    id BIGINT PRIMARY KEY,
    hqc_type VARCHAR(255) NOT NULL,
    entry_key VARCHAR(1024) NOT NULL,
    cache_value BYTEA,
    created BIGINT NOT NULL,
    expiry BIGINT NOT NULL,
    UNIQUE (hqc_type, entry_key)
);
CREATE INDEX IF NOT EXISTS heavy_query_cache_expiry_idx ON heavy_query_cache (expiry);

-- Federation: dangling-reference cleanups whose retries ran out, replayed at start
CREATE TABLE IF NOT EXISTS deferred_dangling_ref_cleanups (
    virtual_repo_key VARCHAR(64) NOT NULL,
    child_repo_key VARCHAR(64) NOT NULL,
    PRIMARY KEY (virtual_repo_key, child_repo_key)
);

-- Storage services: the storage events (hints for the binary garbage collector: a binary that may have lost
-- its last reference; the id orders them), the storage cache (JSON values by type and key), the last download
-- and upload time per repository, and the repository traffic statistics in hourly and daily buckets (start of
-- the UTC hour or day). Times are epoch milliseconds.
CREATE TABLE IF NOT EXISTS storage_events (
    event_id BIGSERIAL PRIMARY KEY,
    event_time BIGINT NOT NULL,
    event_type VARCHAR(16) NOT NULL,
    sha1 CHAR(40) NOT NULL,
    sha256 CHAR(64),
    bin_length BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS storage_events_sha1_idx ON storage_events (sha1);

CREATE TABLE IF NOT EXISTS storage_cache (
    cache_type VARCHAR(64) NOT NULL,
    cache_key VARCHAR(255) NOT NULL,
    cache_value TEXT NOT NULL,
    calculation_time BIGINT NOT NULL,
    PRIMARY KEY (cache_type, cache_key)
);

CREATE TABLE IF NOT EXISTS repo_stats (
    repo_key VARCHAR(255) NOT NULL PRIMARY KEY REFERENCES repository_config (repo_key) ON DELETE CASCADE,
    last_downloaded BIGINT NOT NULL,
    last_uploaded BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS repo_traffic_stats_hourly (
    update_time BIGINT NOT NULL,
    action VARCHAR(32) NOT NULL,
    actor VARCHAR(32) NOT NULL,
    redirect_target VARCHAR(32) NOT NULL,
    origin_repo_key VARCHAR(255),
    origin_repo_type VARCHAR(32),
    origin_package_type VARCHAR(64),
    repo_key VARCHAR(255),
    repo_type VARCHAR(32),
    package_type VARCHAR(64),
    request_count BIGINT NOT NULL,
    total_transferred_size BIGINT NOT NULL,
    UNIQUE NULLS NOT DISTINCT (update_time, action, actor, redirect_target, origin_repo_key, repo_key)
);

CREATE TABLE IF NOT EXISTS repo_traffic_stats_daily (LIKE repo_traffic_stats_hourly INCLUDING ALL);
