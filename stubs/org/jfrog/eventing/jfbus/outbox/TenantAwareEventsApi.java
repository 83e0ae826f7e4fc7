// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox;

import java.io.IOException;

import org.jfrog.jfbus.client.ApiClient;
import org.jfrog.jfbus.client.api.EventsApi;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The events API with the tenant of the current outbox batch on each request.
 */
public class TenantAwareEventsApi extends EventsApi {

    static final ThreadLocal<String> CURRENT_TENANT = new ThreadLocal<>();

    public TenantAwareEventsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Adds the tenant header when a tenant is set.
     */
    public static class TenantHeaderInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                throws IOException {
            String tenant = CURRENT_TENANT.get();
            if (tenant != null) {
                request.getHeaders().add("X-Tenant-Id", tenant);
            }
            return execution.execute(request, body);
        }
    }
}
