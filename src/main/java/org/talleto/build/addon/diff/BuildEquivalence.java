/*
 * Treats two build item diffs as equivalent when MD5, SHA-1 and scope set match; ids, module, type
 * and repository path play no part.
 */
package org.talleto.build.addon.diff;

import com.google.common.base.Equivalence;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BuildEquivalence extends Equivalence<BuildItemDiff> {
    @Override
    protected boolean doEquivalent(BuildItemDiff a, BuildItemDiff b) {
        return StringUtils.equals(a.getMd5(), b.getMd5()) &&
                StringUtils.equals(a.getSha1(), b.getSha1()) && isScopeEquals(a.getScopes(), b.getScopes());
    }

    @Override
    protected int doHash(BuildItemDiff artifactDiff) {
        return artifactDiff.hashCode();
    }

    private boolean isScopeEquals(Set<String> scope1, Set<String> scope2){
        if(scope1 == null && scope2 == null){
            return true;
        }
        if(scope1 == null || scope2 == null){
            return false;
        }
        // Copying both into HashSets compares by contents alone, so {compile, test} matches {test,
        // compile} whatever Set class each side uses.
        return new HashSet<>(scope1).equals(new HashSet<>(scope2));
    }
}
