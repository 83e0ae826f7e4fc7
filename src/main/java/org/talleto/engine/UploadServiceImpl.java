package org.talleto.engine;

import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.UploadService;
import org.talleto.common.status.StatusHolder;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.ArtifactoryRequest;

/**
 * The upload engine: deploys the request body at the requested path (a virtual repository's default
 * deployment repository takes it) with the repository service's deploy checks (deploy permission, blackout,
 * include/exclude patterns) and answers 201, or the error status the deploy gave.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UploadServiceImpl implements UploadService {

    private final InternalRepositoryService repositoryService;

    @Override
    public void upload(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException {
        StatusHolder status;
        try (InputStream content = request.getInputStream()) {
            status = repositoryService.deploy(request.getRepoPath(), content);
        }
        if (status.isError()) {
            response.sendError(status.getStatusCode(), status.getStatusMsg(), log);
        } else {
            response.sendSuccess(HttpStatus.SC_CREATED);
        }
    }
}
