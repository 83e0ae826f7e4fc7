/*
 * Declares a single query: whether support bundles are enabled.
 */
package org.talleto.addon.support;

import org.talleto.common.addon.Addon;

/**
 * Support bundles.
 */
public interface SupportAddon extends Addon {

    boolean isSupportAddonEnabled();
}
