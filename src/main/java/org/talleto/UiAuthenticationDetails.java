package org.talleto;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Details of a login made from the web UI (the sign-in server then answers with a session cookie).
 */
public class UiAuthenticationDetails extends WebAuthenticationDetails {

    public UiAuthenticationDetails(HttpServletRequest request) {
        super(request);
    }
}
