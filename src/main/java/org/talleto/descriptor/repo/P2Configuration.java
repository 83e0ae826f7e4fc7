package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The P2 settings of a virtual repository: the URLs of its remote P2 members.
 */
@Data
@NoArgsConstructor
public class P2Configuration implements Descriptor {
    private List<String> urls = new ArrayList<>();
}
