/*
 * Holds the local repository settings as a Lombok bean whose equality includes the inherited
 * fields. isCache returns false here, and LocalCacheRepoDescriptor overrides it to return true.
 */
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of a local repository.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LocalRepoDescriptor extends RealRepoDescriptor {
    private boolean enableComposerV1Indexing;
    private boolean debianTrivialLayout;
    /**
     * Starts as an empty mutable list rather than null.
     */
    private List<String> optionalIndexCompressionFormats = new ArrayList<>();
    /**
     * A new descriptor keeps one tag until a setter changes it.
     */
    private int dockerTagRetention = 1;
    private boolean calculateYumMetadata;
    private int yumRootDepth;
    private boolean enableFileListsIndexing;
    private String yumGroupFileNames;
    private String terraformType;
    private boolean encryptStates;


    /**
     * @return true for the cache of a remote repository
     */
    public boolean isCache() {
        return false;
    }
}
