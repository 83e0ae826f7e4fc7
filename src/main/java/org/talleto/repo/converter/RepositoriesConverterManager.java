/*
 * Runs every registered section converter over one repository config. convertAsBytes parses the
 * JSON bytes into a generic map and passes that single map to each sub-converter. It then
 * serializes the result, so objects the steps put into it become JSON. convert additionally binds
 * those bytes to RepoConfig.
 */
package org.talleto.repo.converter;

import java.util.Map;
import java.util.Set;

import org.talleto.model.RepoConfig;
import org.jfrog.common.JsonUtils;

public class RepositoriesConverterManager {
    Set<RepositoriesConfigSubConverter> subConverterSet;

    public RepositoriesConverterManager(Set<RepositoriesConfigSubConverter> subConverterSet) {
        this.subConverterSet = subConverterSet;
    }

    public RepoConfig convert(byte[] toConvert) {
        byte[] bytes = convertAsBytes(toConvert);
        return JsonUtils.getInstance().readValue(bytes, RepoConfig.class);
    }

    public byte[] convertAsBytes(byte[] toConvert) {
        Map<String, Object> repositoryConfigMap = JsonUtils.getInstance().readValue(toConvert,
                Map.class);

        // All sub-converters mutate the same map, in the iteration order of the supplied set.
        subConverterSet.forEach(subConverter -> subConverter.convert(repositoryConfigMap));

        return JsonUtils.getInstance().valueToByteArray(repositoryConfigMap);
    }

}
