package org.talleto.descriptor.addon.ha.lock;

import java.util.Locale;

import org.talleto.common.home.ArtifactoryHome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How the cluster locks are held in the database: in the server's own lock table, with the
 * database's native locks, or automatically (native locks once every node is ready for them).
 */
public enum DbLockingMechanism {
    JFROG_TABLE_BASED,
    NATIVE,
    AUTO;

    private static final Logger log = LoggerFactory.getLogger(DbLockingMechanism.class);

    /**
     * System setting that selects the mechanism (case is ignored).
     */
    public static final String LOCKING_MECHANISM_KEY = "artifactory.database.lockingMechanism";
    private static final DbLockingMechanism DEFAULT = AUTO;

    /**
     * @return the mechanism set in the system settings; {@link #AUTO} when it is not set, is not
     *         valid, or no home is bound
     */
    public static DbLockingMechanism get() {
        if (!ArtifactoryHome.isBound()) {
            return DEFAULT;
        }
        String value = ArtifactoryHome.get().getSysConfig().get(LOCKING_MECHANISM_KEY, DEFAULT.name());
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Unknown database locking mechanism '{}' in '{}', using {}", value, LOCKING_MECHANISM_KEY,
                    DEFAULT);
            return DEFAULT;
        }
    }
}
