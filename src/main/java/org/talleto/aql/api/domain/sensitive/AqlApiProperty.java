package org.talleto.aql.api.domain.sensitive;

import java.util.List;

import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains;
import org.talleto.aql.api.internal.AqlBase;

/**
 * A query on item properties, and the fields to build it from.
 */
public class AqlApiProperty extends AqlBase<AqlApiProperty> {

    private static final List<String> DOMAIN = List.of("properties");

    private AqlApiProperty() {
        super("properties", true);
    }

    /**
     * @return the item the property belongs to, joined
     */
    public static AqlApiDynamicFieldsDomains.AqlApiItemDynamicFieldsDomains<AqlApiProperty> item() {
        return new AqlApiDynamicFieldsDomains.AqlApiItemDynamicFieldsDomains<>(DOMAIN);
    }
}
