package org.talleto.api.context;

/**
 * Binds a context to the current thread, for threads that work on behalf of a given context.
 */
public abstract class ArtifactoryContextThreadBinder {
    private static final ThreadLocal<ArtifactoryContext> current = new ThreadLocal<>();

    private ArtifactoryContextThreadBinder() {
        // utility class
    }

    public static void bind(ArtifactoryContext context) {
        current.set(context);
    }

    public static void unbind() {
        current.remove();
    }

    public static ArtifactoryContext getArtifactoryContext() {
        return current.get();
    }
}
