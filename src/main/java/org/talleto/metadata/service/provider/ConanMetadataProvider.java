/*
 * Supplies Conan-specific metadata rules as a Spring component. Lead and consumption-lead
 * artifacts are chosen by exact file name rather than by extension. The version files query is
 * delegated to the base's sibling query for the lead artifact. The inner template reads name and
 * version from "conan.package.*" properties. Both the name and the pkgid suffix go through
 * getConanPackageName, so a vendor, when present, appears in both.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class ConanMetadataProvider extends AbstractMetadataProvider {

	private static final RepoType type = RepoType.Conan;
	private static final String LEAD_FILE_EXTENSION = "py";

	ConanMetadataProvider() {
		super(type);

		setTypeSpecificMetadataTemplate(new ConanTypeSpecificMetadataTemplate());
	}

	@Override
	public boolean isLeadArtifact(RepoPath repoPath) {
		// Exact and case-sensitive, so a .py file with any other name is not a lead artifact, even
		// though the template still reports "py" as the lead extension.
		return repoPath.getName().equals("conanfile.py");
	}

	@Override
	public boolean isPackageConsumptionLead(RepoPath repoPath) {
		// Marks the packaged binary archive as the lead for consumption, kept separate from the
		// recipe lead above.
		return repoPath.getName().equals("conan_package.tgz");
	}

	@Override
	public Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {
		// The files that belong to a version are taken to be the siblings of conanfile.py, as
		// built by getLeadArtifactSiblingsQuery.
		return getLeadArtifactSiblingsQuery(leadArtifactRepoPath);
	}

	@Data
	class ConanTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

		/**
		 * Shared prefix of every Conan property key used below.
		 */
		private static final String CONAN = "conan.package";
		private static final String VENDOR_SUFFIX = ".vendor";

		@Override
		public Optional<String> getNameKey() {
			return Optional.of(CONAN + ".name");
		}

		@Override
		public Optional<String> getVersionKey() {
			return Optional.of(CONAN + ".version");
		}

		/**
		 * Only name and version are listed; the vendor key read in getConanPackageName is not.
		 */
		private Set<String> excludedUserProperties = Set.of(
				CONAN + ".name",
				CONAN + ".version");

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
			return getNameKey().map(nameKey -> getConanPackageName(properties, nameKey)).orElse(null);
		}

		@Override
		@Nullable
		public String getVersion(RepoPath repoPath, Properties properties) {
			return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
		}

		@Override
		@Nullable
		public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
			// Same value as getName, so the vendor prefix also carries into the pkgid suffix.
			return getNameKey().map(nameKey -> getConanPackageName(properties, nameKey)).orElse(null);
		}

		// Prefixes the package name with the vendor, when one is set
		private String getConanPackageName(Properties properties, String nameKey) {
			String packageName = valueForKey(properties, nameKey);
			String vendorName = valueForKey(properties, CONAN + VENDOR_SUFFIX);
			// For example, name "zlib" with vendor "acme" gives "acme:zlib". A null, empty or
			// whitespace-only vendor leaves "zlib" unchanged. If the name is null and a vendor is
			// set, Java string concatenation gives "acme:null".
			if (StringUtils.isNotBlank(vendorName)) {
				packageName = vendorName + ":" + packageName;
			}
			return packageName;
		}
	}
}
