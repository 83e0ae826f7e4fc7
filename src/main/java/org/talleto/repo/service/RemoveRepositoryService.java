/*
 * Removes repositories by key, one at a time or in bulk, as a reloadable bean; bulk keys come as a
 * LinkedHashSet, which keeps insertion order and has no duplicates.
 */
package org.talleto.repo.service;

import java.util.LinkedHashSet;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.RepoBulkRemovalReport;
import org.talleto.spring.ReloadableBean;

interface RemoveRepositoryService extends ReloadableBean {

    BasicStatusHolder removeRepository(String repoKey);

    RepoBulkRemovalReport removeRepositories(LinkedHashSet<String> repoKeys);
}
