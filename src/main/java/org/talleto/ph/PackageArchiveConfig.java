/*
 * Immutable pairing of a package type with its isSupportedNLatest archiving flag.
 */
package org.talleto.ph;

import org.talleto.common.repo.PackageType;

public record PackageArchiveConfig(PackageType packageType, boolean isSupportedNLatest) {
}
