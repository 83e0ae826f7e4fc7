package org.talleto.util;

/**
 * Helpers to describe exceptions in logs and metrics.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The innermost cause of the throwable (the throwable itself when it has none).
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * A short name of what went wrong: the simple class name of the root cause, e.g.
     * "SQLTimeoutException"; "none" without a throwable.
     */
    public static String getErrorCause(Throwable throwable) {
        Throwable root = getRootCause(throwable);
        return root == null ? "none" : root.getClass().getSimpleName();
    }
}
