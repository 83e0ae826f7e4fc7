// Stand-in for the outside application-trust client library: the members this program calls.
package com.jfrog.apptrust.v1.packages;

import java.util.Objects;

import lombok.Getter;
import lombok.ToString;

/**
 * Report of a new package version of an application. Empty strings stand for absent values.
 */
@Getter
@ToString
public final class PackageVersionCreatedRequest {
    private final String applicationKey;
    private final String packageType;
    private final String packageName;
    private final String packageVersion;
    private final String branch;
    private final String revision;
    private final String vcsUrl;

    private PackageVersionCreatedRequest(Builder builder) {
        this.applicationKey = builder.applicationKey;
        this.packageType = builder.packageType;
        this.packageName = builder.packageName;
        this.packageVersion = builder.packageVersion;
        this.branch = builder.branch;
        this.revision = builder.revision;
        this.vcsUrl = builder.vcsUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder of the request. Like a protocol message builder, it takes no null value.
     */
    public static final class Builder {
        private String applicationKey = "";
        private String packageType = "";
        private String packageName = "";
        private String packageVersion = "";
        private String branch = "";
        private String revision = "";
        private String vcsUrl = "";

        private Builder() {
        }

        public Builder setApplicationKey(String applicationKey) {
            this.applicationKey = Objects.requireNonNull(applicationKey);
            return this;
        }

        public Builder setPackageType(String packageType) {
            this.packageType = Objects.requireNonNull(packageType);
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = Objects.requireNonNull(packageName);
            return this;
        }

        public Builder setPackageVersion(String packageVersion) {
            this.packageVersion = Objects.requireNonNull(packageVersion);
            return this;
        }

        public Builder setBranch(String branch) {
            this.branch = Objects.requireNonNull(branch);
            return this;
        }

        public Builder setRevision(String revision) {
            this.revision = Objects.requireNonNull(revision);
            return this;
        }

        public Builder setVcsUrl(String vcsUrl) {
            this.vcsUrl = Objects.requireNonNull(vcsUrl);
            return this;
        }

        public PackageVersionCreatedRequest build() {
            return new PackageVersionCreatedRequest(this);
        }
    }
}
