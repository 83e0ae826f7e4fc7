/*
 * Registers a Spring service in which Mission Control reports itself disabled, and import, export
 * and service-token retrieval each throw UnsupportedOperationException with a license message.
 */
package org.talleto.missioncontrol;

import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.springframework.stereotype.Service;

@Service
public class DefaultMissionControlServiceImpl implements MissionControlService {

    @Override
    public void importFrom(ImportSettings settings) {
        throw new UnsupportedOperationException("Operation on Mission Control not allowed under this license.");
    }

    @Override
    public void exportTo(ExportSettings settings) {
        throw new UnsupportedOperationException("Operation on Mission Control not allowed under this license.");
    }

    @Override
    public String getServiceToken() {
        throw new UnsupportedOperationException("Operation on Mission Control not allowed under this license.");
    }

    @Override
    public boolean isMissionControlEnabled() {
        // Returning false lets callers skip the three operations above, since each of them throws
        // whatever its argument.
        return false;
    }
}
