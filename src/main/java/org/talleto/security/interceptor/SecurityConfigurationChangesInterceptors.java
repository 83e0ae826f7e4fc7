/*
 * Passes permission-target changes on to the change interceptors, iterating over the collection
 * this class inherits, with one method each for added, updated and deleted targets.
 */
package org.talleto.security.interceptor;

import org.talleto.config.CentralConfigKey;
import org.talleto.repo.interceptor.Interceptors;
import org.talleto.security.Acl;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;
import org.talleto.spring.Reloadable;
import org.springframework.stereotype.Service;

/**
 * Tells every {@link SecurityConfigurationChangesInterceptor} bean of a security change.
 */
@Service
@Reloadable(beanClass = SecurityConfigurationChangesInterceptors.class, listenOn = CentralConfigKey.none)
public class SecurityConfigurationChangesInterceptors extends Interceptors<SecurityConfigurationChangesInterceptor> {

    // Each interceptor is called in order; an exception from one stops the rest and reaches the
    // caller.
    public void onPermissionsAdd(MutableAcl<? extends PermissionTarget> added) {
        // Each interceptor gets the same ACL object, not a copy, so a change one interceptor makes
        // is what the next one and the caller see.
        for (SecurityConfigurationChangesInterceptor interceptor : this) {
            interceptor.onPermissionsAdd(added);
        }
    }

    public void onPermissionsUpdate(MutableAcl<? extends PermissionTarget> updated) {
        for (SecurityConfigurationChangesInterceptor interceptor : this) {
            interceptor.onPermissionsUpdate(updated);
        }
    }

    /**
     * Deletion hands over the base Acl type rather than MutableAcl, unlike add and update.
     */
    public void onPermissionsDelete(Acl<? extends PermissionTarget> deleted) {
        for (SecurityConfigurationChangesInterceptor interceptor : this) {
            interceptor.onPermissionsDelete(deleted);
        }
    }
}
