package org.talleto.schedule;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.db.locks.service.MarkerDbLocksService;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;

/**
 * INTERIM, until the database layer lands on main: in-memory locks and task history.
 */
public class InterimDbServices {

    @Component
    public static class Locks implements MarkerDbLocksService {
        public final Map<String, String> locks = new ConcurrentHashMap<>();

        @Override
        public boolean tryToLock(String category, String key, String owner, long timeout, TimeUnit timeUnit) {
            return owner.equals(locks.computeIfAbsent(category + "|" + key, k -> owner));
        }

        @Override
        public void unlock(String category, String key, String owner) {
            locks.remove(category + "|" + key, owner);
        }

        @Override
        public void forceUnlock(String category, String key) {
            locks.remove(category + "|" + key);
        }

        @Override
        public boolean isLocked(String category, String key) {
            return locks.containsKey(category + "|" + key);
        }

        @Override
        public Set<String> lockedKeys(String category, String owner) {
            return locks.entrySet().stream().filter(e -> e.getKey().startsWith(category + "|") && e.getValue().equals(owner))
                    .map(e -> e.getKey().substring(category.length() + 1)).collect(Collectors.toSet());
        }

        @Override
        public boolean isLockedByPrefixExcluding(String category, String prefix, String excluded, boolean fuzzy) {
            return locks.keySet().stream().filter(k -> k.startsWith(category + "|"))
                    .map(k -> k.substring(category.length() + 1))
                    .anyMatch(k -> k.startsWith(prefix) && (fuzzy ? !k.contains(excluded) : !k.equals(excluded)));
        }
    }

    @Component
    public static class History implements QuartzTaskHistoryService {
        public final List<Object[]> rows = new CopyOnWriteArrayList<>();

        @Override
        public int insert(String externalId, String taskType, String taskId, boolean manual, String username) {
            rows.add(new Object[]{taskType, taskId, QuartzTaskHistoryInfo.Status.IN_PROGRESS, null});
            return rows.size();
        }

        @Override
        public boolean update(QuartzTaskHistoryInfo info) {
            if (info.getRunId() < 1 || info.getRunId() > rows.size()) {
                return false;
            }
            rows.get(info.getRunId() - 1)[2] = info.getStatus();
            rows.get(info.getRunId() - 1)[3] = info.getStatusMessage();
            return true;
        }

        @Override
        public void updateStatus(int runId, QuartzTaskHistoryInfo.Status status) {
            updateStatus(runId, status, null);
        }

        @Override
        public void updateStatus(int runId, QuartzTaskHistoryInfo.Status status, String statusMessage) {
            update(QuartzTaskHistoryInfo.builder().runId(runId).status(status).statusMessage(statusMessage).build());
        }
    }
}
