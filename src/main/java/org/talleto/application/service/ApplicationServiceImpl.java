/*
 * Reports newly created packages to an application service. init builds the ApptrustClient from
 * the access service, the current server's node id and the router port, and destroy closes it and
 * clears the field. createApplicationServiceSBOM turns a metadata event and package into an
 * ApplicationServiceSBOM. notifyPackageCreated checks that the feature is enabled, converts that
 * record into a PackageVersionCreatedRequest and sends it, and maps failures to two exception
 * types. The jf.* properties read when building the request are the keys
 * CommitContextPropertiesProvider produces.
 */
package org.talleto.application.service;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.apptrust.client.ApptrustClient;
import com.jfrog.apptrust.client.ApptrustClientBuilderImpl;
import com.jfrog.apptrust.client.token.BasicTokenProviderImpl;
import com.jfrog.apptrust.v1.packages.PackageVersionCreatedRequest;

import java.io.IOException;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.application.exception.ApplicationServiceDisableException;
import org.talleto.application.exception.ApplicationServiceException;
import org.talleto.application.exception.NotifyExistsPackageException;
import org.talleto.application.exception.NotifyPackageCreatedException;
import org.talleto.application.model.ApplicationServiceSBOM;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.event.service.metadata.model.MetadataEvent;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.tenant.ArtifactoryDefaultTenantContextProvider;
import org.talleto.update.md.MetadataConverterUtils;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Reloadable(beanClass = ApplicationService.class, initAfter = AccessService.class)
@Service
public class ApplicationServiceImpl implements ApplicationService {

    /**
     * Holds a client only between init and destroy; it is null otherwise, which
     * isApplicationServiceEnabled checks before using it.
     */
    @Getter
    private ApptrustClient apptrustClient;
    /**
     * Both dependencies arrive through the setters below and are read only while init builds the
     * client.
     */
    private AccessService accessService;
    private ArtifactoryServersCommonService artifactoryServersCommonService;

    @Override
    public Optional<ApplicationServiceSBOM> createApplicationServiceSBOM(MetadataEvent metadataEvent,
                                                                         MetadataPackage metadataPackage) {
        // Without an application key there is nothing to attach the package to, so no record is
        // built.
        if (StringUtils.isBlank(metadataEvent.getApplicationKey())) {
            log.debug("Application key is missing in metadata event, no Application Service SBOM will be created");
            return Optional.empty();
        }
        // Only the first listed version is used; a package with no versions yields a null version,
        // which the record allows.
        String version = metadataPackage.getVersions().isEmpty()
                ? null
                : metadataPackage.getVersions().getFirst().getName();
        String[] uniquePackageKeyPart = MetadataConverterUtils.getPackageUniqueKey(metadataPackage);
        // The unique key must split into exactly two parts, used as type then name; any other
        // length logs the package id and returns empty.
        if (uniquePackageKeyPart.length != 2) {
            log.error("Could not get package unique key  key base on package id {}", metadataPackage.getPkgid());
            return Optional.empty();
        }
        ApplicationServiceSBOM applicationServiceSBOM = new ApplicationServiceSBOM(
                metadataEvent.getApplicationKey(),
                uniquePackageKeyPart[0],
                uniquePackageKeyPart[1],
                version,
                metadataEvent.getApplicationProperties());
        log.debug("Application Service SBOM created for application {} with id {}",
                applicationServiceSBOM.applicationKey(),
                applicationServiceSBOM.getPackageDetails()
        );
        return Optional.of(applicationServiceSBOM);
    }

    @Override
    public void notifyPackageCreated(ApplicationServiceSBOM applicationServiceSBOM) throws ApplicationServiceException {
        log.debug("Notifying application service for application {} with id {}",
                applicationServiceSBOM.applicationKey(),
                applicationServiceSBOM.getPackageDetails()
        );
        // Checked on every call, so isApplicationServiceEnabled calls ping on the client each
        // time, before the notify request is built.
        if (!isApplicationServiceEnabled()) {
            throw new ApplicationServiceDisableException("Application service is not enabled");
        }
        // Any exception from building or sending the request is caught here and rethrown as one of
        // the two subtypes.
        try {
            apptrustClient.packagesClient()
                    .notifyPackageCreated(getPackageVersionCreatedRequest(applicationServiceSBOM));
            log.debug("Application {} was successfully notified for package {}",
                    applicationServiceSBOM.applicationKey(),
                    applicationServiceSBOM.getPackageDetails()
            );
        } catch (Exception e) {
            // Classification relies on the message text; StringUtils.contains returns false for a
            // null message, so such failures become NotifyPackageCreatedException.
            if (StringUtils.contains(e.getMessage(), "already exists")) {
                String msg = String.format("Package %s already exists", applicationServiceSBOM.getPackageDetails());
                throw new NotifyExistsPackageException(msg, e);
            }
            throw new NotifyPackageCreatedException("Failed to notify package created", e);
        }
    }

    @NonNull
    private PackageVersionCreatedRequest getPackageVersionCreatedRequest(
            ApplicationServiceSBOM applicationServiceSBOM) {
        // Missing branch, revision or VCS URL properties are sent as empty strings rather than
        // omitted.
        return PackageVersionCreatedRequest.newBuilder()
                .setApplicationKey(applicationServiceSBOM.applicationKey())
                .setPackageType(applicationServiceSBOM.packageType())
                .setPackageName(applicationServiceSBOM.packageName())
                .setPackageVersion(applicationServiceSBOM.packageVersion())
                .setBranch(applicationServiceSBOM.props().getOrDefault("jf.branch", ""))
                .setRevision(applicationServiceSBOM.props().getOrDefault("jf.revision", ""))
                .setVcsUrl(applicationServiceSBOM.props().getOrDefault("jf.vcsUrl", ""))
                .build();
    }

    @Override
    public boolean isApplicationServiceEnabled() {
        // Short-circuits: with the flag off or no client, ping is never called.
        return ConstantValues.applicationServiceFeatureEnabled.getBoolean()
                && apptrustClient != null
                && apptrustClient.ping();
    }

    @Override
    public void init() {
        // Replaces any existing client; the Reloadable annotation orders this after AccessService,
        // whose access client, service id and tenant data the builder reads.
        apptrustClient = createApplicationLifecycleClient();
    }

    @VisibleForTesting
    ApptrustClient createApplicationLifecycleClient() {
        // The node id comes from looking up the current server id; the token and tenant providers
        // both wrap accessService.
        return ApptrustClientBuilderImpl.newBuilder()
                .nodeId(artifactoryServersCommonService.getArtifactoryServer(ContextHelper.get().getServerId())
                        .getServerId())
                .tokenProvider(new BasicTokenProviderImpl(accessService.getAccessClient()))
                .tenantProvider(new ArtifactoryDefaultTenantContextProvider(accessService))
                .serviceId(accessService.getArtifactoryServiceId().getFormattedName())
                .routerPort(ArtifactoryHome.get().getSysConfig().helper().getRouterPort())
                .create();
    }

    @Override
    public void destroy() {
        // A close failure is only logged, and the finally block clears the field either way, so
        // later enabled checks return false and a second destroy does nothing.
        if (apptrustClient != null) {
            try {
                log.debug("ApplicationServiceImpl is being destroyed, closing application lifecycle client");
                apptrustClient.close();
            } catch (IOException e) {
                log.error("Failed to close application lifecycle client", e);
            } finally {
                apptrustClient = null;
            }
        }
    }

    @Autowired
    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    @Autowired
    public void setArtifactoryServersCommonService(
            ArtifactoryServersCommonService artifactoryServersCommonService) {
        this.artifactoryServersCommonService = artifactoryServersCommonService;
    }
}
