package org.talleto.repo.federated;

import lombok.Data;

/**
 * A member of a federation: the URL of the member repository (it may hold a template of the base
 * URL), whether it is enabled, and its mode.
 */
@Data
public class FederatedMember {
    private String urlOrTemplate;
    private boolean enabled = true;
    private String mode;
}
