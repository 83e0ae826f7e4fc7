package org.talleto.addon.curation;

/**
 * Curation verdict of a requested package, with the request it was given for.
 * No member is read by the server core yet; the curation service implementation defines its
 * content.
 */
public class CurationCachedPackageStatus {
}
