/*
 * Rejects work when this node runs in HA mode and another running member reports a different
 * version. init reads the HA flag from the HA addon once and caches it, so validate depends on
 * init having run; until then the flag is false and validate does nothing. While a conversion is
 * in progress the check is skipped. Otherwise the running version name is compared with each other
 * member's version string, and the first mismatch throws.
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

@Reloadable(beanClass = HaArtifactoryVersionAlignmentValidator.class)
@Component
public class HaArtifactoryVersionAlignmentValidatorImpl implements HaArtifactoryVersionAlignmentValidator {

    private final ArtifactoryServersCommonService serversService;
    /**
     * Written only by init and read by validate. It keeps its false default until init runs.
     */
    private boolean isHaEnabled;

    @Autowired
    public HaArtifactoryVersionAlignmentValidatorImpl(ArtifactoryServersCommonService serversService) {
        this.serversService = serversService;
    }
    @Override
    public void init() {
        isHaEnabled = ContextHelper.get().beanForType(AddonsManager.class).addonByType(HaCommonAddon.class).isHaEnabled();
    }

    @Override
    public void validate() {
        if (isHaEnabled) {
            ArtifactoryContext artifactoryContext = ContextHelper.get();
            ConverterManager converterManager = artifactoryContext.getConverterManager();
            // A null converter manager is treated as no conversion running, so the check goes
            // ahead.
            if (converterManager != null && converterManager.isConverting()) {
                // allow to get requests while we are in a middle of `convert`
                return;
            }
            // When no other members are running the loop does nothing and validation passes.
            List<ArtifactoryServer> otherRunningHaMembers = serversService.getOtherRunningHaMembers();
            VersionProvider versionProvider = artifactoryContext.getVersionProvider();
            CompoundVersionDetails runningVersion = versionProvider.getRunningServiceVersion();
            for (ArtifactoryServer otherRunningHaMember : otherRunningHaMembers) {
                String otherArtifactoryVersion = otherRunningHaMember.getArtifactoryVersion();
                // This is exact string equality, so any textual difference counts as a mismatch. A
                // member with a null version also fails, because equals(null) returns false.
                if (!runningVersion.getVersionName().equals(otherArtifactoryVersion)) {
                    throw new ArtifactoryVersionException("Unstable environment: Found one or more servers with different version");
                }
            }
        }
    }

}
