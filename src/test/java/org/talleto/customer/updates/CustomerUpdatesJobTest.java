package org.talleto.customer.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.subscriptions.SubscriptionsService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The usage updates of the started program: no licence is installed, so the subscription is not the free one
 * and the usage-updates job fetches nothing; the default updates service reports no usage limits.
 */
class CustomerUpdatesJobTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void usageUpdatesJobRunsAndIsRefusedWithoutAFreeSubscription() throws Exception {
        assertFalse(program.bean(SubscriptionsService.class).isFreeSubscription());
        assertNull(ManualJobRun.run(program, CustomerUpdatesJob.class));
    }

    @Test
    void defaultUpdatesServiceHasNoUpdatesNeverBlocksTrafficAndCountsTheEmailAsValidated() {
        CustomerUpdatesService service = program.bean(CustomerUpdatesService.class);
        assertEquals(Arrays.asList(null, null, false, true), Arrays.asList(service.getCustomerUpdates(),
                service.getCustomerUpdatesFetchIfNeeded(), service.isTrafficUsageBlocked(), service.isEmailValidated()));
    }
}
