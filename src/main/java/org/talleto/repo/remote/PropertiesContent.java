package org.talleto.repo.remote;

import lombok.Data;

/**
 * Content synchronisation of item properties from the upstream.
 */
@Data
public class PropertiesContent {

    private boolean enabled;
}
