package org.talleto.addon;

import org.talleto.common.addon.Addon;

/**
 * Addon for the Vagrant api
 *
 */
public interface VagrantAddon extends Addon {
}
