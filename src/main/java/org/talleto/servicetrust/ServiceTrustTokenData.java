/*
 * Service id, subject and scope that token specs are built from.
 */
package org.talleto.servicetrust;

import org.jfrog.access.common.ServiceId;

public record ServiceTrustTokenData(
        ServiceId artifactoryServiceId,
        String subject,
        String scope){
}
