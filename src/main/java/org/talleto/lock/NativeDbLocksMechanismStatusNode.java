package org.talleto.lock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node's answer to the local native DB locks status request: its node id and the name of its
 * {@link NativeDbLocksMechanismStatus}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NativeDbLocksMechanismStatusNode {

    private String nodeId;
    private String status;
}
