// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.platformconfig;

import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Reads and writes platform-wide configuration objects by key.
 */
public interface GrpcPlatformConfigClient {

    <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> type);

    /**
     * Replaces the stored object with what the updater makes of it (the updater gets null when
     * nothing is stored).
     *
     * @param failIfMissing refuse the update when nothing is stored under the key
     */
    <T extends ConfigurationModel> void updateConfig(String key, UnaryOperator<T> updater, Class<T> type,
            boolean failIfMissing);
}
