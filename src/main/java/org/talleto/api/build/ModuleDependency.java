package org.talleto.api.build;

/**
 * A dependency of a build module: its file name and SHA-1, and the repository and path of the
 * stored file that best matches it (filled in after the build is stored).
 */
public class ModuleDependency {
    private String name;
    private String sha1;
    private String repoKey;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
