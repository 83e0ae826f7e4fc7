/*
 * Fixed permission scopes and scope strings that callers use to check access. Internal
 * support-bundle and mail targets are built as typed scope objects, while the system, Mission
 * Control, replication and artifact scopes stay as plain strings.
 */
package org.talleto.security.permissionscope;

import lombok.experimental.UtilityClass;

import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.v2.Action;

import static org.jfrog.access.common.PermissionScope.create;

/**
 * Contains specific permission scopes
 */
@UtilityClass
public class PermissionScopeToken {

    // Permission targets for internal use only
    public static final String SUPPORT_BUNDLE_SCOPE_TARGET = "supportbundle";
    public static final String MAIL_SCOPE_TARGET = "mail";

    /**
     * The three support-bundle scopes share one internal target and differ only in action (read,
     * write, delete), so changing the target constant changes all three.
     */
    public static final PermissionScope INTERNAL_SUPPORT_BUNDLE_READ =
            create(PermissionScopeResourceType.INTERNAL, SUPPORT_BUNDLE_SCOPE_TARGET, Action.READ);
    public static final PermissionScope INTERNAL_SUPPORT_BUNDLE_WRITE =
            create(PermissionScopeResourceType.INTERNAL, SUPPORT_BUNDLE_SCOPE_TARGET, Action.WRITE);
    public static final PermissionScope INTERNAL_SUPPORT_BUNDLE_DELETE =
            create(PermissionScopeResourceType.INTERNAL, SUPPORT_BUNDLE_SCOPE_TARGET, Action.DELETE);
    /**
     * Mail uses the execute action on its own internal target instead of read or write.
     */
    public static final PermissionScope SEND_MAIL_EXECUTE =
            create(PermissionScopeResourceType.INTERNAL, MAIL_SCOPE_TARGET, Action.EXECUTE);

    /**
     * Each scope string has three colon-separated parts, "resource:target:action"; for example,
     * "system:info/licenses:r" has resource "system", target "info/licenses" and action "r".
     */
    public static final String SYSTEM_PLATFORM_CONFIG_READ = "system:platformconfig:r";
    public static final String SYSTEM_INFO_READ = "system:info:r";
    public static final String SYSTEM_LICENSE_READ = "system:info/licenses:r";
    public static final String SYSTEM_STORAGE_READ = "system:info/storage:r";

    // Internal Mission Control token
    public static final String INTERNAL_MISSION_CONTROL_READ = "internal:mc:r";
    /**
     * The "x" action suffix pairs with the execute action, as opposed to "r" for read.
     */
    public static final String INTERNAL_MISSION_CONTROL_EXECUTE = "internal:mc:x";

    // Repository replication token
    public static final String REPO_REPLICATION_READ = "repo:replication:r";
    public static final String REPO_REPLICATION_EXECUTE = "repo:replication:x";

    /**
     * Its target segment is "*" rather than a single named target.
     */
    public static final String ARTIFACT_ALL_READ = "artifact:*:r";
}
