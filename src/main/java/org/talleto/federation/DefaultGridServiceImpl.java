package org.talleto.federation;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DefaultGridServiceImpl implements GridService {

    /**
     * @return always false, this instance is never part of a grid topology
     */
    @Override
    public boolean isPartOfGrid() {
        return false;
    }

    /**
     * All three identity lookups return an empty Optional, consistent with isPartOfGrid being
     * false; callers must use orElse or isPresent.
     */
    @Override
    public Optional<String> getTopologyKey() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getJpdId() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getGridMainSiteUrl() {
        return Optional.empty();
    }
}
