package org.talleto.addon.curation;

/**
 * Curation verdict of one package version, as cached by this instance.
 * No member is read by the server core yet; the curation service implementation defines its
 * content.
 */
public class CurationPackageStatus {
}
