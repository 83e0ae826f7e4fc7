package org.talleto;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.ArtifactoryApplicationContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Starts the program on a home folder (the {@code talleto.home} system property, else
 * {@code ./home}; the log configuration writes to its {@code logs/}) and runs until stopped.
 */
@Slf4j
public final class Main {
    public static final String HOME_PROPERTY = "talleto.home";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        File homeDir = new File(System.getProperty(HOME_PROPERTY, "home"));
        ArtifactoryApplicationContext context = start(homeDir);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Stopping");
            context.close();
            ArtifactoryHome.unbind();
            log.info("Stopped");
            stopped.countDown();
        }, "shutdown"));
        stopped.await();
    }

    /**
     * Binds the home, then creates and starts the context.
     */
    public static ArtifactoryApplicationContext start(File homeDir) {
        ArtifactoryHome home = new ArtifactoryHome(homeDir);
        ArtifactoryHome.bind(home);
        log.info("Starting on home {}", home.getHomeDir());
        ArtifactoryApplicationContext context = new ArtifactoryApplicationContext(home);
        try {
            context.start();
        } catch (RuntimeException e) {
            context.close();
            throw e;
        }
        log.info("Server {} is up", home.getServerId());
        return context;
    }
}
