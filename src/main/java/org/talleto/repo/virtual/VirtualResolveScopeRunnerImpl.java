/*
 * Runs a caller's supplier inside the virtual-resolve configuration cache scope for one virtual
 * repository key, delegating entirely to InternalRepositoryConfigService. @Primary makes this the
 * preferred bean.
 */
package org.talleto.repo.virtual;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.threadlocal.cache.SupplierWithError;
import org.talleto.threadlocal.cache.VirtualResolveScopeRunner;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@RequiredArgsConstructor
@Service
public class VirtualResolveScopeRunnerImpl implements VirtualResolveScopeRunner {
    private final InternalRepositoryConfigService repositoryConfigService;

    @Override
    public <T, Y extends Exception> T run(@NonNull String virtualRepoKey, @NonNull SupplierWithError<T, Y> supplier)
            throws Y {
        return repositoryConfigService.runWithVirtualResolveConfigCache(virtualRepoKey, supplier);
    }

}
