/*
 * Handles changes to the urlBase and federatedRepoUrlBase descriptor fields by marking every
 * federated repository for reload with REFERENCED_URL_BASE_CHANGE. It overrides handleDiff because
 * its pattern has no named groups. It classifies each matching key instead by whether the first
 * Diff's left or right value is null. The per-key hook ignores the key and the change type, so any
 * detected change marks all federated repositories.
 */
package org.talleto.repo.confighandler;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.Diff;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BaseUrlConfigChangeEventHandler extends AbstractConfigDescriptorEventHandler implements ConfigChangeEventHandler {


    /**
     * matches() is used, so a key must equal one of the two names exactly.
     */
    private final Pattern baseUrlChangePattern = Pattern.compile("urlBase|federatedRepoUrlBase");

    @Override
    public void handle(ConfigChangeEventContext configEventContext) {
        // Implementation for handling config change in base url, used for federated repositories.

        handleCentralConfigDescriptorChangeEvent(configEventContext);
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        return configChangeEventTypeSubscription;
    }

    /**
     * The bean is looked up from the context on every call. When both keys change, the same
     * trigger lands in each repository's set twice and is kept once.
     */
    @Override
    void conditionallyMarkRepositoriesForUpdateOrReload(String key, ConfigChangeType configChangeType, ConfigChangeEventContext configEventContext) {
        // Any base url change marks every federated repository for reload
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        // The cast expects every FEDERATED config to be a FederatedRepoConfig; anything else
        // throws ClassCastException.
        final List<FederatedRepoConfig> federatedRepoConfigs = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.FEDERATED).stream()
                .map(FederatedRepoConfig.class::cast).toList();
        for (FederatedRepoConfig federatedRepoConfig : federatedRepoConfigs) {
            final String repoKey = federatedRepoConfig.getKey();
            addToReposToReload(configEventContext, repoKey, ReferencedConfigChange.ConfigTrigger.REFERENCED_URL_BASE_CHANGE);
        }
    }

    @Override
    public Map<ConfigChangeType, List<String>> handleDiff(Map<String, Set<Diff<?>>> descriptorDiff) {
        Map<ConfigChangeType, List<String>> changesToHandle = new EnumMap<>(ConfigChangeType.class);
        descriptorDiff.forEach((key, diff) -> {
            Matcher matcher = getConfigPattern().matcher(key);
            if (matcher.matches()) {
                // A key whose diff set is empty produces no change entry.
                Optional<Diff<?>> optionalDiff = diff.stream().findFirst();
                if (optionalDiff.isPresent()) {
                    // Change type depends on whether the left or right side of the first diff is null
                    ConfigChangeType changeType = calculateChangeType(optionalDiff.get());
                    changesToHandle.put(changeType, List.of(key));
                }
            }
        });
        return changesToHandle;
    }

    /**
     * A null left value gives CREATED, for example null to "x", and also when both sides are null.
     * A non-null left with a null right gives DELETED. Two non-null values give UPDATED.
     */
    private ConfigChangeType calculateChangeType(Diff<?> diff) {
        if (diff.getLeft() == null) {
            log.debug("Detected 'reference created' event with url base {}", diff.getRight());
            return ConfigChangeType.CREATED;
        } else if (diff.getLeft() != null && diff.getRight() == null) {
            log.debug("Detected 'reference deleted' event of url base {}", diff.getLeft());
            return ConfigChangeType.DELETED;
        } else {
            // It doesn't match any of the above subcategories, hence this is a referenced config changed event
            log.debug("Detected 'reference updated' event of url base {} to {}", diff.getLeft(), diff.getRight());
            return ConfigChangeType.UPDATED;
        }
    }

    @Override
    public Pattern getConfigPattern() {
        return baseUrlChangePattern;
    }
}
