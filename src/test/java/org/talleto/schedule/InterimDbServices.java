package org.talleto.schedule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;
import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;

/**
 * INTERIM, until the database layer's task history lands on main: in-memory task history.
 */
public class InterimDbServices {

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
