/*
 * Holds one build item's identifiers, checksums, repository path, internal-dependency flag and
 * scopes, and is created only through Builder. The builder collects values through chained
 * setters, build() rejects a blank id, base id or module id, and the private constructor copies
 * every builder field across. Equality and hashing cover all nine fields.
 */
package org.talleto.build.addon.diff;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.RepoPath;

public class BuildItemDiff {
    private String id;
    private String baseId;
    private String moduleId;
    private String type;
    private String sha1;
    private String md5;
    private RepoPath repoPath;
    private boolean internalDependency;
    private Set<String> scopes;

    public String getId() {
        return id;
    }

    public String getBaseId() {
        return baseId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getType() {
        return type;
    }

    public String getSha1() {
        return sha1;
    }

    public String getMd5() {
        return md5;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public boolean isInternalDependency() {
        return internalDependency;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Private, so each instance has passed the checks in Builder.build; the scopes set is kept as
     * the same reference the builder received.
     */
    private BuildItemDiff(Builder builder) {
        id = builder.id;
        baseId = builder.baseId;
        type = builder.type;
        sha1 = builder.sha1;
        md5 = builder.md5;
        moduleId = builder.moduleId;
        repoPath = builder.repoPath;
        internalDependency = builder.internalDependency;
        scopes = builder.scopes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a
        // BuildItemDiff.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BuildItemDiff that = (BuildItemDiff) o;
        // Objects.equals lets null fields match each other, and scopes compare by Set contents,
        // not order.
        return internalDependency == that.internalDependency &&
                Objects.equals(id, that.id) &&
                Objects.equals(baseId, that.baseId) &&
                Objects.equals(moduleId, that.moduleId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(sha1, that.sha1) &&
                Objects.equals(md5, that.md5) &&
                Objects.equals(repoPath, that.repoPath) &&
                Objects.equals(scopes, that.scopes);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal diffs produce equal hash codes.
        return Objects.hash(id, baseId, moduleId, type, sha1, md5, repoPath, internalDependency, scopes);
    }

    public static class Builder {
        private String id;
        private String baseId;
        private String moduleId;
        private String type;
        private String sha1;
        private String md5;
        private RepoPath repoPath;
        private boolean internalDependency;
        private Set<String> scopes;

        /**
         * The id and module id are stored as given, while fullId is cut down to baseId; for
         * example 'org.acme:core:1.0' becomes 'org.acme:core', and a fullId with no ':' is kept
         * whole.
         */
        public Builder(String id, String fullId, String moduleId) {
            this.id = id;
            this.baseId = StringUtils.substringBeforeLast(fullId, ":"); // drop the last ':'-separated part
            this.moduleId = moduleId;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder sha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder repoPath(RepoPath repoPath) {
            this.repoPath = repoPath;
            return this;
        }

        public Builder internalDependency(boolean internalDependency) {
            this.internalDependency = internalDependency;
            return this;
        }

        public Builder scopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * Validation happens here rather than in the setters, so the order of chained calls does
         * not matter; optional fields like type, checksums and scopes may stay null.
         */
        public BuildItemDiff build() {
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("Please provide an id.");
            }

            // A null fullId yields a null baseId and a fullId such as ':1.0' yields an empty one,
            // so both fail here.
            if (StringUtils.isBlank(this.baseId)) {
                throw new IllegalArgumentException("Please provide full id.");
            }
            if (StringUtils.isBlank(moduleId)) {
                throw new IllegalArgumentException("Please provide module id.");
            }

            return new BuildItemDiff(this);
        }
    }
}
