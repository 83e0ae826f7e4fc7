/*
 * Gives the parts of the running server its beans, found by type or by name and type, along with
 * its central configuration, repository service, home, server id, converter and version providers.
 * Flags report whether it is offline, ready, or in the middle of a repositories import.
 */
package org.talleto.api.context;

import java.util.Map;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ConverterManager;
import org.talleto.version.VersionProvider;

/**
 * The running program as its parts see it: its beans, its home and its state.
 */
public interface ArtifactoryContext {

    <T> T beanForType(Class<T> type);

    <T> T beanForType(String name, Class<T> type);

    <T> Map<String, T> beansForType(Class<T> type);

    ArtifactoryHome getArtifactoryHome();

    String getServerId();

    CentralConfigService getCentralConfig();

    RepositoryService getRepositoryService();

    ConverterManager getConverterManager();

    VersionProvider getVersionProvider();

    boolean isOffline();

    boolean isReady();

    boolean isReposImportInProgress();
}
