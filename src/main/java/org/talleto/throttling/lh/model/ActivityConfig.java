/*
 * Holds one activity's fixed name, thresholds and healthy timeout, set by the all-fields
 * constructor, plus a reactive state that can change after construction.
 */
package org.talleto.throttling.lh.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@AllArgsConstructor
@Slf4j
public class ActivityConfig {
    private final String name;
    private final long minThreshold;
    private final long maxThreshold;
    private final long healthyTimeout;
    private ReactiveActivityState reactiveState;

    public String name() {
        return name;
    }

    public long minThreshold() {
        return minThreshold;
    }

    public long maxThreshold() {
        return maxThreshold;
    }

    public long healthyTimeout() {
        return healthyTimeout;
    }

    public synchronized ReactiveActivityState reactiveState() {
        return reactiveState;
    }

    /**
     * Logs each change before storing it, and is synchronized with reactiveState() so a state one
     * thread writes is seen by the next reader.
     */
    public synchronized void setReactiveState(ReactiveActivityState reactiveState) {
        log.info("Setting activity {} to {} reactive state", name, reactiveState);
        this.reactiveState = reactiveState;
    }
}
