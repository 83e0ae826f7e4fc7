/*
 * Describes why a repository resource was not found: an HTTP-style status code, a detail message
 * and one reason category.
 */
package org.talleto.resource;

public interface UnfoundRepoResourceReason {

    enum Reason {
        UNDEFINED, PROPERTY_MISMATCH, EXPIRED, REJECTED, INCLUDE_EXCLUDE_PATTERN
    }

    int getStatusCode();

    String getDetail();

    Reason getReason();


}
