/*
 * Contract for vetoing a repository deletion by throwing from validate.
 */
package org.talleto.repo.service;

import jakarta.annotation.Nonnull;

import org.talleto.model.RepoConfig;
import org.talleto.spring.ReloadableBean;

interface RemoveRepositoryValidator extends ReloadableBean {

    void validate(@Nonnull RepoConfig repoConfig);

}
