/*
 * Supplies metadata for the Ansible repository type as a Spring component. The outer provider
 * builds the excluded-user-property set once in its constructor, and the inner template returns
 * that shared set. Name and package id suffix come from the "<type>.fullname" property, and
 * version comes from "<type>.version". Tags are parsed from one delimited "<type>.tags" value into
 * a set.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class AnsibleMetadataProvider extends AbstractMetadataProvider {
    private final static RepoType type = RepoType.Ansible;

    private final static String FULLNAME_SUFFIX = ".fullname";
    private final static String TAGS_SUFFIX = ".tags";

    private final static String LEAD_FILE_EXTENSION = "tar.gz";

    private final static String COMMA = ",";

    /**
     * Assigned in the constructor before the template is installed; the template reads it through
     * the outer instance.
     */
    private final Set<String> excludedUserProperties;

    AnsibleMetadataProvider() {
        super(type);

        // Excludes fullname, version, description and tags. The "<type>.name" key that getNameKey
        // reports is not in this set.
        excludedUserProperties = Set.of(
                type.getType() + FULLNAME_SUFFIX,
                type.getType() + ".version",
                type.getType() + ".description",
                type.getType() + TAGS_SUFFIX
        );

        setTypeSpecificMetadataTemplate(new AnsibleTypeSpecificMetadataTemplate());

    }

    @NoArgsConstructor
    @Data
    class AnsibleTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".version");
        }

        @Override
        public Optional<String> getDescriptionKey() {
            return Optional.of(type.getType() + ".description");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // getNameKey is always present, so this always calls valueForKey on "<type>.fullname".
            // The mapped name key itself is not used in the lookup.
            return getNameKey().map(nameKey -> valueForKey(properties, type.getType()+ FULLNAME_SUFFIX)).orElse(null);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            // The present name key only lets the map run; the lookup reads the "<type>.version"
            // property directly.
            return getNameKey().map(nameKey -> valueForKey(properties, type.getType() + ".version")).orElse(null);
        }

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return getName(properties, repoPath);
        }

        @Override
        public Optional<String> getTagKey() {
            return Optional.of(type.getType() + TAGS_SUFFIX);
        }

        @Override
        public Function<String, Set<String>> getTagValueResolver() {
            // Example: "[\"web\", \"db\", \"\"]" loses its brackets and quotes to become "web, db,
            // ". Splitting on commas gives "web", " db" and " ". Trimming and dropping empties
            // leaves {web, db}. A null or blank value skips parsing and yields an empty mutable
            // HashSet.
            return tagValue -> {
                if (StringUtils.isNotBlank(tagValue)) {
                    String normalizedTags = tagValue.replaceAll("[\\[\\]\"]", ""); // remove brackets and quotes from the list of tags
                    String[] tags = normalizedTags.split(COMMA);
                    // A value made only of commas, such as "[,]", splits to an empty array and
                    // falls through to the empty set.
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
    }
}
