package org.talleto.system.load.monitor;

/**
 * Immutable result of a single outage self-diagnostic probe execution.
 *
 * @param latencyMs time taken for the probe round-trip in milliseconds
 * @param timedOut  true if the probe timed out (the only anomaly signal we consider)
 * @param timestamp epoch millis when the probe was executed
 */
public record ProbeResult(long latencyMs, boolean timedOut, long timestamp) {

    /**
     * Initial result used before the first probe completes.
     * Reports healthy state.
     */
    static final ProbeResult INITIAL = new ProbeResult(0, false, 0);
}
