/*
 * Contract for checking that the running HA members share one version, reloadable with the
 * context.
 */
package org.talleto.repo.service.validation;

import org.talleto.spring.ReloadableBean;

public interface HaArtifactoryVersionAlignmentValidator extends ReloadableBean {
    void validate();
}
