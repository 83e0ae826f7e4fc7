// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

import jakarta.ws.rs.core.Response;

/**
 * What the package handler decided about a request's authentication: an error to send back, or
 * whether the request is anonymous, allowed to authenticate, and with which token and user.
 */
public class PackageAuthenticationRequestContext {
    private final Response responseError;
    private final boolean forceAnonymousRequest;
    private final boolean authenticationAllowed;
    private final String authorizationToken;
    private final boolean anonymousRequestAllowed;
    private final String principleUserName;

    private PackageAuthenticationRequestContext(Builder builder) {
        this.responseError = builder.responseError;
        this.forceAnonymousRequest = builder.forceAnonymousRequest;
        this.authenticationAllowed = builder.authenticationAllowed;
        this.authorizationToken = builder.authorizationToken;
        this.anonymousRequestAllowed = builder.anonymousRequestAllowed;
        this.principleUserName = builder.principleUserName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Response getResponseError() {
        return responseError;
    }

    public boolean isForceAnonymousRequest() {
        return forceAnonymousRequest;
    }

    public boolean isAuthenticationAllowed() {
        return authenticationAllowed;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public boolean isAnonymousRequestAllowed() {
        return anonymousRequestAllowed;
    }

    public String getPrincipleUserName() {
        return principleUserName;
    }

    public static class Builder {
        private Response responseError;
        private boolean forceAnonymousRequest;
        private boolean authenticationAllowed;
        private String authorizationToken;
        private boolean anonymousRequestAllowed;
        private String principleUserName;

        Builder() {
        }

        public Builder responseError(Response responseError) {
            this.responseError = responseError;
            return this;
        }

        public Builder forceAnonymousRequest(boolean forceAnonymousRequest) {
            this.forceAnonymousRequest = forceAnonymousRequest;
            return this;
        }

        public Builder authenticationAllowed(boolean authenticationAllowed) {
            this.authenticationAllowed = authenticationAllowed;
            return this;
        }

        public Builder authorizationToken(String authorizationToken) {
            this.authorizationToken = authorizationToken;
            return this;
        }

        public Builder anonymousRequestAllowed(boolean anonymousRequestAllowed) {
            this.anonymousRequestAllowed = anonymousRequestAllowed;
            return this;
        }

        public Builder principleUserName(String principleUserName) {
            this.principleUserName = principleUserName;
            return this;
        }

        public PackageAuthenticationRequestContext build() {
            return new PackageAuthenticationRequestContext(this);
        }
    }
}
