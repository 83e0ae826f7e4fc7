package org.talleto.event.queue;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of the cursors of the persistent queues.
 */
public final class QueueCursorUtils {

    private static final String CURSOR_SUFFIX = "-cursor";

    private QueueCursorUtils() {
    }

    /**
     * The cursor name of a queue: {@code <repoKey>-<type>[-<variant>]-cursor}, the type in lower case, e.g.
     * {@code libs-local-federated_replication-member1-cursor}, or {@code jfrog_gc_internal-gc-cursor} without a
     * variant.
     */
    public static String getCursorName(String repoKey, QueueCursorType type, String variant) {
        StringBuilder name = new StringBuilder(repoKey).append('-').append(type.name().toLowerCase());
        if (StringUtils.isNotEmpty(variant)) {
            name.append('-').append(variant);
        }
        return name.append(CURSOR_SUFFIX).toString();
    }
}
