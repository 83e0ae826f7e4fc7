package org.talleto.addon.curation;

/**
 * State of the curation service as seen by this instance.
 * No member is read by the server core yet; the curation service implementation defines its
 * content.
 */
public class CurationStatus {
}
