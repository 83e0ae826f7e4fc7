package org.talleto.spring;

import java.util.List;

import org.jfrog.common.config.diff.DataDiff;
import org.talleto.descriptor.config.CentralConfigDescriptor;

/**
 * A bean that the program initialises at start (in the order of {@link Reloadable#initAfter()}),
 * tells of central configuration changes, and destroys at stop.
 */
public interface ReloadableBean {

    default void init() {
    }

    default void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    default void destroy() {
    }
}
