package org.talleto.descriptor.repo;

import java.util.EnumSet;
import java.util.Set;

import jakarta.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The package type of a repository. {@code type} is the lowercase name used in configs, URLs and
 * the stored repository config ("packageType"); {@code displayName} is the name shown to users.
 */
public enum RepoType {
    Maven("maven", "Maven"),
    Gradle("gradle", "Gradle"),
    Ivy("ivy", "Ivy"),
    SBT("sbt", "SBT"),
    P2("p2", "P2"),
    Docker("docker", "Docker"),
    OCI("oci", "OCI"),
    HelmOCI("helmoci", "Helm OCI"),
    Helm("helm", "Helm"),
    Npm("npm", "npm"),
    Bower("bower", "Bower"),
    NuGet("nuget", "NuGet"),
    Pypi("pypi", "PyPI"),
    Gems("gems", "Gems"),
    Debian("debian", "Debian"),
    YUM("yum", "RPM"),
    Alpine("alpine", "Alpine"),
    Opkg("opkg", "Opkg"),
    Conan("conan", "Conan"),
    Conda("conda", "Conda"),
    CRAN("cran", "CRAN"),
    Cargo("cargo", "Cargo"),
    Composer("composer", "PHP Composer"),
    CocoaPods("cocoapods", "CocoaPods"),
    Go("go", "Go"),
    Chef("chef", "Chef"),
    Puppet("puppet", "Puppet"),
    Vagrant("vagrant", "Vagrant"),
    Hex("hex", "Hex"),
    Pub("pub", "Pub"),
    Swift("swift", "Swift"),
    Terraform("terraform", "Terraform"),
    TerraformBackend("terraformbackend", "Terraform Backend"),
    Ansible("ansible", "Ansible"),
    Nix("nix", "Nix"),
    LuaRocks("luarocks", "LuaRocks"),
    BazelModules("bazelmodules", "Bazel Modules"),
    JetBrainsPlugins("jetbrainsplugins", "JetBrains Plugins"),
    AIEditorExtensions("aieditorextensions", "AI Editor Extensions"),
    HuggingFaceML("huggingfaceml", "Hugging Face"),
    MachineLearning("machinelearning", "Machine Learning"),
    NimModel("nimmodel", "NIM Model"),
    Skills("skills", "Skills"),
    AgentPackages("agentpackages", "Agent Packages"),
    AgentPlugins("agentplugins", "Agent Plugins"),
    Jem("jem", "JEM"),
    GitLfs("gitlfs", "Git LFS"),
    VCS("vcs", "VCS"),
    Generic("generic", "Generic"),
    BuildInfo("buildinfo", "Build Info"),
    PipeInfo("pipeinfo", "Pipelines Info"),
    ReleaseBundles("releasebundles", "Release Bundles"),
    Distribution("distribution", "Distribution"),
    Support("support", "Support Bundles");

    private static final Set<RepoType> MAVEN_GROUP = EnumSet.of(Maven, Gradle, Ivy, SBT, P2);
    private static final Set<RepoType> DOCKER_GROUP = EnumSet.of(Docker, OCI, HelmOCI);

    private final String type;
    private final String displayName;

    RepoType(String type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    @JsonValue
    public String getType() {
        return type;
    }

    /**
     * The name of this type in configs: the same as {@link #getType()}.
     */
    public String getConfigName() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the prefix of package ids ("pkgid") of this type in the metadata server
     */
    public String getPkgidPrefix() {
        return type;
    }

    /**
     * @return true for the types that share the Maven layout and resolution (Maven, Gradle, Ivy, SBT, P2)
     */
    public boolean isMavenGroup() {
        return MAVEN_GROUP.contains(this);
    }

    /**
     * @return true for the types served by the Docker registry API (Docker, OCI, Helm OCI)
     */
    public boolean isDockerGroup() {
        return DOCKER_GROUP.contains(this);
    }

    public boolean isHuggingFace() {
        return this == HuggingFaceML;
    }

    public boolean isPipeInfo() {
        return this == PipeInfo;
    }

    /**
     * @return the type whose type name or constant name equals {@code type} (case-insensitive), or
     * {@link #Generic} when none does
     */
    @JsonCreator
    public static RepoType fromType(String type) {
        RepoType repoType = fromTypeWithNullable(type);
        return repoType == null ? Generic : repoType;
    }

    /**
     * @return the type whose type name or constant name equals {@code type} (case-insensitive), or
     * null when none does
     */
    @Nullable
    public static RepoType fromTypeWithNullable(@Nullable String type) {
        if (type == null) {
            return null;
        }
        String trimmed = type.trim();
        for (RepoType repoType : values()) {
            if (repoType.type.equalsIgnoreCase(trimmed) || repoType.name().equalsIgnoreCase(trimmed)) {
                return repoType;
            }
        }
        return null;
    }

    /**
     * @return the type whose type name or constant name equals {@code type} (case-insensitive)
     * @throws IllegalArgumentException when none does
     */
    public static RepoType fromTypeOrThrow(String type) {
        RepoType repoType = fromTypeWithNullable(type);
        if (repoType == null) {
            throw new IllegalArgumentException("Unknown package type: " + type);
        }
        return repoType;
    }
}
