package org.talleto.security.access;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfrog.access.common.ServiceId;

/**
 * The admin scope of a service token: "&lt;service id&gt;:admin", e.g. "jfrt@01abc:admin".
 * "&lt;type&gt;@*:admin" gives admin on every instance of that service type.
 */
public final class ArtifactoryAdminScopeToken {

    private static final Pattern ADMIN_SCOPE = Pattern.compile("^([^@:\\s]+)@([^:\\s]+):admin$");

    private ArtifactoryAdminScopeToken() {
    }

    public static boolean accepts(String scopeToken) {
        return scopeToken != null && ADMIN_SCOPE.matcher(scopeToken).matches();
    }

    /**
     * @return whether the admin scope grants admin on the given service
     */
    public static boolean isAdminScopeOnService(String scopeToken, ServiceId serviceId) {
        if (!accepts(scopeToken) || serviceId == null) {
            return false;
        }
        Matcher matcher = ADMIN_SCOPE.matcher(scopeToken);
        if (!matcher.matches()) {
            return false;
        }
        String serviceName = serviceId.getFormattedName();
        String scopeService = matcher.group(1) + "@" + matcher.group(2);
        if (scopeService.equals(serviceName)) {
            return true;
        }
        return "*".equals(matcher.group(2)) && serviceName.startsWith(matcher.group(1) + "@");
    }
}
