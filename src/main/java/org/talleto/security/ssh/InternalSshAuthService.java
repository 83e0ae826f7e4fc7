/*
 * One internal type that joins the public SSH authentication service with the reloadable-bean
 * lifecycle.
 */
package org.talleto.security.ssh;

import org.talleto.api.security.SshAuthService;
import org.talleto.spring.ReloadableBean;

public interface InternalSshAuthService extends ReloadableBean, SshAuthService {
}
