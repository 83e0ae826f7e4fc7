/*
 * Builds threshold settings for each load-healer activity at startup from the classpath
 * application.yaml. Keys under "artifactory.lh." are grouped by their third dot-separated segment,
 * kept only if that name appears in the comma-separated activities list from ConstantValues, and
 * re-resolved through the Spring Environment, placeholders and SpEL. Each value feeds a
 * per-activity builder, and the builders become IDLE ActivityConfig entries in activitiesMap. The
 * constructor runs the whole load once, and any exception is only logged, which can leave the map
 * empty or partly filled.
 */
package org.talleto.throttling.lh.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.throttling.lh.model.ActivityConfig;
import org.talleto.throttling.lh.model.ReactiveActivityState;
import org.talleto.util.AolUtils;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Getter
public class LoadHealerDynamicActivitiesConfig {
    private static final String LH_CONFIG_PREFIX = "artifactory.lh.";
    /**
     * A usable key has five segments, artifactory.lh.<activity>.<category>.<property>, for example
     * "artifactory.lh.xrayBlockUnscanned.threshold.min". Only parts[3] and parts[4] are read, so
     * any deeper segments are ignored.
     */
    private static final int PROPERTY_SEGMENT_LENGTH = 5;
    /**
     * Listing these names only suppresses the skip log line. They are still dropped unless the
     * registered list also contains them.
     */
    private static final Set<String> TEST_ONLY_ACTIVITIES = Set.of("example", "test");
    private final Map<String, ActivityConfig> activitiesMap = new HashMap<>();
    private final Environment environment;
    private final SpelExpressionParser spelParser = new SpelExpressionParser();
    /**
     * The log level is fixed at construction: info when AolUtils.isAol() is true, otherwise debug.
     */
    private final BiConsumer<String, Object> logFunction = AolUtils.isAol() ? log::info : log::debug;
    private final long maxThreads;

    /**
     * The lazy getter computes the set on its first call, which normally happens inside the
     * constructor's load through processActivityProperty.
     */
    @Getter(lazy = true)
    private final Set<String> registeredActivitiesList = initializeActivitiesList();


    public LoadHealerDynamicActivitiesConfig(Environment environment) {
        this.environment = environment;
        // Defaults to 200 when the property is absent. A non-numeric value throws from the
        // constructor, because nothing catches it here.
        this.maxThreads =  Long.parseLong(environment.getProperty("artifactory.tomcat.connector.maxThreads", "200"));
        // Runs after environment is assigned, because resolveDynamicValue reads it while the
        // activities are built.
        initializeActivities();
    }

    /**
     * Initializes activities from YAML configuration.
     */
    void initializeActivities() {
        try {
            Properties yamlProperties = loadYamlProperties();
            if (yamlProperties == null) {
                log.warn("No properties found in YAML configuration.");
                return;
            }

            Map<String, ActivityPropertiesBuilder> builderMap = processYamlProperties(yamlProperties);
            populateActivitiesMap(builderMap);
            logLoadedActivities();
        } catch (Exception e) {
            log.error("Error initializing activities from YAML properties", e);
        }
    }

    Properties loadYamlProperties() {
        YamlPropertiesFactoryBean yamlFactory = new YamlPropertiesFactoryBean();
        yamlFactory.setResources(new ClassPathResource("application.yaml"));
        return yamlFactory.getObject();
    }

    Map<String, ActivityPropertiesBuilder> processYamlProperties(Properties yamlProperties) {
        Map<String, ActivityPropertiesBuilder> builderMap = new HashMap<>();

        yamlProperties.forEach((key, value) -> {
            String keyStr = key.toString();
            if (keyStr.startsWith(LH_CONFIG_PREFIX)) {
                processActivityProperty(builderMap, keyStr, value.toString());
            }
        });

        log.info("Processed {} activity properties from YAML configuration.", builderMap.size());
        return builderMap;
    }

    private void processActivityProperty(Map<String, ActivityPropertiesBuilder> builderMap, String key, String value) {
        // The regex escapes the dot so it splits on literal dots. After the prefix, segment index
        // 2 is the activity name.
        String[] parts = key.split("\\.");
        String activityName = parts[2];

        if (!getRegisteredActivitiesList().contains(activityName)) {
            if (!TEST_ONLY_ACTIVITIES.contains(activityName)) {
                log.info("Skipping activity '{}' because it is not in the activities list.", activityName);
            }
            return;
        }

        // The registration check comes before this length check, so a malformed key for an
        // unregistered activity is skipped without the invalid-format warning.
        if (parts.length >= PROPERTY_SEGMENT_LENGTH) {
            String category = parts[3];
            String property = parts[4];
            // The YAML value is passed as the fallback, so an Environment property with the same
            // key wins over it.
            String resolvedValue = resolveDynamicValue(key, value);

            // All keys of one activity share one builder. If the same setting appears twice, the
            // later one in Properties iteration order overwrites the earlier.
            builderMap.computeIfAbsent(activityName, ActivityPropertiesBuilder::new)
                    .setProperty(category, property, resolvedValue);
        } else {
            log.warn("Invalid property format: {}", key);
        }
    }

    private Set<String> initializeActivitiesList() {
        String activities = ConstantValues.loadHealerActivitiesList.getString();
        // StringUtils.split drops empty tokens, so "a,,b" yields two names. Trimming makes " a"
        // match "a", and duplicates collapse in the set.
        return Arrays.stream(StringUtils.split(activities, ","))
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    private void populateActivitiesMap(Map<String, ActivityPropertiesBuilder> builderMap) {
        // An existing entry with the same activity name is replaced.
        builderMap.forEach((activityName, builder) -> activitiesMap.put(activityName, builder.build()));
    }

    private void logLoadedActivities() {
        logFunction.accept("Loaded {} activities:", activitiesMap.size());
        activitiesMap.forEach((name, activity) -> logFunction.accept("{}", activity));
    }


    /**
     * Resolves a property value using Spring's Environment and SpEL.
     * Checks system properties (e.g., -Dartifactory.lh.xrayBlockUnscanned.threshold.min=250) with higher priority than YAML.
     * Supports placeholders like ${SERVICE_URL:http://localhost:8088} and SpEL expressions.
     * Falls back to the provided default value if resolution fails.
     *
     * @param key          The fully qualified property key (e.g., artifactory.lh.xrayBlockUnscanned.threshold.min).
     * @param defaultValue The default value to use if resolution fails.
     * @return The resolved property value as a String.
     */
    String resolveDynamicValue(String key, String defaultValue) {
        try {
            String overriddenValue = environment.getProperty(key, defaultValue);
            String resolvedValue = environment.resolvePlaceholders(overriddenValue);
            // A numeric string such as "250" parses as a SpEL literal and converts back to "250".
            // On any failure the catch returns the raw YAML default, not the overridden value.
            return spelParser.parseExpression(resolvedValue).getValue(String.class);
        } catch (Exception e) {
            if (AolUtils.isAol()) {
                log.warn("Failed to resolve dynamic value for key '{}'. Using default '{}'", key, defaultValue);
            } else {
                log.debug("Failed to resolve dynamic value for key '{}'. Using default '{}'", key, defaultValue);
            }
            return defaultValue;
        }
    }

    /**
     * Holds the three thresholds for one activity. Each stays 0 until a matching key sets it.
     */
    static class ActivityPropertiesBuilder {
        public static final String THRESHOLD_HEALTHY_TIMEOUT = "threshold.healthyTimeout";
        public static final String THRESHOLD_MAX = "threshold.max";
        public static final String THRESHOLD_MIN = "threshold.min";
        private final String activityName;
        private long minThreshold = 0L;
        private long maxThreshold = 0L;
        private long healthyTimeout = 0L;

        public ActivityPropertiesBuilder(String activityName) {
            this.activityName = activityName;
        }

        public void setProperty(String category, String property, String value) {
            try {
                // Parsing as double accepts forms like "2.5e2". The cast then truncates, so
                // "250.9" becomes 250, and values beyond the long range saturate at
                // Long.MAX_VALUE.
                double parsedValue = Double.parseDouble(value);
                // The joined key, for example "threshold" + "." + "min", selects the field.
                switch (category + "." + property) {
                    case THRESHOLD_MAX -> maxThreshold = (long) parsedValue;
                    case THRESHOLD_MIN -> minThreshold = (long) parsedValue;
                    case THRESHOLD_HEALTHY_TIMEOUT -> healthyTimeout = (long) parsedValue;
                    default -> log.warn("Unknown property: {}.{}", category, property);
                }
            } catch (NumberFormatException e) {
                if (AolUtils.isAol()) {
                    log.warn("Invalid number format for {}.{}: {}", category, property, value);
                } else {
                    log.debug("Invalid number format for {}.{}: {}", category, property, value);
                }
            }
        }

        public ActivityConfig build() {
            // Every built config starts in the IDLE state.
            return new ActivityConfig(activityName, minThreshold, maxThreshold, healthyTimeout, ReactiveActivityState.IDLE);
        }
    }
}
