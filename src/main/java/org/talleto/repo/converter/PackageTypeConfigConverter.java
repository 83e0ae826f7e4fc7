/*
 * Migrates the package-type section of a repository config map in place. It reads the
 * "packageTypeConfig" entry and parses its modelVersion string. It then asks
 * PackageConfigConverterEnum for every converter newer than that version. Each converter that
 * accepts the version edits the same map in turn; the others are only logged.
 */
package org.talleto.repo.converter;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PackageTypeConfigConverter implements RepositoriesConfigSubConverter {

    private static final Logger log = LoggerFactory.getLogger(PackageTypeConfigConverter.class);
    public static final String PACKAGE_TYPE_CONFIG_KEY = "packageTypeConfig";


    /**
     * Used only in log messages as the target version; it does not limit which converters run.
     */
    private static final int VERSION = 1;

    @Override
    public boolean isInterested(String key) {
        // Claims only the package-type key, the single key RepositoryConfigBaseConverter declines.
        return PACKAGE_TYPE_CONFIG_KEY.equals(key);
    }

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        // Unchecked cast: every value in this section is expected to be a string, including
        // modelVersion.
        Map<String, String> packageTypeConfig = (Map<String, String>) repositoryConfigMap.get(PACKAGE_TYPE_CONFIG_KEY);
        // A config with no package-type section has nothing to migrate.
        if (packageTypeConfig == null) {
            return;
        }

        // The version is stored as text. A missing value counts as "0", so every registered
        // converter is selected. Non-numeric text throws NumberFormatException.
        int modelVersion = Integer.parseInt(packageTypeConfig.getOrDefault("modelVersion", "0"));

        List<PackagesConverter> converters = PackageConfigConverterEnum.getRelevantConverters(modelVersion);

        if (converters.isEmpty()) {
            log.debug("No Packages Config converters found between version {} and {}",
                    modelVersion, VERSION);
        } else {
            log.info("Starting Packages Config conversion from {} to {}", modelVersion, VERSION);

            // Converters share one map in list order, so a later step sees the edits of an earlier
            // one.
            for (PackagesConverter converter : converters) {
                if (converter.isInterested(modelVersion)) {
                    converter.convert(packageTypeConfig);
                } else {
                    log.info("Not running Packages Config converter '{}' (converter criteria not met)",
                            converter.getClass().getSimpleName());
                }
            }

            log.info("Finished Packages Config conversion from {} to {}", modelVersion, VERSION);
        }
    }
}
