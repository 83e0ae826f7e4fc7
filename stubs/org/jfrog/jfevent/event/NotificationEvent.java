// Stand-in for the outside notification event library: the members this program calls.
package org.jfrog.jfevent.event;

import org.jfrog.jfevent.model.payload.NotificationPayload;

/**
 * A notification event carrying a payload.
 */
public interface NotificationEvent<T extends NotificationPayload> {
}
