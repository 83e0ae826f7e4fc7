package org.talleto.evidence;

import java.io.InputStream;
import java.util.List;

import lombok.NonNull;

import org.talleto.async.Async;
import org.talleto.repo.RepoPath;
import org.jfrog.build.api.release.PromotionStatus;

public interface EvidenceCreationService {

    /**
     * Creates and deploys evidence for a build promotion
     *
     * @param buildName          the artifactory build name
     * @param buildNumber        the current build number
     * @param projectKey         artifactory project key
     * @param targetRepoKey      new prod repo
     * @param promotionModerator the promotion status
     */
    void createAndDeployEvidenceForBuildPromotion(@NonNull final String buildName, @NonNull final String buildNumber,
                                                  @NonNull String projectKey, @NonNull final String targetRepoKey,
                                                  @NonNull PromotionStatus promotionModerator);

    /**
     * Creates evidence for the given subjects.
     *
     * @param subjectPaths  List of paths of the relevant artifact to be evidenced on
     * @param evidenceName  The name of the evidence
     * @param predicateType Represent the predicate type of the evidence
     */
    @Async
    void createEvidenceOCI(@NonNull List<RepoPath> subjectPaths, @NonNull String evidenceName, String predicateType);

    /**
     * Creates evidence from the provided InputStream.
     *
     * @param subjectPaths  List of paths of the relevant artifact to be evidenced on
     * @param evidenceStream Input stream containing the evidence
     */
    @Async
    void createEvidenceOCI(@NonNull List<RepoPath> subjectPaths, @NonNull InputStream evidenceStream);

    /**
     * @return true if evidence can be created
     */
    boolean isEvidenceOCICreationAllowed();

}
