package org.talleto.util;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;

@UtilityClass
public final class PackageTypeUtil {

    private static final String DELIMITER = "/";
    // specify the string found before the package type in url string.
    //eg - /api/conan/myconanRepo/v1/
    private static final String PATH_API_WITH_DELIMITER = "/api/";
    private static final String REMOTE = "remote";


    /**
     * Extracts the package type from the given request URL based on a specific format.
     * The package type is expected to be found between "/api/" and the next "/".
     *
     * @param requestUrl the URL from which to extract the package type
     * @return the package type found in the URL, or null if not found
     */
    @Nullable
    public static String extractPackageType(String requestUrl) {
        // Takes the text between the first "/api/" and the next "/", so /api/conan/myconanRepo/v1/
        // yields conan. A null URL or no match yields null.
        String packageType = StringUtils.substringBetween(requestUrl, PATH_API_WITH_DELIMITER, DELIMITER);
        RepoType repoType = RepoType.fromTypeWithNullable(packageType);
        if (Objects.isNull(repoType)) {
            return null;
        }
        if (repoType.equals(RepoType.Terraform)) {
            // Extract the nested type (e.g., remote) from the request
            String nestedType = StringUtils.substringBetween(requestUrl, RepoType.Terraform.getType() + DELIMITER, DELIMITER);
            if (REMOTE.equals(nestedType)) {
                return RepoType.TerraformBackend.getType();
            }
        }
        return repoType.getType();
    }
}
