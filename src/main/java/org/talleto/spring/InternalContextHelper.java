package org.talleto.spring;

import org.talleto.api.context.ContextHelper;

/**
 * @see org.talleto.spring.InternalArtifactoryContext
 */
public abstract class InternalContextHelper {
    private InternalContextHelper() {
        // utility class
    }

    /**
     * Gets the Artifactory context.
     */
    public static InternalArtifactoryContext get() {
        // A null context passes through the cast; any other context type throws
        // ClassCastException.
        return (InternalArtifactoryContext) ContextHelper.get();
    }
}
