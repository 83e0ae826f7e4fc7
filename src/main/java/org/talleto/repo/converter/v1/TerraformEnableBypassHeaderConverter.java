/*
 * Reads type and packageType from the top level of the map and a copy of packageTypeConfig
 * produced through JSON. When all four checks hold, it writes a copy of repoTypeConfig carrying
 * the flag back under its key. Any other repository leaves the map unchanged.
 */
package org.talleto.repo.converter.v1;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.converter.RepositoriesConverter;
import org.talleto.util.PackageTypeConfigFields;

/**
 * Enables bypassing of HEAD requests for remote Terraform repositories whose
 * Terraform registry URL starts with the default registry URL.
 */

public class TerraformEnableBypassHeaderConverter implements RepositoriesConverter {

    public static final String REPO_TYPE_CONFIG_KEY = "repoTypeConfig";
    public static final String TYPE_KEY = "type";
    public static final String PACKAGE_TYPE_KEY = "packageType";

    public static final String PACKAGE_TYPE_CONFIG_KEY = "packageTypeConfig";

    public static final String TERRAFORM_REGISTRY_URL_KEY = "terraformRegistryUrl";

    public static final String BYPASS_HEAD_REQUESTS_KEY = "bypassHeadRequests";


    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String type = (String) repositoryConfigMap.get(TYPE_KEY); //remote/local/virtual
        String packageType = (String) repositoryConfigMap.get(PACKAGE_TYPE_KEY);

        // Converting through JSON gives a plain map whatever object the value currently is.
        Map<String, Object> packageTypeConfig = deserializeMap(repositoryConfigMap.get(PACKAGE_TYPE_CONFIG_KEY));

        String terraformRegistryUrl = (String) packageTypeConfig.get(TERRAFORM_REGISTRY_URL_KEY);

        // isNotBlank comes before startsWith so that a null URL never reaches the prefix test. A
        // URL such as the default followed by a path also matches.
        if (RepoType.Terraform.getType().equals(packageType) &&
                RepoDetailsType.REMOTE.getConfigName().equals(type) &&
                StringUtils.isNotBlank(terraformRegistryUrl) &&
                terraformRegistryUrl.startsWith(PackageTypeConfigFields.TERRAFORM_REGISTRY_URL.getDefaultValue())) {

            // deserializeMap returns a separate copy, so the updated map must be put back under
            // the same key.
            Map<String, Object> repoTypeConfig = deserializeMap(repositoryConfigMap.get(REPO_TYPE_CONFIG_KEY));
            // Overwrites any existing value, including an explicit false.
            repoTypeConfig.put(BYPASS_HEAD_REQUESTS_KEY, true);
            repositoryConfigMap.put(REPO_TYPE_CONFIG_KEY, repoTypeConfig);
        }
    }
}
