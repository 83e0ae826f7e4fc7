/*
 * Reports whether scanning applies to a repository and what gate status an artifact has. It
 * combines an entitlement check with the per-repo settings and scan results of the addon returned
 * by addonByType(XrayAddon.class). The entitlement check runs first, and the caller can skip it.
 * Only two package types map to an entitlement, so when the check is forced every other type
 * counts as not entitled.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.PackageXrayGateStatus;
import com.jfrog.ph.acl.service.PackageXrayService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.xray.ArtifactXrayInfo;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.entitlement.EntitlementType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PackageXrayServiceImpl implements PackageXrayService {

    /**
     * Keys are upper-case PackageType names, matched against the repository's type after it is
     * upper-cased in isEntitlementAligned.
     */
    private static final Map<String, EntitlementType> PACKAGE_TYPE_TO_ENTITLEMENT = Map.of(
            PackageType.SKILLS.name(), EntitlementType.AI_CATALOG,
            PackageType.AGENTPACKAGES.name(), EntitlementType.AI_CATALOG
    );

    private final AddonsManager addonsManager;
    private final RepositoryService repositoryService;

    public PackageXrayServiceImpl(AddonsManager addonsManager, RepositoryService repositoryService) {
        this.addonsManager = addonsManager;
        this.repositoryService = repositoryService;
    }

    public boolean isXrayEnabledForRepo(String repoKey, boolean forceCheckEntitlement) {
        return isEntitlementAligned(repoKey, forceCheckEntitlement) &&
                addonsManager.addonByType(XrayAddon.class).isXrayConfPerRepoAndIntegrationEnabled(repoKey);
    }

    /**
     * The checks run in a fixed order and the first failing one decides the status: entitlement,
     * then per-repo enablement, then whether the artifact has been processed, then whether it is
     * blocked. An unprocessed artifact reports scan in progress, whatever it would later be found
     * to be.
     */
    public PackageXrayGateStatus getArtifactXrayGateStatus(String repoKey, String path, boolean forceCheckEntitlement) {
        if (!isEntitlementAligned(repoKey, forceCheckEntitlement)) {
            log.warn("Repo {} is considered as a repo without entitlement or not aligned entitlement for the feature", repoKey);
            return PackageXrayGateStatus.NOT_IN_ENTITLEMENT;
        }
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        if (!xrayAddon.isXrayConfPerRepoAndIntegrationEnabled(repoKey)) {
            log.debug("Xray is disabled for repo {}", repoKey);
            return PackageXrayGateStatus.XRAY_DISABLED_FOR_REPO;
        }
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        ArtifactXrayInfo info = xrayAddon.getArtifactXrayInfo(repoPath);
        if (!info.isArtifactProcessed()) {
            log.debug("The artifact {} in repo {} has not scanned yet",path, repoKey);
            return PackageXrayGateStatus.SCAN_IN_PROGRESS;
        }
        if (info.isBlocked()) {
            log.debug("The artifact {} in repo {} is blocked by xray",path, repoKey);
            return PackageXrayGateStatus.BLOCKED;
        }
        log.debug("The artifact {} in repo {} is approved by xray",path, repoKey);
        return PackageXrayGateStatus.APPROVED;
    }

    /**
     * When the check is not forced this always returns true. Otherwise a missing descriptor, type
     * or type value, or a type outside the map, yields false. For a mapped type such as SKILLS,
     * the answer is whether the addons manager reports the mapped entitlement.
     */
    private boolean isEntitlementAligned(String repoKey, boolean forceCheckEntitlement) {
        if (!forceCheckEntitlement) {
            log.debug("Disabled the entitlement check for repo: {}", repoKey);
            return true;
        }

        final RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(repoKey);

        if (descriptor == null || descriptor.getType() == null) {
            log.warn("Could not get repo descriptor or repo type for {}", repoKey);
            return false;
        }

        String typeValue = descriptor.getType().getType();
        if (typeValue != null) {
            EntitlementType entitlementType = PACKAGE_TYPE_TO_ENTITLEMENT.get(typeValue.toUpperCase());
            if (entitlementType != null) {
                return addonsManager.isEntitled(entitlementType);
            } else {
                log.warn("Could not get entitlement for entitlement list for repoKey: {} repoType:{}",
                        repoKey, typeValue.toUpperCase());
            }
        }
        log.warn("Could not get repo descriptor or repo type for {}", repoKey);
        return false;
    }
}
