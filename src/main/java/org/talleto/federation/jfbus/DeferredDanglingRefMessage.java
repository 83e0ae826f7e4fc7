/*
 * JSON payload of one deferred cleanup message: a virtual repository key and its child key.
 */
package org.talleto.federation.jfbus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DeferredDanglingRefMessage {

    private String virtualRepoKey;
    private String childRepoKey;
}
