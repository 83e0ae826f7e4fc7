/*
 * Converts a JSON string back into a rate limiter type by matching it against constant names: all
 * query limiter types first, then all request limiter types, so a name in both enums would resolve
 * to the query type.
 */
package org.talleto.throtlling.common.enums;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;

/**
 * Reads a stored rate limiter type by its name, as a query or a request rate limiter type.
 */
public class RateLimiterTypeDeserializer extends JsonDeserializer<IRateLimiterType> {

    @Override
    public IRateLimiterType deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String name = parser.getValueAsString();
        for (Enum<?>[] constants : new Enum<?>[][]{QueryRateLimiterType.values(), RequestRateLimiterType.values()}) {
            for (Enum<?> constant : constants) {
                if (constant.name().equals(name)) {
                    return (IRateLimiterType) constant;
                }
            }
        }
        // No match, and a null name from a non-string token, lands here: Jackson's problem
        // handlers may supply a value, else it throws an invalid format error.
        return (IRateLimiterType) context.handleWeirdStringValue(IRateLimiterType.class, name, "not a rate limiter type");
    }
}
