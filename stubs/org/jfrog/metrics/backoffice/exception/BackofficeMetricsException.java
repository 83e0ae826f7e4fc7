// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.backoffice.exception;

/**
 * An error while reporting a metric to the metrics back office.
 */
public class BackofficeMetricsException extends Exception {

    public BackofficeMetricsException(String message) {
        super(message);
    }
}
