/*
 * Supplies Cargo-specific metadata rules as a Spring component. The constructor hands the repo
 * type to the shared base and installs an inner template. The template builds its name, version
 * and description keys from the "crate" prefix, reads name and version from an artifact's
 * Properties through those keys, and reports "crate" as the only lead file extension.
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
public class CargoMetadataProvider extends AbstractMetadataProvider {

	/**
	 * One string serves as both the lead file extension and the property key prefix, so changing
	 * it changes both.
	 */
	private static final String LEAD_FILE_EXTENSION = "crate";

	CargoMetadataProvider() {
		super(RepoType.Cargo);

		setTypeSpecificMetadataTemplate(new CargoTypeSpecificMetadataTemplate());
	}

	@Data
	class CargoTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

		/**
		 * This makes the keys "crate.name", "crate.version" and "crate.description".
		 */
		private static final String PROPERTY_PREFIX = LEAD_FILE_EXTENSION;

		@Override
		public Optional<String> getNameKey() {
			return Optional.of(PROPERTY_PREFIX + ".name");
		}

		@Override
		public Optional<String> getVersionKey() {
			return Optional.of(PROPERTY_PREFIX + ".version");
		}

		@Override
		public Optional<String> getDescriptionKey() {
			return Optional.of(PROPERTY_PREFIX + ".description");
		}

		/**
		 * Holds the same three keys that the key getters return, so if any getter changes, this
		 * set has to change with it.
		 */
		private Set<String> excludedUserProperties = Set.of(
				PROPERTY_PREFIX + ".name",
				PROPERTY_PREFIX + ".version",
				PROPERTY_PREFIX + ".description");

		@Override
		public Set<String> getExcludedUserProperties() {
			return excludedUserProperties;
		}

		@Override
		public Set<String> getLeadFileExtensions() {
			return Set.of(LEAD_FILE_EXTENSION);
		}

		@Override
		public String getName(Properties properties, RepoPath repoPath) {
			// getNameKey always returns a present Optional here, so the orElse(null) branch is
			// never taken.
			return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
		}

		@Override
		@Nullable
		public String getVersion(RepoPath repoPath, Properties properties) {
			// Takes its parameters in the order (repoPath, properties), the reverse of getName.
			return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
		}
	}
}
