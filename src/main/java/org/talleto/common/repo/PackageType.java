package org.talleto.common.repo;

/**
 * The package types known to the package handlers. Each constant is the upper-case type name of
 * the matching repository package type.
 */
public enum PackageType {
    MAVEN,
    GRADLE,
    SBT,
    DOCKER,
    OCI,
    HELMOCI,
    HELM,
    NPM,
    NUGET,
    PYPI,
    GEMS,
    DEBIAN,
    YUM,
    ALPINE,
    OPKG,
    CONAN,
    CONDA,
    CARGO,
    COMPOSER,
    COCOAPODS,
    GO,
    CHEF,
    PUPPET,
    VAGRANT,
    HEX,
    SWIFT,
    TERRAFORM,
    TERRAFORMBACKEND,
    ANSIBLE,
    LUAROCKS,
    HUGGINGFACEML,
    MACHINELEARNING,
    SKILLS,
    AGENTPACKAGES,
    AGENTPLUGINS,
    GENERIC
}
