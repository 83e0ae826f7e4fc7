/*
 * Decides which package types may be archived and forwards archive queries for those types to the
 * packages-archive addon. A fixed table, built once in the static block, maps each supported type
 * to its config. Each query method first checks the query's type against that table, and a type
 * missing from it is rejected with an exception before the addon is touched. Supported queries go
 * to the addon, which is fetched from the addons manager on each call. The addon's answer is
 * returned as it comes, narrowed to a list, or reduced to its first hit for a single-version
 * lookup.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageUnsupportedOperationException;
import com.jfrog.ph.acl.model.packagearchive.PackageArchive;
import com.jfrog.ph.acl.model.packagearchive.PackageArchiveQuery;
import com.jfrog.ph.acl.model.packagearchive.PackageArchivesResult;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.packagesarchive.PackagesArchiveAddon;
import org.talleto.common.repo.PackageType;
import org.talleto.util.CollectionUtils;

@Slf4j
public class PackageArchiveServiceImpl implements PackageArchiveService {
    /**
     * Format template whose one %s slot receives the rejected package type; the unparseable-string
     * case in getPackageVersion uses its own message instead.
     */
    public static final String PACKAGE_NOT_SUPPORTED_ERROR = "package type %s is not supported in package archiving";
    /**
     * Source of the packages-archive addon; every addon call looks the addon up again through this
     * manager rather than caching it.
     */
    private final AddonsManager addonsManager;

    /**
     * A type counts as supported exactly when it is a key here, whatever its config's flag says;
     * EnumMap keeps keys in the enum's declaration order.
     */
    private static final Map<PackageType, PackageArchiveConfig> PACKAGES_ARCHIVING_SUPPORTED = new EnumMap<>(PackageType.class);

    /**
     * Set of the table's configs, assigned once in the static block and handed out by
     * getAllSupportedPackages.
     */
    private static final Set<PackageArchiveConfig> PACKAGES_TYPES_SUPPORTED;

    static {
        // Each entry's config repeats its own key as packageType, so looking up a type returns a
        // config naming that same type.
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.DOCKER, new PackageArchiveConfig(PackageType.DOCKER, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.MAVEN, new PackageArchiveConfig(PackageType.MAVEN, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.GRADLE, new PackageArchiveConfig(PackageType.GRADLE, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.OCI, new PackageArchiveConfig(PackageType.OCI, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.HELMOCI, new PackageArchiveConfig(PackageType.HELMOCI, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.NPM, new PackageArchiveConfig(PackageType.NPM, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.NUGET, new PackageArchiveConfig(PackageType.NUGET, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.YUM, new PackageArchiveConfig(PackageType.YUM, true));
        // GENERIC is the only entry whose isSupportedNLatest is false, yet it is still archivable
        // because support depends only on the key being present.
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.GENERIC, new PackageArchiveConfig(PackageType.GENERIC, false));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.CONAN, new PackageArchiveConfig(PackageType.CONAN, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.HELM, new PackageArchiveConfig(PackageType.HELM, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.DEBIAN, new PackageArchiveConfig(PackageType.DEBIAN, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.GO, new PackageArchiveConfig(PackageType.GO, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.PYPI, new PackageArchiveConfig(PackageType.PYPI, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.GEMS, new PackageArchiveConfig(PackageType.GEMS, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.TERRAFORM, new PackageArchiveConfig(PackageType.TERRAFORM, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.COCOAPODS, new PackageArchiveConfig(PackageType.COCOAPODS, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.HUGGINGFACEML, new PackageArchiveConfig(PackageType.HUGGINGFACEML, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.CARGO, new PackageArchiveConfig(PackageType.CARGO, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.TERRAFORMBACKEND, new PackageArchiveConfig(PackageType.TERRAFORMBACKEND, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.MACHINELEARNING, new PackageArchiveConfig(PackageType.MACHINELEARNING, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.ANSIBLE, new PackageArchiveConfig(PackageType.ANSIBLE, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.CONDA, new PackageArchiveConfig(PackageType.CONDA, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.SBT, new PackageArchiveConfig(PackageType.SBT, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.ALPINE, new PackageArchiveConfig(PackageType.ALPINE, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.HEX, new PackageArchiveConfig(PackageType.HEX, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.VAGRANT, new PackageArchiveConfig(PackageType.VAGRANT, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.CHEF, new PackageArchiveConfig(PackageType.CHEF, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.PUPPET, new PackageArchiveConfig(PackageType.PUPPET, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.SWIFT, new PackageArchiveConfig(PackageType.SWIFT, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.OPKG, new PackageArchiveConfig(PackageType.OPKG, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.COMPOSER, new PackageArchiveConfig(PackageType.COMPOSER, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.SKILLS, new PackageArchiveConfig(PackageType.SKILLS, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.AGENTPACKAGES, new PackageArchiveConfig(PackageType.AGENTPACKAGES, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.AGENTPLUGINS, new PackageArchiveConfig(PackageType.AGENTPLUGINS, true));
        PACKAGES_ARCHIVING_SUPPORTED.put(PackageType.LUAROCKS, new PackageArchiveConfig(PackageType.LUAROCKS, true));

        // Must follow all the puts: the HashSet copies the values at this moment, so an entry
        // added later would be in the table but not in this set. Records compare by their
        // components, and every config has a different type, so the set keeps all 36 configs.
        PACKAGES_TYPES_SUPPORTED = new HashSet<>(PACKAGES_ARCHIVING_SUPPORTED.values());
    }

    /**
     * Keeps only the addons manager; all support data is static and shared by every instance.
     */
    public PackageArchiveServiceImpl(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public boolean isPackageArchivingSupported(@NonNull PackageType packageType) {
        // A null packageType is stopped earlier by Lombok's generated null check, which throws
        // NullPointerException; any non-null type not listed in the table gives false.
        return PACKAGES_ARCHIVING_SUPPORTED.get(packageType) != null;
    }

    @Override
    public Collection<PackageArchiveConfig> getAllSupportedPackages() {
        // Returns the shared set built at class load, so repeated calls give the same instance.
        return PACKAGES_TYPES_SUPPORTED;
    }

    @Override
    public List<PackageArchive> getPackageToArchive(@NonNull PackageArchiveQuery query) throws PackageException {
        // Delegates to the result-based method, so an unsupported type still throws
        // PackageNotFoundException here.
        PackageArchivesResult packageArchivesResult = getPackageToArchiveResult(query);
        // A null result from the addon becomes an empty immutable list instead of a null return.
        if (packageArchivesResult == null) {
            return List.of();
        }
        // Returns the result's list as the addon supplied it; no copy is made here.
        return packageArchivesResult.packageArchives();
    }

    @Override
    public PackageArchivesResult getPackageToArchiveResult(@NonNull PackageArchiveQuery query) throws PackageException {
        // The support check comes first so the addon is never asked about a type missing from the
        // table.
        if (isPackageArchivingSupported(query.packageType())) {
            // Wall-clock timing covers only the addon call; if the addon throws, nothing is
            // logged.
            long start = System.currentTimeMillis();
            PackageArchivesResult packageArchivesResult = getPackageToArchiveFromAddon(query);
            log.debug("getPackageToArchiveResult for query {} took {} ms", query, (System.currentTimeMillis() - start));
            return packageArchivesResult;
        } else {
            // An unsupported type is reported as not found, with the rejected type filled into the
            // shared message.
            throw new PackageNotFoundException(String.format(PACKAGE_NOT_SUPPORTED_ERROR, query.packageType()));
        }
    }

    @Override
    public int getPackagesCountToArchive(@NonNull PackageArchiveQuery query) throws PackageException {
        if (isPackageArchivingSupported(query.packageType())) {
            // The count comes straight from the addon, replacing the interface default that always
            // answers 0.
            return getPackagesCountToArchiveFromAddon(query);
        } else {
            throw new PackageNotFoundException(String.format(PACKAGE_NOT_SUPPORTED_ERROR, query.packageType()));
        }
    }

    @Override
    public boolean validateQuery(PackageArchiveQuery query) throws PackageException {
        // Unlike the interface default, which accepts every query, this throws for an unsupported
        // type and otherwise returns the addon's verdict.
        if (isPackageArchivingSupported(query.packageType())) {
            return addonsManager.addonByType(PackagesArchiveAddon.class).validateQuery(query);
        } else {
            throw new PackageNotFoundException(String.format(PACKAGE_NOT_SUPPORTED_ERROR, query.packageType()));
        }
    }

    @Override
    @NonNull
    public PackageArchive getPackageVersion(@NonNull String packageType, @NonNull String packageRepoName, @NonNull String packageName, @NonNull String packageVersion) throws PackageException {
        PackageType pkgType;
        try {
            // Upper-casing makes the match case-insensitive, so "npm" and "NPM" both resolve to
            // NPM.
            pkgType = PackageType.valueOf(packageType.toUpperCase());
        } catch (IllegalArgumentException e) {
            // A string naming no enum constant becomes PackageNotFoundException, and the
            // IllegalArgumentException is not kept as its cause.
            throw new PackageNotFoundException("Package type " + packageType + " is not supported");
        }
        // Builds a query for this one repository, package and version; the numeric arguments are
        // fixed here, so callers cannot vary them.
        PackageArchiveQuery query = new PackageArchiveQuery(packageRepoName, pkgType, 0, 0, 0, packageName, packageVersion, 1);
        // A parsed type missing from the table throws PackageUnsupportedOperationException here,
        // not the not-found exception the other methods use.
        if (isPackageArchivingSupported(query.packageType())) {
            // Calls the addon directly instead of getPackageToArchiveResult, so this lookup is
            // neither timed nor debug-logged.
            PackageArchivesResult packageArchivesResult = addonsManager.addonByType(PackagesArchiveAddon.class).getPackagesToArchive(query);
            // A null result, or a null or empty list, means the version was not found, and the
            // exception then carries no message.
            if (packageArchivesResult == null || CollectionUtils.isNullOrEmpty(packageArchivesResult.packageArchives())) {
                throw new PackageNotFoundException();
            }
            // When the addon returns more than one archive, only the first in its order is kept;
            // for example, a two-item list yields its first item.
            return packageArchivesResult.packageArchives().getFirst();
        } else {
            throw new PackageUnsupportedOperationException(String.format(PACKAGE_NOT_SUPPORTED_ERROR, query.packageType()));
        }
    }

    /**
     * Fetches the addon on each call and returns its result unchanged, possibly null, which
     * getPackageToArchive turns into an empty list.
     */
    private PackageArchivesResult getPackageToArchiveFromAddon(PackageArchiveQuery query) throws PackageException {
        return addonsManager.addonByType(PackagesArchiveAddon.class).getPackagesToArchive(query);
    }

    /**
     * Forwards the count query to the addon; the caller has already checked the package type.
     */
    private int getPackagesCountToArchiveFromAddon(PackageArchiveQuery query) throws PackageException {
        return addonsManager.addonByType(PackagesArchiveAddon.class).getPackagesCountToArchive(query);
    }
}
