package org.talleto.util;

import org.talleto.common.ConstantValues;

/**
 * Facts about the deployment shape. This program runs as a self-hosted server, never as the managed
 * cloud service, so the cloud-only code paths stay off.
 */
public final class AolUtils {

    private AolUtils() {
    }

    /**
     * True only on the managed cloud service.
     */
    public static boolean isAol() {
        return false;
    }

    /**
     * True when no DNS record is created per container registry repository (so registries are not
     * served on a sub-domain of their own).
     */
    public static boolean skipDockerDns() {
        return ConstantValues.aolDockerSkipCreatingDnsRecord.getBoolean();
    }
}
