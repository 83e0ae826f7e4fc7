package org.talleto.common.addon;

/**
 * Base of every addon that {@link org.talleto.addon.AddonsManager#addonByType(Class)} hands out.
 */
public interface Addon {

    /**
     * True for the fallback implementation that stands in while the module behind the addon is not
     * installed.
     */
    boolean isDefault();
}
