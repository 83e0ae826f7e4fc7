/*
 * Reads and writes the nodes and stats tables through the JDBC helper. Repository paths become the
 * (repo, node_path, node_name) triple through pathAndName, and rows become folder or file items
 * through toItemInfo. Nearly every query runs through the private query, count and update helpers,
 * which wrap any SQLException in a StorageException. Subtree reads and deletes match the item's
 * own row, plus each row whose node_path equals the item's path or starts with that path and a
 * slash.
 */
package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jakarta.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Repository;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.model.fs.FolderInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.db.repo.service.RepoRootFoldersCreator;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The nodes table: one row per file or folder. A node's path is its parent folder's path inside the
 * repository ("." at the top level) and its name; the repository root is the folder with path and name ".".
 */
@Repository
public class NodesDaoImpl implements NodesDao, RepoRootFoldersCreator {

    /**
     * Stands for both the parent path of top-level items and the path and name of the root row, so
     * a real name is never empty.
     */
    public static final String ROOT = ".";
    private static final String SYSTEM_USER = "_system_";
    /**
     * Column order that toItemInfo reads by name; every SELECT built from it can be mapped by
     * toItemInfo.
     */
    static final String COLUMNS = "node_id, node_type, repo, node_path, node_name, depth, created, created_by, "
            + "modified, modified_by, updated, bin_length, sha1_actual, sha1_original, md5_actual, md5_original, "
            + "sha256, repo_path_checksum";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM nodes ";

    private final ArtifactoryJdbcHelper jdbcHelper;

    public NodesDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * @return the parent path and name that the nodes table keeps for the path
     */
    public static String[] pathAndName(RepoPath repoPath) {
        // The root is stored as path "." and name ".", which is the row createRootIfMissing
        // inserts.
        if (repoPath.isRoot()) {
            return new String[]{ROOT, ROOT};
        }
        NodePath nodePath = NodePath.fromRepoPath(repoPath);
        // For "a/b/c.jar" this gives {"a/b", "c.jar"}; a top-level "c.jar" has an empty parent, so
        // it gives {".", "c.jar"}.
        return new String[]{nodePath.getPath().isEmpty() ? ROOT : nodePath.getPath(), nodePath.getName()};
    }

    @Nullable
    public ItemInfo findItem(RepoPath repoPath) {
        String[] pn = pathAndName(repoPath);
        List<ItemInfo> items = query(SELECT + "WHERE repo = ? AND node_path = ? AND node_name = ?",
                repoPath.getRepoKey(), pn[0], pn[1]);
        // The (repo, node_path, node_name) triple is the conflict key used by createRootIfMissing,
        // so at most the first row is taken.
        return items.isEmpty() ? null : items.get(0);
    }

    public boolean exists(RepoPath repoPath) {
        String[] pn = pathAndName(repoPath);
        return count("SELECT COUNT(*) FROM nodes WHERE repo = ? AND node_path = ? AND node_name = ?",
                repoPath.getRepoKey(), pn[0], pn[1]) > 0;
    }

    /**
     * @return the direct children of the folder, folders first, by name
     */
    public List<ItemInfo> getChildren(RepoPath folder) {
        // node_type 0 (folder) sorts before 1 (file); the name "." filter keeps the root row out
        // when the root's children are listed, since they share node_path ".".
        return query(SELECT + "WHERE repo = ? AND node_path = ? AND node_name <> '.' ORDER BY node_type, node_name",
                folder.getRepoKey(), childrenPath(folder));
    }

    public boolean hasChildren(RepoPath folder) {
        return count("SELECT COUNT(*) FROM nodes WHERE repo = ? AND node_path = ? AND node_name <> '.'",
                folder.getRepoKey(), childrenPath(folder)) > 0;
    }

    /**
     * @return the item at the path and everything below it, parents before children
     */
    public List<ItemInfo> getSubtree(RepoPath repoPath) {
        // Every row of the repository is below the root, so the path filters are not needed;
        // ordering by depth puts parents before children.
        if (repoPath.isRoot()) {
            return query(SELECT + "WHERE repo = ? ORDER BY depth, node_id", repoPath.getRepoKey());
        }
        String[] pn = pathAndName(repoPath);
        String path = repoPath.getPath();
        // For "a/b" this matches the row ("a", "b"), rows with node_path "a/b" and rows under
        // "a/b/"; the prefix is LIKE-escaped so "_" or "%" in names match only themselves.
        return query(SELECT + "WHERE repo = ? AND ((node_path = ? AND node_name = ?) OR node_path = ? "
                + "OR node_path LIKE ? ESCAPE '\\') ORDER BY depth, node_id", repoPath.getRepoKey(), pn[0], pn[1],
                path, escapeLike(path) + "/%");
    }

    /**
     * Inserts the item's row (its parent folders must exist) and returns its node id.
     */
    public long insert(ItemInfo info) {
        String[] pn = pathAndName(info.getRepoPath());
        // Folders get null in every content column and node type 0; files get type 1.
        FileInfo file = info.isFolder() ? null : (FileInfo) info;
        // RETURNING makes the insert yield the generated id as a result set, which is why the
        // select helper is used.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("INSERT INTO nodes (node_type, repo, node_path, "
                        + "node_name, depth, created, created_by, modified, modified_by, updated, bin_length, sha1_actual, "
                        + "sha1_original, md5_actual, md5_original, sha256, repo_path_checksum) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING node_id",
                file == null ? 0 : 1, info.getRepoKey(), pn[0], pn[1], depth(info.getRepoPath()), info.getCreated(),
                info.getCreatedBy(), info.getLastModified(), info.getModifiedBy(), info.getLastUpdated(),
                file == null ? null : file.getSize(), file == null ? null : file.getSha1(), original(file, ChecksumType.sha1),
                file == null ? null : file.getMd5(), original(file, ChecksumType.md5), file == null ? null : file.getSha2(),
                DigestUtils.sha1Hex(info.getRepoPath().toPath()))) {
            // The RETURNING insert yields one row, so next() is not checked.
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new StorageException("Could not insert node " + info.getRepoPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Updates the times and (for files) the content columns of the item's row.
     */
    public void update(long nodeId, ItemInfo info) {
        FileInfo file = info.isFolder() ? null : (FileInfo) info;
        update("UPDATE nodes SET created = ?, created_by = ?, modified = ?, modified_by = ?, updated = ?, bin_length = ?, "
                        + "sha1_actual = ?, sha1_original = ?, md5_actual = ?, md5_original = ?, sha256 = ? WHERE node_id = ?",
                info.getCreated(), info.getCreatedBy(), info.getLastModified(), info.getModifiedBy(),
                info.getLastUpdated(), file == null ? null : file.getSize(), file == null ? null : file.getSha1(),
                original(file, ChecksumType.sha1), file == null ? null : file.getMd5(), original(file, ChecksumType.md5),
                file == null ? null : file.getSha2(), nodeId);
    }

    @Override
    public void createRootFolders(Set<String> repoKeys) {
        // Roots made here are recorded as created and modified by the system user.
        repoKeys.forEach(repoKey -> createRootIfMissing(repoKey, SYSTEM_USER));
    }

    /**
     * Creates the repository's root folder when it has none.
     */
    public void createRootIfMissing(String repoKey, String user) {
        long now = System.currentTimeMillis();
        // ON CONFLICT DO NOTHING makes repeated calls no-ops once the root exists; the root's path
        // checksum is the SHA-1 of the key followed by "/".
        update("INSERT INTO nodes (node_type, repo, node_path, node_name, depth, created, created_by, modified, "
                + "modified_by, updated, repo_path_checksum) VALUES (0, ?, '.', '.', 0, ?, ?, ?, ?, ?, ?) "
                + "ON CONFLICT (repo, node_path, node_name) DO NOTHING", repoKey, now, user, now, user, now,
                DigestUtils.sha1Hex(repoKey + "/"));
    }

    /**
     * Deletes the item at the path and everything below it; returns the rows deleted.
     */
    public int deleteSubtree(RepoPath repoPath) {
        // Deleting the root subtree deletes the whole repository, root row included, because
        // keepRoot is false.
        if (repoPath.isRoot()) {
            return deleteRepoItems(repoPath.getRepoKey(), false);
        }
        String[] pn = pathAndName(repoPath);
        String path = repoPath.getPath();
        // Uses the same matching as getSubtree, so it removes exactly the rows getSubtree would
        // return.
        return update("DELETE FROM nodes WHERE repo = ? AND ((node_path = ? AND node_name = ?) OR node_path = ? "
                + "OR node_path LIKE ? ESCAPE '\\')", repoPath.getRepoKey(), pn[0], pn[1], path, escapeLike(path) + "/%");
    }

    /**
     * @return true when the repository holds an item besides its root
     */
    public boolean hasItems(String repoKey) {
        // Only the root row is named ".", so any other row counts.
        return count("SELECT COUNT(*) FROM nodes WHERE repo = ? AND node_name <> '.'", repoKey) > 0;
    }

    public boolean hasFiles(String repoKey) {
        // Counts file rows only (node_type 1); folders do not count.
        return count("SELECT COUNT(*) FROM nodes WHERE repo = ? AND node_type = 1", repoKey) > 0;
    }

    public boolean existsBySha1(String sha1) {
        // Matches the actual SHA-1 in any repository.
        return count("SELECT COUNT(*) FROM nodes WHERE sha1_actual = ?", sha1) > 0;
    }

    /**
     * Deletes every item of the repository, its root included when asked; returns the rows deleted.
     */
    public int deleteRepoItems(String repoKey, boolean keepRoot) {
        // With keepRoot the "." row survives, leaving the repository empty but present.
        return update("DELETE FROM nodes WHERE repo = ?" + (keepRoot ? " AND node_name <> '.'" : ""), repoKey);
    }

    @Nullable
    public StatsInfo getStats(long nodeId) {
        // MAX of no rows is NULL, so -1 marks a node with no stats row.
        long count = count("SELECT COALESCE(MAX(download_count), -1) FROM stats WHERE node_id = ?", nodeId);
        // The lambda gives the stored download count.
        return count < 0 ? null : () -> count;
    }

    /**
     * Counts one download of the node.
     */
    public void downloaded(long nodeId, String user, long time, boolean remote) {
        // Adds 1 to download_count for a local download or to remote_download_count for a remote
        // one. GREATEST stops an older time from moving last_downloaded back, and a local download
        // passes null, so COALESCE keeps the stored remote time; e.g. a local download of a row
        // with count 5 makes it 6.
        update("INSERT INTO stats (node_id, download_count, last_downloaded, last_downloaded_by, remote_download_count, "
                        + "last_remote_downloaded) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (node_id) DO UPDATE SET "
                        + "download_count = stats.download_count + EXCLUDED.download_count, last_downloaded = "
                        + "GREATEST(stats.last_downloaded, EXCLUDED.last_downloaded), last_downloaded_by = "
                        + "EXCLUDED.last_downloaded_by, remote_download_count = stats.remote_download_count + "
                        + "EXCLUDED.remote_download_count, last_remote_downloaded = COALESCE(EXCLUDED.last_remote_downloaded, "
                        + "stats.last_remote_downloaded)",
                nodeId, remote ? 0 : 1, time, user, remote ? 1 : 0, remote ? time : null);
    }

    @Override
    public long findLastNodeId() throws SQLException {
        // COALESCE makes an empty table give 0 instead of NULL.
        return count("SELECT COALESCE(MAX(node_id), 0) FROM nodes");
    }

    @Override
    public List<Node> getTrashFoldersByNodeIdRange(long startNodeId, int batchSize, int limit) throws SQLException {
        List<Node> nodes = new ArrayList<>();
        // The id window is half-open: start 100 with batch 50 covers ids 100 to 149, and the limit
        // caps rows within it.
        for (ItemInfo info : query(SELECT + "WHERE repo = ? AND node_type = 0 AND node_id >= ? AND node_id < ? "
                + "ORDER BY node_id LIMIT ?", SystemRepos.TRASH_REPO_KEY, startNodeId, startNodeId + batchSize, limit)) {
            nodes.add(new Node(info.getId(), NodePath.fromRepoPath(info.getRepoPath())));
        }
        return nodes;
    }

    @Override
    public long getReposBinarySize(Set<String> repoKeys) throws SQLException {
        // An empty set returns 0 without a query.
        if (repoKeys.isEmpty()) {
            return 0;
        }
        // DISTINCT on (sha1, length) counts a binary shared by several files or repositories once;
        // the cast passes the key array as one SQL array parameter instead of spreading it as
        // varargs.
        return count("SELECT COALESCE(SUM(bin_length), 0) FROM (SELECT DISTINCT sha1_actual, bin_length FROM nodes "
                + "WHERE node_type = 1 AND repo = ANY (?)) b", (Object) repoKeys.toArray(new String[0]));
    }

    /**
     * @return the node_path value of the children of the folder
     */
    static String childrenPath(RepoPath folder) {
        // Children of the root have node_path ".", not an empty path.
        return folder.isRoot() ? ROOT : folder.getPath();
    }

    static String escapeLike(String value) {
        // The backslash is escaped first so the escapes added for "%" and "_" are not doubled;
        // "my_lib" becomes "my\_lib".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static int depth(RepoPath repoPath) {
        // The number of path elements, so "a/b/c.jar" has depth 3 and the root 0.
        return repoPath.isRoot() ? 0 : repoPath.getPath().split("/").length;
    }

    @Nullable
    private static String original(@Nullable FileInfo file, ChecksumType type) {
        // Null for folders and for files without info of that checksum type.
        ChecksumInfo info = file == null ? null : file.getChecksumsInfo().getChecksumInfo(type);
        return info == null ? null : info.getOriginal();
    }

    /**
     * @return the item of a nodes row read with {@link #COLUMNS}
     */
    public static ItemInfo toItemInfo(ResultSet rs) throws SQLException {
        String path = rs.getString("node_path");
        String name = rs.getString("node_name");
        // Rebuilds the relative path: name "." gives "" (root), path "." gives the bare name,
        // otherwise "a/b" and "c" give "a/b/c".
        String relPath = ROOT.equals(name) ? "" : ROOT.equals(path) ? name : path + "/" + name;
        long id = rs.getLong("node_id");
        if (rs.getInt("node_type") == 0) {
            // A trailing slash is added so the path is built as a folder path.
            FolderInfoImpl folder = new FolderInfoImpl(RepoPathFactory.create(rs.getString("repo"), relPath + "/"), id);
            setTimes(rs, folder);
            folder.setLastUpdated(rs.getLong("updated"));
            return folder;
        }
        FileInfoImpl file = new FileInfoImpl(RepoPathFactory.create(rs.getString("repo"), relPath), id);
        setTimes(rs, file);
        file.setLastUpdated(rs.getLong("updated"));
        file.setSize(rs.getLong("bin_length"));
        FileAdditionalInfo additional = new FileAdditionalInfo();
        additional.addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, rs.getString("sha1_original"), rs.getString("sha1_actual")));
        additional.addChecksumInfo(new ChecksumInfo(ChecksumType.md5, rs.getString("md5_original"), rs.getString("md5_actual")));
        additional.addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, rs.getString("sha256"), rs.getString("sha256")));
        file.setAdditionalInfo(additional);
        return file;
    }

    private static void setTimes(ResultSet rs, org.talleto.fs.MutableItemInfo info) throws SQLException {
        info.setCreated(rs.getLong("created"));
        info.setCreatedBy(rs.getString("created_by"));
        info.setLastModified(rs.getLong("modified"));
        info.setModifiedBy(rs.getString("modified_by"));
    }

    private List<ItemInfo> query(String sql, Object... params) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            List<ItemInfo> items = new ArrayList<>();
            while (rs.next()) {
                items.add(toItemInfo(rs));
            }
            return items;
        } catch (SQLException e) {
            throw new StorageException("Could not read nodes: " + e.getMessage(), e);
        }
    }

    private long count(String sql, Object... params) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            // A result with no row counts as 0.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw new StorageException("Could not read nodes: " + e.getMessage(), e);
        }
    }

    private int update(String sql, Object... params) {
        try {
            // Returns the number of affected rows.
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write nodes: " + e.getMessage(), e);
        }
    }
}
