package org.talleto.addon.curation;

/**
 * A remote repository that the curation service can curate.
 * No member is read by the server core yet; the curation service implementation defines its
 * content.
 */
public class CurationSupportedRepository {
}
