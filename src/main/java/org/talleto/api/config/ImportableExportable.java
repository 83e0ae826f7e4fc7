package org.talleto.api.config;

import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

/**
 * A part of the server that takes part in system export and import. Failures are reported through
 * the status holder of the settings.
 */
public interface ImportableExportable {

    void exportTo(ExportSettings settings);

    void importFrom(ImportSettings settings);
}
