/*
 * Package-handler job manager, which is registered for context-creation callbacks.
 */
package org.talleto.ph;

import org.talleto.spring.ContextCreationListener;

public interface PackageHandlerJobManager extends ContextCreationListener {
}
