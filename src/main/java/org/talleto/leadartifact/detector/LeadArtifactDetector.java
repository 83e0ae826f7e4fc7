package org.talleto.leadartifact.detector;

import java.util.Set;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;

/**
 * The facade keeps one detector per repo type. Two implementations that return the same type make
 * the facade fail to build.
 */
public interface LeadArtifactDetector {
    /**
     * Determines whether provided {@link RepoPath} is the primary artifact,
     * exactly one of its bundle.
     *
     * @param repoPath to be determined
     * @return true if specified RepoPath is lead, false otherwise.
     */
    boolean isLeadArtifact(RepoPath repoPath);

    /**
     * @return set of extensions that are considered as lead, e.g. {@code evd}
     */
    Set<String> getLeadArtifactExtensions();

    /**
     * Determines whether provided {@link RepoPath} is the primary artifact in context of package consumption.
     *
     * @param repoPath the RepoPath being examined.
     * @return true if specified RepoPath is lead, false otherwise.
     */
    default boolean isPackageConsumptionLead(RepoPath repoPath) {
        // Unless overridden, the package consumption lead is the same as the lead artifact.
        return isLeadArtifact(repoPath);
    }

    RepoType getRepoType();
}
