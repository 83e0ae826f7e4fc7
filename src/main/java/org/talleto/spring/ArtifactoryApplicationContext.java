/*
 * Builds the program's Spring context from the home. The constructor puts the home's settings
 * first among the property sources, activates a permissions-cache profile chosen by a property,
 * and scans the base package. start binds the context to ContextHelper, refreshes it, and
 * initialises the reloadable beans in dependency order, recording each one. It then calls the
 * creation listeners, marks the context ready, and calls the readiness listeners. Closing reverses
 * this: ready is cleared, the recorded beans are destroyed newest first, Spring destroys the rest,
 * and the ContextHelper binding is dropped if it still points here.
 */
package org.talleto.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ConverterManager;
import org.talleto.permissions.PermissionsCacheType;
import org.talleto.version.VersionProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * The program's Spring context: every component under {@code org.talleto}, with the home's
 * settings as a property source. {@link #start()} initialises the {@link Reloadable} beans in
 * their {@code initAfter} order and calls the creation and readiness listeners; {@link #close()}
 * destroys the reloadable beans in reverse order.
 */
@Slf4j
public class ArtifactoryApplicationContext extends AnnotationConfigApplicationContext
        implements InternalArtifactoryContext {
    public static final String BASE_PACKAGE = "org.talleto";

    private final ArtifactoryHome artifactoryHome;
    /**
     * Beans in the order their init returned; a bean whose init threw is never added, so close
     * never destroys it.
     */
    private final List<ReloadableBean> initialised = new ArrayList<>();
    /**
     * Volatile so that threads other than the one running start or close see the change.
     */
    private volatile boolean ready;

    public ArtifactoryApplicationContext(ArtifactoryHome artifactoryHome) {
        this.artifactoryHome = artifactoryHome;
        // Added first so the home's settings win over other sources, and before the next line,
        // which reads a property that the home can set.
        getEnvironment().getPropertySources().addFirst(new ArtifactoryPropertySource("artifactory", artifactoryHome));
        getEnvironment().addActiveProfile("permissions-cache-" + PermissionsCacheType.fromName(getEnvironment().getProperty("artifactory.permissions.cache.type")).name().toLowerCase(Locale.ROOT));
        // Only registers bean definitions; the beans are created by refresh in start.
        scan(BASE_PACKAGE);
    }

    /**
     * Creates the beans, then initialises the reloadable ones and tells the listeners.
     */
    public void start() {
        // Bound before refresh so that beans created during refresh can already reach the context
        // through ContextHelper.
        ContextHelper.bind(this);
        refresh();
        for (ReloadableBean bean : reloadableBeansInInitOrder()) {
            log.debug("Initialising {}", bean.getClass().getName());
            bean.init();
            // Recorded only after init returns; if init throws, start stops here and no listener
            // runs.
            initialised.add(bean);
        }
        getBeansOfType(ContextCreationListener.class).values().forEach(ContextCreationListener::onContextCreated);
        // Set between the two listener groups, so creation listeners still see the context as
        // offline and readiness listeners see it ready.
        ready = true;
        getBeansOfType(ContextReadinessListener.class).values().forEach(ContextReadinessListener::onContextReady);
        log.info("Context is up: {} beans, {} reloadable", getBeanDefinitionCount(), initialised.size());
    }

    /**
     * The {@link Reloadable} beans, each after the beans its {@code initAfter} names.
     */
    public List<ReloadableBean> reloadableBeansInInitOrder() {
        // Keyed by the annotation's beanClass rather than the bean's own class; two beans naming
        // the same beanClass keep only the later one here.
        Map<Class<?>, ReloadableBean> byBeanClass = new LinkedHashMap<>();
        Map<ReloadableBean, Reloadable> annotations = new LinkedHashMap<>();
        for (Object bean : getBeansWithAnnotation(Reloadable.class).values()) {
            // getTargetClass looks through proxies, so the annotation on the implementation class
            // is found.
            Reloadable reloadable = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), Reloadable.class);
            if (reloadable != null && bean instanceof ReloadableBean reloadableBean) {
                byBeanClass.put(reloadable.beanClass(), reloadableBean);
                annotations.put(reloadableBean, reloadable);
            }
        }
        Set<ReloadableBean> ordered = new LinkedHashSet<>();
        Set<ReloadableBean> visiting = new LinkedHashSet<>();
        for (ReloadableBean bean : annotations.keySet()) {
            visit(bean, byBeanClass, annotations, ordered, visiting);
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Depth-first ordering: a bean is added only after every bean its initAfter names. Example: A
     * after B and B after C; visiting A visits B, which visits C, so ordered becomes C, B, A.
     */
    private static void visit(ReloadableBean bean, Map<Class<?>, ReloadableBean> byBeanClass,
            Map<ReloadableBean, Reloadable> annotations, Set<ReloadableBean> ordered, Set<ReloadableBean> visiting) {
        if (ordered.contains(bean)) {
            return;
        }
        // Meeting a bean that is still being visited means it was reached through its own
        // dependencies; the message lists the chain.
        if (!visiting.add(bean)) {
            throw new IllegalStateException("Reloadable beans depend on each other in a cycle: " + visiting);
        }
        for (Class<?> before : annotations.get(bean).initAfter()) {
            // An entry matches each registered beanClass equal to it or a subtype of it, so one
            // interface can name several beans, and an entry that matches none is ignored.
            byBeanClass.entrySet().stream()
                    .filter(entry -> before.isAssignableFrom(entry.getKey()))
                    .forEach(entry -> visit(entry.getValue(), byBeanClass, annotations, ordered, visiting));
        }
        visiting.remove(bean);
        ordered.add(bean);
    }

    /**
     * Destroys the reloadable beans in reverse init order, while the other beans still stand.
     */
    @Override
    protected void destroyBeans() {
        // Cleared first so isOffline reports true while beans are being destroyed.
        ready = false;
        List<ReloadableBean> toDestroy = new ArrayList<>(initialised);
        // Newest first, so each bean is destroyed before the beans it was initialised after.
        Collections.reverse(toDestroy);
        for (ReloadableBean bean : toDestroy) {
            try {
                bean.destroy();
            } catch (Exception e) {
                // A failing bean is logged and the remaining beans are still destroyed.
                log.warn("Could not destroy {}: {}", bean.getClass().getName(), e.getMessage(), e);
            }
        }
        initialised.clear();
        // Called last so the reloadable beans' destroy can still use the other beans.
        super.destroyBeans();
    }

    @Override
    protected void onClose() {
        // Unbinds only if the helper still holds this context, so closing an older context leaves
        // a newer binding alone.
        if (ContextHelper.get() == this) {
            ContextHelper.unbind();
        }
        super.onClose();
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        return getBean(type);
    }

    @Override
    public <T> T beanForType(String name, Class<T> type) {
        return getBean(name, type);
    }

    @Override
    public <T> Map<String, T> beansForType(Class<T> type) {
        return getBeansOfType(type);
    }

    @Override
    public ArtifactoryHome getArtifactoryHome() {
        return artifactoryHome;
    }

    @Override
    public String getServerId() {
        return artifactoryHome.getServerId();
    }

    @Override
    public CentralConfigService getCentralConfig() {
        return beanForType(CentralConfigService.class);
    }

    @Override
    public RepositoryService getRepositoryService() {
        return beanForType(RepositoryService.class);
    }

    @Override
    public SecurityService getSecurityService() {
        return beanForType(SecurityService.class);
    }

    @Override
    public ConverterManager getConverterManager() {
        return beanForType(ConverterManager.class);
    }

    @Override
    public VersionProvider getVersionProvider() {
        return beanForType(VersionProvider.class);
    }

    /**
     * The program serves only between the end of its start and the beginning of its stop.
     */
    @Override
    public boolean isOffline() {
        return !ready;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * This program has no system import, so no repositories import ever runs.
     */
    @Override
    public boolean isReposImportInProgress() {
        return false;
    }
}
