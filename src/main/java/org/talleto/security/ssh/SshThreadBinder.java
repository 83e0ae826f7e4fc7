/*
 * Runs an action with the home and application context bound to the current thread. Only the
 * bindings that are missing are added, and only those are removed afterwards, so nested calls
 * leave outer bindings in place.
 */
package org.talleto.security.ssh;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SshThreadBinder {

    /**
     * Returns the action's result or rethrows its exception of type E unchanged. Either way, the
     * finally block runs the unbinding first.
     */
    public static <T, E extends Throwable> T callBound(ArtifactoryHome home, ArtifactoryContext context, SshThreadBinder.ThrowingSupplier<T, E> action) throws E {
        // Both flags are recorded before anything is bound, so the finally block knows exactly
        // which bindings this call owns.
        final boolean bindHome  = !ArtifactoryHome.isBound();
        final boolean bindContext = ContextHelper.get() == null;

        if (bindHome) {
            ArtifactoryHome.bind(home);
        }

        if (bindContext) {
            ArtifactoryContextThreadBinder.bind(context);
        }

        try {
            return action.get();
        } finally {
            // unbind in the reverse order to the binding
            if (bindContext) {
                ArtifactoryContextThreadBinder.unbind();
            }

            if (bindHome) {
                ArtifactoryHome.unbind();
            }
        }
    }

    /**
     * Adapts the runnable into a supplier that returns null, so that binding and unbinding follow
     * a single path.
     */
    public static <E extends Throwable> void runBound(ArtifactoryHome home, ArtifactoryContext context, SshThreadBinder.ThrowingRunnable<E> action) throws E {
        callBound(home, context, () -> {
            action.run();
            return null;
        });
    }

    /**
     * A functional supplier that may throw a checked exception, so callers keep their exception
     * type through callBound.
     */
    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Throwable> {
        T get() throws E;
    }

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Throwable> {
        void run() throws E;
    }
}
