/*
 * Carries one read of a log: its content, file size and two timestamps. Lombok supplies the
 * builder and accessors, and Jackson writes snake_case JSON names.
 */
package org.talleto.livelogs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(level= AccessLevel.PRIVATE)
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LiveLogsData {
    /**
     * Each explicit JsonProperty name is the same one the snake_case strategy would derive from
     * its field name, so the two always agree.
     */
    @JsonProperty("last_update_modified")
    Date lastUpdateModified;
    @JsonProperty("last_update_label")
    Date lastUpdateLabel;
    @JsonProperty("log_content")
    String logContent;
    @JsonProperty("file_size")
    long fileSize;
}
