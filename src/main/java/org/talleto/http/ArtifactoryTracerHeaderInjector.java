package org.talleto.http;

import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.talleto.opentracing.ArtifactoryTracer;

/**
 * Passes the current trace on to an outgoing request, in the "uber-trace-id" header
 * ("{trace id}:{span id}:{parent span id}:{flags}"), so that the called service continues it.
 */
public class ArtifactoryTracerHeaderInjector {

    public static final String TRACE_HEADER = "uber-trace-id";

    private final ArtifactoryTracer tracer;

    public ArtifactoryTracerHeaderInjector(ArtifactoryTracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Hands the trace header to the setter when a span is active on this thread.
     */
    public void inject(BiConsumer<String, String> headerSetter) {
        String traceId = tracer == null ? null : tracer.getCurrentSpanTraceId();
        if (StringUtils.isNotBlank(traceId)) {
            headerSetter.accept(TRACE_HEADER, traceId + ":" + traceId + ":0:1");
        }
    }
}
