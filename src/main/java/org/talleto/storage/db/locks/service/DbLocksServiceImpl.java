/*
 * Keeps distributed locks as distributed_locks rows keyed by category and lock key, each holding
 * its owner, owner thread and acquire time. Taking a lock is an insert that does nothing on
 * conflict, retried until a deadline, and releasing a lock deletes its row. Cleanup reads all
 * rows, filters them in Java, and deletes each chosen row only if it still holds the values read.
 * Every statement runs with the caller's transaction suspended.
 */
package org.talleto.storage.db.locks.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The locks table. Every statement runs outside the caller's transaction, so a lock taken or released is seen
 * by the other servers at once.
 */
@Slf4j
@Service
public class DbLocksServiceImpl implements MarkerDbLocksService, ReleaseLocksDbLockService {

    /**
     * Pause between lock attempts in tryToLock.
     */
    private static final long RETRY_MILLIS = 50;

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final TransactionTemplate outsideTransaction;

    public DbLocksServiceImpl(ArtifactoryJdbcHelper jdbcHelper, PlatformTransactionManager transactionManager) {
        this.jdbcHelper = jdbcHelper;
        this.outsideTransaction = new TransactionTemplate(transactionManager);
        // NOT_SUPPORTED runs each statement outside any surrounding transaction, so a caller's
        // rollback cannot undo a lock change.
        outsideTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
    }

    @Override
    public boolean tryToLock(String category, String key, String owner, long timeout, TimeUnit timeUnit)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeUnit.toMillis(timeout);
        Thread thread = Thread.currentThread();
        while (true) {
            // One inserted row means the lock was free and is now taken. Zero means a row exists,
            // and the select then accepts it only when this owner and this thread hold it. No
            // count is kept, so one unlock frees the lock however many times it was taken.
            boolean acquired = update("INSERT INTO distributed_locks (category, lock_key, owner, owner_thread, "
                            + "owner_thread_name, acquire_time) VALUES (?, ?, ?, ?, ?, ?) "
                            + "ON CONFLICT (category, lock_key) DO NOTHING", category, key, owner, thread.threadId(),
                    thread.getName(), System.currentTimeMillis()) == 1
                    || !select("SELECT lock_key FROM distributed_locks WHERE category = ? AND lock_key = ? "
                    + "AND owner = ? AND owner_thread = ?", category, key, owner, thread.threadId()).isEmpty();
            // Example: a 120 ms timeout tries at about 0, 50 and 100 ms, sleeps the last 20 ms and
            // makes a final try; a zero timeout makes exactly one try.
            long left = deadline - System.currentTimeMillis();
            if (acquired || left <= 0) {
                log.trace("Lock {}:{} for {}: {}", category, key, owner, acquired);
                return acquired;
            }
            // An interrupt during the sleep ends the attempt with InterruptedException.
            Thread.sleep(Math.min(RETRY_MILLIS, left));
        }
    }

    @Override
    public void unlock(String category, String key, String owner) {
        // Matches the owner but not the thread, so any thread of the owner can release the lock; a
        // row held by another owner is left.
        update("DELETE FROM distributed_locks WHERE category = ? AND lock_key = ? AND owner = ?", category, key, owner);
    }

    @Override
    public void forceUnlock(String category, String key) {
        update("DELETE FROM distributed_locks WHERE category = ? AND lock_key = ?", category, key);
    }

    @Override
    public boolean isLocked(String category, String key) {
        return !select("SELECT lock_key FROM distributed_locks WHERE category = ? AND lock_key = ?", category, key)
                .isEmpty();
    }

    @Override
    public Set<String> lockedKeys(String category, String owner) {
        return new HashSet<>(select("SELECT lock_key FROM distributed_locks WHERE category = ? AND owner = ?",
                category, owner));
    }

    @Override
    public boolean isLockedByPrefixExcluding(String category, String prefix, String excluded, boolean fuzzyExclusion) {
        // Reads every key of the category and filters here. Example: with prefix "a/" and excluded
        // "a/b", key "a/b/c" counts under exact exclusion but is left out under fuzzy exclusion
        // because it contains "a/b".
        return select("SELECT lock_key FROM distributed_locks WHERE category = ?", category).stream()
                .filter(key -> key.startsWith(prefix))
                .anyMatch(key -> fuzzyExclusion ? !key.contains(excluded) : !key.equals(excluded));
    }

    @Override
    public void releaseOrphanLocksExcludingServersAndCategories(Set<String> activeServers,
            Set<String> excludedCategories) {
        // Array slots are 0 category, 1 key, 2 owner and 3 acquire time.
        release("orphan", lock -> !activeServers.contains(lock[2]) && !excludedCategories.contains(lock[0]));
    }

    @Override
    public void releaseOrphanLocksByCategoryExcludingServers(Set<String> activeServers, String category) {
        release("orphan", lock -> category.equals(lock[0]) && !activeServers.contains(lock[2]));
    }

    @Override
    public void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long leaseTimeMillis) {
        long takenBefore = System.currentTimeMillis() - leaseTimeMillis;
        // Example: a 60000 ms lease at time 1000000 gives a cutoff of 940000, so a lock taken at
        // 930000 is released.
        release("expired", lock -> !excludedCategories.contains(lock[0]) && Long.parseLong(lock[3]) < takenBefore);
    }

    @Override
    public void releaseExpiredLocksByCategory(String category, long leaseTimeMinutes) {
        // Same cutoff rule, with the lease given in minutes.
        long takenBefore = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(leaseTimeMinutes);
        release("expired", lock -> category.equals(lock[0]) && Long.parseLong(lock[3]) < takenBefore);
    }

    /**
     * Deletes the locks (category, key, owner, acquire time) that the filter picks, each only if still the same.
     */
    private void release(String why, Predicate<String[]> filter) {
        // The snapshot is read once; rows may change before the deletes run.
        List<String[]> locks = outsideTransaction.execute(status -> {
            try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                    "SELECT category, lock_key, owner, acquire_time FROM distributed_locks")) {
                List<String[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                }
                return rows;
            } catch (SQLException e) {
                throw new StorageException("Could not read the locks: " + e.getMessage(), e);
            }
        });
        for (String[] lock : locks.stream().filter(filter).toList()) {
            // Matching all four columns leaves a lock alone if it was released and taken again
            // after the read. A zero count means the row is gone or changed, and nothing is
            // logged.
            if (update("DELETE FROM distributed_locks WHERE category = ? AND lock_key = ? AND owner = ? "
                    + "AND acquire_time = ?", lock[0], lock[1], lock[2], Long.parseLong(lock[3])) == 1) {
                log.info("Released {} lock {}:{} of {}", why, lock[0], lock[1], lock[2]);
            }
        }
    }

    private List<String> select(String sql, Object... params) {
        // Returns the first column of each row as a string.
        return outsideTransaction.execute(status -> {
            try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
                List<String> keys = new ArrayList<>();
                while (rs.next()) {
                    keys.add(rs.getString(1));
                }
                return keys;
            } catch (SQLException e) {
                throw new StorageException("Could not read the locks: " + e.getMessage(), e);
            }
        });
    }

    private int update(String sql, Object... params) {
        // Returns the affected row count, which callers compare to tell whether anything changed.
        return outsideTransaction.execute(status -> {
            try {
                return jdbcHelper.executeUpdate(sql, params);
            } catch (SQLException e) {
                throw new StorageException("Could not change the locks: " + e.getMessage(), e);
            }
        });
    }
}
