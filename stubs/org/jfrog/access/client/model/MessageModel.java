// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One error of a refused call: a code such as "PASSWORD_EXPIRED" or "TOO_MANY_REQUESTS" and a
 * message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageModel {
    private String code;
    private String message;
}
