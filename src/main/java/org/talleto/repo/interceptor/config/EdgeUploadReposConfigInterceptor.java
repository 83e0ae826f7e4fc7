/*
 * On instances entitled to the edge feature, makes sure a fixed edge uploads local repository
 * exists and cannot be deleted. Before a save, if the repository service reports no repository
 * with that key, a REPO_CREATE change for it is appended to the pending changes unless one is
 * already there. Then, outside imports, a LOCAL delete of that key aborts the save with a
 * ConfigurationException. After a save that contains a LOCAL create of the key, the key is
 * registered for backups by editing and reloading the central configuration. The map-based
 * onBeforeSave only wraps its argument and delegates to the RepoConfigChanges overload.
 */
package org.talleto.repo.interceptor.config;

import java.util.List;
import java.util.Map;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.entitlement.EntitlementType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.repo.system.suppliers.EdgeRepo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EdgeUploadReposConfigInterceptor implements RepoConfigChangeInterceptor {
    /**
     * Single key used for the existence check, the injected create change, the delete guard and
     * the backup entry.
     */
    private static final String EDGE_UPLOADS_REPO_KEY = "artifactory-edge-uploads";

    private final AddonsManager addonsManager;
    private final CentralConfigService centralConfigService;
    /**
     * Set through setter injection after construction. The before-save path dereferences it, so it
     * must be set before the first save.
     */
    private RepositoryService repositoryService;

    @Autowired
    public EdgeUploadReposConfigInterceptor(AddonsManager addonsManager, CentralConfigService centralConfigService) {
        this.addonsManager = addonsManager;
        this.centralConfigService = centralConfigService;
    }

    @Autowired
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        onBeforeSave(new RepoConfigChanges(mutableRepoConfigChanges));
    }

    /**
     * Add change to create edge uploads repo if needed.
     * Reject attempts to delete the edge uploads repo.
     * @param repoConfigChanges - repo changes actions
     */
    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // Without the entitlement the interceptor does nothing at all: no creation and no delete
        // protection.
        if (!isEdge()) {
            return;
        }
        // The create injection runs before the import check, so a missing repository is added even
        // during an import.
        if (shouldCreateEdgeUploadsRepo()) {
            addChangeToCreateEdgeUploadsRepo(repoConfigChanges);
        }

        // Imports skip only the delete guard below.
        if (repoConfigChanges.isImport()) {
            // Import should not be checked for repository validations
            return;
        }
        // Throw an exception when user attempts to delete the edge uploads repository.
        if (isAttemptingToDeleteEdgeUploadsRepo(repoConfigChanges)) {
            // The exception carries 403 along with the message and aborts the whole batch of
            // changes.
            throw new ConfigurationException("Cannot delete the edge uploads repository", 403);
        }
    }

    private boolean shouldCreateEdgeUploadsRepo() {
        // Queries the repository service on each call. Pending changes are not consulted here;
        // addChangeToCreateEdgeUploadsRepo handles that.
        return !repositoryService.existsByRepoKey(EDGE_UPLOADS_REPO_KEY);
    }

    private boolean isEdge() {
        return addonsManager.isEntitled(EntitlementType.EDGE);
    }

    /**
     * Add change create repo action to repoConfigChanges.
     *
     * @param repoConfigChanges - repo changes actions
     */
    private void addChangeToCreateEdgeUploadsRepo(RepoConfigChanges repoConfigChanges) {
        // Prevents adding a second create for the same key when the caller already requested one.
        boolean aboutToBeCreated = isEdgeUploadsRepoCreationInChanges(repoConfigChanges);
        if (aboutToBeCreated) {
            // Edge uploads repo is already about to be created
            return;
        }

        CentralConfigDescriptor centralConfigDescriptor = centralConfigService.getDescriptor();
        // The new repository's config is derived from the current central descriptor by the
        // EdgeRepo supplier.
        LocalRepoConfig edgeUploadsRepoConfig = new EdgeRepo()
                .createSystemRepoConfig(centralConfigDescriptor, EDGE_UPLOADS_REPO_KEY);
        RepoConfigChange addEdgeUploadsRepoChange = new RepoConfigChange(EDGE_UPLOADS_REPO_KEY,
                ConfigAction.REPO_CREATE, edgeUploadsRepoConfig, null);
        repoConfigChanges.add(addEdgeUploadsRepoChange);
    }

    private boolean isAttemptingToDeleteEdgeUploadsRepo(RepoConfigChanges repoConfigChanges) {
        // Only LOCAL changes are inspected, so a delete filed under another type is not caught
        // here.
        return repoConfigChanges.filterBy(RepoDetailsType.LOCAL).stream()
                .filter(repoConfigChange -> ConfigAction.REPO_DELETE == repoConfigChange.getConfigAction())
                .anyMatch(repoConfigChange -> EDGE_UPLOADS_REPO_KEY.equals(repoConfigChange.getRepoKey()));
    }

    /**
     *
     * @param repoConfigChanges - repo changes actions
     * @return boolean - is repoConfigChanges creates the edge uploads repo
     */
    private static boolean isEdgeUploadsRepoCreationInChanges(RepoConfigChanges repoConfigChanges) {
        // Shared by both save phases. Before save it stops a duplicate create; after save it
        // decides whether backups must be updated.
        return repoConfigChanges.filterBy(ConfigAction.REPO_CREATE, RepoDetailsType.LOCAL).stream()
                .anyMatch(repoConfigChange -> EDGE_UPLOADS_REPO_KEY.equals(repoConfigChange.getRepoKey()));
    }

    @Override
    public void onAfterSave(RepoConfigChanges repoConfigChanges) {
        // Backup registration happens only after the save, and only when this batch contains the
        // create for the key.
        if (isEdgeUploadsRepoCreationInChanges(repoConfigChanges)) {
            addEdgeUploadsRepoToBackups();
        }
    }

    private void addEdgeUploadsRepoToBackups() {
        LocalRepoDescriptor edgeUploadsRepoDescriptor = new LocalRepoDescriptor();
        edgeUploadsRepoDescriptor.setKey(EDGE_UPLOADS_REPO_KEY);

        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Whether the key is actually added is decided inside conditionallyAddToBackups.
        mutableDescriptor.conditionallyAddToBackups(edgeUploadsRepoDescriptor.getKey());

        // Persists the edited descriptor and reloads, passing along the new local descriptor,
        // which carries only the key.
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor, edgeUploadsRepoDescriptor);
    }
}
