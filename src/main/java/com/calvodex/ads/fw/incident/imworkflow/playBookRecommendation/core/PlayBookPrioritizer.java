/*
 * Ranks playbook IDs for an incident log and keeps a short history of recently executed playbooks.
 * Construction, and any later re-initialization, loads the classifier lists and executed IDs from
 * playBookData, then builds one history score map and three static score maps from the
 * recommendation engine. Each score map is a TreeMap whose comparator reads scores from a separate
 * backing HashMap, so iterating it yields IDs from highest score down. A recommendation takes up
 * to two IDs from history, then up to three from the first non-empty static tier, filtered by user
 * access and log type. playBookIDSet carries IDs already picked between those two steps within one
 * call.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.constants.PlayBookConstants;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.PlayBookUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class PlayBookPrioritizer implements PlayBookConstants {

    /**
     * Used both as the initial capacity and as the cap of the executed queue.
     */
    private static final Integer MAX_PLAYBOOK_QUEUE_SIZE = 10;
    private static final Logger LOGGER = Logger.getLogger(PlayBookPrioritizer.class.getName());
    /**
     * Overwritten by the constructor after initialization; when false, the access filters let
     * every playbook through.
     */
    private Boolean needToDelegate = true;
    /**
     * Pairs of (execution time in milliseconds, playbook ID), newest first.
     */
    private SizeLimitedPriorityQueue executedPlayBookQueue;
    private Queue<Long> executionIDQueue;
    private List<String> criteriaClassifierList;
    private List<String> reportClassifierList;
    private List<String> criteriaFieldsList;
    private Long criteriaLastUpdatedTime;
    private List<String> reportUniqueKeysList;
    /**
     * Shares its backing map with playBookHistoryScoreMap, so addAndUpdatePlayBookHistory can bump
     * a score and re-sort that key.
     */
    private PlayBookHistoryHashMapValueComparator<Long, Long> playBookHistoryComparator;

    /**
     * Keys are playbook IDs, but once rebuilt each map is ordered by score, highest first, through
     * a value comparator rather than by ID.
     */
    private TreeMap<Long, Integer> playBookHistoryScoreMap = new TreeMap<>();
    private TreeMap<Long, Integer> reportScoreMap = new TreeMap<>();
    private TreeMap<Long, Integer> criteriaScoreMap = new TreeMap<>();
    private TreeMap<Long, Integer> fieldScoreMap = new TreeMap<>();

    /**
     * IDs already chosen during the current recommendation, so later tiers skip them; cleared at
     * the end of getRecommendedPlayBooksFromStaticData.
     */
    private HashSet<Long> playBookIDSet = new HashSet<>();

    /**
     * Orders executions newest first and breaks time ties by ascending playbook ID, so two
     * distinct pairs with the same time never compare equal.
     */
    private class PriorityQueueComparator<K1, K2> implements Comparator<Pair<Long, Long>> {

        PriorityQueue<Pair<Long, Long>> executedPlayBookQueue;

        public PriorityQueueComparator() {
        }

        public PriorityQueueComparator(PriorityQueue<Pair<Long, Long>> executedPlayBookQueue) {
            this.executedPlayBookQueue = executedPlayBookQueue;
        }

        private Long getExecutedTime(Pair<Long, Long> executedPlayBookPair) {
            return executedPlayBookPair.getLeft();
        }

        private Long getExecutedPlayBookID(Pair<Long, Long> executedPlayBookPair) {
            return executedPlayBookPair.getRight();
        }

        @Override
        public int compare(Pair<Long, Long> executedPlayBook1, Pair<Long, Long> executedPlayBook2) {
            Long executedTime1 = getExecutedTime(executedPlayBook1);
            Long executedTime2 = getExecutedTime(executedPlayBook2);
            // Arguments are swapped to sort descending: for times 200 and 100, Long.compare(100,
            // 200) is negative, so the pair at 200 comes first.
            int valueComparison = Long.compare(executedTime2, executedTime1);
            if (valueComparison == 0) {
                return getExecutedPlayBookID(executedPlayBook1).compareTo(getExecutedPlayBookID(executedPlayBook2));
            }
            return valueComparison;
        }
    }

    /**
     * Holds at most maxSize executions. The head is the newest entry, so add removes the pair
     * that sorts last, the oldest one, and keeps the newer ones.
     */
    private class SizeLimitedPriorityQueue extends PriorityQueue<Pair<Long, Long>> {
        int maxSize;

        public SizeLimitedPriorityQueue(int initialCapacity, Comparator<Pair<Long, Long>> comparator) {
            super(initialCapacity, comparator);
            this.maxSize = initialCapacity;
        }

        @Override
        public boolean add(Pair<Long, Long> pair) {
            Boolean returnValue = super.add(pair);
            // Adding first and then removing lets the queue briefly hold maxSize+1 elements. The
            // PriorityQueue capacity only sets the initial size and does not cap it.
            if (super.size() > maxSize) {
                // The max under this comparator is the oldest pair, or among equal times the
                // larger ID. With ten pairs at times 1 to 10, adding one at time 11 drops the pair
                // at time 1.
                super.remove(stream().max(comparator()).get());
            }
            return returnValue;
        }

        /**
         * Stamps the ID with the current time. IDs loaded together in the same millisecond tie on
         * time, so past ten the largest IDs are dropped.
         */
        public boolean add(Long playBookID) {
            Long currentTime = System.currentTimeMillis();
            return add(Pair.of(currentTime, playBookID));
        }
    }

    /**
     * Sorts IDs by their score in map, highest first, then by ascending ID. Every key compared
     * must be present in map, since both looked-up values are unboxed.
     */
    private class HashMapValueComparator<K1, K2> implements Comparator<Long> {

        HashMap<Long, Integer> map;

        public HashMapValueComparator() {
        }

        public HashMapValueComparator(HashMap<Long, Integer> map) {
            this.map = map;
        }

        @Override
        public int compare(Long key1, Long key2) {
            Integer value1 = map.get(key1);
            Integer value2 = map.get(key2);
            // Reversed for descending order: scores 5 and 3 give Integer.compare(3, 5) = -1, so
            // the ID scored 5 sorts first.
            int valueComparison = Integer.compare(value2, value1);
            if (valueComparison == 0) {
                // The ID tie-break stops the TreeMap from treating two playbooks with equal scores
                // as the same key and dropping one.
                return key1.compareTo(key2);
            }
            return valueComparison;
        }
    }

    /**
     * Raw types let it reuse the Long/Integer map of its parent; the map stays shared with the
     * TreeMap built over it.
     */
    private class PlayBookHistoryHashMapValueComparator<K1, K2> extends HashMapValueComparator {

        public PlayBookHistoryHashMapValueComparator(HashMap map) {
            super(map);
        }

        /**
         * Bumps the score in the comparator's backing map. It must run before the key is
         * re-inserted into the TreeMap so it is compared using its new score.
         */
        public void updatePlayBookHistoryComparatorMap(Long templateID) {
            // Adds EXECUTED_HISTORY_SCORE to the ID's entry, creating it if absent.
            addPlayBookHistoryScore(templateID, this.map);
        }
    }

    /**
     * Initialization runs before needToDelegate is assigned; none of the initialization steps read
     * that flag.
     */
    public PlayBookPrioritizer(HashMap<String, Object> playBookData, PlaybookRecommendationEngine playbookRecommendationEngine, Boolean needToDelegate) {
        initializePlayBookPrioritizer(playBookData, playbookRecommendationEngine);
        this.needToDelegate = needToDelegate;
    }

    private TreeMap<Long, Integer> getPlayBookHistoryScoreMap() {
        return playBookHistoryScoreMap;
    }

    private TreeMap<Long, Integer> getReportScoreMap() {
        return reportScoreMap;
    }

    private TreeMap<Long, Integer> getCriteriaScoreMap() {
        return criteriaScoreMap;
    }

    private TreeMap<Long, Integer> getFieldScoreMap() {
        return fieldScoreMap;
    }

    public Queue<Pair<Long, Long>> getExecutedPlayBookQueue() {
        return executedPlayBookQueue;
    }

    public Queue<Long> getExecutionIDQueue() {
        return this.executionIDQueue;
    }

    private void setLogRelatedData(HashMap<String, Object> playBookData) {
        // An absent LAST_MODIFIED_TIME leaves the time null, which turns off the report, criteria
        // and field tiers in recommendations.
        setCriteriaLastUpdatedTime((Long) playBookData.getOrDefault("LAST_MODIFIED_TIME", null));
    }

    private void setCriteriaLastUpdatedTime(Long criteriaLastUpdatedTime) {
        this.criteriaLastUpdatedTime = criteriaLastUpdatedTime;
    }

    private void setPlayBookData(HashMap<String, Object> playBookData) {
        // A fresh queue on every call, so re-initialization replaces history added through
        // addAndUpdatePlayBookHistory with the IDs in playBookData.
        executedPlayBookQueue = new SizeLimitedPriorityQueue(MAX_PLAYBOOK_QUEUE_SIZE, new PriorityQueueComparator<>());
        // IDs arrive as strings; Long.parseLong throws NumberFormatException on any non-numeric
        // entry.
        PlayBookUtil.getOrDefault(playBookData, "EXECUTED_PLAYBOOK_IDS").stream().map(Long::parseLong).collect(Collectors.toList()).forEach(executedPlayBookID -> executedPlayBookQueue.add(executedPlayBookID));

        criteriaClassifierList = PlayBookUtil.getOrDefault(playBookData, "CRITERIA_CLASSIFIER_LIST");
        reportClassifierList = PlayBookUtil.getOrDefault(playBookData, "REPORT_CLASSIFIER_LIST");
        criteriaFieldsList = PlayBookUtil.getOrDefault(playBookData, "CRITERIA_FIELDS");
        reportUniqueKeysList = PlayBookUtil.getOrDefault(playBookData, "REPORT_UNIQUE_KEY_LIST");
        criteriaLastUpdatedTime = (Long) playBookData.getOrDefault("LAST_MODIFIED_TIME", null);
        LOGGER.log(Level.INFO, "updated playBookData");
    }

    /**
     * History comes before profile scores; both depend on setPlayBookData having filled the queue
     * and the classifier lists.
     */
    private void setScoreMapData(PlaybookRecommendationEngine playbookRecommendationEngine) {
        updateLogRelatedScoreMap();
        updateProfileRelatedScoreMap(playbookRecommendationEngine);
    }

    /**
     * updates score after history is changed
     */
    private void updateLogRelatedScoreMap() {
        setPlayBookHistoryScoreMap();
    }

    /**
     * updates score after static data is changed
     */
    public void updateProfileRelatedScoreMap(PlaybookRecommendationEngine playbookRecommendationEngine) {
        setReportScoreMap(playbookRecommendationEngine);
        setCriteriaScoreMap(playbookRecommendationEngine);
        setFieldScoreMap(playbookRecommendationEngine);
        LOGGER.log(Level.INFO, "updated profile related score map");
    }

    private void setPlayBookHistoryScoreMap() {
        HashMap<Long, Integer> scoreMap = new HashMap<>();
        // Each queue entry adds EXECUTED_HISTORY_SCORE once, so a playbook appearing three times
        // among the last ten executions gets three times that constant.
        executedPlayBookQueue.forEach(playBookID -> addPlayBookHistoryScore(playBookID.getRight(), scoreMap));
        // scoreMap becomes the comparator's backing map, so the TreeMap orders by execution count
        // and then by lowest ID.
        playBookHistoryComparator = new PlayBookHistoryHashMapValueComparator<>(scoreMap);
        playBookHistoryScoreMap = new TreeMap<>(playBookHistoryComparator);
        playBookHistoryScoreMap.putAll(scoreMap);
        LOGGER.log(Level.INFO, "updated playbook history score map");
    }

    private void addPlayBookHistoryScore(Long playBookID, Map<Long, Integer> scoreMap) {
        addScoreToMap(scoreMap, playBookID, PlayBookConstants.ScoreConstants.EXECUTED_HISTORY_SCORE);
    }

    private static void addScoreToMap(Map<Long, Integer> scoreMap, Long playBookID, Integer score) {
        // Sums with any existing score; a new ID starts at the given score.
        scoreMap.merge(playBookID, score, Integer::sum);
    }

    private TreeMap<Long, Integer> addToSortedMap(HashMap<Long, Integer> unSortedScoreMap) {
        // The comparator keeps a reference to unSortedScoreMap, which every later lookup, insert
        // or remove on the returned map consults.
        TreeMap<Long, Integer> sortedScoreMap = new TreeMap<>(new HashMapValueComparator(unSortedScoreMap));
        sortedScoreMap.putAll(unSortedScoreMap);
        return sortedScoreMap;
    }

    /**
     * Totals each template's score across the listed classifiers. If classifier A gives template 7
     * a score of 4 and B gives it 2, template 7 scores 6. Classifiers missing from playBookData
     * add nothing, and a classifier listed twice counts twice.
     */
    private TreeMap<Long, Integer> mergeScore(List<String> classifierList, HashMap<String, HashMap<Long, Integer>> playBookData) {
        HashMap<Long, Integer> scoreMap = new HashMap<>();
        classifierList.forEach(classifier -> {
            playBookData.getOrDefault(classifier, new HashMap<>()).forEach((templateID, score) -> {
                addScoreToMap(scoreMap, templateID, score);
            });
        });
        return addToSortedMap(scoreMap);
    }

    //updates only score not history_queue
    private void setReportScoreMap(PlaybookRecommendationEngine playbookRecommendationEngine) {
        // Report and criteria maps read the same engine map and differ only in which classifier
        // list selects the entries.
        reportScoreMap = mergeScore(reportClassifierList, playbookRecommendationEngine.getClassifierVsPlayBookScoreMap());
    }

    private void setCriteriaScoreMap(PlaybookRecommendationEngine playbookRecommendationEngine) {
        criteriaScoreMap = mergeScore(criteriaClassifierList, playbookRecommendationEngine.getClassifierVsPlayBookScoreMap());
    }

    private void setFieldScoreMap(PlaybookRecommendationEngine playbookRecommendationEngine) {
        // Field scores come from the engine's separate fields map, selected by the criteria fields
        // list.
        fieldScoreMap = mergeScore(criteriaFieldsList, playbookRecommendationEngine.getFieldsVsPlayBookScoreMap());
    }

    /**
     * May evict the oldest execution from the queue. Scores only grow here; an evicted entry keeps
     * its score until the history map is rebuilt on re-initialization.
     */
    public List<Long> addAndUpdatePlayBookHistory(Long playBookID) {
        executedPlayBookQueue.add(playBookID);
        // The order matters: the key is removed from the TreeMap while the backing map still holds
        // its old score, then the backing map is updated and the key re-inserted, so it lands at
        // its new position.
        if (playBookHistoryComparator.map.containsKey(playBookID)) {
            playBookHistoryScoreMap.remove(playBookID);
        }
        playBookHistoryComparator.updatePlayBookHistoryComparatorMap(playBookID);
        // The value comes from the backing map, which now holds the bumped score.
        playBookHistoryScoreMap.put(playBookID, (Integer) playBookHistoryComparator.map.get(playBookID));
        // IDs follow the PriorityQueue's internal iteration order, which is not sorted by time.
        return executedPlayBookQueue.stream().map(playBookPair -> playBookPair.getRight()).collect(Collectors.toList());
    }

    /**
     * Affects only the three static maps; the history map and per-call CRN maps are not touched,
     * and the backing HashMaps keep the ID.
     */
    public void removePlayBook(Long playBookID) {
        reportScoreMap.remove(playBookID);
        criteriaScoreMap.remove(playBookID);
        fieldScoreMap.remove(playBookID);
    }

    public JSONObject getRecommendedPlayBooks(String commonReportName, Long logGeneratedTime,
                                              String hostType, Locale locale, HashMap<String, HashMap<Long, Integer>> crnScoreMapData, HashMap<Long, List<Long>> playBookVsLogType) {
        // The RECOMMENDED_PLAYBOOK_SET entry is not used here; only the two ordered lists reach
        // the JSON builder.
        HashMap<String, Collection<Long>> recommendedPlayBookMap = getRecommendedPlayBookMap(commonReportName, logGeneratedTime, hostType, crnScoreMapData, playBookVsLogType);

        if (Objects.isNull(recommendedPlayBookMap)) {
            return new JSONObject();
        }

        List<Long> executedPlayBooks = (List<Long>) recommendedPlayBookMap.get("EXECUTED_PLAYBOOK_IDS");
        List<Long> recommendedPlayBooksFromStaticData = (List<Long>) recommendedPlayBookMap.get("RECOMMENDED_PLAYBOOKS_FROM_STATIC_DATA");

        return PlayBookUtil.buildRecommendedPlayBooksJson(executedPlayBooks, recommendedPlayBooksFromStaticData, locale);
    }

    public HashMap<String, Collection<Long>> getRecommendedPlayBookMap(String commonReportName, Long logGeneratedTime,
                                                                       String logType, HashMap<String, HashMap<Long, Integer>> crnScoreMapData, HashMap<Long, List<Long>> playBookVsLogType) {
        // Converts the log type name to its numeric ID via PlayBookUtil before delegating.
        return getRecommendedPlayBookMap(commonReportName, logGeneratedTime, PlayBookUtil.getLogTypeID(logType), crnScoreMapData, playBookVsLogType);
    }

    public HashMap<String, Collection<Long>> getRecommendedPlayBookMap(String commonReportName, Long logGeneratedTime,
                                                                       Long logTypeID, HashMap<String, HashMap<Long, Integer>> crnScoreMapData, HashMap<Long, List<Long>> playBookVsLogType) {
        Boolean isLogGeneratedAfterCriteriaUpdate = false;
        List<Long> accessiblePlayBookIDs = new ArrayList<>();

        // Strictly later only: a log stamped at exactly the criteria update time counts as before
        // it.
        if (Objects.nonNull(criteriaLastUpdatedTime) && Objects.nonNull(logGeneratedTime) && (logGeneratedTime > criteriaLastUpdatedTime)) {
            isLogGeneratedAfterCriteriaUpdate = true;
        }

        // Without delegation the list stays empty, and the filters skip the access check entirely.
        if (needToDelegate) {
            accessiblePlayBookIDs = PlayBookUtil.getPlayBookListForTheUser(UserHandler.getUserId());
        }

        // History must be read first: it adds its picks to playBookIDSet, so the static tiers skip
        // those IDs.
        List<Long> executedPlayBooks = getExecutedPlayBooks(accessiblePlayBookIDs, playBookVsLogType, logTypeID);
        List<Long> recommendedPlayBooksFromStaticData = getRecommendedPlayBooksFromStaticData(commonReportName, logTypeID, isLogGeneratedAfterCriteriaUpdate, accessiblePlayBookIDs, crnScoreMapData, playBookVsLogType);
        // Static picks already exclude the history picks, so the set holds at most five IDs.
        HashSet<Long> recommendedPlayBooks = new HashSet<>(executedPlayBooks);
        recommendedPlayBooks.addAll(recommendedPlayBooksFromStaticData);

        HashMap<String, Collection<Long>> playBookMap = new HashMap<>();
        playBookMap.put("EXECUTED_PLAYBOOK_IDS", executedPlayBooks);
        playBookMap.put("RECOMMENDED_PLAYBOOKS_FROM_STATIC_DATA", recommendedPlayBooksFromStaticData);
        playBookMap.put("RECOMMENDED_PLAYBOOK_SET", recommendedPlayBooks);
        return playBookMap;
    }

    private LinkedList<Long> getRecommendedPlayBooksFromStaticData(String commonReportName, Long logTypeID, Boolean isLogGeneratedAfterCriteriaUpdate,
                                                                   List<Long> accessiblePlayBookIDs, HashMap<String, HashMap<Long, Integer>> crnScoreMapData, HashMap<Long, List<Long>> playBookVsLogType) {
        LinkedList<Long> reportMatchingPlayBooks;
        LinkedList<Long> crnMatchingPlayBooks;
        LinkedList<Long> criteriaMatchingPlayBooks;
        LinkedList<Long> criteriaFieldMatchingPlayBooks;
        // Takes the first non-empty tier in this order: report (only if the log is newer than the
        // criteria), common report name (always tried), criteria and criteria fields (both only if
        // newer). A log older than the criteria update can get only CRN matches or an empty list.
        // Empty tiers add nothing to playBookIDSet.
        LinkedList<Long> matchingPlayBooks = BooleanUtils.isTrue(isLogGeneratedAfterCriteriaUpdate) &&
                (reportMatchingPlayBooks = getReportMatchingPlayBooks(logTypeID, accessiblePlayBookIDs, playBookVsLogType)) != null && !reportMatchingPlayBooks.isEmpty() ?
                reportMatchingPlayBooks : (crnMatchingPlayBooks = getCRNPlayBooks(commonReportName, logTypeID, accessiblePlayBookIDs, crnScoreMapData, playBookVsLogType)) != null && !crnMatchingPlayBooks.isEmpty() ?
                crnMatchingPlayBooks : BooleanUtils.isTrue(isLogGeneratedAfterCriteriaUpdate) && (criteriaMatchingPlayBooks = getCriteriaMatchingPlayBooks(logTypeID, accessiblePlayBookIDs, playBookVsLogType)) != null && !criteriaMatchingPlayBooks.isEmpty() ?
                criteriaMatchingPlayBooks : BooleanUtils.isTrue(isLogGeneratedAfterCriteriaUpdate) && (criteriaFieldMatchingPlayBooks = getCriteriaFieldsMatchingPlayBooks(logTypeID, accessiblePlayBookIDs, playBookVsLogType)) != null && !criteriaFieldMatchingPlayBooks.isEmpty() ?
                criteriaFieldMatchingPlayBooks : new LinkedList<>();
        // Clears the picks so the next recommendation starts without exclusions.
        playBookIDSet.clear();
        return matchingPlayBooks;
    }

    private LinkedList<Long> getMatchingPlayBooks(TreeMap<Long, Integer> scoreMap, Long logTypeID,
                                                  List<Long> accessiblePlayBookIDs, HashMap<Long, List<Long>> playBookVsLogType) {
        // The access filter applies only when needToDelegate is true. An empty accessible list
        // then matches no playbook.
        Iterator<Long> scoreMapIterator = scoreMap.keySet().stream().filter(playBookID -> !needToDelegate || accessiblePlayBookIDs.contains(playBookID)).iterator();
        LinkedList<Long> matchingPlayBookIDs = new LinkedList<>();
        // Stops at three matches. Every ID reached must have an entry in playBookVsLogType, and an
        // empty log-type list means the playbook fits every log type.
        while (matchingPlayBookIDs.size() < 3 && scoreMapIterator.hasNext()) {
            Long currentPlayBookID = scoreMapIterator.next();
            if (!playBookIDSet.contains(currentPlayBookID) && (playBookVsLogType.get(currentPlayBookID).size() == 0 || playBookVsLogType.get(currentPlayBookID).contains(logTypeID))) {
                matchingPlayBookIDs.add(currentPlayBookID);
            }
        }
        // Records the picks so a later tier in the same call does not repeat them.
        playBookIDSet.addAll(matchingPlayBookIDs);
        return matchingPlayBookIDs;
    }

    private LinkedList<Long> getReportMatchingPlayBooks(Long logTypeID,
                                                        List<Long> accessiblePlayBookIDs, HashMap<Long, List<Long>> playBookVsLogType) {
        return getMatchingPlayBooks(reportScoreMap, logTypeID, accessiblePlayBookIDs, playBookVsLogType);
    }

    private LinkedList<Long> getCRNPlayBooks(String commonReportName, Long logTypeID,
                                             List<Long> accessiblePlayBookIDs, HashMap<String, HashMap<Long, Integer>> crnScoreMapData, HashMap<Long, List<Long>> playBookVsLogType) {
        // An unknown report name gives an empty map and so no matches.
        HashMap<Long, Integer> crnScoreMap = crnScoreMapData.get(commonReportName) != null ? crnScoreMapData.get(commonReportName) : new HashMap<>();
        // Sorted by score on each call, since CRN scores are passed in, not held.
        TreeMap<Long, Integer> crnSortedScoreMap = new TreeMap<>(new HashMapValueComparator(crnScoreMap));
        crnSortedScoreMap.putAll(crnScoreMap);
        return getMatchingPlayBooks(crnSortedScoreMap, logTypeID, accessiblePlayBookIDs, playBookVsLogType);
    }

    private LinkedList<Long> getCriteriaMatchingPlayBooks(Long logTypeID,
                                                          List<Long> accessiblePlayBookIDs, HashMap<Long, List<Long>> playBookVsLogType) {
        return getMatchingPlayBooks(criteriaScoreMap, logTypeID, accessiblePlayBookIDs, playBookVsLogType);
    }

    private LinkedList<Long> getCriteriaFieldsMatchingPlayBooks(Long logTypeID,
                                                                List<Long> accessiblePlayBookIDs, HashMap<Long, List<Long>> playBookVsLogType) {
        return getMatchingPlayBooks(fieldScoreMap, logTypeID, accessiblePlayBookIDs, playBookVsLogType);
    }

    private List<Long> getExecutedPlayBooks(List<Long> accessiblePlayBookIDs, HashMap<Long, List<Long>> playBookVsLogType, Long logTypeID) {
        // Same access and log-type rules as the static tiers, without the playBookIDSet check,
        // because this step runs first.
        Iterator<Long> playBookHistoryTemplateIDIterator = playBookHistoryScoreMap.keySet().stream().
                filter(currentPlayBookID -> (!needToDelegate || accessiblePlayBookIDs.contains(currentPlayBookID)) &&
                        (playBookVsLogType.get(currentPlayBookID).size() == 0 || playBookVsLogType.get(currentPlayBookID).contains(logTypeID))).iterator();
        List<Long> executedPlayBookIDs = new ArrayList<>();
        // Takes at most two, most executed first.
        for (int i = 0; i < 2 && playBookHistoryTemplateIDIterator.hasNext(); i++) {
            executedPlayBookIDs.add(playBookHistoryTemplateIDIterator.next());
        }

        playBookIDSet.addAll(executedPlayBookIDs);
        return executedPlayBookIDs;
    }

    public void checkAndUpdatePlayBookPrioritizer(HashMap<String, Object> playBookData, PlaybookRecommendationEngine playbookRecommendationEngine) {
        // Rebuilds everything, history queue included, only when checkCriteria reports a large
        // enough change in the criteria classifiers.
        if (checkCriteria((List<String>) playBookData.get("CRITERIA_CLASSIFIER_LIST"))) {
            updatePlayBookDataAndScoreMap(playBookData, playbookRecommendationEngine);
        }
    }

    private void initializePlayBookPrioritizer(HashMap<String, Object> playBookData, PlaybookRecommendationEngine playbookRecommendationEngine) {
        setPlayBookData(playBookData);
        setLogRelatedData(playBookData);
        setScoreMapData(playbookRecommendationEngine);
    }

    private void updatePlayBookDataAndScoreMap(HashMap<String, Object> playBookData, PlaybookRecommendationEngine playbookRecommendationEngine) {
        initializePlayBookPrioritizer(playBookData, playbookRecommendationEngine);
    }

    /**
     * Measures how far the updated classifier list has drifted from the current one.
     */
    public Boolean checkCriteria(List<String> updatedClassifierList) {
        List<String> intersectionList = (List<String>) CollectionUtils.intersection(updatedClassifierList, criteriaClassifierList);
        List<String> newClassiferList = (List<String>) CollectionUtils.subtract(updatedClassifierList, criteriaClassifierList);
        Integer newClassifierListSize = newClassiferList.size();
        Integer interSectionListSize = intersectionList.size();

        // Shrinkage relative to the overlap, with integer division. With ten current classifiers
        // and eight kept, |8 - 10| * 100 / 8 = 25; with seven kept, 300 / 7 = 42. No overlap
        // counts as 100.
        Integer sizeDifferentPercentage = interSectionListSize == 0 ? 100 : (Math.abs(interSectionListSize - criteriaClassifierList.size()) * 100) / interSectionListSize;

        // False only when no new classifier appears and the loss is within 30 percent, so 25 skips
        // the update and 42 triggers it.
        if (newClassifierListSize.equals(0) && sizeDifferentPercentage <= 30) {
            return false;
        }
        return true;
    }
}
