/*
 * Holds two groups of denied URLs, each mapping a repository type to a set of lower-cased URLs;
 * Jackson passes each unknown JSON property name in as a URL, with its list of type names as the
 * value.
 */
package org.talleto.repo.interceptor.modle;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;

@Slf4j
@Data
public class InvalidUrlManagement {

    private InvalidUrlMap globallyDeniedUrls = new InvalidUrlMap();
    private InvalidUrlMap explicitlyDeniedUrlRoute = new InvalidUrlMap();

    @Data
    public static class InvalidUrlMap {
        private Map<RepoType, Set<String>> invalidUrlMappings = new EnumMap<>(RepoType.class);

        /**
         * The URL is added under every listed type that resolves; a type name that maps to null is
         * logged and skipped, so the remaining types still apply.
         */
        @JsonAnySetter
        public void setInvalidUrlMappings(String url, Set<String> repoTypes) {
            for (String repoType : repoTypes) {
                RepoType repo = RepoType.fromTypeWithNullable(repoType);
                if (repo == null) {
                    log.error("Invalid repository type: {}. Failed while processing URL: {}", repoType, url);
                    continue;
                }
                invalidUrlMappings.computeIfAbsent(repo, key -> new HashSet<>()).add(url.toLowerCase());
            }
        }
    }
}
