package org.talleto.schedule;

import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * A Spring task executor over the program's shared cached pool ({@link ArtifactoryExecutorService}).
 */
@Component
public class CachedThreadPoolTaskExecutor extends ConcurrentTaskExecutor {

    public CachedThreadPoolTaskExecutor(ArtifactoryExecutorService executorService) {
        super(executorService.getExecutorService());
    }
}
