// Stand-in for the maker's machine-learning library: how often an entity is active in each hour
// of the week; activity in an hour where it is seldom seen scores high.
package zml.lib.ueba.model;

import java.time.LocalDateTime;

import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UEBAModel;

public class UEBARpcaTimeModel extends UEBAModel {

    private static final long serialVersionUID = 1L;

    private final long[] hourOfWeek = new long[7 * 24];
    private long total;

    @Override
    public Algorithm getAlgorithm() {
        return Algorithm.RPCA;
    }

    public void update(LocalDateTime time) {
        hourOfWeek[slot(time)]++;
        total++;
    }

    /** 1 minus the share of the entity's activity seen in this hour of the week, scaled. */
    public double score(LocalDateTime time) {
        if (total == 0) {
            return 0.0;
        }
        double share = (double) hourOfWeek[slot(time)] / total;
        double expected = 1.0 / hourOfWeek.length;
        return share >= expected ? 0.0 : 1.0 - share / expected;
    }

    public long getTotal() {
        return total;
    }

    private static int slot(LocalDateTime time) {
        return (time.getDayOfWeek().getValue() - 1) * 24 + time.getHour();
    }
}
