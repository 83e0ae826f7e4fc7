/*
 * Starts the program once with no licence and one extra property, then takes its AddonsManager
 * bean for all tests. The tests check the single-node HA addon and its lock guard, that no
 * entitlement or addon type is granted, that a licensed addon and the cleanup feature are refused,
 * that bridges to outside addons throw, and that package download and upload counts are reported
 * once and then reset. The static program and manager are shared by all tests and closed in
 * AfterAll.
 */
package org.talleto.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.jfrog.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jfrog.bh.acl.consumer.bridge.CryptoArtifactoryConsumerBridge;
import com.jfrog.bh.acl.consumer.bridge.EvidenceArtifactoryConsumerBridge;
import com.jfrog.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jfrog.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.metrics.model.Metric;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.build.addon.BuildAddon;
import org.talleto.common.repo.PackageType;
import org.talleto.entitlement.EntitlementType;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.talleto.metrics.framework.providers.PackageConsumptionMetricProvider;
import org.talleto.metrics.providers.features.CleanupPackageFeature;
import org.talleto.ph.PackageAnalyticsServiceImpl;
import org.talleto.test.TestProgram;
import org.talleto.util.UnsupportedByLicenseException;

class AddonsManagerImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AddonsManager addons;

    @BeforeAll
    static void start() {
        // Turns the policy cleanup package flag on, so the null feature in the cleanup test is
        // caused by the licence and not by the flag.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.policyCleanupPackageEnabled=true\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        addons = program.bean(AddonsManager.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void handsOutTheSingleNodeHaAddonWhoseGuardExcludesASecondHolder() throws Exception {
        HaAddon ha = addons.addonByType(HaAddon.class);
        // The manager returns the same instance for the HaAddon interface and for the
        // HaCommonAddon class.
        assertSame(ha, addons.addonByType(HaCommonAddon.class));
        assertFalse(ha.isHaEnabled());
        assertEquals(List.of(), ha.propagateThreadDumps());
        ConflictsGuard<String> guard = ha.getConflictsGuard("addons-test");
        // Runs on another thread so the lock attempt comes from a holder other than the test
        // thread; the zero timeout makes it answer at once.
        Callable<Boolean> secondHolder = () -> guard.tryToLock("key", 0, TimeUnit.SECONDS);
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            assertTrue(guard.tryToLock("key", 0, TimeUnit.SECONDS));
            // Refused while the test thread holds the key.
            assertFalse(other.submit(secondHolder).get());
            guard.unlock("key");
            // After the test thread unlocks, the other thread gets the key and keeps it; the
            // forceUnlock in finally releases it, since the test thread no longer holds it.
            assertTrue(other.submit(secondHolder).get());
        } finally {
            other.shutdown();
            guard.forceUnlock("key");
        }
    }

    @Test
    void noLicenceGrantsAnything() {
        // Every entitlement and every addon type is checked, so adding a new enum value is covered
        // automatically.
        for (EntitlementType entitlement : EntitlementType.values()) {
            assertFalse(addons.isEntitled(entitlement), entitlement.name());
        }
        for (AddonType addon : AddonType.values()) {
            assertFalse(addons.isAddonSupported(addon), addon.name());
        }
        PartnerLicenseVerifier.assertPartnerLicense();
        UnsupportedByLicenseException refused = assertThrows(UnsupportedByLicenseException.class,
                () -> addons.addonByType(BuildAddon.class));
        // The message names the addon class by simple name and the entitlement it needs.
        assertEquals("BuildAddon requires the JFRT entitlement, which the installed licence does not grant",
                refused.getMessage());
    }

    @Test
    void cleanupFeatureIsRefusedByTheLicence() {
        assertNull(program.bean(CleanupPackageFeature.class).getFeature());
    }

    @Test
    void outsideAddonBridgesRefuseAsNotInThisEdition() {
        // One call per bridge class; each must throw UnsupportedOperationException with "Pro" in
        // its message.
        List<Executable> calls = List.of(
                () -> program.bean(BundleArtifactoryConsumerBridge.class).getServiceId(),
                () -> program.bean(CryptoArtifactoryConsumerBridge.class).getKeys(),
                () -> program.bean(EvidenceArtifactoryConsumerBridge.class).getNextDatabaseId(),
                () -> program.bean(DistributionHandlerBridgeToArtifactory.class).getNextDatabaseId(),
                () -> program.bean(TargetBundleRetentionBridgeToArtifactory.class).getDatabaseType());
        for (Executable call : calls) {
            assertTrue(assertThrows(UnsupportedOperationException.class, call).getMessage().contains("Pro"));
        }
    }

    @Test
    void packageConsumptionIsCountedUntilCollected() {
        // The service and the provider are built directly rather than taken as beans; the provider
        // is expected to report what the service tracked.
        PackageAnalyticsServiceImpl analytics = new PackageAnalyticsServiceImpl(addons,
                program.bean(ArtifactoryBackofficeMetricLogger.class));
        PackageConsumptionMetricProvider provider = new PackageConsumptionMetricProvider(addons);
        analytics.trackSuccessfulPackageDownload(PackageType.NPM);
        analytics.trackSuccessfulPackageDownload(PackageType.NPM);
        analytics.trackSuccessfulPackageUpload(PackageType.NPM);
        // Maps each metric's action_type label to its value: two downloads and one upload give
        // download=2 and upload=1.
        Map<Object, Number> counts = provider.collect().stream()
                .collect(Collectors.toMap(metric -> metric.getLabels().get("action_type"), Metric::getValue));
        assertEquals(Map.of("download", 2L, "upload", 1L), counts);
        // A second collect returns no metrics, so collecting resets the counts.
        assertEquals(List.of(), provider.collect());
    }
}
