package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of a remote repository reached over HTTP.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HttpRepoDescriptor extends RemoteRepoDescriptor {
}
