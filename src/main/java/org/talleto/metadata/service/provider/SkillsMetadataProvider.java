/*
 * Registers the Skills provider by passing the base prefix-based provider the "skill" prefix, the
 * "skill.name" key, "zip" as the lead extension and the extra key "skill.os".
 */
package org.talleto.metadata.service.provider;

import java.util.Set;

import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

@Component
public class SkillsMetadataProvider extends AbstractSimplePrefixMetadataProvider {
    private static final String SKILL_PREFIX = "skill";
    private static final String OS_KEY = "skill.os";
    private static final String LEAD_FILE_EXTENSION = "zip";

    SkillsMetadataProvider() {
        super(RepoType.Skills, SKILL_PREFIX, "skill.name", LEAD_FILE_EXTENSION, Set.of(OS_KEY));
    }
}
