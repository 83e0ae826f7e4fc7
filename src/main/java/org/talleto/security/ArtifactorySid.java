package org.talleto.security;

import lombok.Value;

/**
 * A security identity: a user name or a group name. A user and a group of the same name are
 * different identities.
 */
@Value
public class ArtifactorySid {
    String principal;
    boolean group;
}
