package org.talleto.missioncontrol;

import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

/**
 * An interface for the Mission Control service.
 */
public interface MissionControlService {

    /**
     * Imports Mission Control settings.
     * @param importSettings The import settings for Artifactory which are used for
     * the import of Mission Control settings.
     */
    void importFrom(ImportSettings importSettings);

    /**
     * Exports Mission Control settings.
     * @param exportSettings The export settings for Artifactory which are used for
     * the export of Mission Control settings.
     */
    void exportTo(ExportSettings exportSettings);

    /**
     * Is Mission Control enabled?
     *
     * @return True if enabled, false otherwise
     */
    boolean isMissionControlEnabled();

    /**
     * Returns the service token.
     * @return the service token
     */
    String getServiceToken();
}
