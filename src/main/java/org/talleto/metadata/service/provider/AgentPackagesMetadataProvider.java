/*
 * Registers the agent packages provider on the simple prefix base. Its keys sit under
 * "agentpackages", the name comes from "agentpackages.gitrepo", and "zip" is the lead file
 * extension.
 */
package org.talleto.metadata.service.provider;

import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

@Component
public class AgentPackagesMetadataProvider extends AbstractSimplePrefixMetadataProvider {

    private static final String AGENT_PACKAGE_PREFIX = "agentpackages";
    private static final String NAME_KEY = AGENT_PACKAGE_PREFIX + ".gitrepo";
    private static final String LEAD_FILE_EXTENSION = "zip";

    AgentPackagesMetadataProvider() {
        super(RepoType.AgentPackages, AGENT_PACKAGE_PREFIX, NAME_KEY, LEAD_FILE_EXTENSION);
    }
}
