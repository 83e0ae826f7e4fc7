package org.talleto.addon;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * Checks repository layouts when the central configuration is saved.
 */
public interface LayoutsCoreAddon extends Addon {

    /**
     * Throws when the layouts of the new configuration are not valid.
     */
    void assertLayoutConfigurationsBeforeSave(CentralConfigDescriptor newDescriptor);
}
