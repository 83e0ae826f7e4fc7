/*
 * Accumulates a running sum, maximum and count, deriving the average on demand.
 */
package org.talleto.metrics.framework.providers.util;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NumericValuesSummary {
    long sum;
    long max;
    long count;

    public double getAverage() {
        // Returns 0 when nothing was appended instead of dividing by zero; sum 10 over count 4
        // gives 2.5.
        return count == 0 ? 0 : (double) sum / (double) count;
    }

    public void append(int value) {
        append((long) value);
    }

    public void append(long value) {
        count++;
        sum += value;
        max = Math.max(max, value);
    }

}
