/*
 * Callback contract that hands a Jersey ResourceConfig to implementations for adjustment.
 */
package org.talleto.spring.customizers;

import org.glassfish.jersey.server.ResourceConfig;

public interface ResourceConfigCustomizer {
    void customize(ResourceConfig resourceConfig);
}
