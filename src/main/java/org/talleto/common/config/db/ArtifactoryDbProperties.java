/*
 * Loads the database connection settings from the home's etc folder and passes them to the
 * DbProperties base. When the file is absent, the built-in defaults are written first, so the read
 * that follows always finds a file. Any write or read failure becomes an UncheckedIOException that
 * names the file.
 */
package org.talleto.common.config.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbProperties;
import org.talleto.common.home.ArtifactoryHome;

/**
 * The database connection settings of the home, {@code etc/db.properties}. A home without the file
 * gets one for the local PostgreSQL database at first start.
 */
@Slf4j
public class ArtifactoryDbProperties extends DbProperties {

    public static final String DB_PROPERTIES_FILE = "db.properties";
    static final String DEFAULT_DB_PROPERTIES = """
            type=postgresql
            driver=org.postgresql.Driver
            url=jdbc:postgresql://localhost:5432/talleto
            username=talleto
            password=talleto
            """;

    public ArtifactoryDbProperties(ArtifactoryHome home) {
        // load is static because it runs as the argument to super, before the instance exists.
        super(load(new File(home.getEtcDir(), DB_PROPERTIES_FILE)));
    }

    private static Properties load(File file) {
        try {
            // Only the file's presence is checked, so a file that is present but empty or partial
            // is read as it is, and missing keys are not filled in from the defaults.
            if (!file.exists()) {
                Files.writeString(file.toPath(), DEFAULT_DB_PROPERTIES, StandardCharsets.UTF_8);
                log.info("Created default {}", file);
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the database settings " + file, e);
        }
    }
}
