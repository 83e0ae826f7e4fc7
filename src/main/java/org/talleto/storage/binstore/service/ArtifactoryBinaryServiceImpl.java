/*
 * Each add streams the content once into a temp file while hashing it three ways. Then, holding
 * the shared side of a read-write lock, it moves the file into place and inserts its record.
 * Pruning lists the recorded SHA-1s, walks the store, and deletes a file only after re-checking
 * under the exclusive side, so it cannot remove a file that an add has placed but not yet
 * recorded. Collection checks the nodes table, then deletes the record and then the file. Deleting
 * by SHA-256 removes records only, and the files stay for pruning.
 */
package org.talleto.storage.binstore.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.utils.TmpFileHelper;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.springframework.stereotype.Service;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.sh.cleanup.GCService;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The binary store on the file system: each binary is one file under the home's {@code data/filestore},
 * named by its sha1 (in a folder of the sha1's first two characters), with its record (sha1, sha256, md5,
 * length) in the binaries table. A binary stays until garbage collection finds no node referring to it.
 * Multipart upload is not supported by this store.
 */
@Slf4j
@Service
public class ArtifactoryBinaryServiceImpl implements ArtifactoryBinaryService, GCService {

    private final ArtifactoryJdbcHelper jdbcHelper;
    /**
     * Shared by addBinary's check, move and insert step and exclusive in deleteIfUnrecorded, so no
     * file is deleted between being placed and being recorded.
     */
    private final ReadWriteLock binariesLock = new ReentrantReadWriteLock();

    public ArtifactoryBinaryServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    public File getFilestoreDir() {
        return new File(ArtifactoryHome.get().getDataDir(), "filestore");
    }

    private File fileOf(String sha1) {
        // Example: SHA-1 "ab12..." maps to filestore/ab/ab12...; the SHA-1 needs at least two
        // characters.
        return new File(new File(getFilestoreDir(), sha1.substring(0, 2)), sha1);
    }

    /**
     * Stores the stream's bytes (once per distinct content) and returns the binary with its checksums.
     * The caller closes the stream.
     */
    public BinaryElement addBinary(InputStream in) throws IOException {
        File tmp = TmpFileHelper.createTempFile(ArtifactoryHome.get().getTempUploadDir(), "bin-", null, ".tmp");
        try {
            MessageDigest sha1 = digest("SHA-1");
            MessageDigest sha256 = digest("SHA-256");
            MessageDigest md5 = digest("MD5");
            long length;
            // The three digest streams are nested, so each byte read updates all three digests in
            // one pass; the length is the byte count transferTo reports.
            try (InputStream digesting = new DigestInputStream(new DigestInputStream(new DigestInputStream(in, sha1),
                    sha256), md5); OutputStream out = Files.newOutputStream(tmp.toPath())) {
                length = digesting.transferTo(out);
            }
            // Checksums are lowercase hex strings.
            BinaryElement binary = new BinaryElementImpl(Hex.encodeHexString(sha1.digest()),
                    Hex.encodeHexString(sha256.digest()), Hex.encodeHexString(md5.digest()), length, Map.of());
            File target = fileOf(binary.getSha1());
            binariesLock.readLock().lock();
            try {
                // Content already stored under the same SHA-1 is not written again; the finally
                // block then discards the temp copy.
                if (!target.isFile()) {
                    Files.createDirectories(target.getParentFile().toPath());
                    try {
                        // The atomic move makes the file appear whole or not at all; a move that
                        // reports the target already exists is taken as success, since the content
                        // is the same.
                        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    } catch (FileAlreadyExistsException e) {
                        log.debug("Binary {} was stored meanwhile", binary.getSha1());
                    }
                }
                // A conflicting row skips the insert, so adding the same content twice leaves one
                // record.
                jdbcHelper.executeUpdate("INSERT INTO binaries (sha1, sha256, md5, bin_length) VALUES (?, ?, ?, ?) "
                        + "ON CONFLICT DO NOTHING", binary.getSha1(), binary.getSha2(), binary.getMd5(), length);
            } finally {
                binariesLock.readLock().unlock();
            }
            return binary;
        } catch (SQLException e) {
            // Only database failures become StorageException; an IOException from writing or
            // moving passes through unchanged.
            throw new StorageException("Could not record the binary: " + e.getMessage(), e);
        } finally {
            // Runs on success too: after a move the temp file is gone and this does nothing,
            // otherwise it removes the unused copy.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    @Override
    @Nullable
    public BinaryElement findBinary(ChecksumType checksumType, String checksum) {
        // The column is one of three fixed names from columnOf, and the checksum is bound as a
        // parameter.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT sha1, sha256, md5, bin_length FROM binaries WHERE "
                + columnOf(checksumType) + " = ?", checksum)) {
            // Only the first matching row is used; no row gives null.
            return rs.next() ? new BinaryElementImpl(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4),
                    Map.of()) : null;
        } catch (SQLException e) {
            throw new StorageException("Could not read the binaries: " + e.getMessage(), e);
        }
    }

    @Override
    public InputStream getBinary(BinaryElement binaryElement) {
        try {
            // Only the file is checked, not the record; the caller closes the returned stream.
            return new FileInputStream(fileOf(binaryElement.getSha1()));
        } catch (FileNotFoundException e) {
            // A file that is missing or cannot be opened is reported as BinaryNotFoundException.
            throw new BinaryNotFoundException("The binary " + binaryElement.getSha1() + " is not in the file store");
        }
    }

    @Override
    public BinariesInfo getBinariesInfo() {
        // COALESCE turns the SUM of an empty table, which is NULL, into 0, so an empty store
        // reports 0 binaries and 0 bytes.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT COUNT(*), COALESCE(SUM(bin_length), 0) FROM binaries")) {
            rs.next();
            return new BinariesInfo(rs.getLong(1), rs.getLong(2));
        } catch (SQLException e) {
            throw new StorageException("Could not read the binaries: " + e.getMessage(), e);
        }
    }

    @Override
    public long getStorageSize() {
        // Sums the recorded lengths, not the bytes on disk.
        return getBinariesInfo().getBinariesSize();
    }

    /**
     * Deletes the files of the store that no binary record refers to.
     */
    @Override
    public void prune(PruneRequestModel pruneRequestModel) {
        Set<String> known = new HashSet<>();
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT sha1 FROM binaries")) {
            while (rs.next()) {
                known.add(rs.getString(1).trim());
            }
        } catch (SQLException e) {
            throw new StorageException("Could not read the binaries: " + e.getMessage(), e);
        }
        int removed = 0;
        // A store that was never written to has no folder, so there is nothing to prune.
        if (!getFilestoreDir().isDirectory()) {
            return;
        }
        // Depth 2 covers the two-character folders and the files in them, matching fileOf's
        // layout; deeper files are not visited.
        try (Stream<java.nio.file.Path> files = Files.walk(getFilestoreDir().toPath(), 2)) {
            for (java.nio.file.Path file : files.filter(Files::isRegularFile).toList()) {
                // The snapshot only preselects; deleteIfUnrecorded re-checks under the write lock,
                // so a binary recorded after the snapshot keeps its file.
                if (!known.contains(file.getFileName().toString()) && deleteIfUnrecorded(file)) {
                    removed++;
                }
            }
        } catch (IOException | SQLException e) {
            throw new StorageException("Could not prune the file store: " + e.getMessage(), e);
        }
        log.info("File store prune removed {} files that no binary refers to", removed);
    }

    private boolean deleteIfUnrecorded(java.nio.file.Path file) throws IOException, SQLException {
        binariesLock.writeLock().lock();
        // The write lock waits for any add in its check, move and insert step, so the count
        // includes the record such an add makes.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT COUNT(*) FROM binaries WHERE sha1 = ?",
                file.getFileName().toString())) {
            rs.next();
            // Returns false when a record exists or the file is already gone.
            return rs.getLong(1) == 0 && Files.deleteIfExists(file);
        } finally {
            binariesLock.writeLock().unlock();
        }
    }

    /**
     * The file store has one provider: nothing to balance.
     */
    @Override
    public void tryToOptimize() {
        log.debug("The file store has a single provider; nothing to optimize");
    }

    @Override
    public boolean executeBinaryCleaner(GCCandidate candidate, GarbageCollectorInfo gcInfo) {
        try {
            // A binary that any node's actual SHA-1 still refers to is kept.
            try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                    "SELECT COUNT(*) FROM nodes WHERE sha1_actual = ?", candidate.sha1())) {
                rs.next();
                if (rs.getLong(1) > 0) {
                    return false;
                }
            }
            // The record is deleted before the file, so if deleting the file fails, an unrecorded
            // file is left that prune can remove later.
            if (jdbcHelper.executeUpdate("DELETE FROM binaries WHERE sha1 = ?", candidate.sha1()) == 0) {
                return false; // already collected
            }
            Files.deleteIfExists(fileOf(candidate.sha1()).toPath());
            // Counters move only for a binary this call removed, by the candidate's stated length.
            gcInfo.getBinariesCleaned().incrementAndGet();
            gcInfo.getTotalSizeCleaned().addAndGet(candidate.length());
            return true;
        } catch (SQLException | IOException e) {
            log.warn("Could not delete the binary {}: {}", candidate.sha1(), e.getMessage());
            // Errors are counted as failures and return false instead of propagating.
            gcInfo.getFailures().incrementAndGet();
            return false;
        }
    }

    @Override
    public void deleteBlobInfos(List<String> sha2s) {
        try {
            // The array is bound as one parameter and matched with ANY; the files stay until prune
            // finds them unrecorded.
            jdbcHelper.executeUpdate("DELETE FROM binaries WHERE sha256 = ANY (?)", (Object) sha2s.toArray(new String[0]));
        } catch (SQLException e) {
            throw new StorageException("Could not delete binary records: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // The initiate, URL, complete, status and abort calls below all throw
        // UnsupportedOperationException.
        return false;
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        throw noMultipartUpload();
    }

    @Override
    public String generateUploadUrl(String tempPathKey, MultipartUploadParameters parameters) {
        throw noMultipartUpload();
    }

    @Override
    public void completeMultipartUpload(String uploadId, String tempPathKey, String sha1) {
        throw noMultipartUpload();
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw noMultipartUpload();
    }

    @Override
    public void abortMultipartUpload(String uploadId, String tempPathKey) {
        throw noMultipartUpload();
    }

    @Override
    public void cleanupMultipartUploads() {
        // Nothing is kept, so unlike the other multipart calls this only logs and does not throw.
        log.debug("The file store keeps no multipart uploads");
    }

    private static UnsupportedOperationException noMultipartUpload() {
        return new UnsupportedOperationException("The file binary store does not support multipart upload");
    }

    private static String columnOf(ChecksumType type) {
        // The switch has no default, so it names every ChecksumType constant.
        return switch (type) {
            case sha1 -> "sha1";
            case sha256 -> "sha256";
            case md5 -> "md5";
        };
    }

    private static MessageDigest digest(String algorithm) {
        try {
            // SHA-1, SHA-256 and MD5 are required of every Java platform, so this exception is not
            // expected.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
