/*
 * Orders version strings by splitting each into number and text parts and comparing them pair by
 * pair. parse lowercases the string and cuts it at '.', '-', '_' and at each switch between digits
 * and letters. Digit runs become BigInteger and letter runs stay strings. It then drops trailing
 * zero and release parts, so "1.0.0-final" becomes [1]. compare walks both lists to the longer
 * length and passes a missing part as null, and compareItems ranks each pair, using qualifierKey
 * for text parts.
 */
package org.talleto.maven.versioning;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Orders Maven version strings the way Maven does: numeric parts by value, qualifiers in the order
 * alpha &lt; beta &lt; milestone &lt; rc &lt; snapshot &lt; release ("", "ga", "final") &lt; sp, other
 * qualifiers after those, alphabetically. Separators are '.', '-' and transitions between digits
 * and letters; trailing zero and release parts do not count ("1.0" equals "1").
 */
public class MavenVersionComparator implements Comparator<String> {

    /**
     * The index in this list is the rank of a known qualifier; "" is the release rank, so a
     * missing part is compared against it.
     */
    private static final List<String> QUALIFIERS = List.of("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");

    /**
     * The first unequal pair decides the result. Example: "1.0-alpha" gives [1, 0, "alpha"] and
     * "1" gives [1]; 0 against nothing ties, then "alpha" ranks below release, so the result is
     * negative.
     */
    @Override
    public int compare(String v1, String v2) {
        List<Object> a = parse(v1);
        List<Object> b = parse(v2);
        int max = Math.max(a.size(), b.size());
        for (int i = 0; i < max; i++) {
            Object x = i < a.size() ? a.get(i) : null;
            Object y = i < b.size() ? b.get(i) : null;
            int c = compareItems(x, y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int compareItems(Object x, Object y) {
        if (x == null && y == null) {
            return 0;
        }
        if (x == null) {
            // A null on the left is handled by flipping the sides and negating the result, so only
            // right-hand nulls need their own rules below.
            return -compareItems(y, null);
        }
        if (x instanceof BigInteger bx) {
            if (y == null) {
                // A zero part equals a missing one, but any other number makes its version newer.
                return bx.signum() == 0 ? 0 : 1;
            }
            if (y instanceof BigInteger by) {
                return bx.compareTo(by);
            }
            // a number is newer than any qualifier
            return 1;
        }
        String sx = (String) x;
        if (y == null) {
            return qualifierKey(sx).compareTo(qualifierKey(""));
        }
        if (y instanceof BigInteger) {
            return -1;
        }
        return qualifierKey(sx).compareTo(qualifierKey((String) y));
    }

    /**
     * Known qualifiers map to a single digit "0" to "6". Any other qualifier maps to "7-" plus its
     * name, so it sorts after every known one and alphabetically among the others.
     */
    private static String qualifierKey(String qualifier) {
        String q = normalize(qualifier);
        int index = QUALIFIERS.indexOf(q);
        return index >= 0 ? String.valueOf(index) : QUALIFIERS.size() + "-" + q;
    }

    private static String normalize(String qualifier) {
        String q = qualifier.toLowerCase(Locale.ROOT);
        return switch (q) {
            case "a" -> "alpha";
            case "b" -> "beta";
            case "m" -> "milestone";
            case "cr" -> "rc";
            case "ga", "final", "release" -> "";
            default -> q;
        };
    }

    /**
     * A null version gives an empty list, which compares equal to "0" because "0" also ends up
     * empty.
     */
    private static List<Object> parse(String version) {
        List<Object> items = new ArrayList<>();
        if (version == null) {
            return items;
        }
        String v = version.trim().toLowerCase(Locale.ROOT);
        StringBuilder current = new StringBuilder();
        Boolean digits = null;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            // Empty parts are never added, because addItem skips an empty buffer, so "1..2" gives
            // [1, 2].
            if (ch == '.' || ch == '-' || ch == '_') {
                addItem(items, current, digits);
                digits = null;
                continue;
            }
            boolean isDigit = Character.isDigit(ch);
            // A switch between digit and non-digit closes the current part. For example, "1a1"
            // gives [1, "a", 1], and "a" then normalizes to alpha.
            if (digits != null && digits != isDigit) {
                addItem(items, current, digits);
            }
            digits = isDigit;
            current.append(ch);
        }
        addItem(items, current, digits);
        // trailing zeros and release qualifiers do not make a version newer
        while (!items.isEmpty()) {
            Object last = items.get(items.size() - 1);
            // Only trailing parts are removed, so "1.0.1" keeps its middle zero.
            if ((last instanceof BigInteger n && n.signum() == 0) || (last instanceof String s && normalize(s).isEmpty())) {
                items.remove(items.size() - 1);
            } else {
                break;
            }
        }
        return items;
    }

    private static void addItem(List<Object> items, StringBuilder current, Boolean digits) {
        if (current.isEmpty()) {
            return;
        }
        String text = current.toString();
        items.add(Boolean.TRUE.equals(digits) ? new BigInteger(text) : text);
        current.setLength(0);
    }
}
