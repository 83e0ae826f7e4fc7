// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client;

import org.jfrog.access.client.model.ErrorsModel;

/**
 * A call to the sign-in server answered with an HTTP error status. The errors model, when the
 * server sent one, carries the error codes and messages.
 */
public class AccessClientHttpException extends AccessClientException {

    private final int statusCode;
    private final transient ErrorsModel errorsModel;

    public AccessClientHttpException(int statusCode, String message, ErrorsModel errorsModel) {
        super(message);
        this.statusCode = statusCode;
        this.errorsModel = errorsModel;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ErrorsModel getErrorsModel() {
        return errorsModel;
    }
}
