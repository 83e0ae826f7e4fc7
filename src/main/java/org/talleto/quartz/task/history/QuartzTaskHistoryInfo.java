package org.talleto.quartz.task.history;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change to one run of a monitored task in the task history table: its run id, status, status message
 * and finish time (epoch millis).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuartzTaskHistoryInfo {

    private int runId;
    private Status status;
    private String statusMessage;
    private long finishedDate;

    /**
     * The state of a task run.
     */
    public enum Status {
        IN_PROGRESS,
        PAUSED,
        COMPLETED,
        FAILED,
        SKIPPED,
        STOPPED
    }
}
