/*
 * Turns Logback events at ERROR level or above into error catalog events and offers them to one
 * buffer held in a static field. Every instance reads that field, so appenders declared in
 * configuration and the one installBuffer attaches all deliver to the same buffer. Each event is
 * reduced to a SHA-256 signature of level, logger, exception class and unformatted template, plus
 * a truncated raw message. Loggers of the catalog's own packages are skipped.
 */
package org.talleto.devopsagent.errorcatalog.ingestion;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;

import org.talleto.devopsagent.errorcatalog.ErrorCatalogEvent;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Logback appender that captures ERROR events into the error catalog buffer. It may be declared in
 * the logging configuration; {@link #installBuffer(ErrorCatalogEventBuffer)} attaches one to the root
 * logger when none is declared. Until a buffer is installed, events are ignored.
 */
public class ErrorCatalogLogbackAppender extends AppenderBase<ILoggingEvent> {

    public static final String APPENDER_NAME = "ERROR_CATALOG";
    static final int MAX_TEMPLATE_LENGTH = 2_000;
    static final int MAX_RAW_MESSAGE_LENGTH = 8_000;
    /**
     * Events of the catalog's own pipeline are not captured, so a failing flush cannot feed itself.
     */
    private static final String[] IGNORED_LOGGER_PREFIXES = {
            "org.talleto.devopsagent.errorcatalog.",
            "org.talleto.storage.db.devopsagent.errorcatalog."
    };

    private static volatile ErrorCatalogEventBuffer buffer;

    /**
     * Makes the appender deliver to the buffer and attaches an appender to the root logger if the
     * logging configuration declares none.
     */
    public static void installBuffer(ErrorCatalogEventBuffer eventBuffer) {
        // Set before the root logger is checked, so an appender already declared starts delivering
        // even when the method returns early below.
        buffer = eventBuffer;
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        // Without a Logback context no appender can be attached; only the buffer is set.
        if (!(factory instanceof LoggerContext loggerContext)) {
            return;
        }
        Logger root = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // The class lock makes the check and the add one step, so two concurrent installs cannot
        // both attach an appender.
        synchronized (ErrorCatalogLogbackAppender.class) {
            for (Iterator<ch.qos.logback.core.Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
                if (it.next() instanceof ErrorCatalogLogbackAppender) {
                    return;
                }
            }
            ErrorCatalogLogbackAppender appender = new ErrorCatalogLogbackAppender();
            appender.setContext(loggerContext);
            appender.setName(APPENDER_NAME);
            // AppenderBase drops events while not started, so start comes before the appender is
            // added.
            appender.start();
            root.addAppender(appender);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Read the volatile field once so the null check and the offer use the same buffer.
        ErrorCatalogEventBuffer target = buffer;
        if (target == null || !event.getLevel().isGreaterOrEqual(Level.ERROR) || isIgnored(event.getLoggerName())) {
            return;
        }
        IThrowableProxy throwable = event.getThrowableProxy();
        String exceptionClass = throwable != null ? throwable.getClassName() : null;
        // The unformatted template keeps events that differ only in arguments under one signature,
        // e.g. "Failed {}" logged with x and with y.
        String template = truncate(event.getMessage() != null ? event.getMessage() : "", MAX_TEMPLATE_LENGTH);
        String raw = event.getFormattedMessage() != null ? event.getFormattedMessage() : "";
        if (throwable != null && throwable.getMessage() != null) {
            // The exception message goes only into the raw text, e.g. "Save failed |
            // java.io.IOException: disk full", never into the signature.
            raw = raw + " | " + exceptionClass + ": " + throwable.getMessage();
        }
        String severity = event.getLevel().toString();
        target.offer(new ErrorCatalogEvent(
                signatureHash(severity, event.getLoggerName(), exceptionClass, template),
                severity,
                event.getLoggerName(),
                exceptionClass,
                template,
                truncate(raw, MAX_RAW_MESSAGE_LENGTH),
                event.getTimeStamp()));
    }

    private static boolean isIgnored(String loggerName) {
        if (loggerName == null) {
            return false;
        }
        for (String prefix : IGNORED_LOGGER_PREFIXES) {
            if (loggerName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SHA-256 (hex) of the level, logger, exception class and message template.
     */
    static String signatureHash(String severity, String loggerName, String exceptionClass, String template) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // String.valueOf writes a null logger or exception class as "null", and newline
            // joining keeps fields apart, so (a, bc) and (ab, c) hash differently unless a field
            // itself holds a newline.
            String key = String.join("\n", severity, String.valueOf(loggerName), String.valueOf(exceptionClass),
                    template);
            return HexFormat.of().formatHex(digest.digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
