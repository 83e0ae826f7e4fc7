package org.talleto.federation.pfed;

import com.jfrog.platformfederation.client.PlatformFederationClient;

import java.util.Optional;

import lombok.NonNull;

import org.talleto.spring.ReloadableBean;

/**
 * This is the public API of the Platform Federation service for Artifactory's app use cases.
 */
public interface PlatformFederationService extends ReloadableBean {

    /**
     * If the Platform Federation Client needs to be initialized, an instance is returned; otherwise, it's an {@code Optional.empty()}
     *
     * @return an {@link Optional} as defined above
     */
    @NonNull
    Optional<PlatformFederationClient> getPlatformFederationClient();
}
