package org.talleto.descriptor.repo;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.descriptor.Descriptor;

/**
 * An outbound HTTP proxy of the central configuration, referred to by its key. The platform
 * default proxy serves every connection that names no proxy.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
public class ProxyDescriptor implements Descriptor {
    private String key;
    private String host;
    private int port;
    private String username;
    private String password;
    private String ntHost;
    private String domain;
    private boolean platformDefault;

    /**
     * Tells whether connections built for this proxy can keep serving {@code other}.
     *
     * @return true when {@code other} describes the same proxy (host, port, credentials, NTLM
     * host and domain), false when it differs or is null
     */
    public boolean diff(ProxyDescriptor other) {
        return other != null
                && Objects.equals(host, other.host)
                && port == other.port
                && Objects.equals(username, other.username)
                && Objects.equals(password, other.password)
                && Objects.equals(ntHost, other.ntHost)
                && Objects.equals(domain, other.domain);
    }
}
