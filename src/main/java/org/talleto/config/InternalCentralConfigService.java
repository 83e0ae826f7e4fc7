package org.talleto.config;

import org.talleto.api.config.CentralConfigService;
import org.talleto.spring.ReloadableBean;

/**
 * The central configuration service as the program's own beans see it (a reloadable bean that
 * other beans initialise after).
 */
public interface InternalCentralConfigService extends CentralConfigService, ReloadableBean {
}
