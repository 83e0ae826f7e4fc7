// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.jfrog.storage.hqc.model.HeavyQueryCache;
import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.jfrog.storage.hqc.service.HeavyQueryCacheServiceImpl;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;

/**
 * Serves the calls of methods marked {@link HeavyQueryCache} from the heavy query cache: the entry type comes
 * from the mark, the key from the arguments, and the settings from the mark over the default config.
 */
public class HeavyQueryCacheAdvice implements MethodInterceptor {

    private final HeavyQueryCacheService heavyQueryCacheService;
    private final HeavyQueryCacheConfig defaultConfig;

    public HeavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService, HeavyQueryCacheConfig defaultConfig) {
        this.heavyQueryCacheService = heavyQueryCacheService;
        this.defaultConfig = defaultConfig;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        HeavyQueryCache mark = findMark(method, invocation.getThis());
        if (mark == null) {
            return invocation.proceed();
        }
        HeavyQueryCacheConfig.Builder config = defaultConfig.toBuilder();
        if (mark.minCallableDurationMillis() >= 0) {
            config.minCallableDurationMillis(mark.minCallableDurationMillis());
        }
        if (mark.threadLockPeriod() >= 0) {
            config.threadLockPeriod(mark.threadLockPeriod());
        }
        if (mark.expiryLowerBound() >= 0) {
            config.expiryLowerBound(mark.expiryLowerBound());
        }
        if (mark.expiryUpperBound() >= 0) {
            config.expiryUpperBound(mark.expiryUpperBound());
        }
        @SuppressWarnings("unchecked")
        Class<Object> resultType = (Class<Object>) ClassUtils.resolvePrimitiveIfNecessary(method.getReturnType());
        String entryKey = HeavyQueryCacheServiceImpl.entryKeyOf(invocation.getArguments());
        return heavyQueryCacheService.get(() -> proceed(invocation), resultType, entryKey, mark.hqcType(), config.build());
    }

    private static HeavyQueryCache findMark(Method method, Object target) {
        HeavyQueryCache mark = AnnotatedElementUtils.findMergedAnnotation(method, HeavyQueryCache.class);
        if (mark == null && target != null) {
            Method specific = ClassUtils.getMostSpecificMethod(method, target.getClass());
            mark = AnnotatedElementUtils.findMergedAnnotation(specific, HeavyQueryCache.class);
        }
        return mark;
    }

    private static Object proceed(MethodInvocation invocation) throws Exception {
        try {
            return invocation.proceed();
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
