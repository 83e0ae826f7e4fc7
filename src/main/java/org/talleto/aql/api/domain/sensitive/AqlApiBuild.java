/*
 * Defines the root of build queries. The constructor passes the "builds" domain and true to
 * AqlBase, and each static method returns a field or joined domain whose path starts at "builds",
 * so criteria made from them are named relative to this query. Fields of modules and promotions
 * are reached through module() and buildPromotions(), which add one domain to the path; for
 * example, module().dependecy() leads to builds → modules → dependencies.
 */
package org.talleto.aql.api.domain.sensitive;

import java.util.List;

import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlPhysicalFieldEnum;

/**
 * A query on stored build infos, and the build fields to build it from.
 */
public class AqlApiBuild extends AqlBase<AqlApiBuild> {

    /**
     * The first element of every field path; toNativeName drops it inside a builds query, so
     * name() is written as plain "name".
     */
    private static final List<String> DOMAIN = List.of("builds");

    private AqlApiBuild() {
        super("builds", true);
    }

    public static AqlApiBuild create() {
        // Each call gives a new, separate query object.
        return new AqlApiBuild();
    }

    private static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> field(AqlPhysicalFieldEnum field) {
        // Each call makes a new field with a one-element path, so in a builds query it is named by
        // the field alone.
        return new AqlApiDynamicFieldsDomains.AqlApiField<>(DOMAIN, field);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> name() {
        return field(AqlPhysicalFieldEnum.buildName);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> number() {
        return field(AqlPhysicalFieldEnum.buildNumber);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> started() {
        return field(AqlPhysicalFieldEnum.buildStarted);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> url() {
        return field(AqlPhysicalFieldEnum.buildUrl);
    }

    /**
     * The repository the build info is stored in.
     */
    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiBuild> buildRepo() {
        return field(AqlPhysicalFieldEnum.buildRepo);
    }

    /**
     * @return the build's modules, joined
     */
    public static AqlApiDynamicFieldsDomains.AqlApiModuleDynamicFieldsDomains<AqlApiBuild> module() {
        // The path becomes ["builds", "modules"], so module().name() is written "module.name" in a
        // builds query.
        return new AqlApiDynamicFieldsDomains.AqlApiModuleDynamicFieldsDomains<>(DOMAIN);
    }

    /**
     * @return the build's promotions, joined
     */
    public static AqlApiDynamicFieldsDomains.AqlApiBuildPromotionDynamicFieldsDomains<AqlApiBuild> buildPromotions() {
        // The path becomes ["builds", "build_promotions"]; singular drops the final 's', so
        // status() is written "build_promotion.status".
        return new AqlApiDynamicFieldsDomains.AqlApiBuildPromotionDynamicFieldsDomains<>(DOMAIN);
    }
}
