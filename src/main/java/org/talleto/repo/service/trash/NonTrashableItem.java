package org.talleto.repo.service.trash;

import org.talleto.model.LocalConfig;

/**
 * Each implementation is one rule for whether a deleted item bypasses the trashcan.
 */
public interface NonTrashableItem {
  /**
   *
   * @param config the local repo config
   * @param path the full repo path of current item
   * @return true if the binary should be deleted and skip the trashcan,
   * otherwise false if it should be moved to trashcan
   */
  boolean skipTrash(LocalConfig config, String path);
}
