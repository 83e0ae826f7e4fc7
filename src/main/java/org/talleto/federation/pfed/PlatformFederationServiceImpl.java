/*
 * Builds and owns one Platform Federation client per service lifecycle, gated by a feature flag.
 * init creates the client only when the flag is on. It wires in service and node identity, an
 * Access-backed token provider, tenant and router-port settings, and a trace-header supplier.
 * getPlatformFederationClient rechecks the flag on every call, so switching it off hides a client
 * that already exists. destroy closes the client and clears the field so a later init can rebuild
 * it. The Reloadable annotation orders init after AccessService, which the client's suppliers call
 * into.
 */
package org.talleto.federation.pfed;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.platformfederation.client.PlatformFederationClient;
import com.jfrog.platformfederation.client.PlatformFederationClientBuilder;
import com.jfrog.platformfederation.client.model.TokenInfoModel;

import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.tenant.ArtifactoryDefaultTenantContextProvider;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.token.TokenRequest;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Reloadable(beanClass = PlatformFederationService.class, initAfter = AccessService.class)
@RequiredArgsConstructor
public class PlatformFederationServiceImpl implements PlatformFederationService {

    private static final String PLATFORM_FEDERATION_SERVICE_NAME = "artifactory";
    private static final String TECHNICAL_SERVER_NAME_KEY = "shared.system.technicalServerName";

    /**
     * Source of the service id, the Access client used for tokens, and the tenant context.
     */
    private final AccessService accessService;

    /**
     * Null until init runs with the flag on, and null again after destroy, so it cannot be final.
     */
    private PlatformFederationClient platformFederationClient;

    @Override
    public void init() {
        if (ConstantValues.platformFederationFeatureEnabled.getBoolean()) {
            platformFederationClient = createPlatformFederationClient();
            log.info("Platform Federation client has been created");
        }
    }

    @VisibleForTesting
    @NonNull
    PlatformFederationClient createPlatformFederationClient() {
        PlatformFederationClientBuilder builder = PlatformFederationClient.builder()
                .serviceName(PLATFORM_FEDERATION_SERVICE_NAME)
                .serviceIdSupplier(() -> accessService.getArtifactoryServiceId().getFormattedName())
                .nodeId(ContextHelper.get().getServerId())
                .tokenProvider(this::createToken)
                .tenantProvider(new ArtifactoryDefaultTenantContextProvider(accessService))
                .routerPort(ArtifactoryHome.get().getSysConfig().helper().getRouterPort())
                .traceHeaderSupplier(() -> MDC.get("uber-trace-id"));

        // Set single-tenant technical server name from sysConf if available
        ArtifactoryHome.get().getSysConfig().get(TECHNICAL_SERVER_NAME_KEY).ifPresent(builder::singleTenantTechnicalServerName);

        return builder.create();
    }

    @VisibleForTesting
    @NonNull
    TokenInfoModel createToken(@NonNull TokenRequest tokenRequest) {
        AccessClient accessClient = accessService.getAccessClient();
        // The token is created first and then parsed back through the same Access client to read
        // its expiry, so the client receives the value together with its expiration in
        // milliseconds.
        final String tokenValue = accessClient.token().create(tokenRequest).getTokenValue();
        final Long expirationTimestampMs = accessClient.token().parse(tokenValue).getExpirationTime();

        return TokenInfoModel.builder()
                .tokenValue(tokenValue)
                .expirationTimestampMs(expirationTimestampMs)
                .build();
    }

    @Override
    @NonNull
    public Optional<PlatformFederationClient> getPlatformFederationClient() {
        // With the flag off this returns empty even if a client exists. With the flag on but no
        // client yet (init skipped or not yet run), ofNullable also yields empty.
        return ConstantValues.platformFederationFeatureEnabled.getBoolean()
                ? Optional.ofNullable(platformFederationClient) : Optional.empty();
    }

    @Override
    public void destroy() {
        // The null check makes destroy harmless without a prior init and on a second call.
        if (Objects.nonNull(platformFederationClient)) {
            try {
                log.info("Closing the Platform Federation client");
                platformFederationClient.close();
            } catch (Exception e) {
                log.error("Failed to close the Platform Federation client", e);
            } finally {
                // Cleared in finally so a failed close still leaves no stale client to hand out.
                platformFederationClient = null;
            }
        }
    }
}
