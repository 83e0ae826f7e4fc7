package org.talleto.debug.threads;

/**
 * The thread dump of one server.
 *
 * @param serverName id of the server the dump was taken on
 * @param dump       the dump text
 */
public record SingleThreadDump(String serverName, String dump) {
}
