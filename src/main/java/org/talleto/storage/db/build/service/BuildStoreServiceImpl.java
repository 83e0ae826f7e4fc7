/*
 * Indexes build-info documents into relational tables and reads them back. addBuild validates a
 * Build and clears any earlier rows for the same repository path. It then writes the build row,
 * one row per module with its artifacts and dependencies, and one row per promotion status, using
 * the ids returned by the inserts to link children to parents. Queries read runs with their latest
 * promotion status, or file nodes by checksum or by build properties. SQL errors are rewrapped as
 * StorageException with the cause kept.
 */
package org.talleto.storage.db.build.service;

import com.jfrog.build.model.BuildRun;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.build.api.Module;
import org.jfrog.build.api.release.PromotionStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The build tables: one row per build-info JSON file stored in a build-info repository, with its
 * modules, their artifacts and dependencies, and its promotions. The release status of a run is the
 * status of its latest promotion.
 */
@Slf4j
@Service
public class BuildStoreServiceImpl implements InternalBuildStoreService {

    /**
     * The correlated subquery picks the status with the highest created time for each build,
     * giving null when the build has no promotions; callers append the WHERE and ORDER BY clauses.
     */
    private static final String RUNS = "SELECT b.build_name, b.build_number, b.build_started, b.build_date, b.ci_url, "
            + "b.build_repo, b.build_path, (SELECT p.status FROM build_promotions p WHERE p.build_id = b.build_id "
            + "ORDER BY p.created DESC LIMIT 1) AS release_status FROM builds b ";

    private final ArtifactoryJdbcHelper jdbcHelper;

    public BuildStoreServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * A stored run and the path of its JSON file in its build-info repository.
     */
    public record StoredBuildRun(BuildRun run, String path) {
    }

    /**
     * @return the time as epoch millis: a number as it is, else a date written as
     * {@link Build#STARTED_FORMAT}; null when blank or unreadable
     */
    @Nullable
    public static Long startedMillis(@Nullable String started) {
        if (StringUtils.isBlank(started)) {
            return null;
        }
        String trimmed = started.trim();
        // A plain digit string such as " 1500 " is taken as 1500 millis after trimming; anything
        // else, including a leading sign, goes to the date pattern.
        if (trimmed.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(trimmed);
        }
        try {
            // A new formatter per call keeps this static method free of shared mutable state.
            return new SimpleDateFormat(Build.STARTED_FORMAT).parse(trimmed).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Map<String, List<Node>> selectDependencyNodesBySha1(List<String> sha1s) {
        Map<String, List<Node>> nodes = new LinkedHashMap<>();
        // Null checksums are dropped before binding the array, and nodes are grouped by their
        // stored sha1. For input [a, null, b] and files 5(a), 7(b), 9(a) the result is {a=[5, 9],
        // b=[7]}, with keys in order of first node id.
        selectNodes("sha1_actual = ANY (?)", (Object) sha1s.stream().filter(Objects::nonNull).toArray(String[]::new))
                .forEach((node, sha1) -> nodes.computeIfAbsent(sha1, key -> new ArrayList<>()).add(node));
        return nodes;
    }

    /**
     * @return the files that carry the build's name and number as their build.name and build.number properties
     */
    public List<Node> findNodesOfBuild(String buildName, String buildNumber) {
        // INTERSECT keeps only nodes that have both properties with the given values; the map keys
        // keep node_id order.
        return new ArrayList<>(selectNodes("node_id IN (SELECT node_id FROM node_props WHERE prop_key = 'build.name' "
                + "AND prop_value = ? INTERSECT SELECT node_id FROM node_props WHERE prop_key = 'build.number' "
                + "AND prop_value = ?)", buildName, buildNumber).keySet());
    }

    /**
     * @return the files matching the condition, in node order, each with its sha1
     */
    private Map<Node, String> selectNodes(String condition, Object... params) {
        Map<Node, String> nodes = new LinkedHashMap<>();
        // The condition is concatenated into the SQL, so callers pass fixed text and put values in
        // params.
        String sql = "SELECT * FROM nodes WHERE node_type = 1 AND " + condition + " ORDER BY node_id";
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            while (rs.next()) {
                // The repository path comes from converting the whole row with
                // NodesDaoImpl.toItemInfo; the sha1 rides along as the map value.
                nodes.put(new Node(rs.getLong("node_id"), NodePath.fromRepoPath(NodesDaoImpl.toItemInfo(rs).getRepoPath())),
                        rs.getString("sha1_actual"));
            }
            return nodes;
        } catch (SQLException e) {
            throw new StorageException("Could not read nodes: " + e.getMessage(), e);
        }
    }

    /**
     * Indexes the build whose JSON is stored at the path, replacing what was indexed for the path.
     */
    @Transactional
    public void addBuild(String buildRepo, String path, Build build, @Nullable String user) {
        Long started = startedMillis(build.getStarted());
        // Checked before deleting so an invalid build leaves the earlier index for the path in
        // place.
        if (StringUtils.isBlank(build.getName()) || StringUtils.isBlank(build.getNumber()) || started == null) {
            throw new IllegalArgumentException("A build needs a name, a number and a start time: " + buildRepo + "/" + path);
        }
        // Clearing first makes re-indexing the same path replace the run rather than add a second
        // one; under @Transactional the delete and the inserts commit or roll back together.
        deleteBuild(buildRepo, path);
        long now = System.currentTimeMillis();
        // build_date holds the parsed start millis used for sorting, and build_started holds the
        // original text.
        long buildId = insert("INSERT INTO builds (build_name, build_number, build_date, build_started, ci_url, "
                        + "created, created_by, build_repo, build_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING build_id",
                build.getName(), build.getNumber(), started, build.getStarted(), build.getUrl(), now, user, buildRepo, path);
        for (Module module : nonNull(build.getModules())) {
            long moduleId = insert("INSERT INTO build_modules (build_id, module_name) VALUES (?, ?) RETURNING module_id",
                    buildId, String.valueOf(module.getId()));
            for (Artifact artifact : nonNull(module.getArtifacts())) {
                update("INSERT INTO build_artifacts (module_id, artifact_name, artifact_type, sha1, md5) "
                        + "VALUES (?, ?, ?, ?, ?)", moduleId, artifact.getName(), artifact.getType(),
                        artifact.getSha1(), artifact.getMd5());
            }
            for (Dependency dependency : nonNull(module.getDependencies())) {
                // Scopes are stored as one comma-joined string, or null when the list is absent.
                String scopes = dependency.getScopes() == null ? null : String.join(",", dependency.getScopes());
                update("INSERT INTO build_dependencies (module_id, dependency_name, dependency_scopes, dependency_type, "
                        + "sha1, md5) VALUES (?, ?, ?, ?, ?, ?)", moduleId, dependency.getId(), scopes,
                        dependency.getType(), dependency.getSha1(), dependency.getMd5());
            }
        }
        List<PromotionStatus> statuses = nonNull(build.getStatuses());
        for (int i = 0; i < statuses.size(); i++) {
            PromotionStatus status = statuses.get(i);
            // With a start of 1000, two statuses without readable timestamps get 1000 and 1001.
            Long time = startedMillis(status.getTimestamp());
            // Statuses without a readable time keep their order after the build's start.
            update("INSERT INTO build_promotions (build_id, created, created_by, status, repo) VALUES (?, ?, ?, ?, ?)",
                    buildId, time != null ? time : started + i, status.getUser(), status.getStatus(), status.getRepository());
        }
    }

    /**
     * Drops what was indexed for the JSON file at the path.
     */
    public void deleteBuild(String buildRepo, String path) {
        // Deletes nothing and succeeds when the path was never indexed.
        update("DELETE FROM builds WHERE build_repo = ? AND build_path = ?", buildRepo, path);
    }

    /**
     * Drops every build indexed in the repository.
     */
    public void deleteBuilds(String buildRepo) {
        update("DELETE FROM builds WHERE build_repo = ?", buildRepo);
    }

    /**
     * @param number the build number, null for every number
     * @return the runs of the build in the repository, latest start first
     */
    public List<StoredBuildRun> findBuildRuns(String buildRepo, String buildName, @Nullable String number) {
        // The number filter is appended only when given, and params mirrors it so placeholders and
        // values stay aligned. Ties on start time fall back to the newer build_id.
        String sql = RUNS + "WHERE b.build_repo = ? AND b.build_name = ?" + (number == null ? "" : " AND b.build_number = ?")
                + " ORDER BY b.build_date DESC, b.build_id DESC";
        Object[] params = number == null ? new Object[]{buildRepo, buildName} : new Object[]{buildRepo, buildName, number};
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            List<StoredBuildRun> runs = new ArrayList<>();
            while (rs.next()) {
                // build_date is turned back into a Date from millis; release_status may be null.
                runs.add(new StoredBuildRun(new BuildRun(rs.getString("build_name"), rs.getString("build_number"),
                        rs.getString("build_started"), new Date(rs.getLong("build_date")), rs.getString("ci_url"),
                        rs.getString("release_status"), rs.getString("build_repo")), rs.getString("build_path")));
            }
            return runs;
        } catch (SQLException e) {
            throw new StorageException("Could not read builds: " + e.getMessage(), e);
        }
    }

    private static <T> List<T> nonNull(@Nullable List<T> list) {
        // Absent lists become empty so the write loops simply skip them.
        return list == null ? List.of() : list;
    }

    private long insert(String sql, Object... params) {
        // Inserts use RETURNING, so they run through the select helper and read the new id from
        // the single returned row.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new StorageException("Could not write builds: " + e.getMessage(), e);
        }
    }

    private void update(String sql, Object... params) {
        try {
            jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write builds: " + e.getMessage(), e);
        }
    }
}
