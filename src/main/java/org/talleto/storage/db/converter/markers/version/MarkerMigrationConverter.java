package org.talleto.storage.db.converter.markers.version;

/**
 * The converter that records a finished migration step as a marker (no member is called by this program).
 */
public interface MarkerMigrationConverter {
}
