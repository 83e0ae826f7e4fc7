package org.talleto.fs;

/**
 * Read-only metadata of a stored folder.
 */
public interface FolderInfo extends ItemInfo {
}
