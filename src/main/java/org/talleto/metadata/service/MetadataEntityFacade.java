package org.talleto.metadata.service;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.metadata.client.model.MetadataFile;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionRepo;
import org.jfrog.metadata.client.model.MetadataVersionTagEntity;
import org.springframework.stereotype.Component;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.metadata.service.provider.AbstractMetadataProvider;
import org.talleto.metadata.service.provider.MetadataEntityBOM;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;

/**
 * Builds the package metadata of lead files with the provider of their repository's package type, and turns it
 * into the metadata server's package model.
 */
@Slf4j
@Component
public class MetadataEntityFacade {

    /**
     * Prefix of the properties that are application properties of a package version.
     */
    static final String APPLICATION_PROPERTY_PREFIX = "application.";

    private final Map<RepoType, AbstractMetadataProvider> providers;
    private final RepositoryService repositoryService;

    public MetadataEntityFacade(List<AbstractMetadataProvider> providers, RepositoryService repositoryService) {
        this.providers = providers.stream()
                .collect(Collectors.toMap(AbstractMetadataProvider::getRepoType, Function.identity()));
        this.repositoryService = repositoryService;
    }

    /**
     * The package version entity of a lead file, filled by the provider of the repository's package type; empty
     * for a folder, an unknown repository or type, or a file the provider gives no package id.
     */
    public Optional<MutableMetadataEntityBOM> createMutableMetadataEntityBOM(ItemInfo itemInfo, Properties properties,
            @Nullable StatsInfo statsInfo) {
        if (!(itemInfo instanceof FileInfo fileInfo)) {
            return Optional.empty();
        }
        Optional<AbstractMetadataProvider> provider = providerOf(itemInfo.getRepoPath());
        if (provider.isEmpty()) {
            log.debug("No metadata provider for the repository of {}", itemInfo.getRepoPath());
            return Optional.empty();
        }
        MetadataEntityBOM bom = new MetadataEntityBOM();
        provider.get().supplement(bom, fileInfo, properties, statsInfo);
        if (StringUtils.isBlank(bom.getPkgid())) {
            log.debug("No package id for {}", itemInfo.getRepoPath());
            return Optional.empty();
        }
        return Optional.of(bom);
    }

    /**
     * The download statistics of a file, or null when there are none.
     */
    @Nullable
    public StatsInfo getStatsIfNeeded(ItemInfo itemInfo) {
        if (itemInfo.isFolder()) {
            return null;
        }
        try {
            return repositoryService.getStatsInfo(itemInfo.getRepoPath());
        } catch (RuntimeException e) {
            log.debug("No statistics for {}: {}", itemInfo.getRepoPath(), e.getMessage());
            return null;
        }
    }

    /**
     * What is known of a deleted lead file: its repository, path and package type.
     */
    public PathDeletedEntity createPathDeletedEntity(RepoPath repoPath) {
        String type = repoTypeOf(repoPath).map(RepoType::getType).orElse(null);
        return new PathDeletedEntity(repoPath.getRepoKey(), repoPath.getPath(), type, null);
    }

    /**
     * The metadata server's package for the entity: the package with the one version of the lead file, in its
     * repository; null if the entity has no package id.
     */
    @Nullable
    public MetadataPackage metadataBomToMdsPackage(MutableMetadataEntityBOM bom, RepoPath repoPath) {
        if (StringUtils.isBlank(bom.getPkgid())) {
            return null;
        }
        MetadataPackageImpl pkg = new MetadataPackageImpl();
        pkg.setPkgid(bom.getPkgid());
        pkg.setName(bom.getName());
        pkg.setPackageType(bom.getPackageType());
        MetadataVersion version = new MetadataVersion();
        version.setPkgid(bom.getPkgid());
        version.setName(bom.getVersion());
        MetadataVersionRepo repo = new MetadataVersionRepo(repoPath.getRepoKey(), null, repoPath.getPath(), null);
        if (bom instanceof MetadataEntityBOM details) {
            pkg.setDescription(details.getDescription());
            pkg.setModified(details.getModified());
            version.setModified(details.getModified());
            details.getTags().forEach(tag -> version.getTags().add(new MetadataVersionTagEntity(tag)));
            details.getUserProperties().forEach((name, values) ->
                    version.getUserProperties().add(new MetadataVersion.UserProperty(name, List.copyOf(values))));
            if (details.getArchitecture() != null) {
                version.getQualifiers().add(new MetadataVersion.Qualifier("architecture", details.getArchitecture()));
            }
            if (details.getDistribution() != null) {
                version.getQualifiers().add(new MetadataVersion.Qualifier("distribution", details.getDistribution()));
            }
            details.getFiles().forEach(file -> version.getFiles().add(new MetadataFile(file.getName(),
                    file.getLength(), file.isLead(), file.getSha1(), file.getSha256(), file.getMd5())));
            repo.setType(details.getRepoType());
            repo.setDownloadCount(details.getDownloadCount());
        }
        version.getRepos().add(repo);
        pkg.setVersions(new ArrayList<>(List.of(version)));
        return pkg;
    }

    /**
     * Puts the application properties of the lead file ({@code application.*}, first value each) into the map.
     */
    public static void extractApplicationProperties(MutableMetadataEntityBOM bom, @Nullable Properties properties,
            Map<String, String> applicationProperties) {
        if (properties == null) {
            return;
        }
        for (String key : properties.keySet()) {
            if (key.startsWith(APPLICATION_PROPERTY_PREFIX)) {
                Set<String> values = properties.get(key);
                values.stream().filter(StringUtils::isNotBlank).findFirst()
                        .ifPresent(value -> applicationProperties.put(key, value));
            }
        }
    }

    private Optional<AbstractMetadataProvider> providerOf(RepoPath repoPath) {
        return repoTypeOf(repoPath).map(providers::get);
    }

    private Optional<RepoType> repoTypeOf(RepoPath repoPath) {
        LocalRepoDescriptor descriptor = repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                repoPath.getRepoKey());
        return Optional.ofNullable(descriptor).map(LocalRepoDescriptor::getType);
    }

    /**
     * A deleted lead file: its repository ({@code name}), path, package type and downloads, if known.
     */
    @Value
    public static class PathDeletedEntity {
        String name;
        String leadFilePath;
        @Nullable
        String type;
        @Nullable
        Long downloadCount;
    }
}
