package org.talleto.addon.webstart;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The key-store module is not installed (the licence does not support it): there is no key store, so no
 * client certificate.
 */
@Component
public class ArtifactWebstartAddonImpl implements ArtifactWebstartAddon {

    @Override
    public List<String> getSslCertNames() {
        return List.of();
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
