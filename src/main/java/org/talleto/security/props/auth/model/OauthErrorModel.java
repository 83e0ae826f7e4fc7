package org.talleto.security.props.auth.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A refused token request: the HTTP status to answer, the message for the caller and the internal
 * reason for the log.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OauthErrorModel implements OauthModel {
    private int statusCode;
    private String message;
    private String internalErrorMsg;
}
