package org.talleto.metrics.framework;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface for writing additional OpenMetrics content.
 */
public interface OpenMetricsWriter {

    /**
     * Write additional metrics content into the provided target.
     *
     * @param target accumulated metrics output
     * @param applicationMetricsOnly when true limit output to application specific metrics
     * @throws IOException in case of write failure
     */
    void write(Writer target, boolean applicationMetricsOnly) throws IOException;
}
