package org.talleto.opentracing;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Reads the trace of the current thread from the logging context, where the trace header of the
 * request ("uber-trace-id": "{trace id}:{span id}:{parent span id}:{flags}") is kept.
 */
@Component
public class ArtifactoryTracerImpl implements ArtifactoryTracer {

    static final String TRACE_KEY = "uber-trace-id";

    @Override
    public String getCurrentSpanTraceId() {
        String trace = MDC.get(TRACE_KEY);
        return StringUtils.isBlank(trace) ? null : StringUtils.substringBefore(trace, ":");
    }
}
