package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The NuGet settings of a remote repository: feed, download and symbol server locations.
 */
@Data
@NoArgsConstructor
public class NugetConfiguration implements Descriptor {
    private String v3FeedUrl;
    private String feedContextPath;
    private String downloadContextPath;
    private String symbolServerUrl;
}
