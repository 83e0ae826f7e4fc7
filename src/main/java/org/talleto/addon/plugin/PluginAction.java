package org.talleto.addon.plugin;

/**
 * Marker of the hooks that user plugins implement.
 */
public interface PluginAction {
}
