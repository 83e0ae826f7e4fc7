/*
 * Gives an aggregate interceptor bean its list of interceptors of one type. The type is read once,
 * in the constructor, from the subclass's generic superclass; init fills the list from the context
 * and iterator walks it, so iteration yields nothing until init has run.
 */
package org.talleto.repo.interceptor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.spring.ReloadableBean;

/**
 * Base of the beans that stand for all interceptors of one type {@code T}: on {@link #init()} it
 * collects the {@code T} beans of the context (itself excluded) in {@code @Order} order, and
 * iterating over it yields them.
 */
public abstract class Interceptors<T> implements ReloadableBean, Iterable<T> {

    private final Class<T> interceptorType;
    /**
     * Replaced as a whole by an immutable list, so an iteration running during init keeps walking
     * the old list.
     */
    private volatile List<T> interceptors = List.of();

    @SuppressWarnings("unchecked")
    protected Interceptors() {
        this.interceptorType = (Class<T>) resolveInterceptorType(getClass());
    }

    @Override
    public void init() {
        ArtifactoryContext context = ContextHelper.get();
        // Without a context the list stays as it was, which is empty on the first init.
        if (context == null) {
            return;
        }
        List<T> found = new ArrayList<>();
        for (T interceptor : context.beansForType(interceptorType).values()) {
            // A subclass may implement T itself, as an aggregate interface can extend the
            // interceptor type; without this check it would hold and call itself.
            if (interceptor != this) {
                found.add(interceptor);
            }
        }
        AnnotationAwareOrderComparator.sort(found);
        interceptors = List.copyOf(found);
    }

    @Override
    public Iterator<T> iterator() {
        return interceptors.iterator();
    }

    private static Class<?> resolveInterceptorType(Class<?> type) {
        // For A extends Interceptors<Foo> the loop returns Foo; for a subclass B of A it walks up
        // to A first. A type variable as the argument matches neither branch, so the walk goes on
        // and ends in the exception.
        for (Class<?> c = type; c != null && c != Interceptors.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType parameterized
                    && parameterized.getRawType() == Interceptors.class) {
                Type argument = parameterized.getActualTypeArguments()[0];
                if (argument instanceof Class<?> argumentClass) {
                    return argumentClass;
                }
                if (argument instanceof ParameterizedType parameterizedArgument) {
                    return (Class<?>) parameterizedArgument.getRawType();
                }
            }
        }
        throw new IllegalStateException(type.getName() + " must extend Interceptors with a concrete interceptor type");
    }
}
