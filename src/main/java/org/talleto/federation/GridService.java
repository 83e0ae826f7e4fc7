package org.talleto.federation;

import java.util.Optional;

/**
 * Service interface for grid-related operations.
 */
public interface GridService {

    /**
     * <p>Returns a boolean flag to indicate whether this site is part of a grid or not.</p>
     *
     * @return returns true if this site is part of a grid, and returns false otherwise.
     */
    boolean isPartOfGrid();

    /**
     * <p>Returns the topology key of this jpd</p>
     *
     * @return returns the topology key of this JPD or {@link Optional#empty()} if this doesn't run
     *         under a grid.
     */
    Optional<String> getTopologyKey();

    /**
     * <p>Returns the JPD ID of this instance</p>
     *
     * @return returns the JPD ID of this instance or {@link Optional#empty()} if this doesn't run
     *         under a grid.
     */
    Optional<String> getJpdId();

    /**
     * Retrieves the URL of the main site in a grid configuration.
     *
     * @return The main site URL if the grid has a main site, {@link Optional#empty()} otherwise
     */
    Optional<String> getGridMainSiteUrl();
}
