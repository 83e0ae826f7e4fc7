package org.talleto.api.security.access;

/**
 * A token for a user of this service, by user name.
 */
public class UserTokenSpec extends TokenSpec<UserTokenSpec> {

    private UserTokenSpec(String username) {
        super(username);
    }

    public static UserTokenSpec create(String username) {
        return new UserTokenSpec(username);
    }
}
