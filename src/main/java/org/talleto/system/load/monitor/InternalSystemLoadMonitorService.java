package org.talleto.system.load.monitor;

/**
 * The load monitor bean of the server core (one of the enabled and the disabled monitors).
 */
public interface InternalSystemLoadMonitorService extends SystemLoadMonitorService {
}
