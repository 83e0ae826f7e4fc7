// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

import com.google.common.collect.SetMultimap;
import org.talleto.common.repo.PackageType;

/**
 * An item of a repository as the package handler sees it: location, checksums, times, size and
 * properties. Built only through {@link #builder()}.
 */
public class PackageArtifact {
    private final long id;
    private final String repoKey;
    private final String path;
    private final String name;
    private final boolean file;
    private final long created;
    private final long lastUpdated;
    private final long lastModified;
    private final String createdBy;
    private final String modifiedBy;
    private final String md5;
    private final String sha1;
    private final String sha2;
    private final long length;
    private final long downloadCount;
    private final SetMultimap<String, String> properties;
    private final SetMultimap<String, String> originalProperties;
    private final PackageType packageType;

    private PackageArtifact(PackageArtifactBuilder builder) {
        this.id = builder.id;
        this.repoKey = builder.repoKey;
        this.path = builder.path;
        this.name = builder.name;
        this.file = builder.file;
        this.created = builder.created;
        this.lastUpdated = builder.lastUpdated;
        this.lastModified = builder.lastModified;
        this.createdBy = builder.createdBy;
        this.modifiedBy = builder.modifiedBy;
        this.md5 = builder.md5;
        this.sha1 = builder.sha1;
        this.sha2 = builder.sha2;
        this.length = builder.length;
        this.downloadCount = builder.downloadCount;
        this.properties = builder.properties;
        this.originalProperties = builder.originalProperties;
        this.packageType = builder.packageType;
    }

    public static PackageArtifactBuilder builder() {
        return new PackageArtifactBuilder();
    }

    public long getId() {
        return id;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }

    public long getCreated() {
        return created;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha2() {
        return sha2;
    }

    public long getLength() {
        return length;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public SetMultimap<String, String> getProperties() {
        return properties;
    }

    public SetMultimap<String, String> getOriginalProperties() {
        return originalProperties;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    @Override
    public String toString() {
        return "PackageArtifact{" + repoKey + "/" + path + "}";
    }

    public static class PackageArtifactBuilder {
        private long id;
        private String repoKey;
        private String path;
        private String name;
        private boolean file;
        private long created;
        private long lastUpdated;
        private long lastModified;
        private String createdBy;
        private String modifiedBy;
        private String md5;
        private String sha1;
        private String sha2;
        private long length;
        private long downloadCount;
        private SetMultimap<String, String> properties;
        private SetMultimap<String, String> originalProperties;
        private PackageType packageType;

        PackageArtifactBuilder() {
        }

        public PackageArtifactBuilder id(long id) {
            this.id = id;
            return this;
        }

        public PackageArtifactBuilder repoKey(String repoKey) {
            this.repoKey = repoKey;
            return this;
        }

        public PackageArtifactBuilder path(String path) {
            this.path = path;
            return this;
        }

        public PackageArtifactBuilder name(String name) {
            this.name = name;
            return this;
        }

        public PackageArtifactBuilder file(boolean file) {
            this.file = file;
            return this;
        }

        public PackageArtifactBuilder created(long created) {
            this.created = created;
            return this;
        }

        public PackageArtifactBuilder lastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public PackageArtifactBuilder lastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public PackageArtifactBuilder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public PackageArtifactBuilder modifiedBy(String modifiedBy) {
            this.modifiedBy = modifiedBy;
            return this;
        }

        public PackageArtifactBuilder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public PackageArtifactBuilder sha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public PackageArtifactBuilder sha2(String sha2) {
            this.sha2 = sha2;
            return this;
        }

        public PackageArtifactBuilder length(long length) {
            this.length = length;
            return this;
        }

        public PackageArtifactBuilder downloadCount(long downloadCount) {
            this.downloadCount = downloadCount;
            return this;
        }

        public PackageArtifactBuilder properties(SetMultimap<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public PackageArtifactBuilder originalProperties(SetMultimap<String, String> originalProperties) {
            this.originalProperties = originalProperties;
            return this;
        }

        public PackageArtifactBuilder packageType(PackageType packageType) {
            this.packageType = packageType;
            return this;
        }

        public PackageArtifact build() {
            return new PackageArtifact(this);
        }
    }
}
