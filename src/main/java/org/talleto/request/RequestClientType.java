package org.talleto.request;

/**
 * The kind of client that sent a request, told by its User-Agent.
 */
public enum RequestClientType {
    /** The Debian/Ubuntu package tool (APT). */
    DEBIAN,
    OTHER
}
