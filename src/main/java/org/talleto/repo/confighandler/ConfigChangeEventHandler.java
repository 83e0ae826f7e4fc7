/*
 * Contract for config change handlers: each reports the event types it subscribes to and processes
 * a shared context.
 */
package org.talleto.repo.confighandler;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import org.talleto.system.config.change.event.SystemConfigChangeEvent;

public interface ConfigChangeEventHandler {

    void handle(@NotNull ConfigChangeEventContext configEventContext);

    Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription();
}
