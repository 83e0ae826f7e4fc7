// Stand-in for the outside metadata server client library: the members this program calls.
package org.jfrog.metadata.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataVersionTagEntity {
    private String value;
}
