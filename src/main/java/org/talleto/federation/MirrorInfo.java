/*
 * Mutable pairing of a local repository key with a remote URL and remote repository key.
 */
package org.talleto.federation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MirrorInfo {
    protected String localRepoKey;
    protected String remoteUrl;
    protected String remoteRepoKey;
}
