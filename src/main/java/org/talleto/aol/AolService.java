package org.talleto.aol;

/**
 * Whether the program runs as a hosted (software as a service) instance.
 */
public interface AolService {

    boolean isAol();

    /**
     * @return whether the current user is the hosting dashboard's user
     */
    boolean isDashboardUser();
}
