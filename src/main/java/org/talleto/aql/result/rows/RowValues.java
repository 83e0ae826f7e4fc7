/*
 * Turns loosely typed row values into Java types for the row classes. Strings come from toString.
 * Numbers accept any Number, a supported time type or a numeric string. Times accept Date,
 * Instant, OffsetDateTime, ZonedDateTime or a Number, taken as epoch milliseconds. repoPath builds
 * an item's repository path from its repo, parent path and name.
 */
package org.talleto.aql.result.rows;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;

import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

/**
 * Reads typed values out of a raw result row (field name to value).
 */
final class RowValues {

    private RowValues() {
    }

    static Object raw(Map<String, Object> row, AqlPhysicalFieldEnum field) {
        return row.get(field.getName());
    }

    static String string(Map<String, Object> row, AqlPhysicalFieldEnum field) {
        Object value = raw(row, field);
        return value == null ? null : value.toString();
    }

    static long number(Map<String, Object> row, AqlPhysicalFieldEnum field) {
        Object value = raw(row, field);
        if (value == null) {
            // Absent reads as 0, not null, so callers cannot tell a missing field from a zero.
            return 0L;
        }
        if (value instanceof Number number) {
            // Fractions are cut off: a Double 3.9 gives 3.
            return number.longValue();
        }
        Long millis = millis(value);
        // A time type gives its epoch milliseconds; anything else is parsed as text, so " 42 "
        // gives 42 and a non-numeric string throws NumberFormatException.
        return millis != null ? millis : Long.parseLong(value.toString().trim());
    }

    /**
     * @return the time in epoch milliseconds, 0 when absent
     */
    static long time(Map<String, Object> row, AqlPhysicalFieldEnum field) {
        Object value = raw(row, field);
        // A time given as text is not parsed, so it reads as 0 like an absent one.
        Long millis = millis(value);
        return millis != null ? millis : 0L;
    }

    static Date date(Map<String, Object> row, AqlPhysicalFieldEnum field) {
        Object value = raw(row, field);
        Long millis = millis(value);
        return millis != null ? new Date(millis) : null;
    }

    private static Long millis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date date) {
            return date.getTime();
        }
        if (value instanceof Instant instant) {
            return instant.toEpochMilli();
        }
        if (value instanceof OffsetDateTime time) {
            return time.toInstant().toEpochMilli();
        }
        if (value instanceof ZonedDateTime time) {
            return time.toInstant().toEpochMilli();
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        return null;
    }

    /**
     * @return the item's repository path: "." as path stands for the repository root
     */
    static RepoPath repoPath(String repo, String path, String name) {
        // A path of "." or null means the repository root, so no parent is put in front.
        String parent = path == null || ".".equals(path) ? "" : path;
        String relPath;
        // An empty, null or "." name stands for the folder itself: repo "r", path "a/b" and name
        // "." give "a/b", while name "c" gives "a/b/c".
        if (name == null || name.isEmpty() || ".".equals(name)) {
            relPath = parent;
        } else {
            relPath = parent.isEmpty() ? name : parent + "/" + name;
        }
        return RepoPathFactory.create(repo, relPath);
    }
}
