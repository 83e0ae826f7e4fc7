package org.talleto.version;

import lombok.Value;

/**
 * The version of a running server as others compare it, e.g. "7.1.2".
 */
@Value
public class CompoundVersionDetails {
    String versionName;
}
