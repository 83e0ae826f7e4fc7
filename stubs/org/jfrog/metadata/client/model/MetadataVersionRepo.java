// Stand-in for the outside metadata server client library: the members this program calls.
package org.jfrog.metadata.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository that holds a version: its key, its type (local, remote...), the lead file and the downloads.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataVersionRepo {
    private String name;
    private String type;
    private String leadFilePath;
    private Long downloadCount;
}
