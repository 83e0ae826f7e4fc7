/*
 * Checks that the HA nodes' versions are aligned before repository configuration changes are
 * saved. A validator failure becomes a configuration error, so the save is rejected with HTTP 405
 * (Method Not Allowed) and the validator's message.
 */
package org.talleto.repo.interceptor.config.ha;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.talleto.config.ConfigurationException;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.service.validation.ArtifactoryVersionException;
import org.talleto.repo.service.validation.HaArtifactoryVersionAlignmentValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HaArtifactoryVersionAlignmentRepoConfigInterceptor  implements RepoConfigChangeInterceptor {
    private final HaArtifactoryVersionAlignmentValidator haArtifactoryVersionAlignmentValidator;

    @Autowired
    public HaArtifactoryVersionAlignmentRepoConfigInterceptor(HaArtifactoryVersionAlignmentValidator haArtifactoryVersionAlignmentValidator) {
        this.haArtifactoryVersionAlignmentValidator = haArtifactoryVersionAlignmentValidator;
    }

    /**
     * The change map is not read, so the same check runs whatever repositories are being changed.
     */
    @Override
    @Deprecated(since = "7.104.x")
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        try {
            haArtifactoryVersionAlignmentValidator.validate();
        } catch (ArtifactoryVersionException e) {
            // Only ArtifactoryVersionException is translated here; any other exception from the
            // validator propagates unchanged.
            throw new ConfigurationException(e.getMessage(), HttpStatus.SC_METHOD_NOT_ALLOWED);
        }
    }
}
