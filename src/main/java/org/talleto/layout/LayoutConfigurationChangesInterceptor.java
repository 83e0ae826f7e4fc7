/*
 * Checks a central configuration descriptor's layout settings before it is saved. On each call it
 * finds the layouts addon through the application context and lets that addon reject the
 * descriptor.
 */
package org.talleto.layout;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.LayoutsCoreAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.springframework.stereotype.Component;

@Component
public class LayoutConfigurationChangesInterceptor implements ConfigurationChangesInterceptor {
    @Override
    public void onBeforeSave(CentralConfigDescriptor newDescriptor) {
        // The addons manager is fetched from the static context at call time, not injected, so a
        // live application context must exist whenever a save runs.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        LayoutsCoreAddon layoutsCoreAddon = addonsManager.addonByType(LayoutsCoreAddon.class);

        // throw an exception if illegal layout configuration is found
        layoutsCoreAddon.assertLayoutConfigurationsBeforeSave(newDescriptor);
    }
}
