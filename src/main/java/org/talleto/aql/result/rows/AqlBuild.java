package org.talleto.aql.result.rows;

import java.util.Date;

/**
 * One row of a build query: the build fields it returned (null for the ones it did not).
 */
public interface AqlBuild {

    String getBuildName();

    String getBuildNumber();

    Date getBuildStarted();

    String getBuildUrl();

    String getBuildRepo();

    String getBuildModuleName();

    /**
     * @return the scopes of the dependency, comma separated
     */
    String getBuildDependencyScope();

    String getBuildPromotionStatus();
}
