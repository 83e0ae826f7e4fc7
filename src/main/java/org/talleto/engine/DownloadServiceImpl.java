package org.talleto.engine;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.talleto.request.InternalRequestContext;

/**
 * The download engine. Only its request helpers exist yet; serving downloads
 * ({@link org.talleto.api.request.DownloadService}) is built with the storage layer.
 */
public class DownloadServiceImpl {

    /**
     * @return the value of the binary element header in the request's headers (name compared
     * without regard to case), empty when absent or blank
     */
    public static Optional<String> getHeaderByPriority(InternalRequestContext requestContext, BinaryElementHeaders header) {
        if (requestContext == null || header == null) {
            return Optional.empty();
        }
        Map<String, String> headers = requestContext.getRequestHeaders();
        if (headers == null) {
            return Optional.empty();
        }
        String name = header.getHeaderName();
        String value = headers.get(name);
        if (value == null) {
            value = headers.entrySet().stream()
                    .filter(entry -> name.equalsIgnoreCase(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return StringUtils.isBlank(value) ? Optional.empty() : Optional.of(value);
    }
}
