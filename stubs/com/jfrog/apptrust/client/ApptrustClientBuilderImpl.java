// Stand-in for the outside application-trust client library: the members this program calls.
package com.jfrog.apptrust.client;

import com.jfrog.apptrust.client.token.BasicTokenProviderImpl;
import com.jfrog.apptrust.v1.packages.PackageVersionCreatedRequest;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * Builds an application-trust client. This stand-in builds an in-process client: it keeps the
 * reported package versions in memory and rejects a version reported twice, as the service does.
 */
public final class ApptrustClientBuilderImpl {

    private String nodeId;
    private BasicTokenProviderImpl tokenProvider;
    private TenantContextProvider tenantProvider;
    private String serviceId;
    private int routerPort;

    private ApptrustClientBuilderImpl() {
    }

    public static ApptrustClientBuilderImpl newBuilder() {
        return new ApptrustClientBuilderImpl();
    }

    public ApptrustClientBuilderImpl nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public ApptrustClientBuilderImpl tokenProvider(BasicTokenProviderImpl tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public ApptrustClientBuilderImpl tenantProvider(TenantContextProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
        return this;
    }

    public ApptrustClientBuilderImpl serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public ApptrustClientBuilderImpl routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    public ApptrustClient create() {
        Objects.requireNonNull(tokenProvider, "tokenProvider");
        Objects.requireNonNull(serviceId, "serviceId");
        return new InProcessApptrustClient();
    }

    private static final class InProcessApptrustClient implements ApptrustClient, PackagesClient {
        private final Set<String> reportedVersions = ConcurrentHashMap.newKeySet();
        private volatile boolean open = true;

        @Override
        public PackagesClient packagesClient() {
            return this;
        }

        @Override
        public boolean ping() {
            return open;
        }

        @Override
        public void notifyPackageCreated(PackageVersionCreatedRequest request) {
            if (!open) {
                throw new IllegalStateException("The application-trust client is closed");
            }
            String key = String.join("\u0000", request.getApplicationKey(), request.getPackageType(),
                    request.getPackageName(), request.getPackageVersion());
            if (!reportedVersions.add(key)) {
                throw new IllegalStateException(String.format("Package version %s:%s:%s of application %s already exists",
                        request.getPackageType(), request.getPackageName(), request.getPackageVersion(),
                        request.getApplicationKey()));
            }
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
