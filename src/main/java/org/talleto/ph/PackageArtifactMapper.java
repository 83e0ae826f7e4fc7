/*
 * Turns several storage, query and metadata-service representations of repository items into
 * PackageArtifact values. Each public artifact overload creates a fresh builder, fills it either
 * inline or through a matching private fillArtifact, and then builds it. For VFS items, the
 * properties are a dynamic proxy that reads the item's properties only on first use and then
 * reuses that snapshot, while original properties are copied right away. Metadata packages expand
 * into one artifact per version repo entry whose name matches the requested repo key, with user
 * properties plus NuGet-specific ones when the package type is NuGet.
 */
package org.talleto.ph;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;
import com.jfrog.ph.acl.model.PackageArtifact;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.talleto.addon.nuget.NuGetProperties;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.FileInfoWithStatisticsItemRow;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.repo.PackageType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.repo.RepoPath;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsFile;
import org.jfrog.metadata.client.model.MetadataFile;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionTagEntity;

/**
 * Lombok's UtilityClass makes the class final with a private constructor and turns every member
 * static, including the private fillArtifact methods that are written without the static keyword.
 */
@UtilityClass
public class PackageArtifactMapper {

    /**
     * Checksums, length, timestamps and users are set only when the item is a file, while
     * properties are always attached as a lazy proxy.
     */
    public static PackageArtifact artifact(VfsItem<?> item, PackageType packageType) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        fillArtifact(artifact, item, packageType);
        return artifact.build();
    }

    /**
     * Fills only the fields RepoResourceInfo exposes, so id, created, createdBy, modifiedBy,
     * lastUpdated and properties stay unset on the result.
     */
    public static PackageArtifact artifact(RepoResource repoResource, PackageType packageType) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        fillArtifact(artifact, repoResource, packageType);
        return artifact.build();
    }

    /**
     * Content fields such as checksums, length, created, lastModified and properties come from
     * source, while path, repoKey and name come from targetRepoPath. Fields like id, lastUpdated,
     * createdBy, modifiedBy, downloadCount and originalProperties are not carried over.
     */
    public static PackageArtifact artifact(PackageArtifact source, RepoPath targetRepoPath, PackageType packageType) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        fillArtifact(source, artifact, targetRepoPath, packageType);
        return artifact.build();
    }

    public static PackageArtifact artifact(FileInfo fileInfo) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        fillArtifact(artifact, fileInfo);
        return artifact.build();
    }

    /**
     * Dispatches on isFolder, so a non-folder ItemInfo must be a FileInfo or the cast in
     * fillArtifact fails.
     */
    public static PackageArtifact artifact(ItemInfo itemInfo) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        fillArtifact(artifact, itemInfo);
        return artifact.build();
    }

    /**
     * Statistics rows always describe files, so file is fixed to true and the properties start as
     * an empty mutable multimap. lastUpdated is the one value read through toFileInfo() rather
     * than from a direct row getter.
     */
    public static PackageArtifact artifact(FileInfoWithStatisticsItemRow row) {
        PackageArtifact.PackageArtifactBuilder builder = PackageArtifact.builder();
        HashMultimap<String, String> properties = HashMultimap.create();
        builder.properties(properties);
        builder.file(true);
        builder.created(row.getCreated());
        builder.id(row.getItemId());
        builder.path(row.getRepoPath().getPath());
        builder.repoKey(row.getRepo());
        builder.name(row.getName());
        builder.md5(row.getActualMd5());
        builder.sha1(row.getActualSha1());
        builder.sha2(row.getSha2());
        builder.lastUpdated(row.toFileInfo().getLastUpdated());
        builder.lastModified(row.getModified());
        builder.createdBy(row.getCreatedBy());
        builder.modifiedBy(row.getModifiedBy());
        builder.length(row.getSize());
        builder.downloadCount(row.getStatDownloaded());
        return builder.build();
    }

    /**
     * The timestamps go through getTime(), so created, updated and modified must be non-null Dates
     * in the row.
     */
    public static PackageArtifact artifact(AqlBaseFullRowImpl row) {
        PackageArtifact.PackageArtifactBuilder builder = PackageArtifact.builder();
        HashMultimap<String, String> properties = HashMultimap.create();
        builder.properties(properties);
        builder.file(true);
        builder.created(row.getCreated().getTime());
        builder.id(row.getNodeId());
        builder.path(AqlUtils.fromAql(row).getPath());
        builder.repoKey(row.getRepo());
        builder.name(row.getName());
        builder.md5(row.getActualMd5());
        builder.sha1(row.getActualSha1());
        builder.sha2(row.getSha2());
        builder.lastUpdated(row.getUpdated().getTime());
        builder.lastModified(row.getModified().getTime());
        builder.createdBy(row.getCreatedBy());
        builder.modifiedBy(row.getModifiedBy());
        builder.length(row.getSize());
        // downloadCount is set only when the query actually selected the statDownloads column, so
        // rows fetched without statistics leave it at the builder default.
        if (row.containsKey(AqlPhysicalFieldEnum.statDownloads.getName())) {
            builder.downloadCount(row.getDownloads());
        }
        return builder.build();
    }

    /**
     * Each version can yield zero or more artifacts, one per repo entry matching repoKey, and
     * flatMap joins them into a single list in version order. The package description is read once
     * and passed to every version.
     */
    public static List<PackageArtifact> artifact(MetadataPackageImpl metadataPackage, String repoKey, PackageType pkgType) {
        String description = metadataPackage.getDescription();
        return metadataPackage.getVersions().stream()
                .map(version -> extractFromMetadataRepos(repoKey, pkgType, version, description))
                .flatMap(Collection::stream)
                .toList();
    }

    private void fillArtifact(PackageArtifact.PackageArtifactBuilder artifact, VfsItem<?> item, PackageType packageType) {
        artifact.file(item.isFile());
        artifact.created(item.getCreated());
        artifact.id(item.getId());
        artifact.path(item.getPath());
        artifact.repoKey(item.getRepoKey());
        artifact.name(item.getName());
        artifact.packageType(packageType);
        if (item.isFile()) {
            // The isFile() check above guards this cast, since only file items expose checksums,
            // length and file info.
            VfsFile<?> file = (VfsFile<?>) item;
            artifact.md5(file.getMd5());
            artifact.sha2(file.getSha2());
            artifact.sha1(file.getSha1());
            artifact.length(file.length());
            artifact.lastUpdated(file.getInfo().getLastUpdated());
            artifact.lastModified(file.getInfo().getLastModified());
            artifact.createdBy(file.getInfo().getCreatedBy());
            artifact.modifiedBy(file.getInfo().getModifiedBy());
        }
        // The proxy defers reading the item's properties until a caller first uses the multimap.
        artifact.properties(lazyProperties(item));
        // Unlike properties, the original properties are copied eagerly here and do not depend on
        // later item state.
        artifact.originalProperties(getOriginalProps(item));
    }

    private void fillArtifact(PackageArtifact.PackageArtifactBuilder artifact, RepoResource repoResource, PackageType packageType) {
        RepoResourceInfo info = repoResource.getInfo();
        artifact.path(info.getRepoPath().getPath());
        artifact.repoKey(info.getRepoPath().getRepoKey());
        artifact.sha1(info.getSha1());
        artifact.file(info.getRepoPath().isFile());
        artifact.sha2(info.getSha2());
        artifact.md5(info.getMd5());
        artifact.lastModified(info.getLastModified());
        artifact.length(info.getSize());
        artifact.name(info.getRepoPath().getName());
        artifact.packageType(packageType);
    }

    private void fillArtifact(PackageArtifact source, PackageArtifact.PackageArtifactBuilder target, RepoPath targetRepoPath,
            PackageType packageType) {
        target.created(source.getCreated());
        target.md5(source.getMd5());
        target.file(source.isFile());
        target.length(source.getLength());
        target.sha1(source.getSha1());
        target.sha2(source.getSha2());
        target.lastModified(source.getLastModified());
        target.properties(source.getProperties());
        target.path(targetRepoPath.getPath());
        target.repoKey(targetRepoPath.getRepoKey());
        target.name(targetRepoPath.getName());
        target.packageType(packageType);
    }

    /**
     * FileInfo always describes a file, so file is fixed to true and every file-level field is
     * copied.
     */
    private  void fillArtifact(PackageArtifact.PackageArtifactBuilder artifact, FileInfo fileInfo) {
        artifact.file(true);
        artifact.created(fileInfo.getCreated());
        artifact.id(fileInfo.getId());
        artifact.path(fileInfo.getRelPath());
        artifact.repoKey(fileInfo.getRepoKey());
        artifact.name(fileInfo.getName());
        artifact.md5(fileInfo.getMd5());
        artifact.sha2(fileInfo.getSha2());
        artifact.sha1(fileInfo.getSha1());
        artifact.lastUpdated(fileInfo.getLastUpdated());
        artifact.lastModified(fileInfo.getLastModified());
        artifact.createdBy(fileInfo.getCreatedBy());
        artifact.modifiedBy(fileInfo.getModifiedBy());
        artifact.length(fileInfo.getSize());
    }

    private void fillArtifact(PackageArtifact.PackageArtifactBuilder artifact, ItemInfo itemInfo) {
        if (!itemInfo.isFolder()) {
            fillArtifact(artifact, (FileInfo) itemInfo);
        } else {
            // The folder branch leaves checksums and length unset, since folders carry none.
            artifact.file(false);
            artifact.created(itemInfo.getCreated());
            artifact.id(itemInfo.getId());
            artifact.path(itemInfo.getRelPath());
            artifact.repoKey(itemInfo.getRepoKey());
            artifact.name(itemInfo.getName());
            artifact.lastUpdated(itemInfo.getLastUpdated());
            artifact.lastModified(itemInfo.getLastModified());
            artifact.createdBy(itemInfo.getCreatedBy());
            artifact.modifiedBy(itemInfo.getModifiedBy());
        }
    }

    /**
     * Returns an immutable copy of the original properties only for a MutableVfsFile that reports
     * them as available, and an empty immutable multimap otherwise. A key whose value set is null
     * contributes nothing.
     */
    private SetMultimap<String, String> getOriginalProps(VfsItem<?> item) {
        if (item instanceof MutableVfsFile && ((MutableVfsFile) item).isOriginalPropertiesAvailable()) {
            PropertiesInfo propertiesInfo = ((MutableVfsFile) item).getOriginalProperties();
            ImmutableSetMultimap.Builder<String, String> props = ImmutableSetMultimap.builder();
            for (String key : propertiesInfo.keySet()) {
                Set<String> values = propertiesInfo.get(key);
                if (values != null) {
                    for (String value : values) {
                        props.put(key, value);
                    }
                }
            }
            return props.build();
        }

        return ImmutableSetMultimap.of();
    }

    /**
     * The proxy implements only SetMultimap, and every call on it, including equals, hashCode and
     * toString, is routed to LazyProperties.
     */
    private SetMultimap<String, String> lazyProperties(VfsItem<?> vfsItem) {
        return (SetMultimap<String, String>) Proxy.newProxyInstance(PackageArtifactMapper.class.getClassLoader(), new Class[] {SetMultimap.class}, new LazyProperties(vfsItem));
    }

    /**
     * One properties multimap is built per version and shared by every artifact produced for it. A
     * null download count becomes 0, and sha2 is the first non-null SHA-256 among the version's
     * files.
     */
    private static List<PackageArtifact> extractFromMetadataRepos(String repoKey, PackageType pkgType,
            MetadataVersion version, String description) {
        String name = version.getPkgid();
        SetMultimap<String, String> properties = getProperties(pkgType, version, name, description);
        return version.getRepos().stream()
                .filter(repo -> repo.getName().equals(repoKey))
                .map(repo -> PackageArtifact.builder()
                        .repoKey(repoKey)
                        .path(repo.getLeadFilePath())
                        .sha2(getSha256(version))
                        .name(name)
                        .downloadCount(repo.getDownloadCount() == null ? 0L : repo.getDownloadCount().longValue())
                        .properties(properties)
                        .build())
                .toList();
    }

    private static SetMultimap<String, String> getProperties(PackageType pkgType, MetadataVersion version,
            String pkgName, String description) {
        SetMultimap<String, String> properties = HashMultimap.create();
        // Each user property becomes a single value joined by commas, so a property with values
        // [a, b] is stored as "a,b" rather than as two entries.
        version.getUserProperties()
                .forEach(property -> properties.put(property.getName(), String.join(",", property.getValues())));
        setRepoSpecificProperties(version, properties, pkgType, pkgName, description);
        return properties;
    }

    private static void setRepoSpecificProperties(MetadataVersion version, SetMultimap<String, String> properties,
            PackageType pkgType, String pkgName, String description) {
        // Only NuGet gets these extra keys, and both Description and Summary receive the same
        // package description. If Digest has no SHA-256, put receives null, which HashMultimap
        // accepts.
        if (PackageType.NUGET.equals(pkgType)) {
            properties.put(NuGetProperties.Tags.nodePropertyName(), getTags(version));
            properties.put(NuGetProperties.Digest.nodePropertyName(), getSha256(version));
            properties.put(NuGetProperties.Version.nodePropertyName(), version.getName());
            properties.put(NuGetProperties.Id.nodePropertyName(), pkgName);
            properties.put(NuGetProperties.Description.nodePropertyName(), description);
            properties.put(NuGetProperties.Summary.nodePropertyName(), description);
        }
    }

    /**
     * A null tag set yields an empty string, and otherwise the tag values are joined with commas,
     * so tags x and y give "x,y".
     */
    private static String getTags(MetadataVersion version) {
        Set<MetadataVersionTagEntity> tags = version.getTags();
        if (tags == null) {
            return "";
        }
        return tags.stream()
                .map(MetadataVersionTagEntity::getValue)
                .collect(Collectors.joining(","));
    }

    /**
     * Returns null when no file in the version has a SHA-256, and that null then flows into both
     * sha2 and the NuGet digest property.
     */
    private static String getSha256(MetadataVersion version) {
        return version.getFiles().stream()
                .map(MetadataFile::getSha256)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Backs the proxy from lazyProperties by forwarding each SetMultimap call to a snapshot of the
     * item's properties that is built once.
     */
    private static class LazyProperties implements InvocationHandler {
        private Supplier<SetMultimap<String, String>> propertiesSupplier;

        private LazyProperties(VfsItem<?> vfsItem) {
            // On its first call the supplier copies the item's properties into an immutable
            // multimap and then replaces itself, so later calls return that same snapshot without
            // reading the item again.
            propertiesSupplier = () -> {
                Properties vfsItemProperties = vfsItem.getProperties();
                ImmutableSetMultimap.Builder<String, String> props = ImmutableSetMultimap.builder();
                for (String key : vfsItemProperties.keys()) {
                    Set<String> values = vfsItemProperties.get(key);
                    if (values != null) {
                        for (String value : values) {
                            props.put(key, value);
                        }
                    }
                }
                SetMultimap<String, String> properties = props.build();
                // Because this swap happens after the build, any exception thrown while reading
                // properties leaves the loading supplier in place, and the next call tries again.
                propertiesSupplier = () -> properties;
                return properties;
            };
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Calls the method reflectively on the immutable snapshot, so mutating calls such
                // as put fail with UnsupportedOperationException. The catch unwraps
                // InvocationTargetException so callers see the multimap's own exception rather
                // than the reflection wrapper.
                return method.invoke(propertiesSupplier.get(), args);
            } catch (InvocationTargetException e) {
                // Expose the real cause of the error
                throw e.getTargetException();
            }
        }
    }
}
