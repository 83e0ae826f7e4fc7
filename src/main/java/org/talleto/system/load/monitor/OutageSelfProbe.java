package org.talleto.system.load.monitor;

/**
 * Contract for the outage self-diagnostic probe.
 * <p>
 * The probe periodically issues an HTTP GET to the local readiness endpoint with a short
 * configurable timeout. It runs independently from the request-based circuit breaker monitor
 * and provides a proactive signal about Artifactory's responsiveness even when no user requests
 * are flowing. Only timeouts (the user-visible outage signal) are considered — successful
 * HTTP responses of any code are treated as success.
 */
public interface OutageSelfProbe {

    /**
     * Returns the result of the most recent probe execution, or
     * {@link ProbeResult#INITIAL} if no probe has completed yet.
     */
    ProbeResult getLatestResult();

    /**
     * Starts the periodic probe scheduler.
     */
    void start();

    /**
     * Stops the periodic probe scheduler and releases resources.
     */
    void stop();
}
