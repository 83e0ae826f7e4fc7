/*
 * Judges a repository file by the lowercased text after the last dot of its name. getMimeType
 * looks that extension up in a fixed table first, then asks the JDK file name map, and otherwise
 * falls back to octet-stream. isJarVariant checks the same extension against a set of Java archive
 * kinds.
 */
package org.talleto.mime;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Content types and kinds of repository files, judged by their names.
 */
public final class NamingUtils {

    private static final MimeType DEFAULT = new MimeType("application/octet-stream");

    /**
     * Compared with the lowercased extension, so "App.WAR" counts as a jar variant.
     */
    private static final Set<String> JAR_VARIANTS = Set.of("jar", "war", "ear", "sar", "har", "rar", "aar", "hpi", "jpi", "nbm");

    /**
     * Looked up before the JDK map, so these entries win over it; keys are lowercase because
     * extension() lowercases.
     */
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("jar", "application/java-archive"),
            Map.entry("war", "application/java-archive"),
            Map.entry("ear", "application/java-archive"),
            Map.entry("pom", "application/x-maven-pom+xml"),
            Map.entry("xml", "application/xml"),
            Map.entry("json", "application/json"),
            Map.entry("zip", "application/zip"),
            Map.entry("gz", "application/x-gzip"),
            Map.entry("tgz", "application/x-gzip"),
            Map.entry("tar", "application/x-tar"),
            Map.entry("md5", "application/x-checksum"),
            Map.entry("sha1", "application/x-checksum"),
            Map.entry("sha256", "application/x-checksum"),
            Map.entry("asc", "application/pgp-signature"),
            Map.entry("txt", "text/plain"),
            Map.entry("html", "text/html"),
            Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"),
            Map.entry("yaml", "application/x-yaml"),
            Map.entry("yml", "application/x-yaml"));

    private NamingUtils() {
    }

    /**
     * @return the content type of the path's file name; unknown names are octet streams
     */
    public static MimeType getMimeType(String path) {
        if (StringUtils.isBlank(path)) {
            return DEFAULT;
        }
        // The leading "/" makes a bare name come back whole: "a.jar" gives "a.jar", "lib/a.jar"
        // gives "a.jar".
        String name = StringUtils.substringAfterLast("/" + path, "/");
        // Only the last dot counts: "x.tar.gz" gives "gz", so the file maps to application/x-gzip.
        // A name without a dot gives "", which no table entry matches.
        String ext = extension(name);
        String known = KNOWN.get(ext);
        if (known != null) {
            return new MimeType(known);
        }
        // The JDK map may return null for names it does not know; those fall back to DEFAULT.
        String guessed = URLConnection.getFileNameMap().getContentTypeFor(name);
        return guessed != null ? new MimeType(guessed) : DEFAULT;
    }

    /**
     * @return true for Java archives: jar, war, ear and their relatives
     */
    public static boolean isJarVariant(String path) {
        return path != null && JAR_VARIANTS.contains(extension(path));
    }

    private static String extension(String name) {
        String ext = StringUtils.substringAfterLast(name, ".");
        return ext == null ? "" : ext.toLowerCase(Locale.ROOT);
    }
}
