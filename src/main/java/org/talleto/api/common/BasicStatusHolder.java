/*
 * Records the severity-tagged entries of one operation in a shared list and derives a single
 * outcome from them. Every recording method ends in add, which appends under the list's own lock
 * and then logs at the level that matches the severity, unless logging is off or no logger was
 * given. Every query reads a copy taken under the same lock, so it sees a consistent snapshot even
 * while other threads keep recording. The deciding entry (the last error, else the last warning,
 * else the last entry) supplies the status code and message, giving 200 and an empty message when
 * nothing was recorded.
 */
package org.talleto.api.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.annotation.Nullable;

import ch.qos.logback.classic.Level;

import org.apache.http.HttpStatus;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.common.status.StatusEntry;
import org.talleto.common.status.StatusEntry.Severity;
import org.talleto.exception.CancelException;
import org.slf4j.Logger;

/**
 * Collects the entries of one operation in the order they were recorded. Each entry is logged when
 * it is recorded unless logging was turned off with {@link #setActivateLogging(boolean)}.
 */
public class BasicStatusHolder implements MutableStatusHolder {

    /**
     * Every read and write of this list, including merge and getEntries, synchronizes on the list
     * itself.
     */
    private final List<StatusEntry> entries = new ArrayList<>();
    /**
     * Checked on each add; turning it off stops only the logging, and entries are still recorded.
     */
    private boolean activateLogging = true;

    public void setActivateLogging(boolean activateLogging) {
        this.activateLogging = activateLogging;
    }

    @Override
    public void debug(String message, Logger logger) {
        // Debug entries carry 200, the same code as plain status entries.
        add(new StatusEntry(Severity.DEBUG, message, HttpStatus.SC_OK, null), logger, Level.DEBUG);
    }

    @Override
    public void status(String message, Logger logger) {
        status(message, HttpStatus.SC_OK, logger);
    }

    @Override
    public void status(String message, int statusCode, Logger logger) {
        add(new StatusEntry(Severity.INFO, message, statusCode, null), logger, Level.INFO);
    }

    @Override
    public void warn(String message, Logger logger) {
        // Warnings recorded without a code default to 400, while errors without a code default to
        // 500.
        warn(message, HttpStatus.SC_BAD_REQUEST, null, logger);
    }

    @Override
    public void warn(String message, Throwable throwable, Logger logger) {
        warn(message, HttpStatus.SC_BAD_REQUEST, throwable, logger);
    }

    @Override
    public void warn(String message, int statusCode, Logger logger) {
        warn(message, statusCode, null, logger);
    }

    @Override
    public void warn(String message, int statusCode, @Nullable Throwable throwable, Logger logger) {
        add(new StatusEntry(Severity.WARNING, message, statusCode, throwable), logger, Level.WARN);
    }

    @Override
    public void error(String message, Logger logger) {
        error(message, HttpStatus.SC_INTERNAL_SERVER_ERROR, null, logger);
    }

    @Override
    public void error(String message, Throwable throwable, Logger logger) {
        error(message, HttpStatus.SC_INTERNAL_SERVER_ERROR, throwable, logger);
    }

    @Override
    public void error(String message, int statusCode, Logger logger) {
        error(message, statusCode, null, logger);
    }

    @Override
    public void error(String message, int statusCode, @Nullable Throwable throwable, Logger logger) {
        // Passes ERROR as the log level, so a plain error and a quieter errorWithDifferentLogLevel
        // call both record an entry of ERROR severity.
        errorWithDifferentLogLevel(message, statusCode, throwable, logger, Level.ERROR);
    }

    /**
     * Records an error but logs it at the given level, e.g. an expected failure at DEBUG.
     */
    public void errorWithDifferentLogLevel(String message, int statusCode, @Nullable Throwable throwable, Logger logger,
            Level logLevel) {
        add(new StatusEntry(Severity.ERROR, message, statusCode, throwable), logger, logLevel);
    }

    /**
     * Appends the entries of another holder, without logging them again.
     */
    public void merge(BasicStatusHolder other) {
        synchronized (entries) {
            // The other holder's copy is appended after the existing entries in its own order, and
            // add is bypassed, so nothing is logged a second time.
            entries.addAll(other.getEntries());
        }
    }

    protected void add(StatusEntry entry, @Nullable Logger logger, Level logLevel) {
        synchronized (entries) {
            entries.add(entry);
        }
        // Logging runs after the lock is released; with a null logger the entry is recorded
        // without being logged.
        if (activateLogging && logger != null) {
            log(logger, logLevel, entry.getMessage(), entry.getException());
        }
    }

    private static void log(Logger logger, Level level, String message, @Nullable Throwable throwable) {
        // The match is on the level's int value; OFF, or any level not listed here, logs nothing.
        switch (level.toInt()) {
            case Level.ERROR_INT -> logger.error(message, throwable);
            case Level.WARN_INT -> logger.warn(message, throwable);
            case Level.INFO_INT -> logger.info(message, throwable);
            case Level.DEBUG_INT -> logger.debug(message, throwable);
            case Level.TRACE_INT -> logger.trace(message, throwable);
            default -> {
                // OFF: not logged
            }
        }
    }

    /**
     * A copy of all entries in the order they were recorded.
     */
    public List<StatusEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    public List<StatusEntry> getErrors() {
        return getEntries().stream().filter(StatusEntry::isError).collect(Collectors.toList());
    }

    public List<StatusEntry> getWarnings() {
        return getEntries().stream().filter(StatusEntry::isWarning).collect(Collectors.toList());
    }

    public boolean hasErrors() {
        return getEntries().stream().anyMatch(StatusEntry::isError);
    }

    public boolean hasWarnings() {
        return getEntries().stream().anyMatch(StatusEntry::isWarning);
    }

    public boolean hasErrorsOrWarnings() {
        return getEntries().stream().anyMatch(entry -> entry.isError() || entry.isWarning());
    }

    @Override
    public boolean isError() {
        return hasErrors();
    }

    @Nullable
    public StatusEntry getLastError() {
        List<StatusEntry> errors = getErrors();
        // getErrors keeps the recording order, so the last element is the most recent error.
        return errors.isEmpty() ? null : errors.getLast();
    }

    @Nullable
    public StatusEntry getLastWarning() {
        List<StatusEntry> warnings = getWarnings();
        return warnings.isEmpty() ? null : warnings.getLast();
    }

    /**
     * The entry that decides the outcome: the last error, else the last warning, else the last entry.
     */
    @Nullable
    protected StatusEntry getDecidingEntry() {
        // For example, with entries INFO 200, WARN 400 and INFO 200 and no error, the warning wins
        // and the status code is 400.
        StatusEntry entry = getLastError();
        if (entry == null) {
            entry = getLastWarning();
        }
        if (entry == null) {
            List<StatusEntry> all = getEntries();
            entry = all.isEmpty() ? null : all.getLast();
        }
        return entry;
    }

    @Override
    public int getStatusCode() {
        StatusEntry entry = getDecidingEntry();
        // An empty holder reports 200.
        return entry == null ? HttpStatus.SC_OK : entry.getStatusCode();
    }

    @Override
    public String getStatusMsg() {
        StatusEntry entry = getDecidingEntry();
        return entry == null ? "" : entry.getMessage();
    }

    @Nullable
    @Override
    public Throwable getException() {
        // Only errors count here; a throwable attached to a warning is never returned.
        StatusEntry lastError = getLastError();
        return lastError == null ? null : lastError.getException();
    }

    /**
     * The first {@link CancelException} recorded after the given entry (from the start when it is
     * null): a listener or interceptor vetoed the operation since that point.
     */
    @Nullable
    public CancelException getCancelException(@Nullable StatusEntry previousEntry) {
        List<StatusEntry> entries = getEntries();
        // lastIndexOf relies on StatusEntry equality; if previousEntry is not found it returns -1,
        // so the scan starts at 0 and covers every entry.
        int start = previousEntry == null ? 0 : entries.lastIndexOf(previousEntry) + 1;
        for (StatusEntry entry : entries.subList(start, entries.size())) {
            // Returns the first match and ignores any later CancelException.
            if (entry.getException() instanceof CancelException cancelException) {
                return cancelException;
            }
        }
        return null;
    }

    /**
     * The messages of all errors and warnings (all entries when there are none), joined by "; ".
     */
    public String getAggregatedStatusMsg() {
        List<StatusEntry> problems = getEntries().stream()
                .filter(entry -> entry.isError() || entry.isWarning())
                .toList();
        // When nothing was recorded at all, the joined result is an empty string.
        List<StatusEntry> source = problems.isEmpty() ? getEntries() : problems;
        return source.stream().map(StatusEntry::getMessage).collect(Collectors.joining("; "));
    }

    /**
     * The error whose status code matters most: a 500 (a failure inside this server) before other
     * 5xx codes, those before 4xx codes, and among equals the first one recorded; null without
     * errors.
     */
    @Nullable
    public StatusEntry getMostImportantErrorStatusCode() {
        // For example, errors with codes 404, 503 and 500 rank 2, 1 and 0, so the 500 entry is
        // returned; min keeps the earlier entry when two ranks tie.
        return getErrors().stream()
                .min(Comparator.comparingInt(BasicStatusHolder::importanceRank))
                .orElse(null);
    }

    private static int importanceRank(StatusEntry entry) {
        int code = entry.getStatusCode();
        if (code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            return 0;
        }
        // Ranks: 500 is 0, 501 to 599 is 1, 400 to 499 is 2, and any other code, such as 200 or
        // 600, is 3.
        if (code > HttpStatus.SC_INTERNAL_SERVER_ERROR && code < 600) {
            return 1;
        }
        if (code >= HttpStatus.SC_BAD_REQUEST && code < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            return 2;
        }
        return 3;
    }

    @Override
    public String toString() {
        // Prints the class name followed by the entries in recording order.
        return getClass().getSimpleName() + Collections.unmodifiableList(getEntries());
    }
}
