// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

import java.time.Clock;

/**
 * The program's clock; replaceable so that time-dependent code can be run against a fixed clock.
 */
public final class ClockUtils {

    private static volatile Clock clock = Clock.systemUTC();

    private ClockUtils() {
    }

    public static long epochMillis() {
        return clock.millis();
    }

    public static void setClock(Clock newClock) {
        clock = newClock;
    }
}
