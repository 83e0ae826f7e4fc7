// Stand-in for the outside system-configuration library: the members this program calls.
package com.jfrog.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

/**
 * The node's system settings, read from a YAML file ({@code etc/system.yaml}) and answered by dotted
 * keys, e.g. {@code shared.database.type} for
 * <pre>
 * shared:
 *   database:
 *     type: postgresql
 * </pre>
 * An environment variable named after the key ({@code JF_SHARED_DATABASE_TYPE}) wins over the file.
 * Lists are answered as their comma-separated elements.
 */
public class SysConfig {

    private static final String ROUTER_URL_KEY = "router.url";
    private static final String ROUTER_PORT_KEY = "router.entrypoints.internalPort";
    private static final int DEFAULT_ROUTER_PORT = 8046;
    private static final String MASTER_KEY_KEY = "shared.security.masterKey";
    private static final String MASTER_KEY_FILE_KEY = "shared.security.masterKeyFile";

    private final Map<String, String> values;
    private final File etcDir;

    /**
     * Reads the YAML file; a missing or empty file gives no settings.
     */
    public SysConfig(File yamlFile) {
        this(readYaml(yamlFile), yamlFile.getAbsoluteFile().getParentFile());
    }

    private SysConfig(Map<String, String> values, File etcDir) {
        this.values = values;
        this.etcDir = etcDir;
    }

    private static Map<String, String> readYaml(File yamlFile) {
        Map<String, String> flat = new LinkedHashMap<>();
        if (!yamlFile.isFile()) {
            return flat;
        }
        try {
            String content = Files.readString(yamlFile.toPath(), StandardCharsets.UTF_8);
            if (content.isBlank()) {
                return flat;
            }
            Object root = new ObjectMapper(new YAMLFactory()).readValue(content, Object.class);
            flatten("", root, flat);
            return flat;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read system settings " + yamlFile, e);
        }
    }

    private static void flatten(String prefix, Object node, Map<String, String> flat) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> flatten(prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key, value,
                    flat));
        } else if (node instanceof Collection<?> list) {
            flat.put(prefix, list.stream().map(String::valueOf).collect(Collectors.joining(",")));
        } else if (node != null && !prefix.isEmpty()) {
            flat.put(prefix, String.valueOf(node));
        }
    }

    /**
     * The value of the key, if it is set.
     */
    public Optional<String> get(String key) {
        String fromEnv = System.getenv(toEnvName(key));
        if (fromEnv != null) {
            return Optional.of(fromEnv);
        }
        return Optional.ofNullable(values.get(key));
    }

    /**
     * The value of the key converted to the default's type (String, Integer, Long, Boolean), or the
     * default when the key is not set. With a null default the value is answered as text.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Optional<String> value = get(key);
        if (value.isEmpty()) {
            return defaultValue;
        }
        String text = value.get().trim();
        if (defaultValue == null || defaultValue instanceof String) {
            return (T) value.get();
        }
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(text);
        }
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(text);
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(text);
        }
        return (T) value.get();
    }

    /**
     * @throws IllegalStateException when the key is not set
     */
    public String getOrFail(String key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing system setting: " + key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).map(String::trim).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key).map(String::trim).map(Integer::parseInt).orElse(defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return get(key).map(String::trim).map(Long::parseLong).orElse(defaultValue);
    }

    /**
     * Derived settings: how to reach the platform router, and the master key.
     */
    public Helper helper() {
        return new Helper();
    }

    private static String toEnvName(String key) {
        return "JF_" + key.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT);
    }

    public class Helper {

        /**
         * The router's internal port ({@code router.entrypoints.internalPort}, default 8046).
         */
        public int getRouterPort() {
            return getInt(ROUTER_PORT_KEY, DEFAULT_ROUTER_PORT);
        }

        /**
         * The router's URL: {@code router.url}, else "http://localhost:{router port}".
         */
        public String getRouterUrl() {
            return get(ROUTER_URL_KEY).orElse("http://localhost:" + getRouterPort());
        }

        /**
         * The master key: {@code shared.security.masterKey}, else the content of the key file
         * ({@code shared.security.masterKeyFile}, by default {@code security/master.key} beside the
         * settings file).
         */
        public Optional<String> getMasterKey() {
            Optional<String> configured = get(MASTER_KEY_KEY);
            if (configured.isPresent()) {
                return configured;
            }
            File keyFile = get(MASTER_KEY_FILE_KEY).map(File::new)
                    .orElseGet(() -> etcDir == null ? null : new File(etcDir, "security/master.key"));
            if (keyFile == null || !keyFile.isFile()) {
                return Optional.empty();
            }
            try {
                String key = Files.readString(keyFile.toPath(), StandardCharsets.UTF_8).trim();
                return key.isEmpty() ? Optional.empty() : Optional.of(key);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the master key file " + keyFile, e);
            }
        }
    }

    /**
     * Builds settings without a file.
     */
    public static class Builder {

        private final Map<String, String> values = new LinkedHashMap<>();

        public SysConfig build() {
            return new SysConfig(new LinkedHashMap<>(values), null);
        }
    }
}
