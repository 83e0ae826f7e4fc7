package org.talleto.system.config.change.event;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A change of the system configuration: what changed, with the configuration before and after the
 * change. Two events are equal when their type and both configurations are equal.
 */
@Getter
@EqualsAndHashCode
public class SystemConfigChangeEvent {

    private final SystemConfigChangeEventType systemConfigChangeEventType;
    /**
     * The configuration before the change; for a removal, the name of what was removed.
     */
    private final Object oldConfig;
    /**
     * The configuration after the change; null for a removal.
     */
    private final Object newConfig;

    public SystemConfigChangeEvent(SystemConfigChangeEventType systemConfigChangeEventType, Object oldConfig,
            Object newConfig) {
        this.systemConfigChangeEventType = systemConfigChangeEventType;
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    /**
     * What part of the system configuration changed.
     */
    public enum SystemConfigChangeEventType {
        /**
         * The central configuration descriptor was saved.
         */
        ARTIFACTORY_CONFIG_DESCRIPTOR("artifactoryConfigDescriptor"),
        /**
         * A key pair was removed from the key store; the old config is its name.
         */
        KEYSTORE_CONFIG_REMOVE_KEY_PAIR("keystoreConfigRemoveKeyPair"),
        /**
         * A key store was removed; the old config is its name.
         */
        KEYSTORE_CONFIG_REMOVE_KEY_STORE("keystoreConfigRemoveKeyStore");

        private final String type;

        SystemConfigChangeEventType(String type) {
            this.type = type;
        }

        /**
         * @return the name of the event type as written in logs
         */
        public String getType() {
            return type;
        }
    }
}
