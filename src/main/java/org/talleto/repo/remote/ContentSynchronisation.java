package org.talleto.repo.remote;

import lombok.Data;

/**
 * How a remote repository whose upstream is a server of the same kind keeps its cache in step with
 * it: statistics, properties and source state.
 */
@Data
public class ContentSynchronisation {

    private boolean enabled;
    private StatisticsContent statistics = new StatisticsContent();
    private PropertiesContent properties = new PropertiesContent();
    private SourceContent source = new SourceContent();
}
