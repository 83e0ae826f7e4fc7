// Stand-in for the outside notification event library: the members this program calls.
package org.jfrog.jfevent.model.payload;

/**
 * The payload of a notification event.
 */
public interface NotificationPayload {
}
