// Stand-in for the maker's machine-learning library: the series of event counts per aggregation
// interval, kept in a window. A new count is scored by its distance from the median in units of
// the median absolute deviation, a robust stand-in for the low-rank fit of robust PCA.
package zml.lib.ueba.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UEBAModel;

public class UEBARpcaCountModel extends UEBAModel {

    private static final long serialVersionUID = 1L;

    private final int window;
    private final List<Double> counts = new ArrayList<>();

    public UEBARpcaCountModel(int window) {
        if (window <= 0) {
            throw new IllegalArgumentException("Window must be positive");
        }
        this.window = window;
    }

    @Override
    public Algorithm getAlgorithm() {
        return Algorithm.RPCA;
    }

    public void update(double count) {
        counts.add(count);
        while (counts.size() > window) {
            counts.remove(0);
        }
    }

    /** Number of intervals learnt (at most the window). */
    public int getDataSize() {
        return counts.size();
    }

    /** The learnt counts, oldest first. */
    public List<Double> getCounts() {
        return Collections.unmodifiableList(counts);
    }

    static double median(List<Double> values) {
        if (values.isEmpty()) {
            return 0.0;
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
