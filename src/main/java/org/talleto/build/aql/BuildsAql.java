/*
 * Runs lazy AQL queries that find the builds linked to a file checksum: builds whose module
 * dependencies match it, and builds whose module artifacts match it. Each public method first
 * turns sha1 and md5 into a filter, preferring a valid sha1 and returning an empty stream when
 * neither is valid. It then selects distinct rows with a fixed field list and streams them through
 * the injected AqlService, logging read errors and dropping null rows.
 */
package org.talleto.build.aql;

import java.util.Objects;
import java.util.stream.Stream;

import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiBuild;
import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains;
import org.talleto.aql.result.rows.AqlBuild;
import org.talleto.checksum.ChecksumType;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.BasicSqlGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BuildsAql {
    private static final Logger log = LoggerFactory.getLogger(BuildsAql.class);

    /**
     * Set through the setter below; it must be set before either query method runs, or the execute
     * call throws a NullPointerException.
     */
    AqlService aqlService;

    @Autowired
    public void setAqlService(AqlService aqlService) {
        this.aqlService = aqlService;
    }

    public Stream<AqlBuild> getDependantBuilds(String sha1, String md5) {
        AqlApiElement<AqlApiBuild> queryChecksumFilter = buildChecksumFilterForDependencies(sha1, md5);
        if (queryChecksumFilter == null) {
            return Stream.empty();
        }
        // The casts bring each fluent call's result back to AqlApiBuild. The field list includes
        // the dependency scope, where the produced-builds query selects promotion status instead.
        AqlApiBuild buildDependenciesQuery = (AqlApiBuild) ((AqlApiBuild) ((AqlApiBuild) AqlApiBuild.create()
                .filter(queryChecksumFilter))
                .distinct(true))
                .include(new AqlApiDynamicFieldsDomains.AqlApiField[]{AqlApiBuild.name(),
                        AqlApiBuild.module().dependecy().scope(),
                        AqlApiBuild.number(),
                        AqlApiBuild.started(),
                        AqlApiBuild.module().name(),
                        AqlApiBuild.url(),
                        AqlApiBuild.buildRepo()});
        try {
            // Inner joins are switched on only while this query is built and executed. The finally
            // block switches them off again even when execution throws, so later queries do not
            // run with the flag on.
            BasicSqlGenerator.setUseInnerJoin(true);
            return aqlService.executeQueryLazy(buildDependenciesQuery)
                    .asStream(e -> {
                        if (e != null) {
                            log.error("failed to read build item from stream {}", e.getMessage());
                        }
                    })
                    .filter(Objects::nonNull);
        } finally {
            BasicSqlGenerator.setUseInnerJoin(false);
        }
    }

    /**
     * Picks the dependency checksum column. A valid sha1 wins even if md5 is also valid: a
     * well-formed sha1 paired with any md5 filters on dependency sha1 alone. Null means neither
     * checksum is usable.
     */
    private AqlApiElement<AqlApiBuild> buildChecksumFilterForDependencies(String sha1, String md5) {
        boolean validSha1 = ChecksumType.sha1.isValid(sha1);
        if (validSha1) {
            return AqlApiBuild.module().dependecy().sha1().equal(sha1);
        }
        boolean validMd5 = ChecksumType.md5.isValid(md5);
        if (validMd5) {
            return AqlApiBuild.module().dependecy().md5().equal(md5);
        }
        return null;
    }

    public Stream<AqlBuild> getProducedBuilds(String sha1, String md5) {
        AqlApiElement<AqlApiBuild> queryChecksumFilter = buildChecksumFilterForArtifacts(sha1, md5);
        if (queryChecksumFilter == null) {
            return Stream.empty();
        }
        AqlApiBuild buildDependenciesQuery = AqlApiBuild.create()
                .filter(queryChecksumFilter)
                .distinct(true)
                .include(new AqlApiDynamicFieldsDomains.AqlApiField[]{AqlApiBuild.name(),
                        AqlApiBuild.number(),
                        AqlApiBuild.started(),
                        AqlApiBuild.module().name(),
                        AqlApiBuild.url(),
                        AqlApiBuild.buildPromotions().status(),
                        AqlApiBuild.buildRepo()});
        // Uses the same lazy streaming, error logging and null filtering as the dependency query,
        // but without the inner-join switch.
        return aqlService.executeQueryLazy(buildDependenciesQuery)
                .asStream(e -> {
                    if (e != null) {
                        log.error("failed to read build item from stream {}", e.getMessage());
                    }
                })
                .filter(Objects::nonNull);
    }

    /**
     * Makes the same sha1-then-md5 choice as for dependencies, but matches against the checksums
     * of artifacts in the build modules.
     */
    private AqlApiElement<AqlApiBuild> buildChecksumFilterForArtifacts(String sha1, String md5) {
        boolean validSha1 = ChecksumType.sha1.isValid(sha1);
        if (validSha1) {
            return AqlApiBuild.module().artifact().sha1().equal(sha1);
        }
        boolean validMd5 = ChecksumType.md5.isValid(md5);
        if (validMd5) {
            return AqlApiBuild.module().artifact().md5().equal(md5);
        }
        return null;
    }
}
