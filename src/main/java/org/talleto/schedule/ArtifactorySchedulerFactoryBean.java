/*
 * A Spring SchedulerFactoryBean that registers every JobListener bean it is given as a Quartz
 * global job listener.
 */
package org.talleto.schedule;

import java.util.List;

import org.quartz.JobListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

public class ArtifactorySchedulerFactoryBean extends SchedulerFactoryBean {

    public ArtifactorySchedulerFactoryBean(@Autowired(required = false) List<JobListener> jobListeners) {
        super();
        // Injection is optional, so the list can be null; an empty list leaves the default
        // listeners untouched.
        if (jobListeners!= null && !jobListeners.isEmpty()) {
            setGlobalJobListeners(jobListeners.toArray(JobListener[]::new));
        }
    }
}
