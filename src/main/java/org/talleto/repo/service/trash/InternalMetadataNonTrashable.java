package org.talleto.repo.service.trash;

import org.talleto.model.LocalConfig;
import org.talleto.repo.cache.expirable.InternalMetadataChecker;
import org.springframework.stereotype.Component;

/**
 * Internal metadata stored on the filesystem that should be cleaned up
 * immediately upon deletion instead of being accumulated in trashcan.
 */
@Component
public class InternalMetadataNonTrashable implements NonTrashableItem {
  @Override
  public boolean skipTrash(LocalConfig config, String path) {
    // The decision uses only the path and ignores the config, so internal metadata bypasses the
    // trashcan in every repository.
    return InternalMetadataChecker.isInternalMetadata(path);
  }
}
