// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

/**
 * A file of a build: type and checksums.
 */
public abstract class BaseBuildFileBean {
    private String type;
    private String sha1;
    private String md5;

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
