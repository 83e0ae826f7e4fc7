// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.system.logs.SystemLogDataModel;

/**
 * Reads the server's log files for the live log view: which files may be read, the next chunk of a
 * file, and masking of secrets in it.
 */
public final class SystemLogsUtil {

    private static final String MASK = "*****";
    /**
     * Values following a secret-like key ("password=...", "token: ...") and bearer/basic credentials.
     */
    private static final List<Pattern> SENSITIVE_PATTERNS = List.of(
            Pattern.compile("(?i)((?:password|passwd|secret|token|api[_-]?key|access[_-]?key)[\"']?\\s*[=:]\\s*[\"']?)[^\\s\"',&]+"),
            Pattern.compile("(?i)(\\b(?:bearer|basic)\\s+)[A-Za-z0-9._~+/=-]+"));

    private SystemLogsUtil() {
    }

    /**
     * The fixed list, plus the extra files that are log files of a known service
     * ("{service}-*.log").
     */
    public static List<String> getLogFilesToInclude(List<String> whitelist, List<String> serviceNames,
            List<String> extraFiles) {
        List<String> files = new ArrayList<>(whitelist);
        for (String extraFile : extraFiles) {
            String file = StringUtils.trim(extraFile);
            if (StringUtils.isEmpty(file) || files.contains(file) || !file.endsWith(".log")
                    || StringUtils.containsAny(file, '/', '\\') || file.contains("..")) {
                continue;
            }
            if (serviceNames.stream().anyMatch(service -> file.startsWith(service + "-"))) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The log file of that name in the folder, or null when there is none.
     */
    public static File getSelectedLogIfFound(String selectedLog, File logDir) {
        if (StringUtils.isBlank(selectedLog) || logDir == null) {
            return null;
        }
        File file = new File(logDir, selectedLog);
        try {
            boolean inside = file.getCanonicalFile().getParentFile().equals(logDir.getCanonicalFile());
            return inside && file.isFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file's text from the last pointer on (the last block when the pointer is 0 or the file
     * was rolled over and is now shorter), at most the block size, with secrets masked.
     */
    public static SystemLogDataModel readLogFile(LiveLogsParams params) {
        File file = params.getLogFile();
        if (file == null || !file.isFile()) {
            return new SystemLogDataModel(null, null, "", 0);
        }
        long maxBytes = Math.max(1, params.getReadBlockSizeKB()) * 1024L;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            long start = params.getLastPointer();
            if (start <= 0 || start > size) {
                start = Math.max(0, size - maxBytes);
            }
            long end = Math.min(size, start + maxBytes);
            byte[] bytes = new byte[(int) (end - start)];
            raf.seek(start);
            raf.readFully(bytes);
            String content = mask(new String(bytes, StandardCharsets.UTF_8), params.getAdditionalSensitiveRegex());
            Date modified = new Date(file.lastModified());
            return new SystemLogDataModel(modified, modified, content, end);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read log file " + file.getName(), e);
        }
    }

    /**
     * The refresh rate in milliseconds from a setting such as "10" (seconds), "10s", "500ms" or "1m".
     *
     * @throws NumberFormatException when the value is not such a setting
     */
    public static long getRefreshRateInMillis(String value) {
        String setting = StringUtils.trim(value).toLowerCase(Locale.ROOT);
        if (setting.endsWith("ms")) {
            return Long.parseLong(setting.substring(0, setting.length() - 2).trim());
        }
        if (setting.endsWith("s")) {
            return Long.parseLong(setting.substring(0, setting.length() - 1).trim()) * 1000L;
        }
        if (setting.endsWith("m")) {
            return Long.parseLong(setting.substring(0, setting.length() - 1).trim()) * 60_000L;
        }
        return Long.parseLong(setting) * 1000L;
    }

    private static String mask(String content, List<String> additionalRegex) {
        String masked = content;
        for (Pattern pattern : SENSITIVE_PATTERNS) {
            Matcher matcher = pattern.matcher(masked);
            masked = matcher.replaceAll(match -> Matcher.quoteReplacement(match.group(1) + MASK));
        }
        if (additionalRegex != null) {
            for (String regex : additionalRegex) {
                if (StringUtils.isBlank(regex)) {
                    continue;
                }
                try {
                    masked = Pattern.compile(regex).matcher(masked).replaceAll(MASK);
                } catch (PatternSyntaxException e) {
                    // an invalid extra pattern masks nothing
                }
            }
        }
        return masked;
    }
}
