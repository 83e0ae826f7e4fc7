// Stand-in for the outside platform-federation client library: the members this program calls.
package com.jfrog.platformfederation.client;

import com.jfrog.platformfederation.client.model.TokenInfoModel;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * Collects the settings of a platform federation client.
 */
public class PlatformFederationClientBuilder {

    private String serviceName;
    private Supplier<String> serviceIdSupplier;
    private String nodeId;
    private Function<TokenRequest, TokenInfoModel> tokenProvider;
    private TenantContextProvider tenantProvider;
    private int routerPort;
    private Supplier<String> traceHeaderSupplier;
    private String singleTenantTechnicalServerName;

    PlatformFederationClientBuilder() {
    }

    public PlatformFederationClientBuilder serviceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public PlatformFederationClientBuilder serviceIdSupplier(Supplier<String> serviceIdSupplier) {
        this.serviceIdSupplier = serviceIdSupplier;
        return this;
    }

    public PlatformFederationClientBuilder nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    /**
     * @param tokenProvider makes the access token of a request of the client
     */
    public PlatformFederationClientBuilder tokenProvider(Function<TokenRequest, TokenInfoModel> tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public PlatformFederationClientBuilder tenantProvider(TenantContextProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
        return this;
    }

    public PlatformFederationClientBuilder routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    /**
     * @param traceHeaderSupplier gives the trace header of the current request, or null
     */
    public PlatformFederationClientBuilder traceHeaderSupplier(Supplier<String> traceHeaderSupplier) {
        this.traceHeaderSupplier = traceHeaderSupplier;
        return this;
    }

    public PlatformFederationClientBuilder singleTenantTechnicalServerName(String singleTenantTechnicalServerName) {
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
        return this;
    }

    /**
     * @throws NullPointerException when the service name, service id, node id or token provider is
     *                              missing
     */
    public PlatformFederationClient create() {
        Objects.requireNonNull(serviceName, "serviceName");
        Objects.requireNonNull(serviceIdSupplier, "serviceIdSupplier");
        Objects.requireNonNull(nodeId, "nodeId");
        Objects.requireNonNull(tokenProvider, "tokenProvider");
        return new PlatformFederationClient(this);
    }
}
