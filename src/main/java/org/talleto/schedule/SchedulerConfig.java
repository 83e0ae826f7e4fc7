package org.talleto.schedule;

import java.util.List;

import org.quartz.JobListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The program's Quartz scheduler: created with the context in standby, started by the task service once
 * the context is created (see {@link TaskServiceImpl#onContextCreated()}).
 */
@Configuration
public class SchedulerConfig {

    @Bean
    public ArtifactorySchedulerFactoryBean artifactoryScheduler(
            @Autowired(required = false) List<JobListener> jobListeners) {
        ArtifactorySchedulerFactoryBean factoryBean = new ArtifactorySchedulerFactoryBean(jobListeners);
        factoryBean.setAutoStartup(false);
        return factoryBean;
    }
}
