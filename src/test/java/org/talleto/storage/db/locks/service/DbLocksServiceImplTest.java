/*
 * Tests the database-backed distributed locks of a started program. It covers re-entrant locking
 * by one owner, refusal to a second owner and to another thread, locks that outlive a transaction
 * rollback, prefix lookups that leave out one key, and the cleanup of stale lock rows. All tests
 * share one program and one lock service, started once for the class, so each test works on its
 * own category and keys.
 */
package org.talleto.storage.db.locks.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;

class DbLocksServiceImplTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static MarkerDbLocksService locks;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        locks = program.bean(MarkerDbLocksService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @SuppressWarnings("unchecked")
    @Test
    void lockHeldByOneOwnerIsRefusedToAnotherUntilReleased() throws Exception {
        ConflictsGuard<String> mine = program.bean(ConflictsGuardProvider.class).getConflictsGuard("queue");
        // A guard on the same "queue" category acting for another server id, so it sees the row
        // that mine writes from a second owner's side.
        ConflictsGuard<String> theirs = new DBConflictsGuard(locks, "queue", "other-server");
        assertTrue(mine.tryToLock("repo-a", 0, TimeUnit.SECONDS));
        // Locking the same key again with the same guard succeeds, so the lock is re-entrant for
        // its owner.
        assertTrue(mine.tryToLock("repo-a", 0, TimeUnit.SECONDS));
        assertTrue(theirs.isLocked("repo-a"));
        assertEquals(Set.of("repo-a"), mine.keySet());
        assertFalse(theirs.tryToLock("repo-a", 100, TimeUnit.MILLISECONDS));
        // The same guard is refused from another thread, so a holder is tied to its thread as well
        // as to its server.
        assertFalse(CompletableFuture.supplyAsync(() -> tryLock(mine, "repo-a")).get());
        // An unlock by a guard that does not hold the key leaves the key locked, as the next
        // assertion checks.
        theirs.unlock("repo-a");
        assertTrue(mine.isLocked("repo-a"));
        // The key is released from another thread after 200 ms, which falls within the 5-second
        // wait of theirs below.
        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> mine.unlock("repo-a"));
        assertTrue(theirs.tryToLock("repo-a", 5, TimeUnit.SECONDS));
        // forceUnlock drops the row whoever holds it, so mine then sees the key as free.
        theirs.getLock("repo-a").forceUnlock();
        assertFalse(mine.isLocked("repo-a"));
    }

    @Test
    void lockTakenInsideATransactionOutlivesItsRollback() {
        // invokeInTransaction lets the thrown exception through, so the transaction rolls back,
        // yet the lock row written inside it stays.
        assertThrows(IllegalStateException.class, () -> program.bean(InternalDbService.class).invokeInTransaction("t", () -> {
            locks.tryToLock("tx", "key", "me", 0, TimeUnit.SECONDS);
            throw new IllegalStateException("rolled back");
        }));
        assertTrue(locks.isLocked("tx", "key"));
    }

    @Test
    void prefixLookupLeavesOutTheExcludedKeyExactlyOrByContainedText() throws InterruptedException {
        // With false the excluded key must match exactly, so "stop_Gc_4" does not exclude
        // "stop_Gc_42"; with true any key containing the text is left out, so "Gc" hides it and
        // "Other" does not; the "pause_Gc_" prefix matches nothing.
        locks.tryToLock("markers", "stop_Gc_42", "me", 0, TimeUnit.SECONDS);
        assertFalse(locks.isLockedByPrefixExcluding("markers", "stop_Gc_", "stop_Gc_42", false));
        assertTrue(locks.isLockedByPrefixExcluding("markers", "stop_Gc_", "stop_Gc_4", false));
        assertFalse(locks.isLockedByPrefixExcluding("markers", "stop_Gc_", "Gc", true));
        assertTrue(locks.isLockedByPrefixExcluding("markers", "stop_Gc_", "Other", true));
        assertFalse(locks.isLockedByPrefixExcluding("markers", "pause_Gc_", "x", true));
    }

    @Test
    void cleanupFreesLocksOfGoneServersAndPastTheirLeasePerCategory() throws SQLException {
        String me = program.context().getServerId();
        long now = System.currentTimeMillis();
        long twoDaysAgo = now - TimeUnit.DAYS.toMillis(2);
        // Positional values are category, key, server id and the time of the lock, with the two
        // middle values fixed for every row.
        String insert = "INSERT INTO distributed_locks VALUES (?, ?, ?, 1, 't', ?)";
        ArtifactoryJdbcHelper jdbcHelper = program.bean(ArtifactoryJdbcHelper.class);
        jdbcHelper.executeUpdate(insert, "std", "gone-owner", "gone-server", now);
        jdbcHelper.executeUpdate(insert, "std", "fresh", me, now);
        jdbcHelper.executeUpdate(insert, "std", "past-lease", me, twoDaysAgo);
        jdbcHelper.executeUpdate(insert, "cluster_singleton", "gone-owner", "gone-server", now);
        jdbcHelper.executeUpdate(insert, "cluster_singleton", "long-task", me, twoDaysAgo);
        jdbcHelper.executeUpdate(insert, "repo_deletion", "past-lease", me, twoDaysAgo);
        // Rows of a server id that is not registered are freed in every category. Two-day-old rows
        // of this server are freed in "std" and "repo_deletion" but kept in "cluster_singleton",
        // so the lease depends on the category.
        program.bean(DbLocksCleanupService.class).releaseStaleLocks();
        assertFalse(locks.isLocked("std", "gone-owner"));
        assertTrue(locks.isLocked("std", "fresh"));
        assertFalse(locks.isLocked("std", "past-lease"));
        assertFalse(locks.isLocked("cluster_singleton", "gone-owner"));
        assertTrue(locks.isLocked("cluster_singleton", "long-task"));
        assertFalse(locks.isLocked("repo_deletion", "past-lease"));
    }

    private static boolean tryLock(ConflictsGuard<String> guard, String key) {
        try {
            return guard.tryToLock(key, 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
