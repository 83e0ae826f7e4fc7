/*
 * Computes the differences between an old and a new central configuration descriptor by handing
 * the comparison to one shared DiffFunctionsImpl; it accepts only the CentralConfigDescriptorImpl
 * implementation.
 */
package org.talleto.config;

import jakarta.annotation.Nonnull;

import org.apache.commons.lang3.builder.DiffResult;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.config.DiffFunctionsImpl;
import org.jfrog.common.config.diff.DiffFunctions;

public class ArtifactoryConfigDiffUtil {
    private ArtifactoryConfigDiffUtil() {
    }

    /**
     * Created once when the class loads and reused by every findDiff call.
     */
    private static final DiffFunctions diffFunctions = new DiffFunctionsImpl();

    public static DiffResult findDiff(@Nonnull CentralConfigDescriptor oldDescriptor,
                                    @Nonnull CentralConfigDescriptor newDescriptor) {
        // Both arguments must be the concrete implementation; if either is not, including a mixed
        // pair, no diff is attempted and the call throws.
        if (oldDescriptor instanceof CentralConfigDescriptorImpl && newDescriptor instanceof CentralConfigDescriptorImpl) {
            return diffFunctions.diffFor(CentralConfigDescriptorImpl.class, (CentralConfigDescriptorImpl) oldDescriptor,
                    (CentralConfigDescriptorImpl) newDescriptor);
        }
        throw new IllegalArgumentException("Specific implementation for CentralConfigDescriptor are not allowed");
    }
}
