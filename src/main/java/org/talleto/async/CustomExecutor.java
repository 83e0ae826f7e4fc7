package org.talleto.async;

/**
 * Holds the custom executor of the current thread, if any.
 */
public final class CustomExecutor {

    private static final ThreadLocal<AsyncCustomExecutorInfo> current = new ThreadLocal<>();

    private CustomExecutor() {
    }

    public static AsyncCustomExecutorInfo get() {
        return current.get();
    }

    public static void set(AsyncCustomExecutorInfo info) {
        current.set(info);
    }

    public static void clear() {
        current.remove();
    }
}
