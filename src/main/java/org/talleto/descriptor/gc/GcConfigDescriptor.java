package org.talleto.descriptor.gc;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * When the binaries garbage collection runs.
 */
@Data
@NoArgsConstructor
public class GcConfigDescriptor implements Descriptor {
    /**
     * Quartz cron expression; every four hours by default.
     */
    private String cronExp = "0 0 /4 * * ?";
}
