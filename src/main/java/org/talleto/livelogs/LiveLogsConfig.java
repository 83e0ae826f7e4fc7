/*
 * Carries live-logs settings as a Lombok data object built with a builder: log names, node names
 * and a refresh interval in milliseconds. Jackson serializes it with snake_case property names.
 */
package org.talleto.livelogs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level= AccessLevel.PRIVATE)
@Builder
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LiveLogsConfig {
    List<String> logs;
    List<String> nodes;
    @JsonProperty("refresh_rate_millis")
    long refreshRateMillis;
}
