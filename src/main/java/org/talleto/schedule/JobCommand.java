package org.talleto.schedule;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a job class ({@link QuartzCommand}) to the task service.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {

    JobName jobName();

    String description() default "";

    /**
     * At most one task of the job may be active on this node.
     */
    boolean singleton() default false;

    /**
     * At most one task of the job may run in the whole cluster (under a database lock).
     */
    boolean clusterSingleton() default false;

    /**
     * The job may be bound to chosen nodes.
     */
    boolean allowedAffinity() default true;

    /**
     * User of the runs started by the scheduler.
     */
    TaskUser schedulerUser() default TaskUser.SYSTEM;

    /**
     * User of the runs started manually.
     */
    TaskUser manualUser() default TaskUser.CURRENT;

    /**
     * Jobs to stop, pause, or refuse to run beside, while this one runs.
     */
    StopCommand[] commandsToStop() default {};

    /**
     * Task attributes whose values take part in the job's lock key (one run per value).
     */
    String[] keyAttributes() default {};

    /**
     * Record each run in the task history.
     */
    boolean monitored() default false;
}
