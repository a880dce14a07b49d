/*
 * Recommends group memberships for a new user and approve or revoke actions for access requests by
 * scoring attribute vectors against the per-group clusters of a trained peer model. Models are
 * looked up per domain in PeerInfoCache. On a miss, the caller gets an empty result and, when the
 * ML_PEER_TASK_ENABLED parameter is true, a background MLThread is queued to train and cache
 * models. getTrainedDataModel builds training rows from user-to-group membership joins.
 * getTopNClusters ranks the groups a vector fits. fillRecommendedActions scores each requested
 * group's current members and hands them to fillApproveActions and fillRevokeActions, which add
 * suggestion rows. getRecommendationSummary and getSuggestionSummaryKeys turn per-feature match
 * percentages into localized text.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.clustering.constream.ClusterDroplet;
import zml.lib.clustering.constream.GroupConstreamModel;

public class ClusterHandler {
    public static Logger logger = Logger.getLogger("AnomalyDetectionLogger");
    /**
     * A fixed pool of one thread, so queued training jobs run one after another in submission
     * order. Each cache miss queues another job behind any already waiting.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ClusterHandler clusterHandlerInstance = null;

    public static ClusterHandler getInstance() {
        if (clusterHandlerInstance == null) {
            synchronized (ClusterHandler.class) {
                if (clusterHandlerInstance == null) {
                    clusterHandlerInstance = new ClusterHandler();
                }
            }
        }
        return clusterHandlerInstance;
    }

    /**
     * The query holds the new user's feature values in the model's feature order. The result holds
     * directory properties of the best-fitting groups, each with a SUMMARY entry added. Groups the
     * login may not manage and groups whose DN is in existingGrps are dropped.
     */
    public static List<Map<String, String>> getSuggestedGroups(String[] query, Long loginId, String domainName, ArrayList<String> existingGrps, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
        List<Map<String, String>> recommendedGroupDetails = new ArrayList<>();
        PeerModel peerModel = PeerInfoCache.getInstance().getPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION", domainName);
        if (peerModel == null) {
            logger.log(Level.INFO, "No Peer Model available for Group Membership");
            // The first request for a domain only triggers training, so this request returns an
            // empty list; later calls find the model once MLThread has cached it.
            getInstance().initializeMLPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION");
            return recommendedGroupDetails;
        }
        Map<String, String> groupNameVsRecommendSummary = new HashMap<>();
        List<String> featureList = peerModel.getFeatureList();
        ArrayList<String> suggestedGroups = getTopNClusters(peerModel, query, MLPeerConstants.TOP_N_CLUSTERS);
        Map<String, List<Long>> clusterIdMap = peerModel.getGroupConstreamModel().getClusterIDMap();
        suggestedGroups.forEach((grpName) -> {
            // Each group name maps to a singleton list, and its only element is the cluster id
            // used as the key into getClusterData.
            Long clusterId = clusterIdMap.get(grpName).get(0);
            ClusterDroplet clusterDroplet = (ClusterDroplet) peerModel.getGroupConstreamModel().getClusterData().get(clusterId);
            int[] featureWeight = peerModel.getFeatureWeight().stream().mapToInt(Integer::intValue).toArray();
            double similarity = clusterDroplet.getSimilarity(query, featureWeight);
            JSONObject summary = getRecommendationSummary(similarity, clusterDroplet, featureList, query, true, rb);
            // The summary is stored as the string form of the localized JSONArray, keyed by group
            // name, so it can be attached to the matching group properties below.
            groupNameVsRecommendSummary.put(grpName, getSuggestionSummaryKeys(summary, rb).toString());
        });
        String[] columnsNeeded = {"SID_STRING", "DISTINGUISHED_NAME", "DESCRIPTION", "GROUP_NAME"};
        recommendedGroupDetails = GroupHandler.getGroupPropsFromGroupName(suggestedGroups, domainName, columnsNeeded);
        ArrayList<String> dnList = recommendedGroupDetails.stream().map(prop -> prop.get("DISTINGUISHED_NAME")).collect(Collectors.toCollection(ArrayList::new));
        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_USER_ACTION_ID, authObject);
        // Login id 1 is treated as unrestricted and gets an empty unauthorised list; every other
        // login is checked against the groups delegated for the create-user action.
        ArrayList<String> unAuthorisedGroupDN = loginId.equals(1L) ? new ArrayList<>() : GroupHandler.getUnAuthorisedGroups(domainName, loginId, dnList, "domain", false, false, ouAndExcludeMapForAction);
        // The filter compares DNs, while the summary lookup uses GROUP_NAME. peek writes SUMMARY
        // into the property maps returned by GroupHandler.
        recommendedGroupDetails = recommendedGroupDetails.stream().filter(prop -> (!unAuthorisedGroupDN.contains(prop.get("DISTINGUISHED_NAME")) && !existingGrps.contains(prop.get("DISTINGUISHED_NAME")))).peek(prop -> {
            String previousSummary = prop.put("SUMMARY", groupNameVsRecommendSummary.get(prop.get("GROUP_NAME")));
        }).collect(Collectors.toList());
        if (!recommendedGroupDetails.isEmpty()) {
            // The count recorded is the number of groups suggested before the authorisation and
            // existing-group filtering.
            ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.ML_SUGGESTION_RETRIEVE, METrackerConstantsUtil.ML_SUGGESTION_RETRIEVE, Long.valueOf(suggestedGroups.size()), loginId, false, false);
        }
        return recommendedGroupDetails;
    }

    /**
     * Inverts the group-to-cluster map and scores the query against every cluster. A cluster is
     * kept only if its score is at least its threshold. The result is the names of up to
     * topNCluster groups, in ascending similarity. For example, with A=0.9, B=0.5, C=0.7 and
     * topNCluster 2, sorting gives B, C, A and the sublist from 1 to 3 returns [C, A].
     */
    public static ArrayList<String> getTopNClusters(PeerModel peerModel, String[] query, int topNCluster) {
        ArrayList<String> topNClusters = new ArrayList<>();
        Map<String, Double> grpVsSimilarity = new HashMap<>();
        GroupConstreamModel groupConstreamModel = peerModel.getGroupConstreamModel();
        Map<Long, String> clusterIdVsGrp = new HashMap<>();
        Map<String, List<Long>> clusterIdMap = groupConstreamModel.getClusterIDMap();
        clusterIdMap.keySet().forEach((key) -> {
            // Each group maps to exactly one cluster id, so the inverted map has one group name
            // per cluster id.
            String previousGrp = clusterIdVsGrp.put((Long) ((List) clusterIdMap.get(key)).get(0), key);
        });
        int[] featureWeight = peerModel.getFeatureWeight().stream().mapToInt(Integer::intValue).toArray();
        Map<Long, ClusterDroplet> clusterIdVsDroplet = groupConstreamModel.getClusterData();
        (clusterIdVsDroplet.keySet()).forEach((clusterId) -> {
            ClusterDroplet droplet = (ClusterDroplet) clusterIdVsDroplet.get(clusterId);
            double similarity = droplet.getSimilarity(query, featureWeight);
            double threshold = 0.0D;
            try {
                // The lenient-factor threshold is tried first; a negative result falls back to the
                // strict-severity factor.
                threshold = groupConstreamModel.getSimilaritiesThreshold(clusterId, MLPeerConstants.LENIENT_THRESHOLD_FACTOR.intValue());
                if (threshold < 0.0D)
                    threshold = groupConstreamModel.getSimilaritiesThreshold(clusterId, MLPeerConstants.STRICT_THRESHOLD_SEVERITY_FACTOR.intValue());
            } catch (Exception e) {}
            // A threshold of 0 is treated as unusable and drops the cluster. This also covers the
            // case where either threshold call threw, leaving the initial 0.
            if (similarity < threshold || threshold == 0.0D)
                return;
            grpVsSimilarity.put(clusterIdVsGrp.get(clusterId), Double.valueOf(similarity));
        });
        List<Map.Entry<String, Double>> grpSimilarlityList = new ArrayList<>(grpVsSimilarity.entrySet());
        grpSimilarlityList.sort(Map.Entry.comparingByValue());
        // Math.max keeps the start index at 0 when fewer groups pass than topNCluster, so all of
        // them are returned.
        grpSimilarlityList = grpSimilarlityList.subList(Math.max(0, grpSimilarlityList.size() - topNCluster), grpSimilarlityList.size());
        topNClusters.addAll(grpSimilarlityList.stream().map(Map.Entry::getKey).collect(Collectors.toList()));
        return topNClusters;
    }

    /**
     * Builds one training row per user-to-group membership in the model's domain, with values in
     * feature-list order. Cluster ids start at 1 and are given to group names in the order they
     * are first seen. If the query fails, the error is printed and the model is built from the
     * rows read so far. Any other failure returns null.
     */
    public static GroupConstreamModel getTrainedDataModel(PeerModel peerModel) {
        try {
            List<String> featureNameList = peerModel.getFeatureList();
            String baseTable = peerModel.getObjectClass().getBaseTable();
            String clusterMap = featureNameList.get(peerModel.getExcludeFieldIndex());
            List<String[]> trainList = new ArrayList<>();
            Map<String, List<Long>> clusterIDMap = new HashMap<>();
            DataSet dataSet = null;
            Connection connection = null;
            long clusterIdCounter = 1L;
            try {
                SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "ADSMLinkedAttrMemberDetails", new String[] { "UNIQUE_ID" }, new String[] { "BACKLINK_OBJECT_ID" }, 2));
                selectQuery.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "FRONTLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                Criteria c = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), peerModel.getDomainName(), 0);
                selectQuery.setCriteria(c);
                selectQuery.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
                for (String feature : featureNameList) {
                    // GROUP_NAME is already selected from the group table, so it is not requested
                    // from the user base table; the loop below still reads it from the result by
                    // its column name.
                    if (!feature.equalsIgnoreCase("GROUP_NAME"))
                        selectQuery.addSelectColumn(Column.getColumn(baseTable, feature));
                }
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    String[] featureVal = new String[featureNameList.size()];
                    int index = 0;
                    for (String feature : featureNameList) {
                        if (dataSet.getAsString(feature) != null) {
                            // The cluster-mapping column keeps its case so it matches the group
                            // names used as keys elsewhere; other values are lowercased and nulls
                            // become "EMPTY". For example, with features [TITLE, DEPARTMENT,
                            // GROUP_NAME], the values "Engineer", null and "Sales" give
                            // ["engineer", "EMPTY", "Sales"].
                            featureVal[index++] = feature.equalsIgnoreCase(clusterMap) ? dataSet.getAsString(feature) : dataSet.getAsString(feature).toLowerCase();
                            continue;
                        }
                        featureVal[index++] = "EMPTY";
                    }
                    String grpName = dataSet.getAsString(clusterMap);
                    if (grpName == null)
                        grpName = "EMPTY";
                    // A group seen again keeps its first id, but every membership row is still
                    // added to trainList, so users in several groups contribute one row per group.
                    if (!clusterIDMap.containsKey(grpName)) {
                        long newClusterId = clusterIdCounter;
                        clusterIdCounter = newClusterId + 1L;
                        clusterIDMap.put(grpName, Collections.singletonList(Long.valueOf(newClusterId)));
                    }
                    trainList.add(featureVal);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            // The field excluded from similarity is always the last position in the feature list.
            List<Integer> excludeFields = Collections.singletonList(Integer.valueOf(featureNameList.size() - 1));
            List<Integer> featureWeight = peerModel.getFeatureWeight();
            int[] FEATURE_WEIGHT = new int[featureWeight.size()];
            int index = 0;
            for (Integer weight : featureWeight)
                FEATURE_WEIGHT[index++] = weight.intValue();
            return new GroupConstreamModel(trainList, FEATURE_WEIGHT, excludeFields, clusterIDMap);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while getting data model");
            return null;
        }
    }

    /**
     * Each option in admpInput names a group by label (a group name in the model) and by value
     * (the SID it is queried with). The group's current members are read into feature vectors
     * keyed by OBJECT_GUID, and approve and revoke suggestion rows are added to dataObject. Groups
     * absent from the trained model are skipped. An exception outside the per-group query aborts
     * the remaining options.
     */
    public static void fillRecommendedActions(DataObject dataObject, Long ReqMonitorTaskId, ArrayList<String> guids, AdmpInput admpInput, String domainName, AdventNetResourceBundle rb) {
        try {
            PeerModel peerModel = PeerInfoCache.getInstance().getPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION", domainName);
            if (peerModel == null) {
                logger.log(Level.INFO, "No Peer Model available for Group Membership");
                getInstance().initializeMLPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION");
                return;
            }
            GroupConstreamModel groupConstreamModel = peerModel.getGroupConstreamModel();
            String baseTable = peerModel.getObjectClass().getBaseTable();
            List<String> featureNameList = peerModel.getFeatureList();
            List<Integer> featureWeight = peerModel.getFeatureWeight();
            int[] FEATURE_WEIGHT = new int[featureWeight.size()];
            int index = 0;
            for (Integer weight : featureWeight)
                FEATURE_WEIGHT[index++] = weight.intValue();
            for (FcOption fcOption : admpInput.getMultipleInput()) {
                Map<String, String[]> guidVsFeatureVal = new HashMap<>();
                if (!groupConstreamModel.getClusterIDMap().containsKey(fcOption.getLabel())) {
                    logger.log(Level.INFO, "Some new groups have been added after model creation :" + fcOption.getLabel());
                    continue;
                }
                DataSet dataSet = null;
                Connection connection = null;
                try {
                    SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTable));
                    selectQuery.addJoin(new Join(baseTable, "ADSMLinkedAttrMemberDetails", new String[] { "UNIQUE_ID" }, new String[] { "BACKLINK_OBJECT_ID" }, 2));
                    selectQuery.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "FRONTLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                    Criteria c = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), peerModel.getDomainName(), 0);
                    c = c.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), fcOption.getValue(), 0));
                    selectQuery.setCriteria(c);
                    selectQuery.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn(baseTable, "OBJECT_GUID"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
                    for (String feature : featureNameList) {
                        if (!feature.equalsIgnoreCase("GROUP_NAME"))
                            selectQuery.addSelectColumn(Column.getColumn(baseTable, feature));
                    }
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    dataSet = relationalAPI.executeQuery(selectQuery, connection);
                    while (dataSet.next()) {
                        // index is shared with the weight copy above, so it is reset for every
                        // result row.
                        index = 0;
                        String[] featureVal = new String[featureNameList.size()];
                        for (String feature : featureNameList) {
                            // GROUP_NAME is skipped here, unlike in training, so the values after
                            // it move one position left and the final slot stays null. All values,
                            // including the cluster-mapping column, are lowercased.
                            if (feature.equalsIgnoreCase("GROUP_NAME"))
                                continue;
                            if (dataSet.getAsString(feature) != null) {
                                featureVal[index++] = dataSet.getAsString(feature).toLowerCase();
                                continue;
                            }
                            featureVal[index++] = "EMPTY";
                        }
                        // Keyed by GUID, so a member returned by more than one row keeps only the
                        // values of the last row.
                        guidVsFeatureVal.put(dataSet.getAsString("OBJECT_GUID"), featureVal);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
                // The label must match a cluster key exactly; this was checked above before the
                // query ran.
                Long clusterId = ((List<Long>) groupConstreamModel.getClusterIDMap().get(fcOption.getLabel())).get(0);
                ClusterDroplet clusterDroplet = (ClusterDroplet) groupConstreamModel.getClusterData().get(clusterId);
                // Same lenient-then-strict threshold choice as getTopNClusters, but an exception
                // here is not caught locally and ends the whole loop.
                double threshold = groupConstreamModel.getSimilaritiesThreshold(clusterId, MLPeerConstants.LENIENT_THRESHOLD_FACTOR.intValue());
                if (threshold < 0.0D)
                    threshold = groupConstreamModel.getSimilaritiesThreshold(clusterId, MLPeerConstants.STRICT_THRESHOLD_SEVERITY_FACTOR.intValue());
                fillApproveActions(dataObject, ReqMonitorTaskId, fcOption, guidVsFeatureVal, clusterDroplet, FEATURE_WEIGHT, featureNameList, threshold, rb);
                fillRevokeActions(dataObject, ReqMonitorTaskId, fcOption, guidVsFeatureVal, clusterDroplet, FEATURE_WEIGHT, featureNameList, threshold, rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suggests revoking each member whose similarity is at or below the cluster threshold, with a
     * summary of features that rarely match the cluster. A member with no
     * ReqMonitorTaskResultDetails row for its GUID in dataObject gets no suggestion. A score
     * exactly equal to the threshold passes both this test and the approve test.
     */
    public static void fillRevokeActions(DataObject dataObject, Long reqMonitorTaskId, FcOption fcOption, Map<String, String[]> guidVsFeatureVal, ClusterDroplet clusterDroplet, int[] featureWeight, List<String> featureData, double threshold, AdventNetResourceBundle rb) throws DataAccessException {
        for (String guid : guidVsFeatureVal.keySet()) {
            String[] vals = guidVsFeatureVal.get(guid);
            double similarityScore = clusterDroplet.getSimilarity(vals, featureWeight);
            if (threshold < similarityScore)
                continue;
            JSONObject summaryText = getRecommendationSummary(similarityScore, clusterDroplet, featureData, vals, false, rb);
            Row taskResultRow = dataObject.getRow("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
            if (taskResultRow == null)
                continue;
            Long taskResultId = taskResultRow.getLong("UNIQUE_ID");
            JSONObject summaryData = new JSONObject();
            summaryData.put(fcOption.getLabel(), summaryText);
            Row row = new Row("ReqMonitorAccessSuggestion");
            row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            row.set("TASK_RESULT_DETAILS_ID", taskResultId);
            row.set("RECOMMENDED_ACTION", ACCConstants.REVOKED_STATUS);
            row.set("RECOMMENDED_SUMMARY", summaryData);
            dataObject.addRow(row);
        }
    }

    /**
     * Suggests approval for members scoring at or above the threshold. When any score stands out
     * as high-yield, only members with one of those exact scores qualify. For example, scores 0.6,
     * 0.6 and 0.9 give mean 0.7, standard deviation about 0.141 and cutoff about 0.728, so only
     * the 0.9 member qualifies. If every score is equal, no value is high-yield, so every member
     * at or above the threshold qualifies.
     */
    public static void fillApproveActions(DataObject dataObject, Long reqMonitorTaskId, FcOption fcOption, Map<String, String[]> guidVsFeatureVal, ClusterDroplet clusterDroplet, int[] featureWeight, List<String> featureData, double threshold, AdventNetResourceBundle rb) throws DataAccessException {
        List<Double> similarScores = (List<Double>) guidVsFeatureVal.values().stream().map(data -> Double.valueOf(clusterDroplet.getSimilarity(data, featureWeight))).collect(Collectors.toList());
        List<Double> highYieldVals = findHighYieldValues(similarScores, 0.2D);
        for (String guid : guidVsFeatureVal.keySet()) {
            String[] vals = guidVsFeatureVal.get(guid);
            double similarityScore = clusterDroplet.getSimilarity(vals, featureWeight);
            if ((!highYieldVals.isEmpty() && !highYieldVals.contains(Double.valueOf(similarityScore))) || threshold > similarityScore)
                continue;
            JSONObject summaryText = getRecommendationSummary(similarityScore, clusterDroplet, featureData, vals, true, rb);
            Row taskResultRow = dataObject.getRow("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
            if (taskResultRow == null)
                continue;
            Long taskResultId = taskResultRow.getLong("UNIQUE_ID");
            JSONObject summaryData = new JSONObject();
            summaryData.put(fcOption.getLabel(), summaryText);
            Row row = new Row("ReqMonitorAccessSuggestion");
            row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            row.set("TASK_RESULT_DETAILS_ID", taskResultId);
            row.set("RECOMMENDED_ACTION", ACCConstants.APPROVED_STATUS);
            row.set("RECOMMENDED_SUMMARY", summaryData.toString());
            dataObject.addRow(row);
        }
    }

    /**
     * Uses the population standard deviation, dividing by the count. The cutoff is strict, so
     * values equal to mean plus k times the deviation are excluded. An empty list gives mean 0 and
     * deviation 0 and returns an empty list.
     */
    public static List<Double> findHighYieldValues(List<Double> values, double k) {
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
        double stdDev = Math.sqrt(values.stream().mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2.0D)).average().orElse(0.0D));
        double threshold = mean + k * stdDev;
        return (List<Double>) values.stream().filter(value -> (value.doubleValue() > threshold)).collect(Collectors.toList());
    }

    /**
     * SIMILARITY_SCORE holds the score as a rounded percent, so 0.834 becomes 83. For each
     * position, getDFOne supplies the counts of values among the cluster's getN members, giving a
     * match percent; for example, 30 of 40 gives 75. Approve summaries keep features at or above
     * the approve threshold, and revoke summaries keep features at or below the revoke threshold.
     * A value the cluster never saw scores 0. Positions with no count map, or whose value is
     * "EMPTY" or "-", are skipped. featureData must align index by index with vals.
     */
    public static JSONObject getRecommendationSummary(double similarityScore, ClusterDroplet clusterDroplet, List<String> featureData, String[] vals, boolean isApproveSummary, AdventNetResourceBundle rb) {
        JSONObject summary = new JSONObject();
        summary.put("SIMILARITY_SCORE", Math.round(similarityScore * 100.0D));
        Map<Integer, Map<String, Double>> featureVsDataOccurrence = clusterDroplet.getDFOne();
        for (int index = 0; index < vals.length; index++) {
            Map<String, Double> featureValVsOccurrence = featureVsDataOccurrence.get(Integer.valueOf(index));
            if (featureValVsOccurrence == null || vals[index].equalsIgnoreCase("EMPTY") || vals[index].equalsIgnoreCase("-"))
                continue;
            double similarPercent = 0.0D;
            if (featureValVsOccurrence.containsKey(vals[index]))
                similarPercent = ((Double)featureValVsOccurrence.get(vals[index])).doubleValue() / clusterDroplet.getN() * 100.0D;
            if ((isApproveSummary && similarPercent >= MLPeerConstants.APPROVE_SIMILAR_THRESHOLD) || (!isApproveSummary && similarPercent <= MLPeerConstants.REVOKE_SIMILAR_THRESHOLD))
                summary.put(featureData.get(index), Math.round(similarPercent));
        }
        return summary;
    }

    public void initializeMLPeerInfoCache(String modelName) {
        try {
            // parseBoolean accepts only "true", ignoring case; any other value, including null,
            // disables training, so a missing model stays missing.
            Boolean isMLSuggestionEnabled = Boolean.valueOf(Boolean.parseBoolean(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED")));
            if (isMLSuggestionEnabled.booleanValue()) {
                this.executor.execute(new MLThread(modelName));
            } else {
                logger.log(Level.FINE, "ML Suggestion has been disabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each summary entry into a localized sentence. SIMILARITY_SCORE, MANAGER_DN and
     * OU_DN_NAME use dedicated wording or the label "OU"; every other key is inserted by its raw
     * feature name. Output order follows the JSONObject's key iteration.
     */
    public static JSONArray getSuggestionSummaryKeys(JSONObject summaryVal, AdventNetResourceBundle rb) {
        JSONArray summaryKeys = new JSONArray();
        for (String key : summaryVal.keySet()) {
            if (key.equalsIgnoreCase("SIMILARITY_SCORE")) {
                summaryKeys.put(MessageFormat.format(rb.getString("admp.ml.peer.group.recommendation.approve.similarity"), new Object[] { summaryVal.get(key).toString() }));
                continue;
            }
            if (key.equalsIgnoreCase("MANAGER_DN")) {
                summaryKeys.put(MessageFormat.format(rb.getString("admp.ml.peer.group.recommendation.manager_attribute_similarlity"), new Object[] { summaryVal.get(key).toString() }));
                continue;
            }
            if (key.equalsIgnoreCase("OU_DN_NAME")) {
                summaryKeys.put(MessageFormat.format(rb.getString("admp.ml.peer.group.recommendation.other_attribute_similarlity"), new Object[] { summaryVal.get(key).toString(), "OU" }));
                continue;
            }
            summaryKeys.put(MessageFormat.format(rb.getString("admp.ml.peer.group.recommendation.other_attribute_similarlity"), new Object[] { summaryVal.get(key).toString(), key }));
        }
        return summaryKeys;
    }

    public static List<Long> getFeatureFieldIds(String domainName, Long loginId) {
        List<Long> fieldIds = new ArrayList<>();
        // Both conditions must hold: the parameter enables ML tasks, and suggestion notifications
        // are shown for this login; otherwise an empty list is returned without touching the
        // cache.
        Boolean isMLPeerTaskEnabled = Boolean.valueOf(Boolean.parseBoolean(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED")) && ADMPNotificationHandler.showSuggestionNotification(loginId));
        if (!isMLPeerTaskEnabled.booleanValue())
            return fieldIds;
        PeerModel peerModel = PeerInfoCache.getInstance().getPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION", domainName);
        if (peerModel == null) {
            logger.log(Level.INFO, "No Peer Model available for Group Membership");
            getInstance().initializeMLPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION");
            return fieldIds;
        }
        List<String> featureList = peerModel.getFeatureList();
        for (String featureName : featureList) {
            if (!MLPeerConstants.ALL_FEATURE_LIST.contains(featureName))
                continue;
            // ALL_FEATURE_LIST and USER_CREATION_FIELD_IDS_FOR_FEATURE are read as parallel lists,
            // so a feature's position in the first picks its field id in the second. The output
            // follows the model's feature order, and features not in ALL_FEATURE_LIST are skipped.
            int index = MLPeerConstants.ALL_FEATURE_LIST.indexOf(featureName);
            fieldIds.add(MLPeerConstants.USER_CREATION_FIELD_IDS_FOR_FEATURE.get(index));
        }
        return fieldIds;
    }

    /**
     * Loads every ADSMPeerModels row with the given model name and builds a PeerModel for each
     * configured domain. Only models that pass canTrainModel and train successfully are cached,
     * keyed by model name and domain. An exception anywhere ends the run for all remaining rows
     * and domains.
     */
    private static class MLThread implements Runnable {
        private final String modelName;

        public MLThread(String modelName) {
            this.modelName = modelName;
        }

        public void run() {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMPeerModels"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMPeerModels", "MODEL_NAME"), this.modelName, 0));
                selectQuery.addSelectColumn(Column.getColumn("ADSMPeerModels", "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator<Row> iterator = dataObject.getRows("ADSMPeerModels");
                // The domain list is read once per run, so domains configured while training is in
                // progress are not covered until the next run.
                ArrayList<String> configuredDomains = DomainInfoCache.getInstance().getconfiguredDomainList();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    for (String domain : configuredDomains) {
                        PeerModel peerModel = new PeerModel(row, domain);
                        // The && short-circuits, so trainModel runs only when canTrainModel
                        // returns true, and a failed training leaves any earlier cached model for
                        // that domain in place.
                        if (peerModel.canTrainModel() && peerModel.trainModel())
                            PeerInfoCache.getInstance().setModelIdVsPeerModel(peerModel.getModelName(), domain, peerModel);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
