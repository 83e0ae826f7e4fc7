package org.talleto.aol;

import org.springframework.stereotype.Service;
import org.talleto.util.AolUtils;

/**
 * This program runs self-hosted: not a hosted instance, so no user is the hosting dashboard's user.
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
