/*
 * Abstract Lombok bean holding the settings shared by content-holding repositories. It adds
 * getters, setters, and equality and toString that include the RepoBaseDescriptor fields.
 * handleReleases, handleSnapshots and blockPushingSchema1 start true, dockerApiVersion starts at
 * V2, and propertySets starts as an empty list. The other fields start at Java's defaults: false,
 * 0 or null.
 */
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.CdnRedirectRepoConfig;
import org.talleto.repo.DownloadRedirectRepoConfig;

/**
 * Base of the descriptors of repositories that hold content (local, remote, federated, cache).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class RealRepoDescriptor extends RepoBaseDescriptor {
    private boolean blackedOut;
    private boolean handleReleases = true;
    private boolean handleSnapshots = true;
    /**
     * Starts at 0, as maxUniqueTags does.
     */
    private int maxUniqueSnapshots;
    private boolean priorityResolution;
    private List<PropertySet> propertySets = new ArrayList<>();
    private CdnRedirectRepoConfig cdnRedirectRepoConfig;
    private DownloadRedirectRepoConfig downloadRedirectConfig;
    private XrayRepoConfigDescriptor xrayConfig;
    private boolean suppressPomConsistencyChecks;
    private boolean forceP2Authentication;
    private boolean cargoAnonymousAccess;
    private boolean cargoInternalIndex;
    private boolean ddebSupported;
    /**
     * V2 unless set, so a descriptor built without a setter call never reports a null API version.
     */
    private DockerApiVersion dockerApiVersion = DockerApiVersion.V2;
    private boolean blockPushingSchema1 = true;
    private int maxUniqueTags;
    private boolean forceNugetAuthentication;
    private boolean forceConanAuthentication;
}
