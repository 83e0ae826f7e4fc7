package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * MetadataProvider for Terraform.
 *
 */

@Component
public class TerraformMetadataProvider extends AbstractMetadataProvider {

    /**
     * Repo type shared by the base class and the fallback package type in getType.
     */
    private static final RepoType type = RepoType.Terraform;

    private static final String LEAD_FILE_EXTENSION = "zip";
    private static final String TERRAFORM = "terraform";
    private static final String TYPE_SUFFIX = ".type";
    private static final String TYPE_MODULE = "module";
    private static final String TYPE_PROVIDER = "provider";

    /**
     * Super constructor.
     */
    TerraformMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new TerraformTypeSpecificMetadataTemplate());
    }

    /**
     * Returns the package type of the artifact, distinguishing Terraform modules from providers.
     *
     * @param properties The metadata (properties) or the artifact for which package type is to be computed
     */
    @Override
    protected String getType(@Nonnull Properties properties) {
        // The type property key is "terraform.type". Matching ignores case, so "Module" and
        // "MODULE" both select the module package type.
        String terraformType = valueForKey(properties, TERRAFORM + TYPE_SUFFIX);
        if (TYPE_MODULE.equalsIgnoreCase(terraformType)) {
            return "terraformmodule";
        } else if (TYPE_PROVIDER.equalsIgnoreCase(terraformType)) {
            return "terraformprovider";
        }
        // A missing or unrecognised terraform.type falls back to the repo type's pkgid prefix.
        return type.getPkgidPrefix();
    }

    /**
     * Terraform type specific metadata template implementation.
     *
     */
    @Data
    class TerraformTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        private static final String PATH_SEPARATOR = "/";
        private static final String PROVIDER_SUFFIX = ".provider";
        private static final String FLAVOR_SUFFIX = ".flavor";
        private static final String NAMESPACE_SUFFIX = ".namespace";

        /**
         * The name and version keys feed getName and getVersion, so they are listed as excluded
         * user properties.
         */
        private Set<String> excludedUserProperties = Set.of("terraform.name", "terraform.version");

        @Override
        public Optional<String> getNameKey() {
            return Optional.of("terraform.name");
        }

        @Override
        public Optional<String> getArchitectureKey() {
            // The flavor property serves as the architecture key.
            return Optional.of(TERRAFORM + FLAVOR_SUFFIX);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of("terraform.version");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        /**
         * Terraform package name retrieval.
         * @param properties Properties of the artifact for which the name is to be retrieved
         * @return {@link String} representing terraform name as the name
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Modules are named "namespace/module/provider" (for example "ns/vpc/aws") and
            // providers "namespace/name" (for example "ns/aws"). Any other terraform.type leaves
            // the name null.
            return getNameKey().map(nameKey -> {
                String name = null;
                String artifactType = valueForKey(properties, TERRAFORM + TYPE_SUFFIX);
                String namespace = valueForKey(properties, TERRAFORM + NAMESPACE_SUFFIX);

                if(TYPE_MODULE.equalsIgnoreCase(artifactType)) {
                    String module = valueForKey(properties, nameKey);
                    String provider = valueForKey(properties, TERRAFORM + PROVIDER_SUFFIX);

                    name = String.join(PATH_SEPARATOR, namespace, module, provider);
                } else if(TYPE_PROVIDER.equalsIgnoreCase(artifactType)) {
                    name =  String.join(PATH_SEPARATOR, namespace, valueForKey(properties, nameKey));
                }
                return name;
            }).orElse(null);
        }

        /**
         * To retrieve terraform version as a package version from properties.
         * @param repoPath the repoPath of the artifact whose version is to be retrieved
         * @param properties Properties of the artifact for which the version is to be retrieved
         */

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        /**
         * Suffix component of the package id name element.
         * @param repoPath the repoPath of the the artifact whose pkgid is to be retrieved
         * @param properties The metadata (properties) or the artifact for which the package ID is to be computed
         */
        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // The suffix is the full joined name. Modules with the same module name but a
            // different namespace or provider therefore get distinct package ids.
            return getName(properties, repoPath);
        }
    }
}
