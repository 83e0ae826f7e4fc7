package org.talleto.repo.interceptor.config;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;
import static org.talleto.util.StopWatchUtil.measureAndLogTime;
import static org.slf4j.event.Level.INFO;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.crypto.CryptoService;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.stereotype.Component;

/**
 * Interceptor to encrypt sensitive fields in repository configurations before they are saved.
 *
 * <p>The sensitive fields of each created or updated repository configuration are encrypted using
 * the configured CryptoService before the repository configuration is saved.
 */
@Slf4j
@Component
public class RepoConfigSensitiveFieldChangeInterceptor implements RepoConfigChangeInterceptor {

    /**
     * Encryption is delegated entirely to this service; the interceptor only chooses which configs
     * to pass. Changes with a null new config are dropped first, and the list passed on may be
     * empty when the batch has no create or update.
     */
    private final CryptoService cryptoService;

    /**
     * This is the only constructor, so Spring injects the CryptoService through it.
     */
    public RepoConfigSensitiveFieldChangeInterceptor(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    /**
     * Encrypts sensitive fields in created and updated repository configurations before they are saved.
     *
     * <p>This method processes only the create and update changes and logs the time the encryption
     * took.
     *
     * @param repoConfigChanges collection of repository configuration changes
     */
    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // filter only create and update changes where we should run the encryption
        List<RepoConfigChange> createOrUpdate =
                repoConfigChanges.filterBy(REPO_CREATE, REPO_UPDATE);

        // run encrypt sensitive fields and measure time, log the time
        measureAndLogTime(
                log,
                INFO,
                "Sensitive repo config encrypt took: {}ms",
                () -> runEncryptSensitiveFields(createOrUpdate));
    }

    /**
     * extracting all changes to list of new repo config and then using the crypto service to encrypt
     * the whole list
     *
     * @param createOrUpdate list of create and update changes
     */
    private void runEncryptSensitiveFields(List<RepoConfigChange> createOrUpdate) {
        // map and filter changes to get a list of RepoConfig
        var configs =
                createOrUpdate.stream()
                        .map(RepoConfigChange::getNewRepoConfig)
                        .filter(Objects::nonNull)
                        .toList();
        // run encrypt of all changes
        cryptoService.encryptSensitiveFields(configs);
    }
}
