package org.talleto.throtlling.common.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.throtlling.common.enums.IRateLimiterType;
import org.talleto.throtlling.common.enums.RateLimiterTypeDeserializer;

/**
 * The settings of one rate limiter type: permits per time frame, the time frame and the time quota (query
 * execution milliseconds per time frame). A null value is not set and takes the type's default.
 * Stored as JSON inside {@link RateLimiterConfig}; the type is read back as a query or request rate limiter type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimiterSettings {

    @JsonDeserialize(using = RateLimiterTypeDeserializer.class)
    private IRateLimiterType rlType;
    private Integer permitsPerTimeFrame;
    private Integer timeFrameMillis;
    private Integer timeQuota;

    /**
     * Settings without a time quota (request rate limiters).
     */
    public RateLimiterSettings(IRateLimiterType rlType, Integer permitsPerTimeFrame, Integer timeFrameMillis) {
        this(rlType, permitsPerTimeFrame, timeFrameMillis, null);
    }

    public IRateLimiterType rlType() {
        return rlType;
    }

    public Integer permitsPerTimeFrame() {
        return permitsPerTimeFrame;
    }

    public Integer timeFrameMillis() {
        return timeFrameMillis;
    }
}
