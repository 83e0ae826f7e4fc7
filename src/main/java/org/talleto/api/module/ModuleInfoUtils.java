package org.talleto.api.module;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoLayout;

/**
 * Reads module coordinates out of repository paths with a layout, and writes them back into paths.
 * <p>
 * A layout pattern is a path with tokens in brackets and optional parts in parentheses, e.g.
 * {@code [orgPath]/[module]/[baseRev](-[folderItegRev])/[module]-[baseRev](-[fileItegRev])(-[classifier]).[ext]}.
 * Known tokens: [org] (dots), [orgPath] (slashes), [module], [baseRev], [folderItegRev],
 * [fileItegRev], [classifier], [ext], [type]; a custom token is written [name&lt;regex&gt;].
 */
public final class ModuleInfoUtils {

    private static final Pattern TOKEN = Pattern.compile("\\[([^\\]<]+)(?:<([^>]*)>)?\\]");

    private ModuleInfoUtils() {
    }

    /**
     * @return the module of an artifact path; an invalid (empty) module when the path does not fit
     */
    public static ModuleInfo moduleInfoFromArtifactPath(String path, RepoLayout layout) {
        return moduleInfoFromPath(path, layout, layout.getArtifactPathPattern());
    }

    /**
     * @return the module of a descriptor path (e.g. a pom or ivy file); the artifact pattern is
     * used when the layout has no distinct descriptor pattern
     */
    public static ModuleInfo moduleInfoFromDescriptorPath(String path, RepoLayout layout) {
        String pattern = layout.isDistinctiveDescriptorPathPattern() && StringUtils.isNotBlank(layout.getDescriptorPathPattern())
                ? layout.getDescriptorPathPattern() : layout.getArtifactPathPattern();
        return moduleInfoFromPath(path, layout, pattern);
    }

    /**
     * @return the path of the module's version folder: the artifact pattern up to its last '/', with
     * the module's values put in (optional parts whose tokens have no value are left out)
     */
    public static String constructBaseItemPath(ModuleInfo moduleInfo, RepoLayout layout) {
        String pattern = StringUtils.defaultString(layout.getArtifactPathPattern());
        int lastSlash = pattern.lastIndexOf('/');
        String folderPattern = lastSlash >= 0 ? pattern.substring(0, lastSlash) : "";
        return fill(folderPattern, values(moduleInfo));
    }

    private static ModuleInfo moduleInfoFromPath(String path, RepoLayout layout, @Nullable String pattern) {
        if (path == null || StringUtils.isBlank(pattern)) {
            return empty();
        }
        Map<String, String> groupToToken = new LinkedHashMap<>();
        Pattern regex;
        try {
            regex = Pattern.compile(toRegex(pattern, layout, groupToToken));
        } catch (PatternSyntaxException e) {
            return empty();
        }
        Matcher matcher = regex.matcher(StringUtils.strip(path, "/"));
        if (!matcher.matches()) {
            return empty();
        }
        Map<String, String> values = new HashMap<>();
        StringBuilder custom = new StringBuilder();
        groupToToken.forEach((group, token) -> {
            String value = matcher.group(group);
            if (value == null) {
                return;
            }
            switch (token) {
                case "orgPath" -> values.put("org", value.replace('/', '.'));
                case "org", "module", "baseRev", "folderItegRev", "fileItegRev", "classifier", "ext", "type" ->
                        values.put(token, value);
                default -> custom.append(custom.isEmpty() ? "" : ";").append(token).append('=').append(value);
            }
        });
        return new ModuleInfo(values.get("org"), values.get("module"), values.get("baseRev"),
                values.get("folderItegRev"), values.get("fileItegRev"), values.get("classifier"), values.get("ext"),
                values.get("type"), custom.isEmpty() ? null : custom.toString());
    }

    private static ModuleInfo empty() {
        return new ModuleInfo(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Turns a layout pattern into a regular expression with one named group per token; a token
     * that appears again must match the same text (back reference).
     */
    private static String toRegex(String pattern, RepoLayout layout, Map<String, String> groupToToken) {
        Map<String, String> tokenToGroup = new HashMap<>();
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '[') {
                Matcher token = TOKEN.matcher(pattern);
                if (token.find(i) && token.start() == i) {
                    flush(regex, literal);
                    String name = token.group(1);
                    String group = tokenToGroup.get(name);
                    if (group != null) {
                        regex.append("\\k<").append(group).append('>');
                    } else {
                        group = "t" + tokenToGroup.size();
                        tokenToGroup.put(name, group);
                        groupToToken.put(group, name);
                        regex.append("(?<").append(group).append('>').append(tokenRegex(name, token.group(2), layout)).append(')');
                    }
                    i = token.end();
                    continue;
                }
            }
            if (c == '(') {
                flush(regex, literal);
                regex.append("(?:");
            } else if (c == ')') {
                flush(regex, literal);
                regex.append(")?");
            } else {
                literal.append(c);
            }
            i++;
        }
        flush(regex, literal);
        return regex.toString();
    }

    private static void flush(StringBuilder regex, StringBuilder literal) {
        if (!literal.isEmpty()) {
            regex.append(Pattern.quote(literal.toString()));
            literal.setLength(0);
        }
    }

    private static String tokenRegex(String name, @Nullable String customRegex, RepoLayout layout) {
        if (customRegex != null) {
            return customRegex;
        }
        return switch (name) {
            case "orgPath" -> ".+?";
            case "folderItegRev" -> StringUtils.defaultIfBlank(layout.getFolderIntegrationRevisionRegExp(), "[^/]+?");
            case "fileItegRev" -> StringUtils.defaultIfBlank(layout.getFileIntegrationRevisionRegExp(), "[^/]+?");
            case "ext" -> "[^/]+";
            default -> "[^/]+?";
        };
    }

    private static Map<String, String> values(ModuleInfo moduleInfo) {
        Map<String, String> values = new HashMap<>();
        putIfNotBlank(values, "org", moduleInfo.getOrganization());
        putIfNotBlank(values, "orgPath", moduleInfo.getOrganization() == null ? null
                : moduleInfo.getOrganization().replace('.', '/'));
        putIfNotBlank(values, "module", moduleInfo.getModule());
        putIfNotBlank(values, "baseRev", moduleInfo.getBaseRevision());
        putIfNotBlank(values, "folderItegRev", moduleInfo.getFolderIntegrationRevision());
        putIfNotBlank(values, "fileItegRev", moduleInfo.getFileIntegrationRevision());
        putIfNotBlank(values, "classifier", moduleInfo.getClassifier());
        putIfNotBlank(values, "ext", moduleInfo.getExt());
        putIfNotBlank(values, "type", moduleInfo.getType());
        return values;
    }

    private static void putIfNotBlank(Map<String, String> values, String token, String value) {
        if (StringUtils.isNotBlank(value)) {
            values.put(token, value);
        }
    }

    /**
     * Puts the values into the pattern; an optional part is kept only when all its tokens have
     * values, and a required token without a value is left empty.
     */
    private static String fill(String pattern, Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '(') {
                int end = closingParenthesis(pattern, i);
                String part = pattern.substring(i + 1, end);
                if (allTokensHaveValues(part, values)) {
                    out.append(fill(part, values));
                }
                i = end + 1;
                continue;
            }
            if (c == '[') {
                Matcher token = TOKEN.matcher(pattern);
                if (token.find(i) && token.start() == i) {
                    out.append(StringUtils.defaultString(values.get(token.group(1))));
                    i = token.end();
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static int closingParenthesis(String pattern, int open) {
        int depth = 0;
        for (int i = open; i < pattern.length(); i++) {
            if (pattern.charAt(i) == '(') {
                depth++;
            } else if (pattern.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return pattern.length() - 1;
    }

    private static boolean allTokensHaveValues(String part, Map<String, String> values) {
        Matcher token = TOKEN.matcher(part);
        while (token.find()) {
            if (!values.containsKey(token.group(1))) {
                return false;
            }
        }
        return true;
    }
}
