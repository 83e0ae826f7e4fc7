package org.talleto.descriptor.signedurl;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * Limits of signed download URLs.
 */
@Data
@NoArgsConstructor
public class SignedUrlConfigDescriptor implements Descriptor {
    /**
     * The longest validity a signed URL may be given (seconds); one year by default.
     */
    private Long maxValidForSeconds = 31_536_000L;
}
