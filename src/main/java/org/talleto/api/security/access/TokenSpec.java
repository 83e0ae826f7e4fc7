package org.talleto.api.security.access;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * What a new access token is to be made of: its subject, scopes, audience, life time, whether it
 * can be refreshed and a free JSON extension. The setters return the spec itself, so specs are
 * built in one chain.
 *
 * @param <T> the concrete spec type
 */
@Getter
@ToString
public abstract class TokenSpec<T extends TokenSpec<T>> {

    private final String subject;
    private List<String> scope = new ArrayList<>();
    private List<String> audience = new ArrayList<>();
    /**
     * Life time in seconds; null for the server's default, 0 for a token that never expires.
     */
    private Long expiresIn;
    private boolean refreshable;
    private String extension;

    protected TokenSpec(String subject) {
        this.subject = subject;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T scope(List<String> scope) {
        this.scope = scope == null ? new ArrayList<>() : new ArrayList<>(scope);
        return self();
    }

    public T audience(List<String> audience) {
        this.audience = audience == null ? new ArrayList<>() : new ArrayList<>(audience);
        return self();
    }

    public T expiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
        return self();
    }

    public T refreshable(boolean refreshable) {
        this.refreshable = refreshable;
        return self();
    }

    public T extension(String extension) {
        this.extension = extension;
        return self();
    }
}
