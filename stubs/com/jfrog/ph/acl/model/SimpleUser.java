// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * A user as handed to the package handler: name, password (or token) and email.
 */
public class SimpleUser {
    private final String username;
    private final String password;
    private final String email;

    public SimpleUser(String username, String password, String email) {
        this.username = username;
        this.password = password;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
