/*
 * A section-level converter selected by config key that edits the whole repository map.
 */
package org.talleto.repo.converter;

import java.util.Map;

public interface RepositoriesConfigSubConverter {

    boolean isInterested(String key);

    void convert(Map<String, Object> repositoryConfigMap);
}
