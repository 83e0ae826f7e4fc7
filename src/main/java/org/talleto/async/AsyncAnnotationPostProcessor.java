/*
 * Proxies beans with @Async methods so that a call returns null at once and the real method runs
 * later on another thread. The interceptor captures the context and the caller's authentication
 * (or a system token) on the calling thread and wraps the deferred invocation in an
 * ArtifactoryRunnable. With delayUntilAfterCommit, and when there is no storage session but Spring
 * transaction synchronization is active, a commit hook dispatches the task. Otherwise dispatch
 * sends the task, with the delay flag, to the named work queue or to the AsyncExecutor, handing it
 * to WorkQueueSessionService first when it is delayed.
 */
package org.talleto.async;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryRunnable;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.talleto.workqueue.AsyncWorkQueueService;
import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueueSessionService;

/**
 * Proxies the beans that have {@link Async} methods (on the class or on an interface it implements): a call
 * returns at once and the method runs on the {@link AsyncExecutor}, or on its work queue with its
 * {@link WorkItem} argument as the item, as the caller (or the system user). With
 * {@link Async#delayUntilAfterCommit()} the run is handed on when the storage session commits (through the
 * {@link WorkQueueSessionService}), else when the Spring transaction of the thread commits, else at once; a
 * rollback drops it.
 */
@Slf4j
@Component
public class AsyncAnnotationPostProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor {

    public AsyncAnnotationPostProcessor() {
        // Puts the async advisor in front of the advisors a bean already has, so interceptors
        // behind it run inside invocation.proceed() on the worker thread.
        setBeforeExistingAdvisors(true);
        // Class-based proxies, so the beans stay assignable to their own class.
        setProxyTargetClass(true);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        super.setBeanFactory(beanFactory);
        // Built here because the interceptor needs the bean factory; the true flag also matches
        // @Async declared on an inherited method or an interface.
        advisor = new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(null, Async.class, true),
                new AsyncInterceptor(beanFactory));
    }

    private record AsyncInterceptor(BeanFactory beans) implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Resolves the method on the target class, so the merged lookup sees the
            // implementation as well as the interface declarations.
            Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(),
                    AopUtils.getTargetClass(invocation.getThis()));
            Async async = AnnotatedElementUtils.findMergedAnnotation(method, Async.class);
            // A proxied method without @Async runs as a plain call.
            if (async == null) {
                return invocation.proceed();
            }
            // Read now, on the caller's thread, because the task runs on another thread.
            Authentication authentication = async.authenticateAsSystem() ? new SystemAuthenticationToken() :
                    SecurityContextHolder.getContext().getAuthentication();
            Runnable task = new ArtifactoryRunnable(() -> run(invocation, method), ContextHelper.get(), authentication);
            boolean delay = async.delayUntilAfterCommit();
            // The Spring commit hook is used only when there is no storage session; with a
            // session, the delay flag goes on to dispatch and the session service.
            if (delay && StorageSessionHolder.getSession() == null
                    && TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        // Runs after the commit, so no further delay is asked for; a rollback
                        // never calls it, and the call is dropped.
                        dispatch(async, invocation, task, false);
                    }
                });
            } else {
                dispatch(async, invocation, task, delay);
            }
            // The caller always gets null at once, and any result of the method is lost.
            return null;
        }

        private void dispatch(Async async, MethodInvocation invocation, Runnable task, boolean delay) {
            WorkQueueConfig queue = async.workQueue();
            if (!queue.name().isEmpty()) {
                // The WorkItem is looked up here, so a missing argument throws to the caller, or
                // inside the commit hook on the delayed path.
                beans.getBean(AsyncWorkQueueService.class).execute(queue.name(), workItem(invocation), task,
                        queue.blockUntilFinished(), delay, false);
                return;
            }
            AsyncExecutor executor = beans.getBean(AsyncExecutor.class);
            // With delay, the session service is asked to run the task later; when register
            // returns false, the task runs at once.
            if (!(delay && beans.getBean(WorkQueueSessionService.class).register(() -> executor.execute(task)))) {
                executor.execute(task);
            }
        }

        private static WorkItem workItem(MethodInvocation invocation) {
            for (Object argument : invocation.getArguments()) {
                // The first WorkItem argument is used.
                if (argument instanceof WorkItem item) {
                    return item;
                }
            }
            throw new IllegalArgumentException("A work queue method needs a work item argument: "
                    + invocation.getMethod());
        }

        private static void run(MethodInvocation invocation, Method method) {
            try {
                // Failures are logged and not rethrown, so nothing propagates out of the task.
                invocation.proceed();
            } catch (Throwable t) {
                log.error("Async call of {}.{} failed: {}", method.getDeclaringClass().getSimpleName(),
                        method.getName(), t.getMessage(), t);
            }
        }
    }
}
