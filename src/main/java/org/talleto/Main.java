package org.talleto;

import jakarta.servlet.ServletRegistration;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.talleto.spring.ArtifactoryPropertySource;
import org.talleto.spring.customizers.ResourceConfigCustomizer;
import org.talleto.webapp.servlet.RequestUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Starts the program on a home folder (the {@code talleto.home} system property, else
 * {@code ./home}; the log configuration writes to its {@code logs/}) and runs until stopped: the
 * Spring context inside an embedded Tomcat that listens on the port of the system setting
 * {@code artifactory.port} and serves the REST API with Jersey under {@link #CONTEXT_PATH}{@code /api}.
 */
@Slf4j
public final class Main {
    public static final String HOME_PROPERTY = "talleto.home";
    /**
     * The path of the web application: the code calls its own API under it (the outage self-probe).
     */
    public static final String CONTEXT_PATH = "/artifactory";
    public static final String PORT_KEY = "artifactory.port";
    public static final int DEFAULT_PORT = 8081;
    private static final String MAX_THREADS_KEY = "artifactory.tomcat.connector.maxThreads";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        File homeDir = new File(System.getProperty(HOME_PROPERTY, "home"));
        Started started = start(homeDir);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Stopping");
            started.close();
            ArtifactoryHome.unbind();
            log.info("Stopped");
            stopped.countDown();
        }, "shutdown"));
        stopped.await();
    }

    /**
     * Binds the home and starts the web server: its connector is bound first (the context's
     * monitors read it over JMX), then the Spring context is created and started, then the web
     * application hands requests to it.
     */
    public static Started start(File homeDir) {
        ArtifactoryHome home = new ArtifactoryHome(homeDir);
        ArtifactoryHome.bind(home);
        log.info("Starting on home {}", home.getHomeDir());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home.getTempWorkDir(), "tomcat").getAbsolutePath());
        tomcat.setPort(home.getSysConfig().getInt(PORT_KEY, DEFAULT_PORT));
        Connector connector = tomcat.getConnector();
        Object maxThreads = new ArtifactoryPropertySource("artifactory", home).getProperty(MAX_THREADS_KEY);
        if (maxThreads != null) {
            connector.setProperty("maxThreads", maxThreads.toString());
        }
        StandardContext webapp = (StandardContext) tomcat.addContext(CONTEXT_PATH, null);
        webapp.setFailCtxIfServletStartFails(true);
        ArtifactoryApplicationContext context = null;
        try {
            tomcat.init();
            if (connector.getState() != LifecycleState.INITIALIZED) {
                throw new IllegalStateException("The web server cannot listen on port " + connector.getPort());
            }
            context = new ArtifactoryApplicationContext(home);
            context.start();
            ArtifactoryApplicationContext started = context;
            ResourceConfig config = resourceConfig(context);
            webapp.addServletContainerInitializer((classes, servletContext) -> {
                servletContext.setAttribute(RequestUtils.ARTIFACTORY_CONTEXT_ATTRIBUTE, started);
                ServletRegistration.Dynamic jersey = servletContext.addServlet("jersey", new ServletContainer(config));
                jersey.addMapping("/api/*");
                jersey.setLoadOnStartup(1);
            }, null);
            tomcat.start();
            if (webapp.getState() != LifecycleState.STARTED || connector.getState() != LifecycleState.STARTED) {
                throw new IllegalStateException("The web server did not start");
            }
        } catch (LifecycleException | RuntimeException e) {
            new Started(tomcat, context).close();
            throw e instanceof RuntimeException runtime ? runtime : new IllegalStateException(e);
        }
        Started started = new Started(tomcat, context);
        log.info("Server {} is up, listening on port {}", home.getServerId(), started.port());
        return started;
    }

    /**
     * Registers the code's JAX-RS {@link Provider} classes (the bean where one is a Spring bean),
     * then lets every {@link ResourceConfigCustomizer} bean change the configuration.
     */
    static ResourceConfig resourceConfig(ArtifactoryApplicationContext context) {
        ResourceConfig config = new ResourceConfig();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents(ArtifactoryApplicationContext.BASE_PACKAGE)) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), context.getClassLoader());
            Map<String, ?> beans = context.getBeansOfType(type);
            if (beans.isEmpty()) {
                config.register(type);
            } else {
                beans.values().forEach(config::register);
            }
        }
        context.getBeansOfType(ResourceConfigCustomizer.class).values().forEach(c -> c.customize(config));
        return config;
    }

    /**
     * The running program: the web server and the Spring context that it serves.
     */
    public static final class Started implements AutoCloseable {
        private final Tomcat tomcat;
        private final ArtifactoryApplicationContext context;

        private Started(Tomcat tomcat, ArtifactoryApplicationContext context) {
            this.tomcat = tomcat;
            this.context = context;
        }

        public ArtifactoryApplicationContext context() {
            return context;
        }

        /**
         * The port that the connector listens on.
         */
        public int port() {
            Connector connector = tomcat.getConnector();
            return connector.getLocalPort() > 0 ? connector.getLocalPort() : connector.getPort();
        }

        /**
         * Stops the web server (no more requests), closes the Spring context, then frees the server.
         */
        @Override
        public void close() {
            try {
                if (tomcat.getServer().getState() != LifecycleState.INITIALIZED) {
                    tomcat.stop();
                }
            } catch (LifecycleException e) {
                log.warn("Could not stop the web server: {}", e.getMessage(), e);
            }
            if (context != null) {
                context.close();
            }
            try {
                tomcat.destroy();
            } catch (LifecycleException e) {
                log.warn("Could not free the web server: {}", e.getMessage(), e);
            }
        }
    }
}
