package org.talleto.api.search.gavc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.talleto.api.search.SearchControls;

/**
 * What a Maven coordinates search looks for: group, artifact, version, classifier and extensions
 * (blank ones match anything), items created, modified or downloaded before a time (0 for any), a
 * property and folder paths to match, the repositories to search, and in specific mode also the
 * virtual and remote repositories among them.
 */
@Data
@NoArgsConstructor
public class GavcSearchControls implements SearchControls {

    public enum Direction {
        NONE, ASC, DESC
    }

    private String groupId;
    private String artifactId;
    private String version;
    private String classifier;
    private List<String> extensions = new ArrayList<>();
    private List<String> selectedRepoForSearch = new ArrayList<>();
    private boolean specific;
    private boolean includeRemotes;
    private long createBefore;
    private long lastModifiedBefore;
    private long lastDownloadedBefore;
    private Pair<String, String> includedProperty;
    private Set<String> includedFolderPaths = new LinkedHashSet<>();
    private Direction sortDirection = Direction.NONE;
    private Integer limitOverride;

    public GavcSearchControls(GavcSearchControls other) {
        groupId = other.groupId;
        artifactId = other.artifactId;
        version = other.version;
        classifier = other.classifier;
        extensions = new ArrayList<>(other.extensions);
        selectedRepoForSearch = new ArrayList<>(other.selectedRepoForSearch);
        specific = other.specific;
        includeRemotes = other.includeRemotes;
        createBefore = other.createBefore;
        lastModifiedBefore = other.lastModifiedBefore;
        lastDownloadedBefore = other.lastDownloadedBefore;
        includedProperty = other.includedProperty;
        includedFolderPaths = new LinkedHashSet<>(other.includedFolderPaths);
        sortDirection = other.sortDirection;
        limitOverride = other.limitOverride;
    }
}
