/*
 * Entry point for storing pipeline-info files: saves a stream into a pipe-info repository chosen
 * from a repo key and project key, and tells whether a repository name is a pipe-info repo. Such
 * repositories are named with the '-pipe-info' suffix.
 */
package org.talleto.pipelines;

import java.io.IOException;
import java.io.InputStream;

public interface InternalPipelinesService {

    String PIPE_INFO_REPO_SUFFIX = "-pipe-info";

    void saveContent(String filePath, String pipeRepoKey, String projectKey, InputStream inputStream)
            throws IOException;

    boolean isPipeInfoRepo(String repoName);
}
