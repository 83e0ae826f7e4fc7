// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc;

import org.aopalliance.aop.Advice;
import org.jfrog.storage.hqc.model.HeavyQueryCache;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

/**
 * The advisor that applies the heavy query cache advice to the methods marked {@link HeavyQueryCache} (also
 * when the mark is on an interface method). It has no advice until one is set.
 */
public class HeavyQueryCacheAdvisor extends AbstractPointcutAdvisor {

    private final transient Pointcut pointcut = new AnnotationMatchingPointcut(null, HeavyQueryCache.class, true);
    private transient volatile HeavyQueryCacheAdvice advice;

    public void setAdvice(HeavyQueryCacheAdvice advice) {
        this.advice = advice;
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Advice getAdvice() {
        HeavyQueryCacheAdvice current = advice;
        if (current == null) {
            return (org.aopalliance.intercept.MethodInterceptor) invocation -> invocation.proceed();
        }
        return current;
    }
}
