package org.talleto.aql.model;

/**
 * Every field a query can filter on, return or sort by: its domain and its name in the query
 * language. Result rows are keyed by {@link #getName()}.
 */
public enum AqlPhysicalFieldEnum {
    itemId("items", "id"),
    itemRepo("items", "repo"),
    itemPath("items", "path"),
    itemName("items", "name"),
    itemType("items", "type"),
    itemDepth("items", "depth"),
    itemCreated("items", "created"),
    itemCreatedBy("items", "created_by"),
    itemModified("items", "modified"),
    itemModifiedBy("items", "modified_by"),
    itemUpdated("items", "updated"),
    itemSize("items", "size"),
    itemOriginalMd5("items", "original_md5"),
    itemActualMd5("items", "actual_md5"),
    itemOriginalSha1("items", "original_sha1"),
    itemActualSha1("items", "actual_sha1"),
    itemSha2("items", "sha256"),
    itemRepoPathChecksum("items", "repo_path_checksum"),

    propertyKey("properties", "key"),
    propertyValue("properties", "value"),

    statDownloads("statistics", "downloads"),

    buildName("builds", "name"),
    buildNumber("builds", "number"),
    buildStarted("builds", "started"),
    buildUrl("builds", "url"),
    buildRepo("builds", "repo"),
    buildPromotionStatus("build_promotions", "status"),
    moduleName("modules", "name"),
    dependencyScope("dependencies", "scope"),
    dependencySha1("dependencies", "sha1"),
    dependencyMd5("dependencies", "md5"),
    artifactSha1("artifacts", "sha1"),
    artifactMd5("artifacts", "md5");

    private final String domain;
    private final String nativeName;

    AqlPhysicalFieldEnum(String domain, String nativeName) {
        this.domain = domain;
        this.nativeName = nativeName;
    }

    /**
     * @return the key of the field in result rows
     */
    public String getName() {
        return name();
    }

    /**
     * @return the domain (table) the field belongs to, e.g. "items"
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return the field's name inside its domain in the query language, e.g. "repo"
     */
    public String getNativeName() {
        return nativeName;
    }
}
