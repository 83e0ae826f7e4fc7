package org.talleto.repo.service.validation;

import org.talleto.spring.ReloadableBean;

/**
 * Validate if active stable Artifactory High Availability cluster nodes consistency.
 * Only fail if current node version != other active nodes versions.
 */
public interface ArtifactoryVersionValidator extends ReloadableBean {
    /**
     * Throws IllegalStateException when another running HA member reports a different version.
     */
    void validate();
}
