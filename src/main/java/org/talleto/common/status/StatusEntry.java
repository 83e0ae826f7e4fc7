package org.talleto.common.status;

import java.util.Optional;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * One message recorded in a status holder: its severity, text, HTTP-like status code and the
 * exception that caused it, if any.
 */
@Getter
public class StatusEntry {

    public enum Severity {
        DEBUG, INFO, WARNING, ERROR
    }

    private final Severity severity;
    private final String message;
    private final int statusCode;
    @Nullable
    private final Throwable exception;

    public StatusEntry(Severity severity, String message, int statusCode, @Nullable Throwable exception) {
        this.severity = severity;
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    public boolean isError() {
        return severity == Severity.ERROR;
    }

    public boolean isWarning() {
        return severity == Severity.WARNING;
    }

    /**
     * The recorded exception when it is unchecked.
     */
    public Optional<RuntimeException> getRuntimeException() {
        return exception instanceof RuntimeException runtimeException
                ? Optional.of(runtimeException) : Optional.empty();
    }

    @Override
    public String toString() {
        return severity + " (" + statusCode + "): " + message;
    }
}
