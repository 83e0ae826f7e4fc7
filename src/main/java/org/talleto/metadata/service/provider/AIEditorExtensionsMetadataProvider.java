/*
 * Supplies metadata rules for the AIEditorExtensions repository type and is registered as a Spring
 * component. The provider decides from the file name which files count as lead artifacts. Its
 * inner template derives the extension name and version from properties keyed under the type
 * string. The template returns a name or version only for lead artifacts, so it calls back into
 * the outer isLeadArtifact before each property lookup.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.Setter;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class AIEditorExtensionsMetadataProvider extends AbstractMetadataProvider {
    private final static RepoType type = RepoType.AIEditorExtensions;

    private static final String VSIX_PACKAGE_MARKETPLACE = "Microsoft.VisualStudio.Services.VSIXPackage";
    private static final String VSIX_PACKAGE_EXTENSION = ".vsix";

    /**
     * Either test alone is enough: the name may start with the marketplace package prefix or end
     * with ".vsix". Both comparisons are case-sensitive, so a name ending in ".VSIX" fails the
     * suffix test.
     */
    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        var fileName = repoPath.getName();
        return  fileName.startsWith(VSIX_PACKAGE_MARKETPLACE) || fileName.endsWith(VSIX_PACKAGE_EXTENSION);
    }

    AIEditorExtensionsMetadataProvider() {
        super(type);
        // The template is an inner class, so it reads the outer static type and calls the outer
        // isLeadArtifact.
        setTypeSpecificMetadataTemplate(new VSCodeTypeSpecificMetadataTemplate());
    }

    @Data
    class VSCodeTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        /**
         * The name and version keys are kept out of user properties, and the generated setter lets
         * a caller swap in another set.
         */
        @Setter
        private Set<String> excludedUserProperties = Set.of(
                type.getType() + ".extension" + ".name",
                type.getType() + ".extension" + ".version"
        );

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".extension" + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".extension" + ".version");
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            // A non-lead file gets null here even when its properties hold a version value.
            if (!isLeadArtifact(repoPath)) {
                return null;
            }
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            // This reports a wildcard pattern on the marketplace prefix only, while isLeadArtifact
            // also accepts the ".vsix" suffix.
            return Set.of(VSIX_PACKAGE_MARKETPLACE + "*");
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            if (!isLeadArtifact(repoPath)) {
                return null;
            }
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }
    }
}
