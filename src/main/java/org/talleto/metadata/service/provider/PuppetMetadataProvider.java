/*
 * Supplies Puppet package metadata by reading name, version and description from properties, under
 * keys built from the repo type's type string plus ".name", ".version" and ".description". The
 * constructor passes the type to the base provider and installs an inner template. The template's
 * key getters feed its value getters through valueForKey, and the same three keys are listed as
 * excluded user properties. "tar.gz" is reported as the only lead file extension.
 */
package org.talleto.metadata.service.provider;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class PuppetMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Puppet;
    private static final String LEAD_FILE_EXTENSION = "tar.gz";

    /**
     * The template is an inner class, so it is built with this provider as its enclosing instance
     * and reads the static type and extension from it.
     */
    PuppetMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new PuppetTypeSpecificMetadataTemplate());
    }

    @Data
    @NoArgsConstructor
    class PuppetTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        private Set<String> excludedUserProperties = Set.of(
                type.getType() + ".name",
                type.getType() + ".version",
                type.getType() + ".description");

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".version");
        }

        @Override
        public Optional<String> getDescriptionKey() {
            return Optional.of(type.getType() + ".description");
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return ImmutableSet.of(LEAD_FILE_EXTENSION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // getNameKey always returns a key, so orElse(null) is never reached and the result is
            // whatever valueForKey gives for ".name".
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // The package id suffix is the name value itself, read from the same ".name" key that
            // getName uses.
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }
    }
}
