package org.talleto.api.module;

import org.apache.commons.lang3.StringUtils;

/**
 * The module coordinates read from (or written into) a path by a repository layout: organization,
 * module, base revision, integration revisions, classifier, extension and type.
 */
public class ModuleInfo {

    private final String organization;
    private final String module;
    private final String baseRevision;
    private final String folderIntegrationRevision;
    private final String fileIntegrationRevision;
    private final String classifier;
    private final String ext;
    private final String type;
    private final String customTokens;

    /**
     * @param customTokens the values of a layout's custom tokens as "name=value" pairs joined by
     *                     ';', null when there are none
     */
    public ModuleInfo(String organization, String module, String baseRevision, String folderIntegrationRevision,
            String fileIntegrationRevision, String classifier, String ext, String type, String customTokens) {
        this.organization = organization;
        this.module = module;
        this.baseRevision = baseRevision;
        this.folderIntegrationRevision = folderIntegrationRevision;
        this.fileIntegrationRevision = fileIntegrationRevision;
        this.classifier = classifier;
        this.ext = ext;
        this.type = type;
        this.customTokens = customTokens;
    }

    public String getOrganization() {
        return organization;
    }

    public String getModule() {
        return module;
    }

    public String getBaseRevision() {
        return baseRevision;
    }

    public String getFolderIntegrationRevision() {
        return folderIntegrationRevision;
    }

    public String getFileIntegrationRevision() {
        return fileIntegrationRevision;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getExt() {
        return ext;
    }

    public String getType() {
        return type;
    }

    public String getCustomTokens() {
        return customTokens;
    }

    /**
     * @return true when organization, module and base revision are known
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(organization, module, baseRevision);
    }

    /**
     * @return true for an integration (snapshot) version: one that has a folder or file
     * integration revision
     */
    public boolean isIntegration() {
        return StringUtils.isNotBlank(folderIntegrationRevision) || StringUtils.isNotBlank(fileIntegrationRevision);
    }

    @Override
    public String toString() {
        return organization + ":" + module + ":" + baseRevision
                + (StringUtils.isNotBlank(fileIntegrationRevision) ? "-" + fileIntegrationRevision : "")
                + (StringUtils.isNotBlank(classifier) ? ":" + classifier : "")
                + (StringUtils.isNotBlank(ext) ? "@" + ext : "");
    }
}
