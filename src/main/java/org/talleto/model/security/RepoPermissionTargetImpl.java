/*
 * Holds a named target's repository keys and its include and exclude patterns, with Lombok
 * generating the getters, equals, hashCode and toString. The explicit setters copy what they
 * receive and turn null into an empty collection. Later changes to the caller's collections
 * therefore never reach this object.
 */
package org.talleto.model.security;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.security.MutableRepoPermissionTarget;

/**
 * A repository permission target. The patterns default to "**" (everything included, nothing
 * excluded).
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class RepoPermissionTargetImpl implements MutableRepoPermissionTarget {
    private String name;
    private Set<String> repoKeys = new LinkedHashSet<>();
    private List<String> includes = new ArrayList<>(List.of("**"));
    private List<String> excludes = new ArrayList<>();

    public RepoPermissionTargetImpl(String name) {
        this.name = name;
    }

    @Override
    public void setRepoKeys(Set<String> repoKeys) {
        this.repoKeys = repoKeys == null ? new LinkedHashSet<>() : new LinkedHashSet<>(repoKeys);
    }

    public void setIncludes(List<String> includes) {
        // Setting null leaves no includes at all. The pattern string then becomes empty rather
        // than falling back to the default "**".
        this.includes = includes == null ? new ArrayList<>() : new ArrayList<>(includes);
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes == null ? new ArrayList<>() : new ArrayList<>(excludes);
    }

    @Override
    public String getIncludesPattern() {
        return String.join(",", includes);
    }

    @Override
    public String getExcludesPattern() {
        return String.join(",", excludes);
    }
}
