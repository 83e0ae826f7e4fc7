/*
 * Answers lead-artifact questions for a repository path. It resolves the path's repository key to
 * a local, federated or cache repository descriptor, then uses the detector registered for that
 * descriptor's repository type. Detectors are indexed once by type in the constructor, but the
 * descriptor is looked up again through the repository service on every query. A path that is a
 * folder or root, has no matching descriptor, or has no detector for its type gives false or an
 * empty extension set.
 */
package org.talleto.leadartifact;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.leadartifact.detector.LeadArtifactDetector;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * A facade for the assessment whether an artifact should be selected as "lead"
 * in its multi-artifact bundle, delegating to the detector registered for the repository type.
 */
@Slf4j
@Component
public class LeadArtifactFacade {

    private final Map<RepoType, LeadArtifactDetector> leadArtifactDetectors;
    private final RepositoryService repositoryService;

    public LeadArtifactFacade(RepositoryService repositoryService, List<? extends LeadArtifactDetector> leadArtifactDetectors) {
        this.repositoryService = repositoryService;
        // Collectors.toMap throws IllegalStateException if two detectors report the same
        // repository type, so each type may have at most one detector. An empty list gives an
        // empty map, and then every query falls back to false or an empty set.
        this.leadArtifactDetectors = leadArtifactDetectors.stream()
                .collect(Collectors.toMap(LeadArtifactDetector::getRepoType, Function.identity()));
    }

    public boolean isLeadArtifact(RepoPath repoPath) {
        return isLead(
                repoPath,
                detector -> detector.isLeadArtifact(repoPath));
    }

    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        return isLead(
                repoPath,
                detector -> detector.isPackageConsumptionLead(repoPath));
    }

    public Set<String> getLeadArtifactExtensions(RepoPath repoPath) {
        return getRepoDescriptor(repoPath.getRepoKey())
                .map(RepoBaseDescriptor::getType)
                .map(this::getLeadArtifactExtensions)
                .orElse(Set.of());
    }

    public Set<String> getLeadArtifactExtensions(RepoType repoType) {
        return Optional.ofNullable(leadArtifactDetectors.get(repoType))
                .map(LeadArtifactDetector::getLeadArtifactExtensions)
                .orElse(Set.of());
    }

    private boolean isLead(RepoPath repoPath, Predicate<LeadArtifactDetector> leadPredicate) {
        // Folders and repository roots are rejected before any descriptor lookup, so detectors
        // reached through this method only ever see non-root file paths.
        if (!repoPath.isFile() || repoPath.isRoot()) {
            return false;
        }

        return getDetector(repoPath)
                .map(leadPredicate::test)
                .orElse(false);
    }

    private Optional<LeadArtifactDetector> getDetector(RepoPath repoPath) {
        // Map.get returns null for a repository type with no registered detector. Optional.map
        // turns that null into an empty Optional, so isLead falls back to false instead of
        // failing.
        return getRepoDescriptor(repoPath.getRepoKey())
                .map(repoDesc -> leadArtifactDetectors.get(repoDesc.getType()));
    }

    private Optional<LocalRepoDescriptor> getRepoDescriptor(String repoKey) {
        // A null here means the key is not a local, federated or cached repository, for example a
        // virtual or unknown key. It is logged at debug level and becomes an empty Optional.
        LocalRepoDescriptor repoDescriptor = repositoryService.localFederatedOrCachedRepoDescriptorByKey(repoKey);
        if (repoDescriptor == null) {
            log.debug("Unable to associate artifact lead detector with a local or cache repository: {}", repoKey);
        }

        return Optional.ofNullable(repoDescriptor);
    }
}
