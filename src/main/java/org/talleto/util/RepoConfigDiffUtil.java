/*
 * Computes the attribute-level differences between two repo configs of the same class. A masked
 * diff from SensitiveDiffUtil is merged with a key-by-key diff of the package type config maps,
 * then sorted by attribute name and returned as an unmodifiable copy.
 */
package org.talleto.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.talleto.model.DiffFunctionsImpl;
import org.talleto.model.RepoConfig;
import org.talleto.sensitive.fields.SensitiveDiffUtil;
import org.jfrog.common.config.diff.DiffFunctions;

@UtilityClass
public class RepoConfigDiffUtil {
    private static final DiffFunctions DIFF_FUNCTIONS = new DiffFunctionsImpl();
    private static final String PACKAGE_TYPE_CONFIG_PATH = "packageTypeConfig";

    public static List<DiffEntry> maskedDiff(RepoConfig oldConfig, RepoConfig newConfig) {
        // Null or differently classed configs give an empty list rather than a partial diff; the
        // classes must match exactly, so a subclass and its parent never compare.
        if (oldConfig == null || newConfig == null || oldConfig.getClass() != newConfig.getClass()) {
            return List.of();
        }
        List<DiffEntry> diffs = new ArrayList<>(SensitiveDiffUtil.maskedDiff(DIFF_FUNCTIONS, oldConfig, newConfig));
        appendPackageTypeConfigDiff(diffs, oldConfig, newConfig);
        // Sorting after the append interleaves the package type entries with the masked ones by
        // name.
        diffs.sort(Comparator.comparing(DiffEntry::getAttributeName));
        return List.copyOf(diffs);
    }

    private static void appendPackageTypeConfigDiff(List<DiffEntry> diffs, RepoConfig oldConfig,
        RepoConfig newConfig) {

        diffs.addAll(diffPackageTypeConfigMaps(oldConfig.getPackageTypeConfig(), newConfig.getPackageTypeConfig()));
    }

    /**
     * Compares two maps of String -> String and returns a list of DiffEntry objects representing the differences.
     */
    private static List<DiffEntry> diffPackageTypeConfigMaps(Map<String, String> oldMap, Map<String, String> newMap) {
        Map<String, String> oldEntries = nullToEmptyMap(oldMap);
        Map<String, String> newEntries = nullToEmptyMap(newMap);
        Set<String> allKeys = new HashSet<>(oldEntries.keySet());
        allKeys.addAll(newEntries.keySet());
        List<DiffEntry> entries = new ArrayList<>();
        for (String key : allKeys) {
            boolean inOld = oldEntries.containsKey(key);
            boolean inNew = newEntries.containsKey(key);
            String oldVal = inOld ? oldEntries.get(key) : null;
            String newVal = inNew ? newEntries.get(key) : null;
            // Presence is compared as well as value, so a key mapped to null in one map and absent
            // in the other still counts as a change, with both sides reported as null.
            if (inOld == inNew && Objects.equals(oldVal, newVal)) {
                continue;
            }
            // For example, key "a" going from "1" to "2" gives the entry "packageTypeConfig»a"
            // with old "1" and new "2".
            entries.add(new DiffEntry(PACKAGE_TYPE_CONFIG_PATH + "»" + key, oldVal, newVal));
        }
        return entries;
    }

    private static Map<String, String> nullToEmptyMap(Map<String, String> map) {
        return map != null ? map : Collections.emptyMap();
    }
}
