// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.user;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.jfrog.access.model.Realm;

/**
 * The fields every user record has.
 */
@Data
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserBase {
    private String username;
    private String email;
    private Realm realm;
    private UserStatus status;
    private MfaStatus mfaStatus;
    private boolean passwordExpired;
    private long lastLoginTime;
    private String lastLoginIp;
    private boolean transientUser;
    private Map<String, String> customData;

    public Map<String, String> getCustomData() {
        return customData == null ? Map.of() : customData;
    }
}
