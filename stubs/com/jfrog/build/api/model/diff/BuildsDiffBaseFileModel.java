// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

import com.jfrog.build.acl.model.BuildRepoPath;

/**
 * A file of a build diff: its name in the first build and in the second (diffName), module, status, stored path, type and checksums.
 */
public abstract class BuildsDiffBaseFileModel {
    private String name;
    private String diffName;
    private String module;
    private BuildsDiffStatus status;
    private BuildRepoPath repoPath;
    private String type;
    private String sha1;
    private String md5;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiffName() {
        return diffName;
    }

    public void setDiffName(String diffName) {
        this.diffName = diffName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }

    public BuildRepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(BuildRepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
