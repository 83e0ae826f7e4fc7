/*
 * Maps item names to file-system-safe names and back. convertToSafeName replaces a name with RT
 * plus its Base32 encoding in three cases: the name already starts with RT, it clashes
 * case-insensitively with another sibling, or it fails the file-name checks in safe-export mode.
 * createSafeName then appends a -N suffix until no sibling matches. convertFromSafeName reverses
 * this for names starting with RT and drops the suffix before decoding.
 */
package org.talleto.repo.db.importexport;

import java.util.Set;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.CodecPolicy;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.FilenameUtils;

/**
 * Converts names to and from a file system safe form: a Base32 encoding of the name prefixed with
 * {@code RT} and optionally followed by a {@code -N} suffix to avoid sibling clashes.
 */
@Slf4j
@UtilityClass
public final class SafePathUtils {

    private static final String RT_SAFE_RENAME_PREFIX = "RT";

    /**
     * Matched against the name with its last extension removed, ignoring case. So nul.txt is
     * reserved, but com1.tar.gz is not.
     */
    private static final Pattern RESERVED_FILENAMES = Pattern.compile("(?i:con|prn|aux|nul|com[1-9]|lpt[1-9])$");
    private static final Pattern VALID_FILENAME = Pattern.compile("^[^<>:\"\\\\/|?*]+$");
    private static final byte PADDING = '=';
    /**
     * Uses no line breaks, the standard non-hex alphabet and strict decoding. That alphabet has no
     * hyphen, so in a name built by createSafeName the last hyphen always marks the -N suffix.
     */
    private static final Base32 BASE_32 = new Base32(0, null, false, PADDING, CodecPolicy.STRICT);

    private static final String RT_SAFE_RENAME_SUFFIX = "-";
    private static final int MAX_RENAME_TRIES_COUNT = 100;

    public static String convertToSafeName(String name, Set<String> siblings, boolean safeExport) {
        log.debug("Converting to safe name: '{}'", name);
        String result = "";
        if (!name.isEmpty()) {
            // More than one case-insensitive match forces a rename. For example, siblings holding
            // both readme and README, for name readme, gives a count of two.
            boolean sameDiffCaseSiblingNameExists = getNameCount(name, siblings) > 1;
            // Names already starting with RT in any case are encoded too, so convertFromSafeName
            // never treats a plain name as an encoded one.
            boolean needToBeRenamed = name.toUpperCase().startsWith(RT_SAFE_RENAME_PREFIX) ||
                    sameDiffCaseSiblingNameExists ||
                    (safeExport && !isSafe(name));
            result = needToBeRenamed ? createSafeName(name, siblings) : name;
        }
        log.debug("Converted to safe name: '{}' to '{}'", name, result);
        return result;
    }

    private static long getNameCount(String name, Set<String> siblings) {
        return siblings.stream().filter(name::equalsIgnoreCase).count();
    }

    private static String createSafeName(String name, Set<String> siblings) {
        String base = RT_SAFE_RENAME_PREFIX + encode(name);
        String result = base;
        // Tries base, then base-1 up to base-99. If base-99 still matches a sibling, the counter
        // reaches 100 inside the body and the exception is thrown.
        for (int tryCount = 0; getNameCount(result, siblings) > 0 && tryCount++ <= MAX_RENAME_TRIES_COUNT;
                result = base + RT_SAFE_RENAME_SUFFIX + tryCount) {
            if (tryCount >= MAX_RENAME_TRIES_COUNT) {
                throw new IllegalStateException("Unable to create a safe name for " + name);
            }
        }
        return result;
    }

    public static String convertFromSafeName(String name) {
        log.debug("Converting from safe name: '{}'", name);
        String result = name;
        if (name.startsWith(RT_SAFE_RENAME_PREFIX)) {
            int suffixIndex = name.lastIndexOf(RT_SAFE_RENAME_SUFFIX);
            int endIndex = suffixIndex == -1 ? name.length() : suffixIndex;
            result = decode(name.substring(RT_SAFE_RENAME_PREFIX.length(), endIndex));
        }
        log.debug("Converted from safe name: '{}', '{}'", name, result);
        return result;
    }

    private static String decode(String encoded) {
        return new String(BASE_32.decode(encoded));
    }

    private static String encode(String element) {
        // Both directions use the platform default charset.
        return new String(BASE_32.encode(element.getBytes()));
    }

    private static boolean isSafe(String element) {
        try {
            if (element.endsWith(" ") || element.endsWith(".")) {
                return false;
            }
            if (!VALID_FILENAME.matcher(element).matches()) {
                return false;
            }

            String name = FilenameUtils.removeExtension(element);
            return !RESERVED_FILENAMES.matcher(name).matches();
        } catch (Exception e) {
            log.error("Failed to check if element is safe: '{}'", element, e);
            return false;
        }
    }

}
