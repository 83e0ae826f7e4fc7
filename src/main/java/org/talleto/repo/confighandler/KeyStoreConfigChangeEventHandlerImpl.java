/*
 * Reacts to key store events for a removed key pair or a removed key store by clearing references
 * to them in repository configs. A removed key pair is cleared from remote repos that use it as
 * their client TLS certificate and from virtual repos that use it as their key pair; each affected
 * virtual repo that is live is also undeployed. A removed key store clears every virtual repo's
 * key pair. Edited configs are taken from, and put back into, the context's pending update map, so
 * changes from other handlers are kept. The undeploy goes through the bean looked up by its
 * interface, not through this.
 */
package org.talleto.repo.confighandler;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.Lock;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KeyStoreConfigChangeEventHandlerImpl implements KeyStoreConfigChangeEventHandler, ConfigChangeEventHandler {

    /**
     * Only these two event types are delivered to this handler.
     */
    private static final Set<SystemConfigChangeEvent.SystemConfigChangeEventType> configChangeEventTypeSubscription = Set.of(
            SystemConfigChangeEvent.SystemConfigChangeEventType.KEYSTORE_CONFIG_REMOVE_KEY_PAIR,
            SystemConfigChangeEvent.SystemConfigChangeEventType.KEYSTORE_CONFIG_REMOVE_KEY_STORE);

    private final InternalRepositoryService repositoryService;

    @Autowired
    public KeyStoreConfigChangeEventHandlerImpl(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public void handle(ConfigChangeEventContext context) {
        SystemConfigChangeEvent event = context.getEvent();
        // Event types without a case fall through the switch and are ignored.
        switch (event.getSystemConfigChangeEventType()) {
            case KEYSTORE_CONFIG_REMOVE_KEY_PAIR:
                // The event's old config is expected to hold the removed name as a String; any
                // other type makes this cast throw ClassCastException.
                String keyPairName = (String) event.getOldConfig();
                log.debug("Handling config change following removal of key pair name: {}", keyPairName);
                // Updates any remote repos that are using the key pair as the client certificate
                cleanRemovedClientCertificateFromRemoteRepos(context, keyPairName);
                //Updates any virtual repos that are using the removed key pair
                cleanRemovedKeyPairsFromVirtualRepos(context, keyPairName);
                break;
            case KEYSTORE_CONFIG_REMOVE_KEY_STORE:
                String keyStoreName = (String) event.getOldConfig();
                log.debug("Handling config change following removal of key store: {}", keyStoreName);
                //Updates any virtual repos that are using a key pair from the removed key store
                cleanAllKeyPairsFromVirtualRepos(context);
                break;
        }
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        return configChangeEventTypeSubscription;
    }

    @Override
    @Lock
    public void undeployRepoInTransaction(VirtualRepo virtualRepo, RepoPath repoPath) {
        // Builds a delete context for the given path and undeploys that path from the virtual
        // repo.
        virtualRepo.undeploy(new DeleteContext(repoPath));
    }

    /**
     * Remove from all remote repos any reference/usage of the removed client certificate
     */
    private void cleanRemovedClientCertificateFromRemoteRepos(ConfigChangeEventContext context, String removedClientCert) {
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        List<RemoteRepoConfig> remoteRepoConfigs = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.REMOTE)
                .stream()
                .map(RemoteRepoConfig.class::cast)
                .toList();
        for (RemoteRepoConfig remoteRepoConfig : remoteRepoConfigs) {
            String clientTlsCertificate = remoteRepoConfig.getRepoTypeConfig().getClientTlsCertificate();
            // Remote repos store the certificate name without the prefix, so the removed name is
            // compared with the prefixed form. For example, a removed "artsslcert:client1" matches
            // a stored "client1".
            if (removedClientCert.equals("artsslcert:" + clientTlsCertificate)) {
                String repoKey = remoteRepoConfig.getKey();
                log.debug("Removing client certificate '{}' from remote repository '{}'", removedClientCert, repoKey);
                // The matching test uses the stored config, but the edit is applied to the pending
                // copy when one exists.
                RepoConfig repoConfig = context.getReposToUpdate().get(repoKey);
                if (repoConfig != null) {
                    remoteRepoConfig = ((RemoteRepoConfig) repoConfig);
                }
                remoteRepoConfig.getRepoTypeConfig().setClientTlsCertificate(null);
                context.getReposToUpdate().put(remoteRepoConfig.getKey(), remoteRepoConfig);
            }
        }
    }

    /**
     * Remove from all virtual repos any reference/usage of the removed key pair
     */
    private void cleanRemovedKeyPairsFromVirtualRepos(ConfigChangeEventContext context, String removedKeyPairName) {
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        List<RepoConfig> virtualRepos = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.VIRTUAL);
        for (RepoConfig virtualRepoConfig : virtualRepos) {
            String keyPair = virtualRepoConfig.getSecurityConfig().getKeyPair();
            // Matched by exact equality with the removed name, with no prefix, unlike the remote
            // repo check.
            if (removedKeyPairName.equals(keyPair)) {
                String repoKey = virtualRepoConfig.getKey();
                log.debug("Removing key entry '{}' from virtual repository '{}'", removedKeyPairName, repoKey);
                RepoConfig repoConfig = context.getReposToUpdate().get(repoKey);
                if (repoConfig != null) {
                    virtualRepoConfig = repoConfig;
                }
                virtualRepoConfig.getSecurityConfig().setKeyPair(null);
                context.getReposToUpdate().put(virtualRepoConfig.getKey(), virtualRepoConfig);
                // The repo may be absent from the live repository service, in which case only the
                // config is changed.
                VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
                if (virtualRepo != null) {
                    RepoPath repoPath = InternalRepoPathFactory.create(repoKey, "");
                    // The undeploy is called on the looked-up bean rather than on this. A direct
                    // self-call would bypass Spring's proxy, and so any handling the proxy
                    // attaches for the lock annotation.
                    getTransactionalMe().undeployRepoInTransaction(virtualRepo, repoPath);
                }
            }
        }
    }

    /**
     * Delete/Remove all virtual repos' key pair references/usage
     */
    private void cleanAllKeyPairsFromVirtualRepos(ConfigChangeEventContext context) {
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        List<RepoConfig> virtualRepos = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.VIRTUAL);
        for (RepoConfig virtualRepo : virtualRepos) {
            // isNotBlank skips repos whose key pair is null, empty or whitespace only. On this
            // path only configs are changed; nothing is undeployed.
            if (StringUtils.isNotBlank(virtualRepo.getSecurityConfig().getKeyPair())) {
                log.debug("Removing key entry '{}' from virtual repository '{}'", virtualRepo.getSecurityConfig().getKeyPair(), virtualRepo.getKey());
                RepoConfig repoConfig = context.getReposToUpdate().get(virtualRepo.getKey());
                if (repoConfig != null) {
                    virtualRepo = repoConfig;
                }
                virtualRepo.getSecurityConfig().setKeyPair(null);
                context.getReposToUpdate().put(virtualRepo.getKey(), virtualRepo);
            }
        }
    }

    /**
     * Fetches this handler's own bean from the application context by its interface type.
     */
    private KeyStoreConfigChangeEventHandler getTransactionalMe() {
        return ContextHelper.get().beanForType(KeyStoreConfigChangeEventHandler.class);
    }
}
