/*
 * Supplies the metadata rules for HuggingFaceML repositories. Any path ending with the lead file
 * name is the package lead, and every other artifact counts as consumption of the package. The
 * inner template builds each property key by prefixing the repository type string, then reads name
 * and version from those keys through valueForKey. It also splits comma-separated tag values into
 * a set and lists the keys kept out of user properties. The constructor installs the template
 * right after passing the type to the superclass.
 */
package org.talleto.metadata.service.provider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class MlModelMetadataProvider extends AbstractMetadataProvider {

    /**
     * One value is used for two things: it is passed to the superclass, and its getType() string
     * is the prefix of every property key in the template.
     */
    private static final RepoType type = RepoType.HuggingFaceML;
    static final String LEAD_FILE_NAME = ".jfrog_huggingface_model_info.json";

    MlModelMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new MlModelTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        // Matching is a plain suffix test on the full path string, so the lead file is recognised
        // in any folder, for example "org/model/.jfrog_huggingface_model_info.json".
        return repoPath.getPath().endsWith(LEAD_FILE_NAME);
    }

    @Override
    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        // Every artifact except the lead file counts as a consumption of the package
        return !isLeadArtifact(repoPath);
    }

    @Data
    class MlModelTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        private static final String NAME_SUFFIX = ".id";
        private static final String TAG_SEPARATOR = ",";

        private final String descriptionKey = type.getType() + ".description";
        private final String tagKey = type.getType() + ".tags";

        /**
         * Holds the same four keys that the name, version, description and tag getters produce.
         * Set.of gives an immutable set and would throw if two of the keys were equal.
         */
        private Set<String> excludedUserProperties = Set.of(
                type.getType() + NAME_SUFFIX,
                type.getType() + ".version",
                descriptionKey, tagKey
        );

        @Override
        @Nullable
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // Reads the same key as getName, so both methods return the same value. If valueForKey
            // yields null, Optional.map turns it into an empty result, and orElse then returns
            // null.
            return getNameKey()
                    .map(s -> valueForKey(properties, s))
                    .orElse(null);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey()
                    .map(s -> valueForKey(properties, s))
                    .orElse(null);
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

        // Tag value could be in the format of "val1, val2, val3"
        @Override
        public Function<String, Set<String>> getTagValueResolver() {
            // For "bert, nlp,, " the code splits, trims and drops empties, giving {"bert", "nlp"}.
            // A null or blank value skips the split and returns a new empty set. A value such as
            // "," splits to a zero-length array and also ends at the empty set.
            return tagValue -> {
                if (StringUtils.isNotBlank(tagValue)) {
                    String[] tags = tagValue.split(TAG_SEPARATOR);
                    if (tags.length > 0) {
                        return Arrays.stream(tags)
                                .map(String::trim)
                                .filter(s -> !s.isEmpty())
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
            // "json" matches the extension of the lead file name.
            return Set.of("json");
        }

        /**
         * The model name key should be unique and therefore defining the name
         *
         * @param properties artifact properties
         * @param repoPath   repo path
         * @return Hugging Face model name
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Uses the same lookup as getPkgidSuffix. The name key is the only thing that
            // identifies the model, and a missing value becomes null.
            return getNameKey()
                    .map(key -> valueForKey(properties, key))
                    .orElse(null);
        }
    }
}
