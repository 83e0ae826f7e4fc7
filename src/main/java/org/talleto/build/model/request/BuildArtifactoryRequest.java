/*
 * Build upload request whose body can be reread as a stream, replaced with new bytes, and given a
 * repository path.
 */
package org.talleto.build.model.request;

import java.io.IOException;
import java.io.InputStream;

import org.talleto.repo.RepoPath;
import org.talleto.request.ArtifactoryRequest;

public interface BuildArtifactoryRequest extends ArtifactoryRequest {
    @Override
    InputStream getInputStream() throws IOException;

    void replaceContent(byte[] newContent);

    void setRepoPath(RepoPath repoPath);
}
