package org.talleto.rest;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON body of a REST error answer: {@code {"errors":[{"status":404,"message":"..."}]}}.
 */
@Data
@NoArgsConstructor
public class ErrorResponse {

    private List<Error> errors = new ArrayList<>();

    public ErrorResponse(int status, String message) {
        errors.add(new Error(status, message));
    }

    /**
     * The message of the first error, or null when there is none.
     */
    @JsonIgnore
    public String getFirstMessage() {
        return errors == null || errors.isEmpty() ? null : errors.getFirst().getMessage();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Error {
        private int status;
        private String message;
    }
}
