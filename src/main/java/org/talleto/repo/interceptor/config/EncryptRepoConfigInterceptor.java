package org.talleto.repo.interceptor.config;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.layout.EncryptConfigurationInterceptor;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.stereotype.Component;

@Component
public class EncryptRepoConfigInterceptor implements RepoConfigChangeInterceptor {

    /**
     * Encrypts passwords in place on created or updated remote repo configs before they are saved.
     * Deletions and other actions are left untouched.
     */
    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // The passwords should be encrypted only if the encryption key already exists
        if (CryptoHelper.hasArtifactoryKey(ArtifactoryHome.get())) {
            // getOrDefault makes a change set without remote repos a no-op.
            List<RemoteRepoConfig> newRemoteRepoConfigs = repoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of()).stream()
                    // Filter only the remote repos that are updated or created
                    .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()) ||
                            RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction()))
                    .map(RepoConfigChange::getNewRepoConfig)
                    // No need to check if the result is instance of RemoteRepoConfig because we already filtered by DetailsType.REMOTE
                    .map(RemoteRepoConfig.class::cast)
                    .toList();
            encrypt(newRemoteRepoConfigs);
        }
    }

    /**
     * Loads every remote repo config, decrypts the passwords in place, then writes all of them
     * back in one bulk upsert.
     */
    public static void decrypt(RepositoryConfigService repositoryConfigService) {
        List<RemoteRepoConfig> remoteRepoConfigs = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.REMOTE).stream()
                // No need to check if the result is instance of RemoteRepoConfig because we already filtered by DetailsType.REMOTE
                .map(RemoteRepoConfig.class::cast)
                .toList();
        encryptOrDecrypt(remoteRepoConfigs, false);
        repositoryConfigService.bulkUpsertRepoConfigs(remoteRepoConfigs, true);
    }

    private static void encryptOrDecrypt(List<RemoteRepoConfig> newRemoteRepoConfigs, boolean encrypt) {
        for (RemoteRepoConfig remoteRepoConfig : newRemoteRepoConfigs) {
            // Mutates the given configs in place; nothing is returned.
            String newPassword = EncryptConfigurationInterceptor.getNewPassword(encrypt, remoteRepoConfig.getRepoTypeConfig().getPassword());
            // A blank result leaves the stored password as it was.
            if (StringUtils.isNotBlank(newPassword)) {
                remoteRepoConfig.getRepoTypeConfig().setPassword(newPassword);
            }
        }
    }

    private void encrypt(List<RemoteRepoConfig> newRemoteRepoConfigs) {
        encryptOrDecrypt(newRemoteRepoConfigs, true);
    }
}
