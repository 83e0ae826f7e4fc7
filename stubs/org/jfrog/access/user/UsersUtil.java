// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.user;

import lombok.experimental.UtilityClass;

/**
 * Helpers of user records.
 */
@UtilityClass
public class UsersUtil {

    /**
     * Properties the sign-in server keeps on a user for this program: admin rights, profile
     * rights and the policy roles.
     */
    public enum BuiltInUserProperty {
        artifactory_admin,
        policy_viewer,
        policy_manager,
        watch_manager,
        reports_manager,
        updatable_profile,
        disabled_password
    }
}
