/*
 * Checks that every other running HA cluster member reports the same version name as this node,
 * and throws IllegalStateException at the first one that differs. The init method reads the HA
 * flag once from the HA addon, and validate relies on that flag: until init runs it is false, so
 * validate returns at once. Validation is also skipped while a conversion is in progress.
 */
package org.talleto.repo.service.validation;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.converter.ConverterManager;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.version.CompoundVersionDetails;
import org.talleto.version.VersionProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Reloadable(beanClass = ArtifactoryVersionValidator.class)
@Component
public class ArtifactoryVersionValidatorImpl implements ArtifactoryVersionValidator {
    private final ArtifactoryServersCommonService serversService;
    private boolean isHaEnabled;

    @Autowired
    public ArtifactoryVersionValidatorImpl(ArtifactoryServersCommonService serversService) {
        this.serversService = serversService;
    }

    @Override
    public void init() {
        HaCommonAddon haCommonAddon = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(HaCommonAddon.class);

        // The flag is cached here, so a change in HA status is seen only when init runs again.
        isHaEnabled = haCommonAddon.isHaEnabled();
    }

    @Override
    public void validate() {
        if (!isHaEnabled) {
            return;
        }

        ArtifactoryContext artifactoryContext = ContextHelper.get();
        ConverterManager converterManager = artifactoryContext.getConverterManager();
        // A null converter manager counts as not converting, so validation goes on.
        if (converterManager != null && converterManager.isConverting()) {
            return;
        }
        // With no other running members the loop never runs and validation passes.
        List<ArtifactoryServer> otherRunningHaMembers = serversService.getOtherRunningHaMembers();
        VersionProvider versionProvider = artifactoryContext.getVersionProvider();
        CompoundVersionDetails runningVersion = versionProvider.getRunningServiceVersion();


        for (ArtifactoryServer otherRunningHaMember : otherRunningHaMembers) {
            String otherArtifactoryVersion = otherRunningHaMember.getArtifactoryVersion();
            // This is an exact string match on the version name. A member with a null version also
            // counts as different and fails validation.
            if (!runningVersion.getVersionName().equals(otherArtifactoryVersion)) {
                throw new IllegalStateException(
                        "Unstable environment: Found one or more servers with different version");
            }
        }
    }
}
