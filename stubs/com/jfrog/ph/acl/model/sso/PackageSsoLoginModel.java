// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.sso;

/**
 * Credentials of a package client's single sign-on login.
 */
public class PackageSsoLoginModel {
    private String name;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
