/*
 * Picks the bundle delete template by database type: Derby gets the synchronized variant, and
 * every other type gets the general one.
 */
package org.talleto.release.bundle;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.springframework.context.annotation.Lazy;

@Slf4j
@UtilityClass
public class ReleaseBundleDeleteTemplateFactory {
    public static ReleaseBundleDeleteTemplate getReleaseBundleDeleteTemplate(
            ArtifactBundlesDao bundlesDao,
            @Lazy InternalReleaseBundleService internalReleaseBundleService,
            DbProperties dbProperties){
        // Calling equals on the constant means a null database type falls through to the general
        // template instead of failing, while a null dbProperties still throws.
        if (DbType.DERBY.equals(dbProperties.getDbType())){
            log.debug("Initializing Derby DB Release Bundle Delete template");
            return new DerbyReleaseBundleDeleteTemplate(bundlesDao, internalReleaseBundleService);
        } else {
            return new GeneralReleaseBundleDeleteTemplate(bundlesDao, internalReleaseBundleService);
        }
    }
}
