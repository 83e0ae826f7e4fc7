package org.talleto.aol;

import org.talleto.util.AolUtils;
import org.springframework.stereotype.Service;

/**
 * This program runs self-hosted: it is no hosted instance, so no user is the hosting dashboard's.
 */
@Service
public class AolServiceImpl implements AolService {

    @Override
    public boolean isAol() {
        return AolUtils.isAol();
    }

    @Override
    public boolean isDashboardUser() {
        return false;
    }
}
