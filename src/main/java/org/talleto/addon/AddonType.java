package org.talleto.addon;

/**
 * Addons whose support depends on the installed licence.
 */
public enum AddonType {
    WEBSTART
}
