/*
 * Handle for one started activity, used with try-with-resources: closing it passes itself, with
 * its name, resource and flags, to the service's endActivity.
 */
package org.talleto.throttling.lh.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.talleto.throttling.lh.service.LoadHealerService;

@Data
@AllArgsConstructor
public class RunningActivityHandler implements AutoCloseable {
    /**
     * Shared no-op handle whose null service makes close() do nothing.
     */
    public final static RunningActivityHandler nonBlockingActivityHandler
            = new RunningActivityHandler(null, null,
            null, false, false);
    private LoadHealerService loadHealer;
    private String activityName;
    private String resource;
    private boolean isBlocked;
    private boolean shouldDecreaseRunningActivities;

    @Override
    public void close() {
        if (loadHealer != null) {
            loadHealer.endActivity(this);
        }
    }
}
