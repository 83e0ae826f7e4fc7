/*
 * Combines reloadable-bean, user/group, security, context-creation and access-client-update
 * contracts with one flag saying whether unauthorized resources should be hidden.
 */
package org.talleto.security;

import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.security.access.AccessClientUpdateListener;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.ReloadableBean;

public interface InternalSecurityService extends ReloadableBean, UserGroupService, SecurityService, ContextCreationListener,
        AccessClientUpdateListener {
    boolean shouldHideUnauthorizedResources();
}
