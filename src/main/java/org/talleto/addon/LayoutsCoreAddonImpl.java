package org.talleto.addon;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.springframework.stereotype.Component;

/**
 * The module that checks custom repository layouts is not installed: the layouts are saved as given.
 */
@Component
public class LayoutsCoreAddonImpl implements LayoutsCoreAddon {

    @Override
    public void assertLayoutConfigurationsBeforeSave(CentralConfigDescriptor newDescriptor) {
        // no layout module to check them
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
