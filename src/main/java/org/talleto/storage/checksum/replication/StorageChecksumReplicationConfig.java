/*
 * Holds whether client checksums may be trusted and an epoch-millis deadline for that trust.
 * Helpers treat a null flag as false and format the deadline for display.
 */
package org.talleto.storage.checksum.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.BooleanUtils;

@Data
public class StorageChecksumReplicationConfig {

    private Boolean allowed;
    private long trustUntil;

    public boolean isAllowed() {
        return BooleanUtils.toBoolean(allowed);
    }

    @JsonIgnore
    public boolean canTrustClientChecksums() {
        // Needs both the flag and a future deadline; a trustUntil of 0 never qualifies.
        return isAllowed() && trustUntil > System.currentTimeMillis();
    }

    @JsonIgnore
    public String getTrustUntilMsg() {
        if (trustUntil > 0) {
            // Formats in the JVM default time zone, with a new formatter per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            return df.format(new Date(trustUntil));
        }
        return "N/A";
    }
}
