package org.talleto.usage.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.talleto.usage.entry.UsageConsumptionEntry;

/**
 * The usage consumption log: an entry becomes one metric line in the logs folder's usage.log.
 */
class UsageConsumptionLoggerTest {

    @Test
    void entryIsWrittenAsOneMetricLineToTheUsageLog() throws Exception {
        String repo = "repo" + UUID.randomUUID();
        long before = System.currentTimeMillis();
        UsageConsumptionLogger.logEntry(UsageConsumptionEntry.builder().name("download_bytes")
                .labels(Map.of("repo", repo)).value("42").build());
        UsageConsumptionLogger.logEntry(UsageConsumptionEntry.builder().name("storage_bytes").value("7")
                .timestamp(false).build());
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("talleto.home"), "logs", "usage.log"));
        String line = lines.stream().filter(l -> l.contains(repo)).findFirst().orElseThrow();
        assertTrue(line.startsWith("download_bytes {repo=\"" + repo + "\"} 42 "), line);
        assertTrue(Long.parseLong(line.substring(line.lastIndexOf(' ') + 1)) >= before, line);
        assertTrue(lines.contains("storage_bytes 7"), lines.toString());
    }
}
