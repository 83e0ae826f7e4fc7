// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.rest.diff;

import com.jfrog.build.api.model.diff.BuildsDiffArtifactModel;
import com.jfrog.build.api.model.diff.BuildsDiffDependencyModel;
import com.jfrog.build.api.model.diff.BuildsDiffPropertyModel;
import java.util.ArrayList;
import java.util.List;

/**
 * The difference of two builds: artifacts, dependencies and properties, each split into new,
 * updated, unchanged and removed items.
 */
public class BuildsDiff {
    public final Section<BuildsDiffArtifactModel> artifacts = new Section<>();
    public final Section<BuildsDiffDependencyModel> dependencies = new Section<>();
    public final Section<BuildsDiffPropertyModel> properties = new Section<>();

    public static class Section<T> {
        public final List<T> newItems = new ArrayList<>();
        public final List<T> updated = new ArrayList<>();
        public final List<T> unchanged = new ArrayList<>();
        public final List<T> removed = new ArrayList<>();
    }
}
