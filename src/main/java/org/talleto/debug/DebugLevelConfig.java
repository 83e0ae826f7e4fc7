package org.talleto.debug;

import ch.qos.logback.classic.Level;

import java.util.Map;

/**
 * Temporary logger levels: the level per logger name and the number of seconds after which the
 * original levels come back.
 *
 * @param classes logger names with their temporary level
 * @param timer   seconds until the original levels are restored
 */
public record DebugLevelConfig(Map<String, Level> classes, long timer) {

    /**
     * No change; sent to the other nodes to restore their original levels at once.
     */
    public static final DebugLevelConfig EMPTY = new DebugLevelConfig(Map.of(), 0);
}
