/*
 * Supplies Composer-specific metadata rules as a Spring component. Each property key is built from
 * the repo type's getType() string plus ".name", ".version" or ".description". The inner template
 * reads name and version through those keys and also returns the name as the pkgid suffix. It
 * accepts six archive extensions as lead files.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class ComposerMetadataProvider extends AbstractMetadataProvider {

	/**
	 * Static so that both the constructor and the inner template's key builders use the same repo
	 * type.
	 */
	private static final RepoType type = RepoType.Composer;

	/**
	 * Any one of these archive extensions marks a Composer lead file.
	 */
	private static final Set<String> LEAD_FILE_EXTENSIONS = Set.of("zip", "gz", "tar", "rar", "phar", "xz");

	ComposerMetadataProvider() {
		super(type);

		setTypeSpecificMetadataTemplate(new ComposerTypeSpecificMetadataTemplate());
	}

	@Data
	class ComposerTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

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

		/**
		 * Built again for each template instance from the same expressions as the three key
		 * getters; the two must match.
		 */
		private Set<String> excludedUserProperties = Set.of(
				type.getType() + ".name",
				type.getType() + ".version",
				type.getType() + ".description");

		@Override
		public Set<String> getExcludedUserProperties() {
			return excludedUserProperties;
		}

		@Override
		public Set<String> getLeadFileExtensions() {
			return LEAD_FILE_EXTENSIONS;
		}

		@Override
		public String getName(Properties properties, RepoPath repoPath) {
			// The name key is always present, so the result is whatever valueForKey returns for
			// the type-prefixed name key.
			return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
		}

		@Override
		@Nullable
		public String getVersion(RepoPath repoPath, Properties properties) {
			return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
		}

		@Override
		@Nullable
		public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
			// The pkgid suffix is the package name, read through the same key that getName uses.
			return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
		}
	}
}
