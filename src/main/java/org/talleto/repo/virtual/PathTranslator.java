package org.talleto.repo.virtual;

/**
 * Translates request paths between the layouts of a virtual repository and its members.
 */
public interface PathTranslator {
}
