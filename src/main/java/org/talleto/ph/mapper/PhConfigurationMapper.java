package org.talleto.ph.mapper;

import org.talleto.descriptor.Descriptor;

/**
 * Maps a descriptor to a configuration object of type T.
 */
@FunctionalInterface
public interface PhConfigurationMapper<T, K extends Descriptor> {

    /**
     * Maps the given descriptor to the configuration object.
     */
    T from(K descriptor);
}
