/*
 * Treats Terraform backend state files named "state.latest.json" or "state.<digits>.json" as lead
 * artifacts. The version comes from the file name ("latest" or the digits). The name is the path
 * part between "workspaces/" and "/state.". isLeadArtifact and the template both use the static
 * getVersionFromRepoPath, so a file counts as a lead only when a version can be read from its
 * name.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class TerraformBackendMetadataProvider extends AbstractMetadataProvider {

    private static final RepoType type = RepoType.TerraformBackend;

    private static final String TERRAFORM = "terraform";
    private static final String JSON = "json";
    private static final String DOT_JSON = "." + JSON;
    private static final String STATE = "state";
    private static final String STATE_DOT = STATE + ".";
    /**
     * Accepts only decimal digits between "state." and ".json". For example, "state.12.json" gives
     * group 1 "12", while "state.v2.json" does not match.
     */
    private static final Pattern versionPattern = Pattern.compile("^state\\.(\\d+)\\.json$");

    TerraformBackendMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new TerraformBackendTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {

        String fileName = repoPath.getName();
        // The prefix and suffix checks only pre-filter; the version lookup decides. For example,
        // "states.json" passes both checks but gets a null version, so it is no lead.
        return fileName.startsWith(STATE) && fileName.endsWith(DOT_JSON) && getVersionFromRepoPath(repoPath) != null;
    }

    private static String getVersionFromRepoPath(RepoPath repoPath) {

        if ("state.latest.json".equals(repoPath.getName())) {
            return "latest";
        }

        Matcher matcher = versionPattern.matcher(repoPath.getName());
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    @Data
    @NoArgsConstructor
    class TerraformBackendTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        private static final String PATH_SEPARATOR = "/";
        private static final Set<String> LEAD_FILE_EXTENSION = Set.of(JSON);

        @Override
        public String getName(Properties properties, RepoPath repoPath) {

            if(!isLeadArtifact(repoPath)) {
                return null;
            }

            // For example, "workspaces/prod/state.3.json" gives "prod" and
            // "a/workspaces/x/y/state.1.json" gives "x/y". substringBetween returns null when
            // either marker is absent.
            return StringUtils.substringBetween(repoPath.getPath(), "workspaces/", "/" + STATE_DOT);
        }

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            // Unlike getName, there is no lead check here, though a name that fits neither form
            // still yields null.
            return getVersionFromRepoPath(repoPath);
        }

        /**
         * These keys use the "terraform" prefix rather than the repo type's type string.
         */
        private Set<String> excludedUserProperties = Set.of(
                TERRAFORM + ".creator",
                TERRAFORM + ".time.created");

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            // Only "json" is returned, from a static set shared by every template instance.
            return LEAD_FILE_EXTENSION;
        }
    }
}
