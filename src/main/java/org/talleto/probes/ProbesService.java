/*
 * Defines the readiness and liveness probe checks.
 */
package org.talleto.probes;

public interface ProbesService {
    void triggerReadinessCheck();
    void checkReadinessStatus(boolean debug);
    void checkLivenessStatus();
}
