package org.talleto.metrics;

import java.util.concurrent.ThreadLocalRandom;

/**
 * This class provides static methods to determine randomly a given time
 */
public class TimeRandomizer {

    /**
     * Determines randomly a minute between 00 and 59
     *
     * @return An int representing the computed minute
     */
    public static int randomMinute() {
        // The upper bound is exclusive, so the result is 0 to 59.
        return ThreadLocalRandom.current().nextInt(0, 60);
    }

    /**
     * Determines randomly an hour at night (i.e., between 00 and 03)
     *
     * @return An int representing the computed hour
     */
    public static int randomHourAtNight() {
        // The upper bound is exclusive, so the result is an hour from 0 to 3.
        return ThreadLocalRandom.current().nextInt(0, 4);
    }

}
