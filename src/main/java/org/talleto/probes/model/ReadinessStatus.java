/*
 * Holds a snapshot of seven readiness flags and turns it either into a single yes/no answer or
 * into a status holder describing what is not ready. getStatusHolder first records one error entry
 * per failing flag, using the message, code and exception from ReadinessStatusEnum. It then
 * collapses those entries into a holder with one combined entry whose exception type follows the
 * most important error. When every flag passes, the returned holder carries no entries, and all
 * error logging here is done at DEBUG level.
 */
package org.talleto.probes.model;

import ch.qos.logback.classic.Level;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.ServiceUnavailableException;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.status.StatusEntry;

/**
 * Instances are built through the generated builder; any flag not set on the builder stays false,
 * which counts as not ready for every flag except offline.
 */
@Slf4j
@Builder
public class ReadinessStatus {

    private final boolean running;
    private final boolean offline;
    private final boolean canWrite;
    private final boolean storageServiceReady;
    private final boolean internalDbServiceHealthy;
    private final boolean accessServiceReady;
    private final boolean tomcatReady;

    /**
     * True only when all seven conditions hold; for example a server that is running and writable
     * but offline returns false.
     */
    public boolean isReady() {
        return running
                && !offline
                && canWrite
                && storageServiceReady
                && internalDbServiceHealthy
                && accessServiceReady
                && tomcatReady;
    }

    /**
     * Flags are checked in a fixed order, so with offline true and storage not ready the temporary
     * holder gets the OFFLINE entry first and the STORAGE_SERVICE_NOT_READY entry second.
     */
    public BasicStatusHolder getStatusHolder() {
        BasicStatusHolder tmpStatusHolder = new BasicStatusHolder();

        if (!running) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.NOT_RUNNING.getMessage(),
                    ReadinessStatusEnum.NOT_RUNNING.getStatusCode(),
                    ReadinessStatusEnum.NOT_RUNNING.getException(),
                    log, Level.DEBUG
            );
        }
        if (offline) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.OFFLINE.getMessage(),
                    ReadinessStatusEnum.OFFLINE.getStatusCode(),
                    ReadinessStatusEnum.OFFLINE.getException(),
                    log, Level.DEBUG
            );
        }
        if (!canWrite) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.CANNOT_WRITE.getMessage(),
                    ReadinessStatusEnum.CANNOT_WRITE.getStatusCode(),
                    ReadinessStatusEnum.CANNOT_WRITE.getException(),
                    log, Level.DEBUG
            );
        }
        if (!storageServiceReady) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.STORAGE_SERVICE_NOT_READY.getMessage(),
                    ReadinessStatusEnum.STORAGE_SERVICE_NOT_READY.getStatusCode(),
                    ReadinessStatusEnum.STORAGE_SERVICE_NOT_READY.getException(),
                    log, Level.DEBUG
            );
        }
        if (!internalDbServiceHealthy) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.DB_NOT_HEALTHY.getMessage(),
                    ReadinessStatusEnum.DB_NOT_HEALTHY.getStatusCode(),
                    ReadinessStatusEnum.DB_NOT_HEALTHY.getException(),
                    log, Level.DEBUG
            );
        }
        if (!accessServiceReady) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.ACCESS_SERVICE_NOT_READY.getMessage(),
                    ReadinessStatusEnum.ACCESS_SERVICE_NOT_READY.getStatusCode(),
                    ReadinessStatusEnum.ACCESS_SERVICE_NOT_READY.getException(),
                    log, Level.DEBUG
            );
        }
        if (!tomcatReady) {
            tmpStatusHolder.errorWithDifferentLogLevel(
                    ReadinessStatusEnum.TOMCAT_NOT_READY.getMessage(),
                    ReadinessStatusEnum.TOMCAT_NOT_READY.getStatusCode(),
                    ReadinessStatusEnum.TOMCAT_NOT_READY.getException(),
                    log, Level.DEBUG
            );
        }

        // Nothing failed, so the empty temporary holder is returned as is and no combining is
        // needed.
        if (!tmpStatusHolder.hasErrorsOrWarnings()) {
            log.debug(ReadinessStatusEnum.READINESS_SUCCESS_MESSAGE);
            return tmpStatusHolder;
        }

        return createOverallStatusHolder(tmpStatusHolder);
    }

    /**
     * Builds a fresh holder with exactly one error entry, so callers see one message and one code
     * even when several checks failed.
     */
    private static BasicStatusHolder createOverallStatusHolder(BasicStatusHolder tmpStatusHolder) {
        BasicStatusHolder resultStatusHolder = new BasicStatusHolder();
        String overallStatusMsg = tmpStatusHolder.getAggregatedStatusMsg();
        int statusCode = tmpStatusHolder.getStatusCode();
        RuntimeException exception = null;
        // Despite its name this yields a StatusEntry; its optional exception decides which
        // exception class the combined entry uses.
        StatusEntry mostImportantErrorStatusEntry = tmpStatusHolder.getMostImportantErrorStatusCode();
        if (mostImportantErrorStatusEntry != null) {
            exception = mostImportantErrorStatusEntry.getRuntimeException()
                    .map(e -> createOverallException(e, overallStatusMsg))
                    .orElse(null);
        }

        resultStatusHolder.errorWithDifferentLogLevel(overallStatusMsg, statusCode, exception, log, Level.DEBUG);
        return resultStatusHolder;
    }

    /**
     * Matches the exact class, not subclasses, and creates a new exception carrying the combined
     * message; any other class gives null, so the combined entry then has no exception.
     */
    private static RuntimeException createOverallException(RuntimeException runtimeException, String overallStatusMsg) {
        if (runtimeException.getClass().equals(InternalServerErrorException.class)) {
            return new InternalServerErrorException(overallStatusMsg);
        } else if (runtimeException.getClass().equals(ServiceUnavailableException.class)) {
            return new ServiceUnavailableException(overallStatusMsg);
        }
        return null;
    }
}
