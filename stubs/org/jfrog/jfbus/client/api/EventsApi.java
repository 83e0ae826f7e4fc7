// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.jfbus.client.api;

import org.jfrog.jfbus.client.ApiClient;

/**
 * The events endpoints of the broker REST API.
 */
public class EventsApi {

    private final ApiClient apiClient;

    public EventsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
