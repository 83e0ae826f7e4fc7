/*
 * Orders repository configs for autocomplete: shorter keys come first. Among keys of equal length,
 * keys starting with the pattern come ahead of the rest, then natural string order breaks ties.
 * With a blank pattern, equal lengths fall straight to string order. Example with pattern "lib":
 * "lib" (length 3) precedes "libs" and "apps", and "libs" precedes "apps" because only "libs"
 * starts with the pattern.
 */
package org.talleto.repo.service;

import java.util.Comparator;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.model.RepoConfig;

@AllArgsConstructor
public class RepoKeyAutoCompleteComparator implements Comparator<RepoConfig> {

    private String patternStr;

    @Override
    public int compare(RepoConfig o1, RepoConfig o2) {
        String repoKey1 = o1.getKey();
        String repoKey2 = o2.getKey();

        int lengthComparison = compareByLength(repoKey1, repoKey2);
        if (lengthComparison != 0) {
            return lengthComparison;
        }
        return compareByPatternAndLexicographically(repoKey1, repoKey2);
    }

    private int compareByLength(String repoKey1, String repoKey2) {
        return Integer.compare(repoKey1.length(), repoKey2.length());
    }

    private int compareByPatternAndLexicographically(String repoKey1, String repoKey2) {
        // A null pattern counts as blank here, so startsWith is never called with null.
        if (StringUtils.isBlank(patternStr)) {
            return repoKey1.compareTo(repoKey2);
        }
        boolean startsWithPattern1 = repoKey1.startsWith(patternStr);
        boolean startsWithPattern2 = repoKey2.startsWith(patternStr);

        // If both start with pattern or neither starts with pattern, compare lexicographically
        if (startsWithPattern1 && startsWithPattern2) {
            return repoKey1.compareTo(repoKey2);
        } else if (!startsWithPattern1 && !startsWithPattern2) {
            return repoKey1.compareTo(repoKey2);
        }

        // One starts with pattern, the other doesn't
        return startsWithPattern1 ? -1 : 1;
    }
}
