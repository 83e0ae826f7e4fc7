package org.talleto.devopsagent.errorcatalog;

/**
 * One logged error, as captured for the error catalog.
 *
 * @param signatureHash   hash that identifies the error template (level, logger, exception class and
 *                        message template)
 * @param severity        the log level, for example "ERROR"
 * @param loggerClass     name of the logger
 * @param exceptionClass  class name of the logged exception, or null
 * @param templateMessage the message before its arguments were filled in
 * @param rawMessage      the message as logged
 * @param occurredAtMs    time of the log event, epoch milliseconds
 */
public record ErrorCatalogEvent(String signatureHash, String severity, String loggerClass, String exceptionClass,
                                String templateMessage, String rawMessage, long occurredAtMs) {
}
