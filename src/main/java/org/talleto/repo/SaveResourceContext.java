package org.talleto.repo;

import java.io.InputStream;

import org.talleto.fs.RepoResource;

/**
 * What storing a resource in a storing repository needs: the resource (its path and information)
 * and its content.
 */
public class SaveResourceContext {

    private final RepoResource repoResource;
    private final InputStream inputStream;

    private SaveResourceContext(Builder builder) {
        this.repoResource = builder.repoResource;
        this.inputStream = builder.inputStream;
    }

    public RepoResource getRepoResource() {
        return repoResource;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Builds a {@link SaveResourceContext}.
     */
    public static class Builder {

        private final RepoResource repoResource;
        private final InputStream inputStream;

        public Builder(RepoResource repoResource, InputStream inputStream) {
            this.repoResource = repoResource;
            this.inputStream = inputStream;
        }

        public SaveResourceContext build() {
            return new SaveResourceContext(this);
        }
    }
}
