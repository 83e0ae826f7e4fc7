/*
 * Path, trust direction and use case describing a requested pairing.
 */
package org.talleto.servicetrust;

public record ServiceTrustUseCaseData(
        String path,
        ServiceTrust trust,
        ServiceTrustUseCase trustUseCase
) {
}
