package org.talleto.projects;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.SecurityService;
import org.talleto.config.CentralConfigDiffValidation;
import org.talleto.config.CentralConfigKey;
import org.jfrog.common.config.diff.DataDiff;
import org.springframework.stereotype.Component;

/**
 * A config descriptor validation to ensure project admins (non-admin users without MC scope) cannot change
 * configurations other than those explicitly permitted.
 */
@Slf4j
@Component
@AllArgsConstructor
public class ProjectAdminValidation implements CentralConfigDiffValidation {

    private final SecurityService securityService;

    private final Set<String> approvedConfigChangesForProjectAdmin = Set.of(CentralConfigKey.repoLayouts.getKey(),
            CentralConfigKey.backups.getKey(),
            CentralConfigKey.localReplications.getKey(),
            CentralConfigKey.remoteReplications.getKey()
    );

    @Override
    public void validate(List<DataDiff<?>> diffResult) throws IllegalArgumentException {

        log.debug("Checking if project admin (or has MC scope) is allowed to make those Artifactory configuration changes");

        // Full admins and MC-scoped callers may change anything. Everyone else is limited to the
        // approved keys.
        if (securityService.isAdmin() || securityService.hasMcScope()) {
            return;
        }

        // One disallowed diff rejects the whole change set, while an empty diff list passes.
        for (DataDiff<?> diff : diffResult) {
            String field = getFieldName(diff);
            if (!approvedConfigChangesForProjectAdmin.contains(field)) {
                throw new IllegalArgumentException("Project admin is not allowed to make those Artifactory configuration changes.");
            }
        }
    }

    /**
     * Extracts the name of the changed field. Since fieldName has the following format "fieldName»uniqueIdentifier".
     *
     * @param diff the config change
     * @return Changed field name
     */
    @NonNull
    private String getFieldName(DataDiff<?> diff) {
        String field = diff.getFieldName();
        if (StringUtils.isEmpty(field)) {
            // An empty name matches no approved key, so such a diff is rejected.
            return "";
        }
        if (field.contains("\u00bb")) {
            // Example: "backups»abc" becomes "backups". A name without the separator is kept
            // whole.
            field = field.substring(0, field.indexOf("\u00bb"));
        }
        return field;
    }
}
