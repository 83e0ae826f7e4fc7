/*
 * Joins the traffic service contract with the reloadable-bean lifecycle and adds no members.
 */
package org.talleto.traffic;

import org.talleto.spring.ReloadableBean;

public interface InternalTrafficService extends ReloadableBean, TrafficService {
}
