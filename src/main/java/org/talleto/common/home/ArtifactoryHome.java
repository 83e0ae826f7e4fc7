/*
 * Lays out and prepares the home folder. The constructor creates etc, etc/security, data, the two
 * temp folders under data, and logs, then writes default system.yaml, artifactory.properties and
 * security/master.key where they are missing, and reads the first two. The other settings load
 * lazily: the database settings on the first getDBProperties call and the encryption wrapper on
 * the first getMasterEncryptionWrapper call. A static volatile field holds the one bound home, so
 * get returns null before bind and after unbind.
 */
package org.talleto.common.home;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import org.jfrog.config.Home;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.confprop.ConfProps;

import com.jfrog.sysconf.SysConfig;

import lombok.extern.slf4j.Slf4j;

/**
 * The program's home folder: {@code etc/} (settings), {@code data/} (binaries, temp files) and
 * {@code logs/}. Missing folders and settings files are created with plain defaults, and a new
 * master key ({@code etc/security/master.key}) that encrypts stored secrets. One home is bound for
 * the whole program at start.
 */
@Slf4j
public class ArtifactoryHome implements Home {
    public static final String REPO_CONFIG_IMPORT_FILE = "artifactory.repository.config.import.json";
    public static final String CONFIG_IMPORT_FILE = "artifactory.config.import.xml";
    public static final String CONFIG_BOOTSTRAP_FILE = "artifactory.config.bootstrap.xml";

    /**
     * Volatile so that a bind on one thread is seen by get and isBound on any other thread without
     * locking.
     */
    private static volatile ArtifactoryHome bound;

    private final File homeDir;
    private final File etcDir;
    private final File dataDir;
    private final File logDir;
    private final SysConfig sysConfig;
    private final ConfProps artifactoryProperties;
    private volatile ArtifactoryDbProperties dbProperties;
    private volatile EncryptionWrapper masterEncryptionWrapper;

    public ArtifactoryHome(File homeDir) {
        // Made absolute once, so the home and every folder derived from it resolve against the
        // working directory at construction time.
        this.homeDir = homeDir.getAbsoluteFile();
        this.etcDir = new File(this.homeDir, "etc");
        this.dataDir = new File(this.homeDir, "data");
        this.logDir = new File(this.homeDir, "logs");
        // getTempWorkDir and getTempUploadDir only read dataDir, which is already set at this
        // point. mkdirs also makes missing parents, so data/tmp is created on the way. A folder
        // that already exists counts as success, and failing to create any folder stops
        // construction.
        for (File dir : new File[]{etcDir, new File(etcDir, "security"), dataDir, getTempWorkDir(),
                getTempUploadDir(), logDir}) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Could not create folder " + dir);
            }
        }
        // The default names this node after the host, and getServerId also falls back to the host
        // name, so both agree while the file keeps its default.
        this.sysConfig = new SysConfig(writeDefaultIfMissing("system.yaml", "shared:\n  node:\n    id: "
                + hostName() + "\n"));
        this.artifactoryProperties = new FileConfProps(writeDefaultIfMissing("artifactory.properties", ""));
        // The key is written here but not read. getMasterEncryptionWrapper later gets it through
        // the system settings helper. An existing key file is left untouched, because
        // writeDefaultIfMissing only writes files that are absent.
        writeDefaultIfMissing("security/master.key", newMasterKey());
    }

    public static ArtifactoryHome get() {
        return bound;
    }

    public static boolean isBound() {
        return bound != null;
    }

    public static void bind(ArtifactoryHome home) {
        bound = home;
    }

    public static void unbind() {
        bound = null;
    }

    public File getHomeDir() {
        return homeDir;
    }

    /**
     * The folder that holds the node's variable files (settings, data, logs): the home itself.
     */
    public File getVarDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return etcDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getLogDir() {
        return logDir;
    }

    public File getTempWorkDir() {
        return new File(dataDir, "tmp/work");
    }

    public File getTempUploadDir() {
        return new File(dataDir, "tmp/upload");
    }

    public SysConfig getSysConfig() {
        return sysConfig;
    }

    public ConfProps getArtifactoryProperties() {
        return artifactoryProperties;
    }

    public ArtifactoryDbProperties getDBProperties() {
        // Double-checked locking on this object. The volatile field lets the common path skip the
        // lock, and the second check inside keeps two first callers from building the settings
        // twice. Building the settings may write the default db.properties.
        if (dbProperties == null) {
            synchronized (this) {
                if (dbProperties == null) {
                    dbProperties = new ArtifactoryDbProperties(this);
                }
            }
        }
        return dbProperties;
    }

    @Override
    public EncryptionWrapper getMasterEncryptionWrapper() {
        // Not synchronized, so two first callers may each build a wrapper and the last write wins.
        // A home without a master key yields null, so the lookup runs again on every call.
        if (masterEncryptionWrapper == null) {
            masterEncryptionWrapper = sysConfig.helper().getMasterKey().map(EncryptionWrapper::new).orElse(null);
        }
        return masterEncryptionWrapper;
    }

    /**
     * This node's id: {@code shared.node.id} of the system settings, else the host name.
     */
    public String getServerId() {
        return sysConfig.get("shared.node.id").orElse(hostName());
    }

    public File getArtifactoryRepoConfigImportFile() {
        return new File(etcDir, REPO_CONFIG_IMPORT_FILE);
    }

    public File getArtifactoryConfigImportFile() {
        return new File(etcDir, CONFIG_IMPORT_FILE);
    }

    public File getArtifactoryConfigBootstrapFile() {
        return new File(etcDir, CONFIG_BOOTSTRAP_FILE);
    }

    /**
     * Each call reads the whole file again. A missing file gives an UncheckedIOException, not
     * null.
     */
    public String getImportRepoConfigJson() {
        return read(getArtifactoryRepoConfigImportFile());
    }

    public String getImportConfigXml() {
        return read(getArtifactoryConfigImportFile());
    }

    public String getBootstrapConfigXml() {
        return read(getArtifactoryConfigBootstrapFile());
    }

    /**
     * The name resolves under etc, so a name with a slash such as security/master.key needs its
     * folder to exist already, which the constructor makes sure of. The file is returned whether
     * it was just written or was already there.
     */
    private File writeDefaultIfMissing(String name, String content) {
        File file = new File(etcDir, name);
        if (!file.exists()) {
            try {
                Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
                log.info("Created default {}", file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write " + file, e);
            }
        }
        return file;
    }

    private static String newMasterKey() {
        // 32 random bytes, written out as 64 lowercase hex characters.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return HexFormat.of().formatHex(key);
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private static String hostName() {
        try {
            // Falls back to localhost when the local host name cannot be resolved, so construction
            // does not fail over name lookup.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * The program's properties file, {@code etc/artifactory.properties}, read once.
     */
    private static final class FileConfProps implements ConfProps {
        /**
         * Filled once in the constructor, so later edits to the file are not seen.
         */
        private final Properties properties = new Properties();

        private FileConfProps(File file) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }

        @Override
        public String getProperty(String key) {
            return properties.getProperty(key);
        }

        @Override
        public Properties getPropertiesCopy() {
            // Returns a new Properties on each call, so callers cannot change the loaded values.
            Properties copy = new Properties();
            copy.putAll(properties);
            return copy;
        }
    }
}
