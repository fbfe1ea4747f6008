/*
 * Checks WeakQueueCalculations as a window holding at most limit values: its running sum and count
 * as old values drop out, addAbs storing a magnitude, population variance and deviation, and
 * throwAwayBadValues replacing a surge with a mean.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests the window statistics that detection rests on.
 */
public class WeakQueueCalculationsTest {
    /**
     * Values are added in order, so when there are more than limit, only the last limit remain.
     */
    private static WeakQueueCalculations window(int limit, double... values) {
        WeakQueueCalculations calcs = new WeakQueueCalculations(limit);
        for (double value : values) {
            calcs.add(value);
        }
        return calcs;
    }

    @Test
    public void keepsTheLastLimitValuesAndTheirRunningSum() {
        WeakQueueCalculations calcs = window(3, 1, 2, 3);
        assertEquals(6, calcs.sum(), 0);

        // Adding 4 drops the oldest value, 1, so the sum is 2 + 3 + 4 = 9.
        calcs.add(4);
        assertEquals(3, calcs.count());
        assertEquals(9, calcs.sum(), 0);

        // The value is stored as 5 and drops 2, so the sum is 3 + 4 + 5 = 12.
        calcs.addAbs(-5);
        assertEquals(3, calcs.count());
        assertEquals(5, calcs.last(), 0);
        assertEquals(12, calcs.sum(), 0);
    }

    @Test
    public void varianceIsThePopulationVariance() {
        // The mean is 5, the squared deviations total 32, and 32 / 8 = 4, so the sum is divided by
        // n and not by n - 1.
        WeakQueueCalculations calcs = window(8, 2, 4, 4, 4, 5, 5, 7, 9);
        assertEquals(4, calcs.variance(), 1e-9);
        assertEquals(2, calcs.standardDeviation(), 1e-9);
    }

    @Test
    public void throwAwayBadValuesFlattensSurgesOnlyAboveTheQuietSum() {
        WeakQueueCalculations quiet = window(4, 10, 10, 10);
        quiet.throwAwayBadValues(0.3);
        assertEquals(30, quiet.sum(), 0);
        assertEquals(0, quiet.variance(), 0);

        // The sum is 130, so values above 39 go; the mean is taken once the surge is out of the sum.
        WeakQueueCalculations loud = window(4, 10, 10, 10, 100);
        loud.throwAwayBadValues(0.3);
        assertEquals(4, loud.count());
        // The value 7.5 is the remaining sum of 30 divided by the full count of four, not by the
        // three values left.
        assertEquals(30.0 / 4, loud.last(), 1e-9);
        assertEquals(30 + 30.0 / 4, loud.sum(), 1e-9);
    }
}
