/*
 * Contract for deleting one repository's content, with problems reported through the supplied
 * status holder.
 */
package org.talleto.repo.service;

import org.talleto.api.common.BasicStatusHolder;

interface DeleteRepositoryContentService {

    void deleteRepositoryContent(String repoKey, BasicStatusHolder statusHolder);
}
