package org.talleto.security.props.auth.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A refused token request in the form container registry clients read: a list of errors with a
 * code, a message and a detail.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OauthDockerErrorModel implements OauthModel {
    private int statusCode;
    private List<DockerError> errors;

    /**
     * One error of the answer.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DockerError {
        private String code;
        private String message;
        private String detail;
    }
}
