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

    public long getTotal() {
        return total;
    }

    /** How often the entity was seen in the hour of the week that holds the time. */
    public long getCount(LocalDateTime time) {
        return hourOfWeek[slot(time)];
    }

    private static int slot(LocalDateTime time) {
        return (time.getDayOfWeek().getValue() - 1) * 24 + time.getHour();
    }
}
