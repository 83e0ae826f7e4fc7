/*
 * Holds the shared key name for curation settings in a class that cannot be instantiated.
 */
package org.talleto.servicetrust.curation;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CurationConstants {
    public static final String CURATION_SETTINGS = "curation.settings";

}
