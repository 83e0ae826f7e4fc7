package org.talleto.addon.curation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;

/**
 * Reads the forced compliant-version package types of the curation settings. Accepts a JSON array
 * of type names or one string of comma-separated names; names are matched ignoring case, and blank
 * or unknown names are skipped (with a warning) so that settings written by another version still
 * load.
 */
@Slf4j
public class ForceCVSPackagesDeserializer extends JsonDeserializer<Set<PackageType>> {

    @Override
    public Set<PackageType> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        List<String> names = new ArrayList<>();
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_ARRAY) {
            while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
                if (token == JsonToken.VALUE_STRING) {
                    names.add(parser.getText());
                } else if (token != JsonToken.VALUE_NULL) {
                    parser.skipChildren();
                }
            }
        } else if (token == JsonToken.VALUE_STRING) {
            names.addAll(List.of(parser.getText().split(",")));
        } else if (token != JsonToken.VALUE_NULL) {
            return context.reportInputMismatch(this, "Expected an array of package types, found %s", token);
        }
        Set<PackageType> packageTypes = EnumSet.noneOf(PackageType.class);
        for (String name : names) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            try {
                packageTypes.add(PackageType.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                log.warn("Ignoring unknown package type '{}' in the curation forced compliant versions", name);
            }
        }
        return packageTypes;
    }

    @Override
    public Set<PackageType> getNullValue(DeserializationContext context) {
        return EnumSet.noneOf(PackageType.class);
    }
}
