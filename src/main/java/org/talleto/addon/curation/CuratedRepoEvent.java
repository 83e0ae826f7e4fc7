package org.talleto.addon.curation;

/**
 * A change of a curated remote repository, sent to the curation service.
 * No member is read by the server core yet; the curation service implementation defines its
 * content.
 */
public class CuratedRepoEvent {
}
