/*
 * Lists the Tomcat monitor modes and parses text case-insensitively, mapping any unrecognized
 * value to OFF.
 */
package org.talleto.probes.tomcat;

public enum TomcatMonitorMode {
    OFF, MONITOR, ACTIVE;

    public static TomcatMonitorMode fromString(String mode) {
        return switch (mode.toLowerCase()) {
            case "monitor" -> MONITOR;
            case "active" -> ACTIVE;
            default -> OFF;
        };
    }
}
