package org.talleto.opentracing;

/**
 * The program's request tracing.
 */
public interface ArtifactoryTracer {

    /**
     * @return the trace id of the span active on the current thread, or null if there is none
     */
    String getCurrentSpanTraceId();
}
