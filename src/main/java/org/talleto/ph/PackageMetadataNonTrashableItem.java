/*
 * Decides whether an item deleted from a local repository bypasses the trash. It does so only when
 * the repository type maps to a package type, the repository has a key, and the package
 * specification reports the path as expirable.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.talleto.model.LocalConfig;
import org.talleto.repo.service.trash.NonTrashableItem;

@Slf4j
public class PackageMetadataNonTrashableItem implements NonTrashableItem {

    private final PackageSpecificationAdapter packageSpecificationAdapter;

    public PackageMetadataNonTrashableItem(PackageSpecificationAdapter packageSpecificationAdapter) {
        this.packageSpecificationAdapter = packageSpecificationAdapter;
    }

    @Override
    public boolean skipTrash(LocalConfig config, String path) {
        try {
            PackageType packageType = PackageRepoTypeMapper.packageType(config.getPackageType());
            String repoKey = config.getKey();
            // Short-circuiting means isExpirable runs only with a non-null package type and key.
            return packageType != null && repoKey != null && packageSpecificationAdapter.isExpirable(repoKey, packageType, path);
        } catch (PackageException e) {
            // A PackageException is logged at debug level, and the method then returns false, so
            // the item is not skipped.
            log.debug("Failed to determine if deleted artifact '{}' should be skipped from trash:", path, e);
        }
        return false;
    }
}
