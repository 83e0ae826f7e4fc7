package org.talleto.signature;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Who signed a URL and, when it was signed for one repository, that repository's key.
 */
@Getter
@ToString
@AllArgsConstructor
public class IssuerModel {
    private final String issuer;
    private final String internalRepo;
}
