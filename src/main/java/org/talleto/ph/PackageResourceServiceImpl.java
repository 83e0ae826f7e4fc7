/*
 * Checks package resource requests before handing them to the resource adapter. Most calls first
 * record the package type on the current activity. They then ask the specification adapter whether
 * the type is supported and return null if not, so null means unsupported rather than empty.
 * Readme lookups swallow any failure and return null. Virtual allowed repos are converted from
 * enum keys to list-type strings for the specification adapter, then back again.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.resource.PackageApiEndPoint;
import com.jfrog.ph.acl.service.PackageResourceServiceAdapter;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.activity.CurrentActivity;
import org.talleto.common.repo.PackageType;
import org.talleto.model.RepoConfig;

@Slf4j
public class PackageResourceServiceImpl implements PackageResourceService {

    private final PackageResourceServiceAdapter packageResourceServiceAdapter;
    private final PackageSpecificationAdapter packageSpecificationAdapter;
    /**
     * Key under which the upper-cased package type is added to the config map passed to the
     * specification adapter.
     */
    private static final String PACKAGE_TYPE = "packageType";

    public PackageResourceServiceImpl(PackageResourceServiceAdapter packageResourceServiceAdapter, PackageSpecificationAdapter packageSpecificationAdapter) {
        this.packageResourceServiceAdapter = packageResourceServiceAdapter;
        this.packageSpecificationAdapter = packageSpecificationAdapter;
    }

    @Override
    public Response reindex(@NonNull PackageType packageType, @NonNull String repoKey, Boolean async) throws PackageException {
        // The type is recorded before the support check, so even unsupported requests leave it on
        // the current activity.
        CurrentActivity.PACKAGE.put(packageType);
        if (!packageSpecificationAdapter.isSupportedPackage(packageType)) {
            return null;
        }
        return (packageResourceServiceAdapter.reindex(packageType, repoKey, async));
    }

    @Override
    public Object getVersionedSubResource(@NonNull PackageType packageType, String version,
                                           @NonNull String repoKey, HttpServletRequest request) throws PackageException {
        CurrentActivity.PACKAGE.put(packageType);
        if (!packageSpecificationAdapter.isSupportedPackage(packageType)) {
            return null;
        }
        return packageResourceServiceAdapter.getVersionedSubResource(packageType, version, repoKey, request);
    }

    @Override
    public Object getNonVersionedSubResource(@NonNull PackageType packageType, @NonNull String context, HttpServletRequest request)
            throws PackageException {
        CurrentActivity.PACKAGE.put(packageType);
        if (!packageSpecificationAdapter.isSupportedPackage(packageType)) {
            return null;
        }
        // Get resource by the actual package even if it's virtual type
        if (PackageType.TERRAFORMBACKEND == packageType) {
            // Only the adapter call sees TERRAFORM; the activity record and support check above
            // still used TERRAFORMBACKEND.
            packageType = PackageType.TERRAFORM;
        }
        return packageResourceServiceAdapter.getNonVersionedSubResource(packageType, context, request);
    }

    @Override
    public PackageApiEndPoint getPackageEndPoint(@NonNull PackageType packageType,
                                                 @NonNull String endpointName, @NonNull String context, HttpServletRequest request)
            throws PackageException {
        CurrentActivity.PACKAGE.put(packageType);
        if (!packageSpecificationAdapter.isSupportedPackage(packageType)) {
            return null;
        }
        return packageResourceServiceAdapter.getPackageEndPointSubResource(packageType, endpointName, context, request);
    }

    @Override
    public Response getPackageInfo(String repoKey, String path) throws PackageException {
        // Support is checked by repository key here, and unlike the other calls no package type is
        // recorded on the activity.
        if (!packageSpecificationAdapter.isSupportedPackage(repoKey)) {
            return null;
        }
        return packageResourceServiceAdapter.getPackageInfo(repoKey, path);
    }

    @Override
    public Response getVersionNativeReadme(String type, String fullRepoPath) {
        // Every exception is caught, so callers get null instead of an error. The warning logs
        // only the message, and the full stack trace goes to debug.
        try {
            return packageResourceServiceAdapter.getVersionNativeReadme(type, fullRepoPath);

        } catch (Exception e) {
            log.warn("Failed to extract readme for path '{}': {}", fullRepoPath, e.getMessage());
            log.debug("Failed to extract readme for path '{}'", fullRepoPath, e);
            return null;
        }
    }

    @Override
    public Map<RepoListType, List<String>> getVirtualAllowedRepos(RepoConfig repoConfig, Map<RepoListType,
            List<String>> repoLists) {
        Map<String, String> packageTypeConfig = repoConfig.getPackageTypeConfig();
        // Example: a repo whose type text is 'npm' puts 'NPM' under the packageType key.
        String packageType = repoConfig.getPackageType().getType().toUpperCase();
        packageTypeConfig.put(PACKAGE_TYPE, packageType);
        Map<String, List<String>> repos = repoLists.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getListType(), Map.Entry::getValue));
        var filteredRepos = packageSpecificationAdapter.getVirtualAllowedRepos(packageTypeConfig, repos);
        // Only the AVAILABLE and SELECTED lists come back, read by the same strings they were sent
        // under. Any other list type in the input is dropped, and the returned map is immutable.
        return Map.of(RepoListType.AVAILABLE, filteredRepos.get(RepoListType.AVAILABLE.getListType()),
                RepoListType.SELECTED, filteredRepos.get(RepoListType.SELECTED.getListType()));
    }

}
