package org.talleto.platform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

/**
 * Platform settings waiting to be sent to the platform, by key; the settings found while the
 * platform cannot be reached yet (for example during an import at start-up) are kept here until
 * {@link PlatformConfigService#updatePlatformConfigIfNeeded()} sends them.
 */
public final class PlatformConfigHolder {

    private static final PlatformConfigHolder INSTANCE = new PlatformConfigHolder();

    private final Map<String, ConfigurationModel> pending = new LinkedHashMap<>();

    private PlatformConfigHolder() {
    }

    public static PlatformConfigHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the settings to send under the key, replacing settings kept before under it.
     */
    public synchronized void addConfig(String key, ConfigurationModel config) {
        pending.put(key, config);
    }

    public synchronized boolean isEmpty() {
        return pending.isEmpty();
    }

    /**
     * @return the kept settings in the order they were added; the holder is empty afterwards
     */
    public synchronized Map<String, ConfigurationModel> drainConfig() {
        Map<String, ConfigurationModel> drained = new LinkedHashMap<>(pending);
        pending.clear();
        return drained;
    }
}
