package org.talleto.throtlling.generic.rrl.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The limit of outgoing requests to the hosts ending with one domain suffix: permits per time frame for the
 * whole cluster, and whether HEAD requests use permits.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestRateLimiterSettings {

    private String name;
    private String domainSuffix;
    private int permitsPerTimeFrame;
    private int timeFrameMillis;
    private boolean includeHead;
}
