/*
 * Reads and writes two platform configuration entries, the general one and the system message one,
 * through a gRPC client fetched from AccessService. Reads fall back to an empty builder-built
 * object when the client returns nothing. Writes replace the stored entry and turn
 * AccessClientException into ConfigurationException. movePlatformResources overlays values from a
 * params map onto the current entries, sends both, and strips the moved keys from the map.
 * updatePlatformConfigIfNeeded flushes configs queued in the shared PlatformConfigHolder singleton
 * and puts back whatever was not sent.
 */
package org.talleto.platform;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.config.ConfigurationException;
import org.talleto.security.access.AccessService;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.platformconfig.ConfigurationModel;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PlatformConfigServiceImpl implements PlatformConfigService {

    /**
     * The same key is used for reading and writing, so a getter returns what the matching update
     * stored.
     */
    private static final String PLATFORM_CONFIG_GENERAL_KEY = "platform.config.general";
    private static final String PLATFORM_CONFIG_SYSTEM_MESSAGE_KEY = "platform.config.system.message";

    private final AccessService accessService;

    @Autowired
    public PlatformConfigServiceImpl(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public PlatformGeneralConfig getPlatformGeneralConfig() {
        // If the client finds no entry, a freshly built object is returned, so callers never get
        // null here.
        return getPlatformConfigClient()
                .getConfig(PLATFORM_CONFIG_GENERAL_KEY, PlatformGeneralConfig.class)
                .orElse(PlatformGeneralConfig.builder().build());
    }

    @Override
    public PlatformSystemMessageConfig getPlatformSystemMessageConfig() {
        return getPlatformConfigClient()
                .getConfig(PLATFORM_CONFIG_SYSTEM_MESSAGE_KEY, PlatformSystemMessageConfig.class)
                .orElse(PlatformSystemMessageConfig.builder().build());
    }

    @Override
    public void updatePlatformGeneralConfig(String dateFormat, boolean helpLinksEnabled, String logo) {
        PlatformGeneralConfig platformGeneralConfig = PlatformGeneralConfig.builder()
                .dateFormat(dateFormat)
                .helpLinksEnabled(helpLinksEnabled)
                .logo(logo)
                .build();
        updatePlatformGeneralConfig(platformGeneralConfig);
    }

    private void updatePlatformGeneralConfig(PlatformGeneralConfig platformGeneralConfig) {
        try {
            // The update function ignores the old value, so the stored entry is replaced as a
            // whole. Fields left unset in the new object are not merged from what was stored
            // before.
            getPlatformConfigClient().updateConfig(PLATFORM_CONFIG_GENERAL_KEY,
                    oldConfig -> platformGeneralConfig,
                    PlatformGeneralConfig.class,
                    false);
            log.debug("Config {} was successfully sent to Platform Config", platformGeneralConfig);
        } catch (AccessClientException e) {
            // Only the message of the client exception is carried into the ConfigurationException.
            throw new ConfigurationException(e.getMessage());
        }
    }

    @Override
    public void updatePlatformSystemMessageConfig(boolean systemMessageEnabled, String systemMessageTitle, String systemMessageTitleColor, String systemMessage) {
        PlatformSystemMessageConfig platformSystemMessageConfig = PlatformSystemMessageConfig.builder()
                                                                          .systemMessageEnabled(systemMessageEnabled)
                                                                          .systemMessageTitle(systemMessageTitle)
                                                                          .systemMessageTitleColor(systemMessageTitleColor)
                                                                          .systemMessage(systemMessage)
                                                                          .build();
        updatePlatformSystemMessageConfig(platformSystemMessageConfig);
    }

    private void updatePlatformSystemMessageConfig(PlatformSystemMessageConfig platformSystemMessageConfig) {
        try {
            // This write follows the same whole-entry replacement as the general config above.
            getPlatformConfigClient()
                    .updateConfig(PLATFORM_CONFIG_SYSTEM_MESSAGE_KEY,
                            oldConfig -> platformSystemMessageConfig,
                            PlatformSystemMessageConfig.class,
                            false);
            log.debug("Config {} was successfully sent to Platform Config", platformSystemMessageConfig);
        } catch (AccessClientException e) {
            throw new ConfigurationException(e.getMessage());
        }
    }

    @Override
    public int movePlatformResources(Map<String, Object> map) {
        // Count the number of elements that were send to platform
        int moved = 0;
        //collect system-message
        if(map.containsKey("systemMessageConfig")) {
            // The value must be a Map, or this unchecked cast throws ClassCastException. If the
            // key maps to null, the containsKey call below throws NullPointerException.
            Map<String, Object> systemMessageMap = (Map<String, Object>)map.get("systemMessageConfig");
            // Starting from the stored entry means any sub-key missing from the map keeps its
            // current platform value.
            final PlatformSystemMessageConfig platformSystemMessageConfig = getPlatformSystemMessageConfig();
            if (systemMessageMap.containsKey("enabled")) {
                Boolean systemMessageEnabled = (Boolean)systemMessageMap.get("enabled");
                platformSystemMessageConfig.setSystemMessageEnabled(systemMessageEnabled);
                moved++;
            }
            if (systemMessageMap.containsKey("title")) {
                String systemMessageTitle = (String)systemMessageMap.get("title");
                platformSystemMessageConfig.setSystemMessageTitle(systemMessageTitle);
                moved++;
            }
            if (systemMessageMap.containsKey("titleColor")) {
                String systemMessageTitleColor = (String)systemMessageMap.get("titleColor");
                platformSystemMessageConfig.setSystemMessageTitleColor(systemMessageTitleColor);
                moved++;
            }
            if (systemMessageMap.containsKey("message")) {
                String systemMessage = (String)systemMessageMap.get("message");
                platformSystemMessageConfig.setSystemMessage(systemMessage);
                moved++;
            }
            // send the build system-message
            updatePlatformSystemMessageConfig(platformSystemMessageConfig);
            // remove from commercial config
            map.remove("systemMessageConfig");
        }
        //collect general
        final PlatformGeneralConfig platformGeneralConfig = getPlatformGeneralConfig();
        // These top-level keys are read with unchecked casts, so a value of the wrong type throws
        // ClassCastException before anything is sent.
        if (map.containsKey("dateFormat")) {
            String dateFormat = (String) map.get("dateFormat");
            platformGeneralConfig.setDateFormat(dateFormat);
            moved++;
            // Each key is removed before the send below. If that send throws, the map has already
            // lost these keys, while the system message entry has already been written.
            map.remove("dateFormat");
        }
        if (map.containsKey("helpLinksEnabled")) {
            Boolean helpLinksEnabled = (Boolean) map.get("helpLinksEnabled");
            platformGeneralConfig.setHelpLinksEnabled(helpLinksEnabled);
            moved++;
            map.remove("helpLinksEnabled");
        }
        if (map.containsKey("logo")) {
            String logo = (String) map.get("logo");
            platformGeneralConfig.setLogo(logo);
            moved++;
            map.remove("logo");
        }
        // send to platform the build config
        updatePlatformGeneralConfig(platformGeneralConfig);

        // This counts the fields found, not entries sent, and the general entry is sent even when
        // none were found. For example, systemMessageConfig with enabled and title, plus
        // dateFormat, gives 3.
        return moved;
    }

    /**
     * Check if PlatformConfigHolder in not empty and if so try to send the config to platform
     * */
    @Override
    public void updatePlatformConfigIfNeeded() {
        // The holder is a process-wide singleton, so configs queued by other code are flushed
        // here.
        PlatformConfigHolder platformConfigHolder =  PlatformConfigHolder.getInstance();
        if (!platformConfigHolder.isEmpty()) {
            // Whatever is still in this map when the call ends is added back to the holder.
            Map<String, ConfigurationModel> platformConfigMap = platformConfigHolder.drainConfig();
            try {
                // Client exceptions are not converted here. One propagates out of removeIf, and the
                // entries after it are not sent.
                platformConfigMap.entrySet().removeIf(entry -> {
                    // The class passed is the runtime class of the queued value, so each entry is
                    // written as its own concrete model type.
                    getPlatformConfigClient().updateConfig(entry.getKey(),
                            oldConfig -> entry.getValue(),
                            (Class<ConfigurationModel>) entry.getValue().getClass(),
                            false);
                    // An entry is removed only after its update returns. An entry whose update
                    // threw stays in the map for the finally block.
                    return true;
                });
            } finally {
                // The entry that failed and those after it are held back again for the next call.
                platformConfigMap.forEach(platformConfigHolder::addConfig);
            }
        }
    }

    /**
     * Nothing is cached here; each operation asks AccessService for the client again.
     */
    private GrpcPlatformConfigClient getPlatformConfigClient() {
        return accessService.getPlatformConfigClient();
    }
}
