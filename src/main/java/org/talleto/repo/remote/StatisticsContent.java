package org.talleto.repo.remote;

import lombok.Data;

/**
 * Content synchronisation of download statistics back to the upstream.
 */
@Data
public class StatisticsContent {

    private boolean enabled;
}
