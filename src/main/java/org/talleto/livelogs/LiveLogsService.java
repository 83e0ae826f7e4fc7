/*
 * Declares live-logs operations: checks named as assertions for node ids, log names, user
 * permission and the feature switch, plus reads of the config, log data from an offset, extra
 * sensitive-data regexes and a block size.
 */
package org.talleto.livelogs;

import java.util.List;

import lombok.NonNull;

public interface LiveLogsService {
    void assertIdIsNotEmpty(String nodeId);

    void assertUserCanRefreshLog(@NonNull String logName);

    void assertLiveLogsFeatureIsEnabled();

    void assertRequestedLogIsValid(@NonNull String logName);

    void assertCanGetLogData(@NonNull String logName);

    LiveLogsConfig getLiveLogsConfig();

    LiveLogsData getLiveLogsData(@NonNull String logName, long offset);

    List<String> getAdditionalSensitiveRegex();

    int getReadBlockSizeFromSystemYaml();
}
