package org.talleto.model;

import java.util.Set;

import org.apache.commons.lang3.builder.DiffResult;
import org.jfrog.common.config.diff.DiffFunctions;
import org.talleto.config.ReflectiveConfigDiff;

/**
 * Diff functions of the repository config model. The package type config and the creation and
 * modification times take no part (callers diff the package type config on their own).
 */
public class DiffFunctionsImpl implements DiffFunctions {

    private static final Set<String> EXCLUDED_FIELDS = Set.of("packageTypeConfig", "creation", "modification");

    @Override
    public <T> DiffResult<T> diffFor(Class<T> type, T left, T right) {
        if (!RepoConfig.class.isAssignableFrom(type)) {
            return null;
        }
        return ReflectiveConfigDiff.diff(left, right, EXCLUDED_FIELDS);
    }
}
