package org.talleto.system.load.event;

/**
 * Default implementation of {@link SystemLoadEvent} that carries load state information.
 *
 */
public record SystemLoadEventData(SystemLoadState systemLoadState, long creationTime) implements SystemLoadEvent {
}
