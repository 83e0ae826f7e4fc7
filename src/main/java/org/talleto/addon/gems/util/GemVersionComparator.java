package org.talleto.addon.gems.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders RubyGems versions the way RubyGems does: a version is a list of numeric and alphabetic
 * segments ("1.2.0.rc1" is 1, 2, 0, "rc", 1); trailing zeros do not count ("1.0" equals "1.0.0");
 * an alphabetic segment marks a pre-release and sorts before any number ("1.0.a" is older than
 * "1.0"); a missing segment counts as 0.
 */
public final class GemVersionComparator {

    private static final Pattern SEGMENT = Pattern.compile("[0-9]+|[a-zA-Z]+");

    private GemVersionComparator() {
    }

    /**
     * @return a negative number, zero or a positive number as {@code v1} is older than, equal to or
     *         newer than {@code v2}; null is older than any version
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        List<Object> left = canonicalSegments(v1);
        List<Object> right = canonicalSegments(v2);
        int length = Math.max(left.size(), right.size());
        for (int i = 0; i < length; i++) {
            Object l = i < left.size() ? left.get(i) : BigInteger.ZERO;
            Object r = i < right.size() ? right.get(i) : BigInteger.ZERO;
            if (l.equals(r)) {
                continue;
            }
            if (l instanceof String && r instanceof BigInteger) {
                return -1;
            }
            if (l instanceof BigInteger && r instanceof String) {
                return 1;
            }
            int result = l instanceof BigInteger lNumber
                    ? lNumber.compareTo((BigInteger) r)
                    : ((String) l).compareTo((String) r);
            if (result != 0) {
                return Integer.signum(result);
            }
        }
        return 0;
    }

    /**
     * The release part (before the first alphabetic segment) and the pre-release part, each without
     * its trailing zeros.
     */
    private static List<Object> canonicalSegments(String version) {
        List<Object> release = new ArrayList<>();
        List<Object> preRelease = new ArrayList<>();
        Matcher matcher = SEGMENT.matcher(version.trim());
        while (matcher.find()) {
            String token = matcher.group();
            Object segment = Character.isDigit(token.charAt(0)) ? new BigInteger(token) : token;
            if (preRelease.isEmpty() && segment instanceof BigInteger) {
                release.add(segment);
            } else {
                preRelease.add(segment);
            }
        }
        dropTrailingZeros(release);
        dropTrailingZeros(preRelease);
        release.addAll(preRelease);
        return release;
    }

    private static void dropTrailingZeros(List<Object> segments) {
        while (!segments.isEmpty() && BigInteger.ZERO.equals(segments.getLast())) {
            segments.removeLast();
        }
    }
}
