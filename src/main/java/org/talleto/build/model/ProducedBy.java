package org.talleto.build.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A build run that produced a given file: the run, the module that produced it, its promotion
 * status and the build-info repository. started holds the start time in epoch millis.
 */
@Getter
@Setter
@NoArgsConstructor
public class ProducedBy {
    private String name;
    private String number;
    private String ciUrl;
    private String releaseStatus;
    private String moduleID;
    private String started;
    private String buildRepo;
}
