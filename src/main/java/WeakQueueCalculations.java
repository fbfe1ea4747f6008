import java.util.LinkedList;

/**
 * Keeps a sliding window of at most limit values with a running sum, and gives the mean, variance
 * and standard deviation over that window. add and addAbs append a value and drop the oldest once
 * the size passes limit, so sum always matches the window's total. throwAwayBadValues damps spikes
 * by overwriting large values with the mean, without changing the count.
 */
public class WeakQueueCalculations {
    public static final int DEFAULT_LIMIT = 10;

    private LinkedList<Double> values = new LinkedList<Double>();

    private double sum = 0;
    private int limit;

    public WeakQueueCalculations(int limit) {
        this.limit = limit;
    }

    public WeakQueueCalculations() {
        this(DEFAULT_LIMIT);
    }

    public synchronized void add(double value) {
        values.add(value);
        sum += value;

        if (values.size() > limit) {
            sum -= values.removeFirst();
        }
    }

    public synchronized void addAbs(double value) {
        value = Math.abs(value);
        values.add(value);
        sum += value;

        if (values.size() > limit) {
            sum -= values.removeFirst();
        }
    }

    public synchronized double mean() {
        return sum / values.size();
    }

    public synchronized double standardDeviation() {
        return Math.sqrt(variance());
    }

    /**
     * This is the population variance: the squared deviations are divided by the count, not by the
     * count minus one.
     */
    public synchronized double variance() {
        double sum = 0;
        double mean = mean();

        for (double value : values) {
            sum += Math.pow(value - mean, 2);
        }

        return sum / values.size();
    }

    public synchronized double last() {
        return values.getLast();
    }

    public synchronized int count() {
        return values.size();
    }

    public synchronized double sum() {
        return sum;
    }

    /**
     * This does nothing when the sum is MINIMUM_LEVEL_SUM or less. The count never changes.
     */
    public synchronized void throwAwayBadValues(double throwAwayFraction) {
        // If values is too quiet, don't throw anything away
        if (sum() <= SoundDetectorApplet.MINIMUM_LEVEL_SUM) return;

        // The threshold is fixed before the loop, so replacing one value never changes which later
        // values count as large; for example, a sum of 100 with a fraction of .3 gives a threshold
        // of 30.
        double threshold = sum * throwAwayFraction;

        // Replace every value above the threshold with the current mean
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) > threshold) {
                sum -= values.get(i);
                // mean() is read after the value has been taken out of sum but with the count
                // unchanged, so the replacement is lower than the old mean; for example, [10, 10,
                // 80] with sum 100 sets 80 to 20/3 ≈ 6.67, and sum becomes ≈ 26.67.
                values.set(i, mean());
                sum += mean();
            }
        }

    }


    public synchronized String toString() {

        String s = "[";
        for (int i = 0; i < values.size(); i++) {
            s += (values.get(i) + ", ");
        }

        s = s.substring(0, s.length() - 2);
        s += "] ";

        s += sum() + " " + mean() + " " + standardDeviation();

        return s;
    }

}
