package org.talleto.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * Called before and after the central configuration is saved. A "before" hook refuses the save by
 * throwing.
 */
public interface ConfigurationChangesInterceptor {

    default void onBeforeSave(CentralConfigDescriptor newDescriptor) {
    }

    default void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
    }
}
