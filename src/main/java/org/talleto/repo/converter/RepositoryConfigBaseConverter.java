/*
 * Migrates the repository-level config map. It reads modelVersion from the "baseConfig" section,
 * defaulting to 0. It then fetches every RepositoryConfigConverterEnum step with a higher version
 * and applies each one to the whole map in order. With no newer steps it only logs at debug level.
 */
package org.talleto.repo.converter;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RepositoryConfigBaseConverter implements RepositoriesConfigSubConverter {

    private static final Logger log = LoggerFactory.getLogger(RepositoryConfigBaseConverter.class);

    /**
     * Appears only in log messages; the actual upper bound is whatever constants the enum
     * declares.
     */
    public static final int VERSION = 1;

    public static final String BASE_CONFIG_KEY = "baseConfig";

    public static final String REPO_TYPE_CONFIG_KEY = "repoTypeConfig";
    public static final String TYPE_KEY = "type";
    public static final String SECURITY_CONFIG_KEY = "securityConfig";

    @Override
    public boolean isInterested(String key) {
        // Accepts every key except the package-type one, which PackageTypeConfigConverter handles.
        return !PackageTypeConfigConverter.PACKAGE_TYPE_CONFIG_KEY.equals(key);
    }

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        // baseConfig must be present; if it is null, the getOrDefault call below throws
        // NullPointerException.
        Map<String, Object> baseConfig = (Map<String, Object>) repositoryConfigMap.get(BASE_CONFIG_KEY);

        // Expects the JSON parser to produce an Integer here. A missing key counts as 0, which
        // selects all steps.
        int modelVersion = (Integer) baseConfig.getOrDefault("modelVersion", 0);

        List<RepositoriesConverter> converters = RepositoryConfigConverterEnum.getRelevantConverters(modelVersion);

        if (converters.isEmpty()) {
            log.debug("No Repository Config converters found between version {} and {}", modelVersion,
                    VERSION);
        } else {
            log.info("Starting Repository Config conversion from {} to {}", modelVersion, VERSION);

            // No per-converter version check here; each step applies its own conditions to the
            // map.
            for (RepositoriesConverter converter : converters) {
                converter.convert(repositoryConfigMap);
            }

            log.info("Finished Repository Config conversion from {} to {}", modelVersion, VERSION);
        }
    }

}
