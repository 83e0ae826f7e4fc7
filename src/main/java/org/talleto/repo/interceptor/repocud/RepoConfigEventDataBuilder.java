package org.talleto.repo.interceptor.repocud;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.crypto.CryptoService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoMetadata;
import org.talleto.repo.interceptor.RepoEventTriggerSourceResolver;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;
import org.talleto.util.RepoConfigDiffUtil;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Assembles {@link RepoConfigEventData} from a {@link RepoConfigChange}.
 *
 * <p>The per-event-type part of the payload depends on {@link SupportedUnifiedEvents}:</p>
 *
 * <ul>
 *   <li>{@code BEFORE_REPO_CREATE / AFTER_REPO_CREATE} → {@code config} = the new (or else old) repo config,
 *       masked.</li>
 *   <li>{@code BEFORE_REPO_UPDATE / AFTER_REPO_UPDATE} → {@code changeAttributes} = the masked diff
 *       {@code [{attribute, oldValue, newValue}, …]} between oldRepoConfig and newRepoConfig.</li>
 *   <li>{@code AFTER_REPO_DELETE} → {@code statusCode}, only when one is given.</li>
 * </ul>
 *
 * <p>Metadata (project, environments, repoType, packageType, hasSharedProjects, hasReplication, isFederated)
 * is the same for every event type and comes from the {@code resolvedMetadata} passed in.</p>
 */
@Slf4j
@Component
public class RepoConfigEventDataBuilder {

    private final SecurityService securityService;
    private final RepoEventTriggerSourceResolver triggerSourceResolver;
    private final CryptoService cryptoService;

    public RepoConfigEventDataBuilder(SecurityService securityService,
                                      RepoEventTriggerSourceResolver triggerSourceResolver,
                                      CryptoService cryptoService) {
        this.securityService = securityService;
        this.triggerSourceResolver = triggerSourceResolver;
        this.cryptoService = cryptoService;
    }

    /**
     * Build the unified-event payload for the current request. Reads user identity from the security context
     * and the trigger source from the {@link RepoEventTriggerSourceResolver}. {@code statusCode} is only used on
     * the {@code AFTER_REPO_DELETE} event; passing {@code null} as {@code resolvedMetadata} yields an empty
     * metadata block.
     */
    public RepoConfigEventData build(@NonNull RepoConfigChange change,
                                     @NonNull SupportedUnifiedEvents eventType,
                                     @Nullable Integer statusCode,
                                     @Nullable RepoMetadata resolvedMetadata) {
        // A null metadata becomes the empty block, so baseData and buildMetadata can read its
        // fields without null checks.
        RepoMetadata metadata = resolvedMetadata == null ? RepoMetadata.empty() : resolvedMetadata;
        // The base payload (context, metadata, user context) is shared by every event type. Each
        // branch below only adds the fields for its own type, and an event type not listed gets
        // just the base.
        RepoConfigEventData.RepoConfigEventDataBuilder builder =
                baseData(change, triggerSourceResolver.resolve(), metadata);
        if (eventType == SupportedUnifiedEvents.BEFORE_REPO_CREATE
                || eventType == SupportedUnifiedEvents.AFTER_REPO_CREATE) {
            // Only create events carry the whole config. It may be null when there is no config or
            // when masking returned nothing.
            builder.config(maskedConfig(change));
        }
        if (eventType == SupportedUnifiedEvents.BEFORE_REPO_UPDATE
                || eventType == SupportedUnifiedEvents.AFTER_REPO_UPDATE) {
            // Only update events carry the diff, and an empty diff yields an empty list rather
            // than null.
            builder.changeAttributes(changeAttributes(change));
        }
        // A delete without a status code leaves statusCode unset rather than sending a default
        // value.
        if (eventType == SupportedUnifiedEvents.AFTER_REPO_DELETE && statusCode != null) {
            builder.statusCode(statusCode);
        }
        return builder.build();
    }

    /**
     * One entry per attribute the masked diff reports, in the diff's order, so values reach the
     * payload only in masked form.
     */
    private List<RepoConfigEventData.ChangeAttribute> changeAttributes(RepoConfigChange change) {
        return RepoConfigDiffUtil.maskedDiff(change.getOldRepoConfig(), change.getNewRepoConfig()).stream()
                .map(diff -> new RepoConfigEventData.ChangeAttribute(
                        diff.getAttributeName(), diff.getOldValue(), diff.getNewValue()))
                .toList();
    }

    private RepoConfigEventData.RepoConfigEventDataBuilder baseData(@NonNull RepoConfigChange change,
                                                                    @Nullable String triggerSource,
                                                                    @NonNull RepoMetadata resolvedMetadata) {
        RepoConfigEventData.UserContext actor = userContextWithTriggerSource(triggerSource);
        return builderWithUserContext(change, resolvedMetadata, actor);
    }

    private static RepoConfigEventData.RepoConfigEventDataBuilder builderWithUserContext(RepoConfigChange change,
                                                                                        RepoMetadata resolvedMetadata,
                                                                                        RepoConfigEventData.UserContext actor) {
        // The event context id is the actor's id, so both always name the same user.
        return RepoConfigEventData.builder()
                .context(new RepoConfigEventData.RepositoryEventContext(actor.id()))
                .metadata(buildMetadata(change, resolvedMetadata))
                .userContext(actor);
    }

    @Nullable
    private Object maskedConfig(RepoConfigChange change) {
        return maskOne(repoConfig(change));
    }

    /**
     * Masks a single {@link RepoConfig} via {@link CryptoService#mask(List)}. Returns the masked config, or
     * {@code null} if masking returned nothing — the config is then left out of the event payload rather than
     * sent unmasked.
     */
    @Nullable
    private RepoConfig maskOne(@Nullable RepoConfig config) {
        if (config == null) {
            return null;
        }
        // The mask call takes and returns a list. One config goes in and the first element comes
        // out.
        List<RepoConfig> masked = cryptoService.mask(List.of(config));
        if (masked.isEmpty()) {
            log.warn("CryptoService.mask() returned empty for repo '{}'; skipping config from event payload (fail-closed)",
                    config.getKey());
            return null;
        }
        return masked.getFirst();
    }

    /**
     * Carries the raw project key and resolved flags from the given {@link RepoMetadata}.
     */
    private static RepoConfigEventData.RepositoryMetadata buildMetadata(RepoConfigChange change,
                                                                        RepoMetadata resolvedMetadata) {
        RepoConfig repoConfig = repoConfig(change);
        // isFederated is null when the change has neither a new nor an old config.
        return new RepoConfigEventData.RepositoryMetadata(
                change.getRepoKey(),
                repoTypeName(change),
                packageTypeName(change),
                repoConfig == null ? null : repoConfig.isFederated(),
                resolvedMetadata.project(),
                resolvedMetadata.hasSharedProjects(),
                resolvedMetadata.hasReplication(),
                resolvedMetadata.environments());
    }

    /**
     * The user name and token flag depend on how the request was authenticated. The realm is read
     * the same way in both cases.
     */
    private RepoConfigEventData.UserContext userContextWithTriggerSource(@Nullable String triggerSource) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        String name = securityService.currentUsername();
        boolean token = false;
        String realm = securityService.getAuthenticatedRealm();
        // A token-authenticated request reports the token subject instead of the current username
        // and is flagged as a token.
        if (authentication instanceof AccessTokenAuthentication accessToken) {
            name = accessToken.getAccessToken().getSubject();
            token = true;
        }
        return new RepoConfigEventData.UserContext(name, token, realm, triggerSource);
    }

    /**
     * Returns null when the change has no repo type, and the field is then absent from the
     * metadata.
     */
    private static String repoTypeName(RepoConfigChange change) {
        RepoDetailsType repoType = change.getRepoType();
        if (repoType == null) {
            return null;
        }
        // Lowercase type name with spaces replaced by underscores
        return repoType.typeNameLowercase().replace(' ', '_');
    }

    private static String packageTypeName(RepoConfigChange change) {
        RepoType packageType = change.getPackageType();
        return packageType == null ? null : packageType.getType();
    }

    /**
     * Prefers the new config and falls back to the old one, so a change with only an old config
     * still yields a config. maskedConfig and buildMetadata both use this choice.
     */
    @Nullable
    static RepoConfig repoConfig(RepoConfigChange change) {
        return change.getNewRepoConfig() == null ? change.getOldRepoConfig() : change.getNewRepoConfig();
    }
}
