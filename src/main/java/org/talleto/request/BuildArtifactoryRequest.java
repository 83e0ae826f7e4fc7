/*
 * Request whose body can be replaced in memory and whose repo path can be reset after creation.
 */
package org.talleto.request;

import java.io.IOException;
import java.io.InputStream;

import org.talleto.repo.RepoPath;

public interface BuildArtifactoryRequest extends ArtifactoryRequest {

    @Override
    InputStream getInputStream() throws IOException;

    void replaceContent(byte[] content);

    void setRepoPath(RepoPath repoPath);
}
