/*
 * One repository-config migration step that edits the map in place. deserializeMap round-trips any
 * value through JSON bytes, returning a separate plain map that callers must put back.
 */
package org.talleto.repo.converter;

import java.util.Map;

import org.jfrog.common.JsonUtils;

public interface RepositoriesConverter {

    void convert(Map<String, Object> repositoryConfigMap);

    default Map<String, Object> deserializeMap(Object obj) {
        return (Map<String, Object>) JsonUtils.getInstance().readValue(JsonUtils.getInstance().valueToByteArray(obj),
                Map.class);
    }

}
