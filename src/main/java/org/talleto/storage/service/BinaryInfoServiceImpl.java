/*
 * Spring service whose getStorageSize logs at debug level and hands the call straight to
 * ArtifactoryBinaryService, adding no caching or arithmetic of its own.
 */
package org.talleto.storage.service;

import lombok.extern.slf4j.Slf4j;

import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BinaryInfoServiceImpl implements BinaryInfoService {

    private final ArtifactoryBinaryService binaryService;

    @Autowired
    public BinaryInfoServiceImpl(ArtifactoryBinaryService binaryService) {
        this.binaryService = binaryService;
    }

    @Override
    public long getStorageSize() {
        log.debug("Getting storage size from the database");
        return binaryService.getStorageSize();
    }
}
