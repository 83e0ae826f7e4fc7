/*
 * Wraps every AuthorizationService call so the legacy implementation always answers the caller,
 * while some calls are also replayed on the new implementation for comparison. Only methods
 * annotated Idempotent can be replayed, and a random draw against probability picks which calls
 * are. The replay runs on a bounded daemon pool, and its result is compared with the legacy one.
 * Micrometer counters record skipped, started, matching, mismatching, failed and rejected replays,
 * and mismatches and failures are also logged. Method signatures and annotation flags are cached
 * per Method.
 */
package org.talleto.security;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.util.Idempotent;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.permissions.PermissionsCacheType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Only active under the permissions-cache-shadow profile, where ShadowAuthorizationServiceFactory
 * wraps this handler in the primary AuthorizationService proxy.
 */
@Component("authorizationServiceInvocationHandler")
@Profile("permissions-cache-shadow")
@Slf4j
public class AuthorizationServiceInvocationHandler implements InvocationHandler {
    private static final String THREAD_NAME = "authorization-shadow-thread-%d"; // %d-thread ordinal

    @Autowired
    @Lazy
    @Qualifier("legacyAuthorizationServiceImpl")
    private AuthorizationService legacyAuthorizationService;

    @Autowired
    @Lazy
    @Qualifier("authorizationServiceImpl")
    private AuthorizationService authorizationService;

    /**
     * Compared against nextFloat in [0,1): 0 disables replays, 1.0 replays every idempotent call,
     * and 0.25 replays about one call in four.
     */
    @Value("${artifactory.permissions.cache.shadow.probability}")
    private float probability;

    /**
     * Concurrent because invoke runs on many caller threads; each distinct Method is resolved once
     * and reused afterwards.
     */
    private final ConcurrentMap<Method, MethodInfo> shadowedMethods;

    private final ExecutorService executorService;

    private final MeterRegistry meterRegistry;

    public AuthorizationServiceInvocationHandler(
            MeterRegistry meterRegistry,
            @Value("${artifactory.permissions.cache.shadow.core.pool.size}") int corePoolSize,
            @Value("${artifactory.permissions.cache.shadow.max.threads}") int maxThreads,
            @Value("${artifactory.permissions.cache.shadow.keep.alive.timeout.seconds}") int keepAliveTimeout,
            @Value("${artifactory.permissions.cache.shadow.queue.size}") int queueSize
    ) {
        this.meterRegistry = meterRegistry;
        this.shadowedMethods = new ConcurrentHashMap<>();
        // Once maxThreads are busy and queueSize tasks are waiting, further tasks go to the
        // rejection handler, which only increments a counter and throws nothing. The caller's
        // invoke therefore carries on either way.
        this.executorService = ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .corePoolSize(corePoolSize)
                        .maxThreads(maxThreads)
                        .keepAliveTimeout(keepAliveTimeout)
                        .keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                        .daemon(true)
                        .queue(new LinkedBlockingDeque<>(queueSize))
                        .rejectedExecutionHandler((runnable, executor) -> reportRejectedShadowCall())
                        .threadNameFormat(THREAD_NAME)
                        .build(),
                ContextHelper.get(),
                true
        );
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Active permissions cache type: {}", PermissionsCacheType.SHADOW);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // always call legacy service
        Object legacyValue;
        try {
            legacyValue = method.invoke(legacyAuthorizationService, args);
        } catch (InvocationTargetException e) {
            // Reflection wraps the legacy method's exception, so rethrowing the cause gives
            // callers the original exception type; no replay or counter follows in that case.
            throw e.getCause();
        }

        // avoid possible performance penalties in Method#toGenericString call from reflection parameters
        MethodInfo methodInfo = shadowedMethods.computeIfAbsent(
                method,
                m -> new MethodInfo(method.toGenericString(), method.isAnnotationPresent(Idempotent.class))
        );

        // Non-idempotent methods are counted with canShadow=false and didShadow=false and never
        // replayed.
        if (methodInfo.canShadow()) {
            if (ThreadLocalRandom.current().nextFloat() < probability) {
                // The task captures the caller's args and the legacy value; didShadow=true is
                // counted only when the task starts, so rejected tasks appear only in the rejected
                // counter.
                executorService.submit(() -> callNewService(method, args, legacyValue, methodInfo.signature()));
            } else {
                reportCall(methodInfo.signature(), true, false);
            }
        } else {
            reportCall(methodInfo.signature(), false, false);
        }

        return legacyValue;
    }

    private void callNewService(Method method, Object[] args, Object legacyValue, String methodSignature) {
        // Any exception, including InvocationTargetException wrapping one thrown by the new
        // service, is caught here and counted as resultMatches=false with the cause as the ex tag.
        try {
            reportCall(methodSignature, true, true);
            Object newValue = method.invoke(authorizationService, args);
            compareValues(methodSignature, legacyValue, newValue);
        } catch (Exception e) {
            reportShadowCall(methodSignature, false, e);
            logFailure(methodSignature, e);
        }
    }

    private void compareValues(String methodSignature, Object legacyValue, Object newValue) {
        boolean matches;
        // Collections compare by element counts, ignoring order and collection type: [a, b]
        // matches [b, a], but [a, a, b] does not match [a, b]. Other values use equals, and two
        // nulls match.
        if (legacyValue instanceof Collection<?> && newValue instanceof Collection<?>) {
            matches = CollectionUtils.isEqualCollection((Collection<?>) legacyValue, (Collection<?>) newValue);
        } else {
            matches = Objects.equals(legacyValue, newValue);
        }

        // A mismatch is recorded with ex=(none), which tells it apart from a failure, since both
        // carry resultMatches=false.
        reportShadowCall(methodSignature, matches, null);

        if (!matches) {
            logDifference(methodSignature, legacyValue, newValue);
        }
    }

    /**
     * The tags give three combinations: false/false for non-idempotent calls, true/false for
     * idempotent calls the draw skipped, and true/true for replays that started.
     */
    private void reportCall(String methodSignature, boolean canShadow, boolean didShadow) {
        meterRegistry.counter(
                "authorization.service.calls",
                "signature", methodSignature,
                "canShadow", String.valueOf(canShadow),
                "didShadow", String.valueOf(didShadow)
        ).increment();
    }

    private void reportShadowCall(String methodSignature, boolean resultMatches, Exception exception) {
        meterRegistry.counter(
                "authorization.service.shadow.calls",
                "signature", methodSignature,
                "resultMatches", String.valueOf(resultMatches),
                "ex", getErrorCause(exception)
        ).increment();
    }

    @VisibleForTesting
    void reportRejectedShadowCall() {
        meterRegistry.counter("authorization.service.rejected.shadow.calls").increment();
    }

    @VisibleForTesting
    void logDifference(String methodSignature, Object legacyValue, Object newValue) {
        log.warn("Legacy method {} returned different value [{}] than new method [{}]",
                methodSignature,
                legacyValue,
                newValue);
    }

    @VisibleForTesting
    void logFailure(String methodSignature, Exception e) {
        log.warn("Failed to call new method {} due to: {}", methodSignature, getErrorCause(e), e);
    }

    @VisibleForTesting
    void autowire(AuthorizationService legacyAuthorizationService,
                  AuthorizationService authorizationService,
                  float probability) {
        this.legacyAuthorizationService = legacyAuthorizationService;
        this.authorizationService = authorizationService;
        this.probability = probability;
    }

    /**
     * For an InvocationTargetException wrapping an IllegalStateException, this returns
     * java.lang.IllegalStateException; an exception without a cause gives its simple name, such as
     * IllegalArgumentException.
     */
    private static String getErrorCause(Exception exception) {
        if (exception == null) {
            return "(none)";
        }
        return exception.getCause() == null ? exception.getClass().getSimpleName() : exception.getCause().getClass().getName();
    }

    /**
     * Holder for method metadata to avoid calling the Method#toGenericString & the Method#isAnnotationPresent
     *
     * @param signature  method signature
     * @param canShadow  whether the method is marked as idempotent
     */
    private record MethodInfo(String signature, boolean canShadow) {}
}
