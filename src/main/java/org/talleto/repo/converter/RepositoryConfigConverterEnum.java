/*
 * Lists the repository-config migration steps, each enum constant pairing a version with one
 * converter instance. getRelevantConverters scans the constants in declaration order and collects
 * the converters of those newer than the given version. For example, fromVersion 3 yields the V4,
 * V5 and V6 converters in that order, and fromVersion 0 yields all six. New steps belong at the
 * end with the next version number, because declaration order is execution order.
 */
package org.talleto.repo.converter;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.talleto.repo.converter.v1.TerraformEnableBypassHeaderConverter;
import org.talleto.repo.converter.v2.DownloadRedirectConfigPopulateConverter;
import org.talleto.repo.converter.v3.ExampleRepoLayoutConverter;
import org.talleto.repo.converter.v4.SkillsRepoLayoutConverter;
import org.talleto.repo.converter.v5.AgentPluginsRepoLayoutConverter;
import org.talleto.repo.converter.v6.AgentPackagesRepoLayoutConverter;

public enum RepositoryConfigConverterEnum {

    /**
     * Each converter instance is created once when the enum initializes and is reused on every
     * call.
     */
    V1(1L, new TerraformEnableBypassHeaderConverter()),
    V2(2L, new DownloadRedirectConfigPopulateConverter()),
    V3(3L, new ExampleRepoLayoutConverter()),
    V4(4L, new SkillsRepoLayoutConverter()),
    V5(5L, new AgentPluginsRepoLayoutConverter()),
    V6(6L, new AgentPackagesRepoLayoutConverter());


    private long version;
    private final RepositoriesConverter[] repositoriesConverter;

    RepositoryConfigConverterEnum(long version, RepositoriesConverter... repositoriesConverters) {
        this.version = version;
        this.repositoriesConverter = repositoriesConverters;
    }


    public static List<RepositoriesConverter> getRelevantConverters(long fromVersion) {
        List<RepositoriesConverter> converters = Lists.newArrayList();
        for (RepositoryConfigConverterEnum converterVersion : RepositoryConfigConverterEnum.values()) {
            // Strict comparison: a config already at version 6 gets an empty list and is left
            // unchanged.
            if (converterVersion.version > fromVersion) {
                converters.addAll(Arrays.asList(converterVersion.getRepositoriesConverter()));
            }
        }

        return converters;
    }

    public RepositoriesConverter[] getRepositoriesConverter() {
        return repositoriesConverter;
    }

}
