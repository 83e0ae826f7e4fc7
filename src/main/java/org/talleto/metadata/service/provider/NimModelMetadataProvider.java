/*
 * Supplies package metadata rules for NimModel repositories. A path counts as both the lead
 * artifact and the package consumption lead when it ends with the model info file name. The
 * constructor installs the inner template. That template reads name, version, short description
 * and labels from properties whose keys are the repo type string plus a fixed suffix. It turns the
 * comma-separated labels value into a tag set. The same four keys are kept out of the user
 * properties, so the key getters and the exclusion set must change together.
 */
package org.talleto.metadata.service.provider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * Metadata provider implementation for Nim Model repository type.
 */
@Slf4j
@Component
public class NimModelMetadataProvider extends AbstractMetadataProvider {
    static final RepoType type = RepoType.NimModel;
    /**
     * Matched against the end of the full path by isLeadArtifact; getLeadFileExtensions repeats
     * this literal, so changing one does not change the other.
     */
    static final String MODEL_LEAD_FILE_NAME = ".jfrog_nim_model_info.json";

    NimModelMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new NimModelTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        // No separator check is made, so both "m/.jfrog_nim_model_info.json" and
        // "m/x.jfrog_nim_model_info.json" match.
        return repoPath.getPath().endsWith(MODEL_LEAD_FILE_NAME);
    }

    @Override
    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        // Delegates so the lead test and the consumption-lead test cannot drift apart.
        return isLeadArtifact(repoPath);
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    class NimModelTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        private static final String NAME_SUFFIX = ".name";
        private static final String VERSION_SUFFIX = ".versionId";
        private static final String TAG_SEPARATOR = ",";

        /**
         * Held as fields because each key is used twice: by its getter and in the exclusion set
         * below.
         */
        final String descriptionKey = type.getType() + ".shortDescription";
        final String tagKey = type.getType() + ".labels";

        /**
         * The four property keys this template reads, hidden from user properties.
         */
        Set<String> excludedUserProperties = Set.of(
                type.getType() + NAME_SUFFIX,
                type.getType() + VERSION_SUFFIX,
                descriptionKey,
                tagKey
        );

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // getNameKey is never empty, so null comes back only when valueForKey yields null,
            // since Optional.map turns a null result into empty.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey()
                    .map(versionKey -> valueForKey(properties, versionKey))
                    .orElse(null);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + NAME_SUFFIX);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + VERSION_SUFFIX);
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
            // Worked example: " a, b,,a " splits into " a", " b", "", "a "; trimming and dropping
            // empties gives {a, b}. Null or blank input gives a new empty mutable set.
            return tagValue -> {
                if (StringUtils.isNotBlank(tagValue)) {
                    String[] tags = tagValue.split(TAG_SEPARATOR);
                    // A non-blank input made only of commas, such as ",,", splits to a zero-length
                    // array because trailing empty strings are dropped, so it also falls through
                    // to the empty set.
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
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(".jfrog_nim_model_info.json");
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Same lookup as getPkgidSuffix, so the displayed name and the pkgid suffix are the
            // same property value.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }
    }
}
