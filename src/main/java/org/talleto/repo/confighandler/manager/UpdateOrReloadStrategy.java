/*
 * Applies repo updates and reloads gathered in a change context; init prepares it.
 */
package org.talleto.repo.confighandler.manager;

import org.talleto.repo.confighandler.ConfigChangeEventContext;

public interface UpdateOrReloadStrategy {
    void updateOrReload(ConfigChangeEventContext context);
    void init();
}
