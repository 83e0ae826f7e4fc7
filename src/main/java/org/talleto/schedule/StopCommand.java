/*
 * An annotation, readable at runtime, that describes how to stop a task: a callback class or job
 * name, a required strategy and a useKey flag.
 */
package org.talleto.schedule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StopCommand {
    Class<? extends TaskCallback> command() default org.talleto.schedule.DummyJob.class;
    ScheduleJobEnum commandName() default ScheduleJobEnum.DUMMY_JOB;
    StopStrategy strategy();
    boolean useKey() default false;
}
