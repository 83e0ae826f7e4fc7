/*
 * Supplies the tenant identity when multi-tenancy is off. `isEnabled` is hard-coded to false, and
 * the tenant ID is taken from the access client when one exists.
 */
package org.talleto.tenant;

import org.talleto.security.access.AccessService;
import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * Default implementation of {@link TenantContextProvider} for Artifactory
 * in single-tenant mode.
 */
public class ArtifactoryDefaultTenantContextProvider implements TenantContextProvider {

    private static final String SINGLE_TENANT = "single-tenant";

    private final AccessService accessService;

    public ArtifactoryDefaultTenantContextProvider(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getTenantId() {
        // Gives "single-tenant" when there is no access client yet or when it reports no tenant
        // ID.
        return (accessService.getAccessClient() != null)
            ? accessService.getAccessClient().getTenantID().orElse(SINGLE_TENANT)
            : SINGLE_TENANT;
    }
}
