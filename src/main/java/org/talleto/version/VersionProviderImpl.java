/*
 * Reads the build's version once, when the component is constructed, from the classpath resource
 * version.properties, and returns that same value to every caller afterwards.
 */
package org.talleto.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The version this program was built as ({@code version.properties}, written by the build).
 */
@Component
public class VersionProviderImpl implements VersionProvider {

    private final CompoundVersionDetails runningVersion;

    public VersionProviderImpl() {
        Properties properties = new Properties();
        try (InputStream in = VersionProviderImpl.class.getResourceAsStream("/version.properties")) {
            // A missing resource leaves the properties empty, so the version ends up null rather
            // than causing an error.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A resource that exists but cannot be read makes construction of the component fail.
            throw new UncheckedIOException("Could not read version.properties", e);
        }
        String version = properties.getProperty("version");
        runningVersion = version == null ? null : new CompoundVersionDetails(version);
    }

    @Override
    public CompoundVersionDetails getRunningServiceVersion() {
        return runningVersion;
    }
}
