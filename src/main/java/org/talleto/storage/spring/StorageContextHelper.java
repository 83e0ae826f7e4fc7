package org.talleto.storage.spring;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;

/**
 * Access to the application context for storage code that is not a bean itself (jobs).
 */
public final class StorageContextHelper {

    private StorageContextHelper() {
    }

    /**
     * @return the running application context
     */
    public static ArtifactoryContext get() {
        return ContextHelper.get();
    }
}
