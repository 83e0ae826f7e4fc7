// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The error body of a refused call: a list of error codes with messages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorsModel {
    private List<MessageModel> errors = List.of();
}
