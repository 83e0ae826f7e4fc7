/*
 * Supplies package metadata rules for P2 repositories. Unlike the property-driven providers, name
 * and version are parsed from the file name, split at the first underscore. The consumption-lead
 * check first asks CacheExpiry whether the path is expirable and rejects it if so. The name check
 * follows. CacheExpiry arrives through setter injection after construction, so that check needs
 * the setter to have run. The pkgid type is the repo type's pkgid prefix whatever the properties
 * hold.
 */
package org.talleto.metadata.service.provider;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.cache.expirable.CacheExpiry;
import org.jfrog.client.util.PathUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Metadata provider implementation for P2 repository type
 */

@Component
public class P2MetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.P2;
    private static final String JAR = "jar";
    private static final String JAR_PACK = "jar.pack.gz";
    private static final String JAR_PACK_EXTENSION = "." + JAR_PACK;
    /**
     * Both entries are needed because "x.jar.pack.gz" does not end with "jar".
     */
    private static final Set<String> LEAD_FILE_EXTENSIONS = Set.of(JAR_PACK, JAR);
    private static final String UNDERSCORE = "_";

    private CacheExpiry cacheExpiry;

    P2MetadataProvider() {
        super(type);

        setTypeSpecificMetadataTemplate(new P2TypeSpecificMetadataTemplate());
    }

    @Autowired
    public void setCacheExpiry(CacheExpiry cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
    }

    @Override
    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        // Expirable paths are rejected before any name check.
        if (cacheExpiry.isExpirable(type, repoPath.getRepoKey(), repoPath.getPath())) {
            return false;
        }
        // The suffixes carry no leading dot, so any name ending in "jar", not only ".jar", passes.
        return repoPath.getName().endsWith(JAR_PACK) || repoPath.getName().endsWith(JAR);
    }

    @Override
    protected String getType(@Nonnull Properties properties) {
        // Ignores the properties argument.
        return type.getPkgidPrefix();
    }

    @Data
    static class P2TypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Set<String> getLeadFileExtensions() {
            return LEAD_FILE_EXTENSIONS;
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            return getPackageName(repoPath);
        }

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getPackageVersion(repoPath);
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            // Name and version come from the file name, so no property keys need hiding.
            return Set.of();
        }

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return getPackageName(repoPath);
        }

        /**
         * Extracts package name from the file name.
         *
         * @param path file path
         * @return package name
         */
        private static String getPackageName(RepoPath path) {
            String name = path.getName();
            // "org.demo.core_3.1.0.jar" gives "org.demo.core"; a name with no underscore comes
            // back whole.
            return StringUtils.substringBefore(name, UNDERSCORE);
        }

        /**
         * Extracts package version from the file name.
         *
         * @param path file path
         * @return package version
         */
        private static String getPackageVersion(RepoPath path) {
            String name = path.getName();
            // With no underscore substringAfter returns an empty string, which is then passed on
            // unchanged.
            name = StringUtils.substringAfter(name, UNDERSCORE);
            // The compound extension is removed explicitly: "core_3.1.0.jar.pack.gz" becomes
            // "3.1.0.jar.pack.gz", then "3.1.0".
            if (name.endsWith(JAR_PACK)) {
                return StringUtils.substringBefore(name, JAR_PACK_EXTENSION);
            }
            // Other names, such as "3.1.0.jar", go to PathUtils.stripExtension.
            return PathUtils.stripExtension(name);
        }
    }
}
