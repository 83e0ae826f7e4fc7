/*
 * Contract for a migration step run through convert() that exposes its marker converter and marker
 * file.
 */
package org.talleto.security.access.emigrate;

import java.io.File;

import org.talleto.storage.db.converter.markers.version.MarkerMigrationConverter;

public interface AccessConverter {

  void convert();

  MarkerMigrationConverter getMarkerMigrationConverter();

  File getMarkerFile();
}
