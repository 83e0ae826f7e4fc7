package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.module.ModuleInfo;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.leadartifact.detector.LeadArtifactDetector;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;

/**
 * Base of the per-type metadata providers: reads the package name, version, description, tags and user
 * properties of a lead file from its properties through the type's {@link TypeSpecificMetadataTemplate}, and
 * builds the package id {@code <type>://<suffix>}. Also tells the lead files of the type.
 */
@Slf4j
public abstract class AbstractMetadataProvider implements MetadataProvider, LeadArtifactDetector {

    /**
     * Longest package id, name and description kept.
     */
    static final int MAX_FIELD_LENGTH = 255;

    protected final RepoType type;
    protected TypeSpecificMetadataTemplate typeSpecificMetadataTemplate;

    protected AbstractMetadataProvider(RepoType type) {
        this.type = type;
    }

    protected void setTypeSpecificMetadataTemplate(TypeSpecificMetadataTemplate typeSpecificMetadataTemplate) {
        this.typeSpecificMetadataTemplate = typeSpecificMetadataTemplate;
    }

    @Override
    public RepoType getRepoType() {
        return type;
    }

    // ----- lead files -----

    /**
     * A file whose extension is one of the template's lead extensions.
     */
    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        String name = repoPath.getName();
        return getLeadArtifactExtensions().stream()
                .anyMatch(extension -> StringUtils.endsWithIgnoreCase(name, "." + extension));
    }

    @Override
    public Set<String> getLeadArtifactExtensions() {
        return typeSpecificMetadataTemplate.getLeadFileExtensions();
    }

    // ----- metadata -----

    @Override
    public void supplement(MutableMetadataEntityBOM bom, FileInfo fileInfo, Properties properties,
            @Nullable StatsInfo statsInfo) {
        RepoPath repoPath = fileInfo.getRepoPath();
        bom.setName(trimToSize(typeSpecificMetadataTemplate.getName(properties, repoPath), MAX_FIELD_LENGTH));
        bom.setVersion(typeSpecificMetadataTemplate.getVersion(repoPath, properties));
        bom.setPackageType(getType(properties));
        pkgIdResolver().resolve(bom, properties, fileInfo, statsInfo);
        if (bom instanceof MetadataEntityBOM details) {
            supplementDetails(details, fileInfo, properties, statsInfo);
        }
    }

    private void supplementDetails(MetadataEntityBOM details, FileInfo fileInfo, Properties properties,
            @Nullable StatsInfo statsInfo) {
        RepoPath repoPath = fileInfo.getRepoPath();
        typeSpecificMetadataTemplate.getDescriptionKey()
                .map(key -> valueForKey(properties, key))
                .ifPresent(description -> details.setDescription(trimToSize(description, MAX_FIELD_LENGTH)));
        typeSpecificMetadataTemplate.getTagKey().ifPresent(key -> {
            Set<String> tags = new LinkedHashSet<>();
            for (String value : valuesForKey(properties, key)) {
                tags.addAll(typeSpecificMetadataTemplate.getTagValueResolver().apply(value));
            }
            tags.removeIf(StringUtils::isBlank);
            details.setTags(tags);
        });
        typeSpecificMetadataTemplate.getArchitectureKey().map(key -> valueForKey(properties, key))
                .ifPresent(details::setArchitecture);
        typeSpecificMetadataTemplate.getDistributionKey().map(key -> valueForKey(properties, key))
                .ifPresent(details::setDistribution);
        Set<String> excluded = typeSpecificMetadataTemplate.getExcludedUserProperties();
        for (Map.Entry<String, Collection<String>> entry : properties.asMap().entrySet()) {
            if (!excluded.contains(entry.getKey())) {
                details.getUserProperties().put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        details.setRepoKey(repoPath.getRepoKey());
        details.setLeadFilePath(repoPath.getPath());
        details.setModified(fileInfo.getLastModified());
        details.getFiles().add(new MetadataEntityBOM.FileEntry(fileInfo.getName(), fileInfo.getSize(), true,
                fileInfo.getSha1(), fileInfo.getSha2(), fileInfo.getMd5()));
        if (statsInfo != null) {
            details.setDownloadCount(statsInfo.getDownloadCount());
        }
    }

    /**
     * The package type the package is known by (the repository type unless the properties tell otherwise).
     */
    protected String getType(@Nonnull Properties properties) {
        return type.getType();
    }

    /**
     * Sets the package id {@code <repo type>://<suffix>} when the template tells a suffix.
     */
    protected void resolvePkgId(MutableMetadataEntityBOM bom, Properties properties, FileInfo fileInfo) {
        String pkgidSuffix = typeSpecificMetadataTemplate.getPkgidSuffix(fileInfo.getRepoPath(), properties);
        if (StringUtils.isNotBlank(pkgidSuffix)) {
            bom.setPkgid(trimToSize(type.getType() + "://" + pkgidSuffix, MAX_FIELD_LENGTH));
        }
    }

    /**
     * How the package id is resolved; by default {@link #resolvePkgId}.
     */
    MetadataResolver pkgIdResolver() {
        return (bom, properties, fileInfo, statsInfo) -> resolvePkgId(bom, properties, fileInfo);
    }

    @Override
    public String getPkgid(RepoPath repoPath, Properties properties) {
        String pkgidSuffix = typeSpecificMetadataTemplate.getPkgidSuffix(repoPath, properties);
        return StringUtils.isBlank(pkgidSuffix) ? null :
                trimToSize(type.getType() + "://" + pkgidSuffix, MAX_FIELD_LENGTH);
    }

    // ----- helpers for the providers -----

    /**
     * The first non-blank value of the property, or null.
     */
    @Nullable
    public static String valueForKey(@Nullable Properties properties, String key) {
        if (properties == null || key == null) {
            return null;
        }
        Set<String> values = properties.get(key);
        if (values == null) {
            return null;
        }
        return values.stream().filter(StringUtils::isNotBlank).findFirst().orElse(null);
    }

    private static Collection<String> valuesForKey(Properties properties, String key) {
        Set<String> values = properties.get(key);
        return values == null ? List.of() : values;
    }

    /**
     * The text cut to at most {@code size} characters (null stays null).
     */
    @Nullable
    protected static String trimToSize(@Nullable String text, int size) {
        return text == null || text.length() <= size ? text : text.substring(0, size);
    }

    /**
     * A query of the files beside the lead file (in the same folder).
     */
    protected Optional<AqlApiItem> getLeadArtifactSiblingsQuery(RepoPath leadArtifactRepoPath) {
        RepoPath parent = leadArtifactRepoPath.getParent();
        if (parent == null) {
            return Optional.empty();
        }
        String folder = parent.getPath();
        return Optional.of(AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.repo().equal(leadArtifactRepoPath.getRepoKey()),
                AqlApiItem.path().equal(StringUtils.isEmpty(folder) ? "." : folder))));
    }

    /**
     * Whether the repository of the lead file uses the layout of that name.
     */
    protected boolean isLeadArtifactMatchRepoLayout(InternalRepositoryService repositoryService, RepoPath repoPath,
            String layoutName) {
        return isLeadArtifactMatchRepoLayouts(repositoryService, repoPath, Set.of(layoutName));
    }

    /**
     * Whether the repository of the lead file uses one of the layouts of those names.
     */
    protected boolean isLeadArtifactMatchRepoLayouts(InternalRepositoryService repositoryService, RepoPath repoPath,
            Set<String> layoutNames) {
        LocalRepoDescriptor descriptor = repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                repoPath.getRepoKey());
        if (descriptor == null) {
            return false;
        }
        RepoLayout layout = descriptor.getRepoLayout();
        return layout != null && layoutNames.contains(layout.getName());
    }

    /**
     * The package id suffix of a module: {@code <organization>:<module>}.
     */
    @Nullable
    protected String getPkgIdSuffixFromLayout(ModuleInfo moduleInfo, RepoPath repoPath) {
        if (StringUtils.isBlank(moduleInfo.getOrganization()) || StringUtils.isBlank(moduleInfo.getModule())) {
            log.debug("No organization or module in the layout of {}", repoPath);
            return null;
        }
        return moduleInfo.getOrganization() + ":" + moduleInfo.getModule();
    }
}
