// Stand-in for the maker's machine-learning library: clusters records by a known group (the value
// of the excluded field, mapped to cluster IDs), one ClusterDroplet per cluster, and keeps the mean
// and spread of the members' similarity to their own cluster to set how similar a record must be
// to belong.
package zml.lib.clustering.constream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupConstreamModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, ClusterDroplet> clusterData = new HashMap<>();
    private final Map<String, List<Long>> clusterIDMap;
    private final Map<Long, double[]> similarityStats = new HashMap<>();

    public GroupConstreamModel(List<String[]> trainList, int[] featureWeight, List<Integer> excludeFields,
            Map<String, List<Long>> clusterIDMap) {
        this.clusterIDMap = clusterIDMap;
        int keyField = excludeFields == null || excludeFields.isEmpty() ? -1 : excludeFields.get(0);
        Map<Long, List<String[]>> members = new HashMap<>();
        for (String[] record : trainList) {
            String key = keyField >= 0 && keyField < record.length ? record[keyField] : "EMPTY";
            List<Long> ids = clusterIDMap.get(key);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            for (Long id : ids) {
                clusterData.computeIfAbsent(id, k -> new ClusterDroplet(excludeFields)).add(record);
                members.computeIfAbsent(id, k -> new ArrayList<>()).add(record);
            }
        }
        for (Map.Entry<Long, List<String[]>> e : members.entrySet()) {
            ClusterDroplet droplet = clusterData.get(e.getKey());
            double sum = 0;
            double sumSq = 0;
            for (String[] record : e.getValue()) {
                double s = droplet.getSimilarity(record, featureWeight);
                sum += s;
                sumSq += s * s;
            }
            int count = e.getValue().size();
            double mean = sum / count;
            double sd = Math.sqrt(Math.max(0, sumSq / count - mean * mean));
            similarityStats.put(e.getKey(), new double[] {mean, sd});
        }
    }

    public Map<Long, ClusterDroplet> getClusterData() {
        return clusterData;
    }

    public Map<String, List<Long>> getClusterIDMap() {
        return clusterIDMap;
    }

    /** Mean similarity of the cluster's members less factor times its standard deviation. */
    public double getSimilaritiesThreshold(Long clusterId, int factor) {
        double[] stats = similarityStats.get(clusterId);
        if (stats == null) {
            throw new IllegalArgumentException("No cluster " + clusterId);
        }
        return stats[0] - factor * stats[1];
    }
}
