/*
 * Blocks deletion of pipe-info repositories. The "artifactory-pipe-info" key is refused for
 * everyone; other repos that the pipelines service reports as pipe-info repos are refused only for
 * non-admin users. Both cases record a 403 error on the status holder.
 */
package org.talleto.repo.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.pipelines.InternalPipelinesService;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PipelinesInterceptor extends StorageInterceptorAdapter {

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
        if ("artifactory-pipe-info".equals(repoKey)) {
            String message = "Deletion of Pipe-Info repository " + repoKey + " is not allowed.";
            status.error(message, HttpStatus.SC_FORBIDDEN, log);
            // Returning here keeps the fixed key to a single error and skips the service lookups.
            return;
        }
        // The class has no injected fields, so both services are fetched from the context on each
        // call.
        InternalPipelinesService pipelinesService = ContextHelper.get().beanForType(InternalPipelinesService.class);
        SecurityService securityService = ContextHelper.get().beanForType(SecurityService.class);
        if (pipelinesService.isPipeInfoRepo(repoKey) && !securityService.isAdmin()) {
            String message = "Deletion of Pipe-Info repository '" + repoKey + "' is restricted only for super admin.";
            status.error(message, HttpStatus.SC_FORBIDDEN, log);
        }
    }
}
