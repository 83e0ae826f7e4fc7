package org.talleto.api.request;

/**
 * A bean that may be busy with work that a graceful shutdown waits for.
 */
public interface GracefulShutdownAware {

    /**
     * @return true when the bean has no work in progress and the server may stop
     */
    boolean canBeShutdown();
}
