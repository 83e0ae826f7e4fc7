/*
 * Decides whether a path is a Maven-style lead artifact, given a set of allowed extensions. It
 * first tests the tar-family compound extension, then the plain extension. A plain-extension match
 * counts only when the path does not contain "-build.pom". It is not a Spring component; callers
 * construct it with a repo type.
 */
package org.talleto.metadata.service.provider;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.jfrog.client.util.PathUtils;

public class GAVCMetadataProvider extends AbstractMetadataProvider {

	public static final String BUILD_POM = "-build.pom";

	public GAVCMetadataProvider(RepoType type) {
		super(type);
	}

	@Override
	public boolean isLeadArtifact(RepoPath repoPath) {
		return isMavenLeadArtifact(repoPath, getLeadArtifactExtensions());
	}

	public boolean isMavenLeadArtifact(RepoPath repoPath, Set<String> getLeadArtifactExtensions) {
		String extension = PathUtils.getExtension(repoPath.getPath());
		String tarExtension = PathUtils.getTarFamilyExtension(repoPath.getPath());

		// The tar-family check runs first; if its extension is blank or not in the set, the
		// plain-extension test decides.
		return (StringUtils.isNotBlank(tarExtension) && getLeadArtifactExtensions.contains(tarExtension))
				|| isPomLeadExtension(repoPath, extension, getLeadArtifactExtensions);
	}

	public boolean isPomLeadExtension(RepoPath repoPath, String extension, Set<String> getLeadArtifactExtensions) {
		// The check searches the whole path, directories included. A path like "x-1.0-build.pom"
		// is rejected even when its extension is in the set.
		return StringUtils.isNotBlank(extension) && getLeadArtifactExtensions.contains(extension)
				&& repoPath.getPath().lastIndexOf(BUILD_POM) == -1;
	}

}
