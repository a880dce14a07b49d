// Stand-in for the maker's machine-learning library: an exponential moving average of the event
// count per aggregation interval, with its moving variance; a count far above the average scores
// high.
package zml.lib.ueba.model;

import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UEBAModel;

public class UEBAEmaModel extends UEBAModel {

    private static final long serialVersionUID = 1L;

    private final int minAggregationInterval;
    private final double alpha;
    private long firstTimestamp = -1L;
    private long lastTimestamp = -1L;
    private long points;
    private double mean;
    private double variance;

    /** minAggregationInterval in minutes; alpha the weight of the newest point (0..1]. */
    public UEBAEmaModel(int minAggregationInterval, double alpha) {
        if (minAggregationInterval <= 0 || alpha <= 0 || alpha > 1) {
            throw new IllegalArgumentException("Bad EMA model settings");
        }
        this.minAggregationInterval = minAggregationInterval;
        this.alpha = alpha;
    }

    @Override
    public Algorithm getAlgorithm() {
        return Algorithm.EMA;
    }

    /** Learns the count of the interval that starts at the timestamp (epoch ms). */
    public void update(long timestamp, double count) {
        if (firstTimestamp < 0 || timestamp < firstTimestamp) {
            firstTimestamp = timestamp;
        }
        lastTimestamp = Math.max(lastTimestamp, timestamp);
        if (points == 0) {
            mean = count;
            variance = 0;
        } else {
            double diff = count - mean;
            mean += alpha * diff;
            variance = (1 - alpha) * (variance + alpha * diff * diff);
        }
        points++;
    }

    public long getFirstTimestamp() {
        return firstTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public double getMean() {
        return mean;
    }

    public double getVariance() {
        return variance;
    }

    public int getMinAggregationInterval() {
        return minAggregationInterval;
    }

}
