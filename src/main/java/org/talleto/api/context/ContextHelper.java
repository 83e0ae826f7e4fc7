package org.talleto.api.context;

/**
 * Hands out the program's context: the one bound to the current thread if any, else the one
 * bound for the whole program at start.
 */
public abstract class ContextHelper {
    private static volatile ArtifactoryContext context;

    private ContextHelper() {
        // utility class
    }

    public static ArtifactoryContext get() {
        ArtifactoryContext threadContext = ArtifactoryContextThreadBinder.getArtifactoryContext();
        return threadContext != null ? threadContext : context;
    }

    public static void bind(ArtifactoryContext artifactoryContext) {
        context = artifactoryContext;
    }

    public static void unbind() {
        context = null;
    }
}
