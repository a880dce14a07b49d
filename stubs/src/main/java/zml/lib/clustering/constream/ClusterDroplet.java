// Stand-in for the maker's machine-learning library: summary of one cluster of records, the count
// of members and, per feature, how many members have each value. Similarity of a record is the
// weighted mean, over the features, of the share of members sharing its value.
package zml.lib.clustering.constream;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterDroplet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Map<String, Double>> dfOne = new HashMap<>();
    private final Set<Integer> excludedFields;
    private long n;

    public ClusterDroplet(List<Integer> excludedFields) {
        this.excludedFields = excludedFields == null ? Collections.emptySet() : new HashSet<>(excludedFields);
    }

    public void add(String[] record) {
        for (int i = 0; i < record.length; i++) {
            if (!excludedFields.contains(i)) {
                dfOne.computeIfAbsent(i, k -> new HashMap<>()).merge(record[i], 1.0, Double::sum);
            }
        }
        n++;
    }

    public double getSimilarity(String[] record, int[] featureWeight) {
        if (n == 0) {
            return 0.0;
        }
        double weighted = 0.0;
        double weights = 0.0;
        for (int i = 0; i < record.length; i++) {
            if (excludedFields.contains(i)) {
                continue;
            }
            double w = featureWeight != null && i < featureWeight.length ? featureWeight[i] : 1;
            if (w <= 0) {
                continue;
            }
            Map<String, Double> counts = dfOne.get(i);
            double share = counts == null ? 0.0 : counts.getOrDefault(record[i], 0.0) / n;
            weighted += w * share;
            weights += w;
        }
        return weights == 0 ? 0.0 : weighted / weights;
    }

    /** Feature index to value to number of members with that value. */
    public Map<Integer, Map<String, Double>> getDFOne() {
        return dfOne;
    }

    public long getN() {
        return n;
    }
}
