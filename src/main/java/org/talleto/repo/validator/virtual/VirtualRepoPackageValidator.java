/*
 * Dispatches virtual repository validation to the package-specific validator registered for the
 * config's package type. The constructor collects every VirtualRepoPackageSpecificValidator bean
 * from the application context and indexes them by their getRepoType. validate looks up the
 * config's type and runs the matching validator, or does nothing when no validator covers that
 * type.
 */
package org.talleto.repo.validator.virtual;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.model.VirtualRepoConfig;
import org.springframework.stereotype.Component;

@Component
public class VirtualRepoPackageValidator {

    private final Map<RepoType, VirtualRepoPackageSpecificValidator> packageTypeToValidatorMap;

    /**
     * Beans are read through ContextHelper during construction, so they must already be obtainable
     * from the context at that moment.
     */
    public VirtualRepoPackageValidator() {
        Collection<VirtualRepoPackageSpecificValidator> virtualRepoPackageSpecificValidators =
                ContextHelper.get().beansForType(VirtualRepoPackageSpecificValidator.class).values();

        // If two beans report the same package type, the one put later replaces the earlier.
        packageTypeToValidatorMap = new EnumMap<>(RepoType.class);

        for (VirtualRepoPackageSpecificValidator validator : virtualRepoPackageSpecificValidators) {
            packageTypeToValidatorMap.put(validator.getRepoType(), validator);
        }

    }

    public void validate(VirtualRepoConfig virtualRepoConfig) throws InvalidOperationException {
        VirtualRepoPackageSpecificValidator virtualRepoPackageSpecificValidator =
                packageTypeToValidatorMap.get(virtualRepoConfig.getPackageType());

        if (virtualRepoPackageSpecificValidator == null) {
            return;
        }

        virtualRepoPackageSpecificValidator.validate(virtualRepoConfig);
    }

}
