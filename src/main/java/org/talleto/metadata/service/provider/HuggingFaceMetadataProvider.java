/*
 * Handles metadata for Hugging Face model and dataset repositories, where each package is marked
 * by one of two fixed info files rather than by an extension. Those files are lead artifacts and
 * every other file counts as a consumption lead. The package type comes from the entity type
 * property: datasets get their own type string, and resolvePkgId rewrites the id built by the base
 * class to use it. The template reads the id, version, description and comma-separated tags from
 * properties keyed by the repo type.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HuggingFaceMetadataProvider extends AbstractMetadataProvider {

  private static final Logger log = LoggerFactory.getLogger(HuggingFaceMetadataProvider.class);
  final static String MODEL_LEAD_FILE_NAME = ".jfrog_huggingface_model_info.json";
  final static String DATASET_LEAD_FILE_NAME = ".jfrog_huggingface_dataset_info.json";
  final static String HF_ENTITY_TYPE = "huggingfaceml.entity.type";
  private static final RepoType type = RepoType.HuggingFaceML;

  HuggingFaceMetadataProvider() {
    super(type);
    setTypeSpecificMetadataTemplate(new HuggingFaceTypeSpecificMetadataTemplate());
  }


  @Override
  public boolean isLeadArtifact(RepoPath repoPath) {
    // Matches by path suffix, so an info file in any folder of the repository counts as a lead
    // artifact.
    return repoPath.getPath().endsWith(MODEL_LEAD_FILE_NAME) || repoPath.getPath().endsWith(DATASET_LEAD_FILE_NAME);
  }

  @Override
  public boolean isPackageConsumptionLead(final RepoPath repoPath) {
    // all other files other than lead file
    return !isLeadArtifact(repoPath);
  }

  static final String HFDATASET = "hfdataset";

  @Override
  protected String getType(@Nonnull Properties properties) {
    // The comparison ignores case, so Dataset or DATASET also selects the dataset type; a missing
    // property or any other value falls back to the repo type.
    String entityType = valueForKey(properties, HF_ENTITY_TYPE);
    if (entityType != null && entityType.equalsIgnoreCase("dataset")) {
      return HFDATASET;
    }
    return type.getType();
  }

  @Override
  protected void resolvePkgId(MutableMetadataEntityBOM bom, Properties properties, FileInfo fileInfo) {
    // The base id is built first from the repo type; only dataset packages get it rewritten below.
    super.resolvePkgId(bom, properties, fileInfo);
    String pkgType = getType(properties);
    if (!(pkgType.equals(HFDATASET))) {
      return;
    }
    String currentPkgId = bom.getPkgid();
    // replaceFirst treats the type string as a regular expression and changes only its first
    // match, so a later occurrence in the name or version stays intact.
    String newPkgId = currentPkgId.replaceFirst(RepoType.HuggingFaceML.getType(), HFDATASET);
    log.debug("HuggingFace PkgId: {} for pkgName: {} pkgVersion: {} and pkgType: {}", newPkgId, bom.getName(), bom.getVersion(), pkgType);
    bom.setPkgid(newPkgId);
  }

  @Data
  class HuggingFaceTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
    private static final String NAME_SUFFIX = ".id";
    private final String descriptionKey = type.getType() + ".description";
    private final String tagKey = type.getType() + ".tags";
    private static final String TAG_SEPARATOR = ",";
    /**
     * Covers the id, version, description and tag keys read below so they are not repeated among
     * user properties.
     */
    private Set<String> excludedUserProperties = Set.of(type.getType() + ".id", type.getType() + ".version", descriptionKey, type.getType() + ".tags");

    @Nullable
    @Override
    public String getPkgidSuffix(final RepoPath repoPath, final Properties properties) {
      return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
    }

    @Nullable
    @Override
    public String getVersion(final RepoPath repoPath, final Properties properties) {
      return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
    }

    @Override
    public Optional<String> getNameKey() {
      return Optional.of(type.getType() + NAME_SUFFIX);
    }

    @Override
    public Optional<String> getVersionKey() {
      return Optional.of(type.getType() + ".version");
    }

    @Override
    public Optional<String> getDescriptionKey() {
      return Optional.of(descriptionKey);
    }

    @Override
    public Optional<String> getTagKey() {
      return Optional.of(tagKey);
    }

    @Override
    public Function<String, Set<String>> getTagValueResolver() {
      //TODO: Huggingface tag values are comma separated. This approach wont support tags containing commas.
      return tagValue -> {
        // Splits on commas, trims each part and drops empty ones; e.g. " nlp, ,vision " yields
        // {nlp, vision}. Duplicates collapse because the result is a set, and null, blank or
        // comma-only input gives an empty mutable set.
        if (StringUtils.isNotBlank(tagValue)) {
          String[] tags = tagValue.split(TAG_SEPARATOR);
          if (tags.length > 0) {
            return Arrays.stream(tags)
                .map(String::trim)
                .filter(tag -> !tag.isEmpty())
                .collect(Collectors.toSet());
          }
        }
        return new HashSet<>();
      };
    }

    @Override
    public Set<String> getExcludedUserProperties() {
      return this.excludedUserProperties;
    }

    @Override
    public Set<String> getLeadFileExtensions() {
      // Holds whole file names rather than extensions, matching the suffix check in
      // isLeadArtifact.
      return Set.of(MODEL_LEAD_FILE_NAME, DATASET_LEAD_FILE_NAME);
    }

    @Override
    public String getName(Properties properties, RepoPath repoPath) {
      return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
    }
  }
}
