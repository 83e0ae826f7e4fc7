package org.talleto.platform;

import java.util.Map;

/**
 * Reads and writes the platform-wide general and system-message settings. It also moves those
 * settings out of a config map and pushes any held-back config.
 */
public interface PlatformConfigService {

    PlatformGeneralConfig getPlatformGeneralConfig();

    PlatformSystemMessageConfig getPlatformSystemMessageConfig();

    /**
     * The stored general config is replaced as a whole. A null argument is stored as null rather
     * than keeping the old value.
     */
    void updatePlatformGeneralConfig(String dateFormat, boolean helpLinksEnabled, String logo);

    void updatePlatformSystemMessageConfig(boolean systemMessageEnabled,
                                           String systemMessageTitle,
                                           String systemMessageTitleColor,
                                           String systemMessage);

    /***
     * Extract the jfrog platform config from the map params and send it to the platform.
     * */
    int movePlatformResources(Map<String, Object> params);

    void updatePlatformConfigIfNeeded();
}
