package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.SecurityService;

/**
 * The program's own view of its context.
 */
public interface InternalArtifactoryContext extends ArtifactoryContext {

    SecurityService getSecurityService();
}
