package org.talleto.api.common;

import jakarta.annotation.Nullable;

import lombok.Getter;

import org.apache.http.HttpStatus;
import org.talleto.common.status.StatusEntry;
import org.talleto.common.status.StatusEntry.Severity;
import org.slf4j.Logger;

import ch.qos.logback.classic.Level;

/**
 * The outcome of removing one repository. Besides the item-level entries of the content deletion it
 * holds one repository-level ("main") entry: the final success message or the reason the
 * repository was not removed. The main entry decides the status code and message; without one the
 * last error (else warning) does, e.g. 207 when the content deletion reports a partial result.
 */
@Getter
public class RepoRemovalStatusHolder extends BasicStatusHolder {

    @Nullable
    private final String repoKey;
    @Nullable
    private StatusEntry mainEntry;

    /**
     * A holder for an outcome that concerns no single repository.
     */
    public RepoRemovalStatusHolder() {
        this(null);
    }

    public RepoRemovalStatusHolder(String repoKey) {
        this.repoKey = repoKey;
    }

    /**
     * Sets the repository-level outcome to a plain status.
     */
    public void mainStatus(String message, Logger logger) {
        mainStatus(message, HttpStatus.SC_OK, logger);
    }

    public void mainStatus(String message, int statusCode, Logger logger) {
        setMain(new StatusEntry(Severity.INFO, message, statusCode, null), logger, Level.INFO);
    }

    /**
     * Sets the repository-level outcome to a refusal.
     */
    public void mainWarning(String message, int statusCode, Logger logger) {
        setMain(new StatusEntry(Severity.WARNING, message, statusCode, null), logger, Level.WARN);
    }

    /**
     * Promotes the last error (else the last warning) recorded so far to the repository-level
     * outcome, e.g. when a delete check of an interceptor refused the whole repository.
     */
    public void mutateToRepoLevelStatus() {
        StatusEntry entry = getLastError();
        if (entry == null) {
            entry = getLastWarning();
        }
        if (entry != null) {
            mainEntry = entry;
        }
    }

    private void setMain(StatusEntry entry, Logger logger, Level level) {
        add(entry, logger, level);
        mainEntry = entry;
    }

    @Override
    public int getStatusCode() {
        if (mainEntry != null) {
            return mainEntry.getStatusCode();
        }
        return super.getStatusCode();
    }

    @Override
    public String getStatusMsg() {
        return mainEntry != null ? mainEntry.getMessage() : super.getStatusMsg();
    }
}
