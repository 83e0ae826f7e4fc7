package org.talleto.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.jfrog.sysconf.SysConfig;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.Main;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.ArtifactoryApplicationContext;

/**
 * The program started through its start class on a test home with a database of its own, created
 * on the local PostgreSQL (role and database {@code talleto}, as {@code .ci/run} makes them) and
 * dropped on close.
 */
public final class TestProgram implements AutoCloseable {
    private static final String ADMIN_URL = "jdbc:postgresql://localhost:5432/talleto";
    private static final String USER = "talleto";

    private final File homeDir;
    private final String database;
    private final Main.Started started;
    private boolean stopped;

    private TestProgram(File homeDir, String database, Main.Started started) {
        this.homeDir = homeDir;
        this.database = database;
        this.started = started;
    }

    public static TestProgram start(File homeDir) {
        return start(homeDir, etcDir -> {
        });
    }

    /**
     * @param etcSetup writes further settings into the home's {@code etc/} before the start; unless
     *                 it sets {@code artifactory.port} in {@code system.yaml}, a free port is set there
     */
    public static TestProgram start(File homeDir, Consumer<File> etcSetup) {
        String database = "talleto_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        admin("CREATE DATABASE " + database);
        try {
            File etcDir = new File(homeDir, "etc");
            etcDir.mkdirs();
            Files.writeString(new File(etcDir, "db.properties").toPath(), "type=postgresql\n"
                    + "driver=org.postgresql.Driver\n"
                    + "url=jdbc:postgresql://localhost:5432/" + database + "\n"
                    + "username=" + USER + "\npassword=" + USER + "\n", StandardCharsets.UTF_8);
            etcSetup.accept(etcDir);
            new ArtifactoryHome(homeDir); // writes the default settings files that are missing
            setFreePortUnlessSet(new File(etcDir, "system.yaml"));
            return new TestProgram(homeDir, database, Main.start(homeDir));
        } catch (IOException e) {
            dropDatabase(database);
            throw new UncheckedIOException(e);
        } catch (RuntimeException | Error e) {
            ArtifactoryHome.unbind();
            dropDatabase(database);
            throw e;
        }
    }

    public ArtifactoryApplicationContext context() {
        return started.context();
    }

    public <T> T bean(Class<T> type) {
        return context().beanForType(type);
    }

    /**
     * The port that the program's web server listens on.
     */
    public int port() {
        return started.port();
    }

    public File homeDir() {
        return homeDir;
    }

    public String database() {
        return database;
    }

    /**
     * Stops the program and keeps its database.
     */
    public void stop() {
        if (!stopped) {
            stopped = true;
            try {
                started.close();
            } finally {
                ArtifactoryHome.unbind();
                SecurityContextHolder.clearContext();
            }
        }
    }

    @Override
    public void close() {
        try {
            stop();
        } finally {
            dropDatabase(database);
        }
    }

    private static void setFreePortUnlessSet(File systemYaml) throws IOException {
        if (new SysConfig(systemYaml).get(Main.PORT_KEY).isPresent()) {
            return;
        }
        ObjectMapper yaml = new ObjectMapper(new YAMLFactory());
        ObjectNode root = yaml.readTree(systemYaml) instanceof ObjectNode node ? node : yaml.createObjectNode();
        try (ServerSocket socket = new ServerSocket(0)) {
            root.withObjectProperty("artifactory").put("port", socket.getLocalPort());
        }
        yaml.writeValue(systemYaml, root);
    }

    /**
     * A database that can't be dropped (a connection still closing) is left behind, named as a test one.
     */
    private static void dropDatabase(String database) {
        try {
            admin("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        } catch (IllegalStateException e) {
            System.err.println("Test database " + database + " left behind: " + e.getCause());
        }
    }

    private static void admin(String sql) {
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, USER, USER);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not run '" + sql + "' on the test PostgreSQL", e);
        }
    }
}
