package org.talleto.descriptor.backup;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * A scheduled backup. It covers every repository except the excluded ones; when
 * {@code excludeNewRepositories} is set, repositories created later are excluded as they come.
 */
@Data
@NoArgsConstructor
public class BackupDescriptor implements Descriptor {
    private String key;
    private boolean enabled = true;
    private String cronExp;
    private boolean excludeNewRepositories;
    private List<String> excludedRepositories = new ArrayList<>();
}
