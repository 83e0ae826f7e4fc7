package org.talleto.descriptor.repo;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * Package-type settings that apply to all repositories. The Hugging Face and PyPI sections are
 * handed as they are (name to value) to the package handlers.
 */
@Data
@NoArgsConstructor
public class RepositoriesGeneralConfigDescriptor implements Descriptor {
    private HelmGeneralConfig helm = new HelmGeneralConfig();
    private NugetGeneralConfig nuget = new NugetGeneralConfig();
    private Map<String, String> huggingfaceml = new LinkedHashMap<>();
    private Map<String, String> pypi = new LinkedHashMap<>();
}
