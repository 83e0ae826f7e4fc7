package org.talleto.remote.stats;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compiles a comma-separated statusPattern into a Pattern once,
 * then reuses it for all matching calls.
 * <p>
 * Supports exact codes ("500"), wildcards ("5xx"), and comma-separated lists ("429,5xx").
 */
public final class StatusPatternMatcher {

    private final Pattern pattern;

    private StatusPatternMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Compiles a statusPattern into a reusable matcher.
     *
     * @param statusPattern comma-separated status codes and/or wildcards
     * @return a compiled StatusPatternMatcher
     * @throws IllegalArgumentException if the pattern is null, blank or not a valid regex
     */
    public static StatusPatternMatcher compile(String statusPattern) {
        // Blank input is rejected before any regex is built.
        if (statusPattern == null || statusPattern.isBlank()) {
            throw new IllegalArgumentException("statusPattern must not be blank");
        }
        String regex = toRegex(statusPattern);
        try {
            // The group makes the anchors cover every alternative, e.g. "429,5xx" becomes
            // "^(429|5\d{2})$". Without it, only the first and last alternatives would be
            // anchored.
            return new StatusPatternMatcher(Pattern.compile("^(" + regex + ")$"));
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid statusPattern regex: " + statusPattern, e);
        }
    }

    /**
     * Check if a status code matches the compiled pattern.
     */
    public boolean matches(int statusCode) {
        // The full decimal string of the code must match, so "5xx" matches 503 but not 5030.
        return pattern.matcher(String.valueOf(statusCode)).matches();
    }

    /**
     * Convert a statusPattern (comma-separated, may contain wildcards like "5xx") to a regex.
     */
    private static String toRegex(String input) {
        String[] tokens = input.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            String token = tokens[i].trim();
            // Only a digit followed by exactly two x or X characters is treated as a wildcard. Any
            // other token is copied verbatim as regex, and a bad one fails in compile.
            if (token.matches("\\d[xX]{2}")) {
                sb.append(token.charAt(0)).append("\\d{2}");
            } else {
                sb.append(token);
            }
        }
        return sb.toString();
    }
}
