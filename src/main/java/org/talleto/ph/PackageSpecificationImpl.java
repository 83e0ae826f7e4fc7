/*
 * Answers package-type questions about repositories and artifacts, partly from its own fixed
 * tables and switches and partly by asking the adapter. Most adapter-backed methods first map the
 * descriptor RepoType to a PackageType through PackageRepoTypeMapper. They consult the adapter
 * only when that mapping is non-null and the adapter reports the type as supported, and otherwise
 * return a neutral default: false, or the input set unchanged. A checked PackageException from the
 * adapter is logged and rethrown as an unchecked PackageRuntimeException with the same status and
 * reasons. The static tables are filled once at class load, and the adapter is the only field this
 * class declares.
 */
package org.talleto.ph;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageRuntimeException;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.events.EventLogHintManager;
import org.talleto.common.ConstantValues;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.cache.expirable.IndexChecker;

@Slf4j
public class PackageSpecificationImpl extends IndexChecker implements PackageSpecification {

    /**
     * Set once by the constructor and used by every delegating method below.
     */
    private final PackageSpecificationAdapter packageSpecificationAdapter;

    /**
     * hasPathReindex answers true only for types in this set, which holds Conan alone.
     */
    @VisibleForTesting
    static final EnumSet<RepoType> PATH_REINDEX_SUPPORTED = EnumSet.of(
        RepoType.Conan
    );

    /**
     * Package types whose smart URL prefix differs from their "type" value.
     */
    @VisibleForTesting
    static final EnumMap<RepoType, String> SPECIAL_SMART_URL_PREFIXES = new EnumMap<>(RepoType.class);
    static {
        // CocoaPods is the only entry, so its smart URL prefix is "pods" rather than its type
        // value.
        SPECIAL_SMART_URL_PREFIXES.put(RepoType.CocoaPods, "pods");
    }

    /**
     * Package types that have no smart URL prefix. Types that are not listed
     * here use their special prefix if they have one, otherwise their "type" value.
     */
    @VisibleForTesting
    static final EnumSet<RepoType> PACKAGES_LACKING_SMART_URL_PREFIX = EnumSet.of(
        RepoType.Maven,
        RepoType.Debian,
        RepoType.YUM,
        RepoType.Ivy,
        RepoType.SBT,
        RepoType.Gradle,
        RepoType.P2,
        RepoType.CRAN,
        RepoType.Alpine,
        RepoType.Opkg,
        RepoType.Hex,
        RepoType.Pypi,
        RepoType.Generic,
        RepoType.Cargo,
        RepoType.OCI,
        RepoType.HelmOCI,
        RepoType.Vagrant,
        RepoType.GitLfs,
        RepoType.NimModel,
        RepoType.Terraform,
        RepoType.BazelModules,
        RepoType.JetBrainsPlugins
    );

    public PackageSpecificationImpl(PackageSpecificationAdapter packageSpecificationAdapter) {
        this.packageSpecificationAdapter = packageSpecificationAdapter;
    }

    /**
     * Unmapped or unsupported types return false without calling the adapter. For a supported
     * type, the adapter decides from the repo key, the package type and the path.
     */
    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // The mapping call is also inside the try, but only PackageException is caught, so any
        // other runtime exception propagates unwrapped.
        try {
            PackageType packageType = PackageRepoTypeMapper.packageType(repoType);
            if (packageType != null && packageSpecificationAdapter.isSupportedPackage(packageType)) {
                return packageSpecificationAdapter.isExpirable(repoKey, packageType, path);
            }
        } catch (PackageException e) {
            // Only the internal reason is logged here. The thrown wrapper keeps the status and
            // both reasons, so callers can still build a public error.
            log.error("Failed to check if artifact is expired, reason:{}", e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }

        return false;
    }

    /**
     * "Locally generated" here means the adapter's replication-exclusion verdict for the path. The
     * repo key is not passed to the adapter.
     */
    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        try {
            PackageType packageType = PackageRepoTypeMapper.packageType(repoType);
            if (packageType != null && packageSpecificationAdapter.isSupportedPackage(packageType)) {
                // Check if the artifact should be excluded from replication.
                return packageSpecificationAdapter.shouldExcludeFromReplication(packageType, path);
            }
        } catch (PackageException e) {
            log.error("Failed to check if artifact is locally generated, reason:{}", e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }

        return false;
    }

    /**
     * When the gate below fails, the very same propValues instance is returned. Otherwise the
     * caller gets whatever set the adapter builds.
     */
    @Override
    public Set<String> excludePropertyValueFromMirroring(@Nonnull String propertyKey,
                                                         @Nonnull Set<String> propValues,
                                                         RepoType repoType) {
        try {
            PackageType packageType = PackageRepoTypeMapper.packageType(repoType);
            return shouldExcludePropertyValueFromMirroring(packageType)
                    ? packageSpecificationAdapter.excludePropertyValueFromMirroring(propertyKey, propValues, packageType)
                    : propValues;
        } catch (PackageException e) {
            log.error("Failed to check if property should be excluded from mirroring, reason:{}", e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    /**
     * All four conditions must hold: the type maps, the type is supported, event-log hints are
     * present, and ReplicationAllowed is not among them. For example, when getHints() returns
     * null, even a supported type passes its values through unchanged.
     */
    private boolean shouldExcludePropertyValueFromMirroring(PackageType packageType) throws PackageException {
        return packageType != null && packageSpecificationAdapter.isSupportedPackage(packageType)
                && EventLogHintManager.getHints() != null
                && !EventLogHintManager.contains(EventHintType.ReplicationAllowed);
    }

    /**
     * Same gate as isLocalGenerated, but the adapter judges the property key instead of a path.
     */
    @Override
    public boolean shouldExcludePropertyFromMirroring(@Nonnull RepoType repoType, @Nonnull String propertyKey) {
        try {
            PackageType packageType = PackageRepoTypeMapper.packageType(repoType);
            if (packageType != null && packageSpecificationAdapter.isSupportedPackage(packageType)) {
                // Check if the property should be excluded from replication.
                return packageSpecificationAdapter.isLocallyGeneratedProperty(packageType, propertyKey);
            }
        } catch (PackageException e) {
            log.error("Failed to check if property should be excluded from mirroring, reason:{}", e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }

        return false;
    }

    /**
     * Support is checked by repo key here, not by package type as in the type-based methods above.
     */
    @Override
    public boolean isPackageArtifact(@Nonnull String repoKey, @Nonnull String path) {
        try {
            if (packageSpecificationAdapter.isSupportedPackage(repoKey)) {
                return packageSpecificationAdapter.isPackageArtifact(repoKey, path);
            }
        } catch (PackageException e) {
            log.error("Failed to check if artifact is package artifact, reason:{}", e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }

        return false;
    }

    /**
     * No support check is made here, and a type the mapper cannot map goes into the RepoInfo as
     * whatever it returned.
     */
    @Override
    public boolean hasReindex(org.talleto.common.repo.RepoType repoType, RepoType packageType) {
        return packageSpecificationAdapter.hasReindex(getRepoInfo(repoType, packageType));
    }

    @Override
    public boolean hasPathReindex(RepoType packageType) {
        return packageType != null && PATH_REINDEX_SUPPORTED.contains(packageType);
    }

    /**
     * Debian, CocoaPods and Cargo are decided by path shape alone. For example, Cargo
     * "index/se/rd/serde" is viewable but "index/se/" is not, because of the trailing slash. Every
     * other type is left to the adapter by repo key. A null repoPkgType makes the switch throw
     * NullPointerException.
     */
    @Override
    public boolean isViewable(@Nonnull String repoKey, @Nonnull String path, RepoType repoPkgType) {
        return switch (repoPkgType) {
            case Debian -> path.endsWith("/Packages") || path.endsWith("/Release");
            case CocoaPods -> path.endsWith(".podspec");
            case Cargo -> path.startsWith("index/") && !path.endsWith("/");
            default -> packageSpecificationAdapter.isViewable(repoKey, path);
        };
    }

    /**
     * Support by repo key takes precedence and goes through the two-argument overload, which
     * checks support again. Otherwise only a NuGet ".nupkg" or an Npm ".tgz" path counts, so an
     * unsupported Npm repo with "foo/-/foo-1.0.0.tgz" gives true.
     */
    @Override
    public boolean isPackageArtifact(@Nonnull String repoKey, @Nonnull String path, @Nonnull RepoType repoType) {

        if (packageSpecificationAdapter.isSupportedPackage(repoKey)) {
            return isPackageArtifact(repoKey, path);
        } else if (RepoType.NuGet.equals(repoType) && path.endsWith(".nupkg")){
            return true;
        } else if (RepoType.Npm.equals(repoType) && path.endsWith(".tgz")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * The checks run in order: a Generic virtual accepts any type, and a Maven-group virtual
     * accepts only Maven-group members. An OCI virtual accepts OCI and HelmOCI. Anything else
     * needs an exact type match.
     */
    @Override
    public boolean isVirtualCanContainRepoWithType(org.talleto.descriptor.repo.RepoType virtualRepoType, org.talleto.descriptor.repo.RepoType aggregatedRepoType) {
        if (RepoType.Generic == virtualRepoType) {
            return true;
        }

        if (virtualRepoType.isMavenGroup()) {
            return aggregatedRepoType.isMavenGroup();
        }

        if (RepoType.OCI == virtualRepoType) {
            return aggregatedRepoType == RepoType.OCI || aggregatedRepoType == RepoType.HelmOCI;
        }

        return virtualRepoType == aggregatedRepoType;
    }

    /**
     * Returns one of three results: null means no answer, either for non-HuggingFace repos or when
     * the flag is off. Otherwise the result is true unless the "isMlRepoLayout" entry equals
     * "true" exactly. A missing entry or "TRUE" both give true.
     */
    @Override
    @Nullable
    public Boolean hasMigrationAction(@Nonnull RepoConfig repoConfig) {
        if (repoConfig.getPackageType().isHuggingFace() && ConstantValues.huggingFaceMLEnableFrogMLLayout.getBoolean()) {
            String isMlRepoLayout = repoConfig.getPackageTypeConfig().get("isMlRepoLayout");
            return !"true".equals(isMlRepoLayout);
        }

        return null;
    }

    /**
     * The checks run in order: null or a type in the lacking set gives null, then the special map,
     * then getType(). So CocoaPods gives "pods" and Maven gives null.
     */
    @Override
    public String getPrefixForSmartUrl(RepoType repoType) {
        if (repoType == null || PACKAGES_LACKING_SMART_URL_PREFIX.contains(repoType)) {
            return null;
        } else if (SPECIAL_SMART_URL_PREFIXES.containsKey(repoType)) {
            return SPECIAL_SMART_URL_PREFIXES.get(repoType);
        } else {
            return repoType.getType();
        }
    }

    /**
     * The switch expression has no default, so it compiles only because it covers every constant
     * of that enum. A null repoType throws NullPointerException.
     */
    private RepoInfo getRepoInfo(org.talleto.common.repo.RepoType repoType, RepoType packageType) {
        PackageType packageT = PackageRepoTypeMapper.packageType(packageType);
        return switch (repoType) {
            case REMOTE -> new RepoInfo(org.talleto.common.repo.RepoType.REMOTE, packageT);
            case VIRTUAL -> new RepoInfo(org.talleto.common.repo.RepoType.VIRTUAL, packageT);
            case LOCAL -> new RepoInfo(org.talleto.common.repo.RepoType.LOCAL, packageT);
        };
    }

    /**
     * Every descriptor RepoType is listed, in a new array on each call from values().
     */
    @Override
    public RepoType[] getTypes() {
        return RepoType.values();
    }

}
