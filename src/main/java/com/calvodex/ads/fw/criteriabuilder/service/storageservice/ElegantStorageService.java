/*
 * Stores, loads and applies criteria, each made of a pattern expression over numbered conditions,
 * an ADSCriteria header row, and one ADSCriteriaRows row per condition. Saving checks the pattern
 * against the submitted conditions, turns field and operator names into ids through an
 * ElegantProfileFormatter, and writes header and rows inside one transaction. Reading rebuilds
 * rows from a joined query, drops rows that no longer validate against the current profile, and
 * trims the pattern to match, marking the criteria invalid. Batch reads go in chunks, reuse
 * formatters per profile, fall back per id to the single read, and use a shared cache only when no
 * profile criteria or properties are given; save and delete evict those cache entries. Apply
 * methods turn a stored id or unsaved JSON into ADSCriteria rows plus a hash string, running any
 * PreProcessHook classes.
 */
package com.calvodex.ads.fw.criteriabuilder.service.storageservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.transactionManager.ADSDBTransactionManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaType;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.ElegantCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.ElegantProfileFormatter;
import com.calvodex.ads.fw.criteriabuilder.modal.ResultModel;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.pre.PreProcessHook;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.ElegantComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.CriteriaProcessorServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.util.ElegantPatternHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElegantStorageService extends CriteriaStorageService {

    private final static Logger LOGGER = Logger.getLogger(ElegantStorageService.class.getName());

    /**
     * Cap on the number of conditions when the properties carry no totalCriteriaLength value.
     */
    private static final int DEFAULT_TOTAL_CRITERIA_LENGTH = 100;
    /**
     * Sentinel for maxLevel meaning no nesting limit: when the property is absent or equals this
     * value, both validating paths skip the level check.
     */
    private static final int DEFAULT_MAX_LEVEL = -1;
    /**
     * Cache keys are this prefix followed by the criteria id, so reads, save and delete all
     * address the same entry; for example id 42 maps to the prefix plus "42".
     */
    private static final String SAVED_CRITERIA_CACHE_KEY_PREFIX = "criteriabuilder_savedcriteria#";

    // Number of criteria ids read per IN-clause query
    private static final int IN_CLAUSE_BATCH_SIZE = 25;

    public ElegantStorageService(CriteriaFieldService criteriaFieldService, CriteriaComponentService criteriaComponentService, CriteriaProfileService criteriaProfileService) {
        super(null, criteriaComponentService, criteriaProfileService);
    }

    /**
     * Returns false without touching storage for null or empty input. Otherwise it deletes the
     * matching ADSCriteria rows in one call and returns true, whether or not any row existed for
     * those ids.
     */
    @Override
    public Boolean deleteCriteria(List<Long> criteriaIds) throws Exception {
        if (criteriaIds == null || criteriaIds.isEmpty()) {
            return false;
        }
        Criteria crit = new Criteria((new Column("ADSCriteria", "CRITERIA_ID")), criteriaIds.toArray(), 8);
        CommonUtil.getPersistence().delete(crit);
        String[] criteriaCacheKeys = new String[criteriaIds.size()];
        for (int i = 0; i < criteriaIds.size(); i++) {
            criteriaCacheKeys[i] = constructSavedCriteriaCacheKey(criteriaIds.get(i));
        }
        // Eviction runs after the delete and its failure is only logged, so a cache error never
        // turns a completed delete into a failure.
        try {
            CacheHandler.removeCache(criteriaCacheKeys, false, false, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Saved-criteria cache eviction failed on delete: " + e.getMessage());
        }
        return true;
    }

    /**
     * Validation happens before any database work, so a rejected pattern leaves storage untouched.
     * An update replaces every condition row of the existing criteria; a create generates a new
     * CRITERIA_ID. The returned id is the one from the request on update and the generated one on
     * create.
     */
    @Override
    public Long saveCriteria(JSONObject criteriaObject, JSONObject fieldMap, JSONObject operators, JSONObject jsonProperties, boolean validateAPI, Criteria parentCriteria) throws Exception {
        boolean isUpdate = isUpdate(criteriaObject);
        // The lambda passed to the transaction manager cannot assign a local variable, so the id
        // is carried out through this holder and read after the transaction.
        AtomicReference<Long> criteriaId = new AtomicReference<>();

        JSONArray rows = criteriaObject.getJSONArray("conditions");
        List<Object> parsedPattern = ElegantPatternHandler.parseExpression(criteriaObject.getString("pattern"));
        String formattedPattern = ElegantPatternHandler.constructExpression(parsedPattern);
        List<String> logicOperators = ElegantPatternHandler.extractLogicOperators(parsedPattern);
        Map<Integer, Integer> levels = ElegantPatternHandler.getNumberLevels(parsedPattern);
        // Every condition row needs exactly one number in the pattern: a pattern with numbers 1, 2
        // and 3 but only two rows fails here.
        if (levels.size() != rows.length()) {
            throw new Exception("The given pattern is not valid");
        }
        int totalCriteriaLength = jsonProperties.optInt("totalCriteriaLength", DEFAULT_TOTAL_CRITERIA_LENGTH);
        if (rows.length() > totalCriteriaLength) {
            throw new Exception("The total number of conditions should not exceed " + totalCriteriaLength);
        }
        int maxLevel = jsonProperties.optInt("maxLevel", DEFAULT_MAX_LEVEL);
        // Levels come from the parsed pattern, so with maxLevel 2 a pattern whose deepest number
        // sits at level 3 is rejected.
        if (maxLevel != DEFAULT_MAX_LEVEL && Collections.max(levels.values()) > maxLevel) {
            throw new Exception("The given Pattern Exceeds the allowed max level");
        }

        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        try {
            ADSDBTransactionManager.executeTransaction(ADSDBTransactionManager.Propagation.REQUIRES, () -> {
                // On update the formatter is built from the stored criteria id, so field names are
                // resolved against the profile the criteria already belongs to.
                if (isUpdate) {
                    criteriaId.set(criteriaObject.getLong("criteriaId"));
                    ElegantProfileFormatter profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(criteriaId.get(), null, null, parentCriteria, true, jsonProperties));
                    Criteria criteria = new Criteria((new Column("ADSCriteria", "CRITERIA_ID")), criteriaId.get(), 0);
                    DataObject existDO = CommonUtil.getPersistence().get("ADSCriteria", criteria);
                    Row critRow = existDO.getRow("ADSCriteria");
                    // A successful resave marks the header valid again, clearing an invalid flag
                    // left by earlier reads.
                    critRow.set("IS_VALID", true);
                    critRow.set("CRITERIA_STRING", formattedPattern);
                    existDO.updateRow(critRow);
                    List<Long> criteriaIdList = new ArrayList<>();
                    criteriaIdList.add(criteriaId.get());
                    // Order matters here: saveRows only stages the new rows in the in-memory
                    // dataObject, then deleteCriteriaRows removes the old rows for this id from
                    // the database, and the staged rows are written afterwards. Deleting after the
                    // add would remove the new rows too, since the delete matches on CRITERIA_ID
                    // alone.
                    JSONArray formattedRows = formateRows(rows, logicOperators, levels, profileFormatter);
                    saveRows(criteriaId.get(), formattedRows, dataObject);
                    deleteCriteriaRows(criteriaIdList);
                    CommonUtil.getPersistence().update(existDO);
                } else {
                    // The profile name is only looked up when profileId is absent.
                    Long profileId = criteriaObject.has("profileId") ? criteriaObject.getLong("profileId") : criteriaProfileService.getProfileId(criteriaObject.getString("profileName"));
                    Row critRow = new Row("ADSCriteria");
                    critRow.set("PROFILE_ID", profileId);
                    critRow.set("CRITERIA_TYPE", CriteriaType.CRITERIA_ELEGANT.getCriteriaTypeId());
                    critRow.set("CRITERIA_STRING", formattedPattern);
                    // generateValues assigns CRITERIA_ID before anything is written, which lets
                    // the condition rows below reference the header within the same dataObject.
                    DataAccess.generateValues(critRow);
                    dataObject.addRow(critRow);
                    ElegantProfileFormatter profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(null, null, profileId, parentCriteria, true, jsonProperties));
                    criteriaId.set((Long) critRow.get("CRITERIA_ID"));
                    JSONArray formattedRows = formateRows(rows, logicOperators, levels, profileFormatter);
                    saveRows(criteriaId.get(), formattedRows, dataObject);
                }
                // On update this dataObject holds only the new condition rows and their values; on
                // create it holds the header as well.
                CommonUtil.getPersistence().add(dataObject);
            });
        } catch (Exception e) {
            throw e;
        }
        try {
            // The saved criteria's cache entry is evicted only after the transaction returns; a
            // failure here is logged and the id is still returned.
            CacheHandler.removeCache(new String[]{constructSavedCriteriaCacheKey(criteriaId.get())}, false, false, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Saved-criteria cache eviction failed on save for id " + criteriaId.get() + ": " + e.getMessage());
        }
        return criteriaId.get();
    }

    /**
     * Returns null only when the single-row fetch returns null, which happens for a null id. The
     * stored rows are converted to display conditions with the same formatter that validated them.
     */
    @Override
    public JSONObject getSavedCriteria(Long criteriaId, Criteria profileCriteria, JSONObject properties) throws Exception {
        ElegantProfileFormatter profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(criteriaId, null, null, profileCriteria, true, properties));
        JSONObject savedCriteria = fetchSavedValue(criteriaId, profileCriteria, profileFormatter);
        JSONObject result = new JSONObject();
        if (savedCriteria == null) {
            return null;
        }
        JSONArray conditions = extractConditions(savedCriteria.getJSONArray("formattedRows"), profileFormatter);
        result.put("criteriaId", savedCriteria.get("criteriaId"));
        result.put("pattern", savedCriteria.get("pattern"));
        result.put("profileId", savedCriteria.get("profileId"));
        result.put("conditions", conditions);
        result.put("isValid", savedCriteria.get("isValid"));
        return result;
    }

    @Override
    public Map<Long, JSONObject> getSavedCriteria(List<Long> criteriaIds, Criteria profileCriteria, JSONObject properties) throws Exception {
        // The cache holds one form per id, so it is used only when the result does not depend on
        // caller-specific profile criteria or properties.
        boolean cacheable = (profileCriteria == null && (properties == null || properties.length() == 0));
        List<Long> requestedCriteriaIds = new ArrayList<Long>();
        // Null ids are dropped; a list of only nulls returns an empty map without touching cache
        // or database.
        if (criteriaIds != null) {
            for (Long criteriaId : criteriaIds) {
                if (criteriaId != null) {
                    requestedCriteriaIds.add(criteriaId);
                }
            }
        }
        if (requestedCriteriaIds.isEmpty()) {
            return new LinkedHashMap<Long, JSONObject>();
        }
        if (cacheable) {
            Map<Long, JSONObject> cachedCriteria = readSavedCriteriaFromCache(requestedCriteriaIds);
            // Partial cache hits are discarded and every id is fetched again. Duplicate ids
            // collapse to one map key, so a list with duplicates never matches this size check and
            // always goes to the database.
            if (cachedCriteria.size() == requestedCriteriaIds.size()) {
                return cachedCriteria;
            }
        }
        // The returned map keeps the order of first appearance of each id, and its values may be
        // null.
        Map<Long, JSONObject> savedCriteriaByCriteriaId = fetchSavedValue(requestedCriteriaIds, profileCriteria, properties);
        if (cacheable) {
            for (Map.Entry<Long, JSONObject> savedCriteriaEntry : savedCriteriaByCriteriaId.entrySet()) {
                // Null results are not cached, so ids that could not be read are looked up again
                // on the next call.
                if (savedCriteriaEntry.getValue() != null) {
                    try {
                        CacheHandler.put(constructSavedCriteriaCacheKey(savedCriteriaEntry.getKey()), savedCriteriaEntry.getValue().toString(), SAVED_CRITERIA_L2_CACHE_TTL, false, false, false);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Saved-criteria cache write failed for id " + savedCriteriaEntry.getKey() + ": " + e.getMessage());
                    }
                }
            }
        }
        return savedCriteriaByCriteriaId;
    }

    /**
     * Reads criteria in chunks, each with one header query and one condition-row query, and
     * assembles each id from those shared results. Any id that cannot be assembled from the batch
     * falls back to the single-id getSavedCriteria, whose exceptions are not caught and end the
     * whole call.
     */
    private Map<Long, JSONObject> fetchSavedValue(List<Long> criteriaIds, Criteria profileCriteria, JSONObject properties) throws Exception {
        Map<Long, JSONObject> savedCriteriaByCriteriaId = new LinkedHashMap<Long, JSONObject>();
        // Formatters are reused across ids of the same profile within this call only; the first
        // criteria of a profile determines the formatter used by the rest.
        Map<Long, ElegantProfileFormatter> formatterByProfileId = new HashMap<Long, ElegantProfileFormatter>();
        // Chunks are IN_CLAUSE_BATCH_SIZE ids wide: 60 ids are read as 25, 25 and 10.
        for (int readStart = 0; readStart < criteriaIds.size(); readStart += IN_CLAUSE_BATCH_SIZE) {
            List<Long> criteriaIdsInThisRead = criteriaIds.subList(readStart, Math.min(readStart + IN_CLAUSE_BATCH_SIZE, criteriaIds.size()));
            DataObject criteriaHeaderDO = null;
            DataObject conditionRowsDO = null;
            // A failed chunk query nulls both results, so every id in that chunk takes the
            // single-read fallback below.
            try {
                criteriaHeaderDO = CommonUtil.getPersistence().get(getSavedCriteriaHeaderQuery(criteriaIdsInThisRead));
                conditionRowsDO = CommonUtil.getPersistence().get(getSavedCriteriaQuery(criteriaIdsInThisRead));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Batch saved-criteria query failed: " + e.getMessage());
                criteriaHeaderDO = null;
                conditionRowsDO = null;
            }
            for (Long criteriaId : criteriaIdsInThisRead) {
                JSONObject assembledCriteria = null;
                try {
                    // A header row missing for one id, or no ADSCriteria table at all in the
                    // result, leaves assembledCriteria null and routes that id to the fallback.
                    if (criteriaHeaderDO != null && conditionRowsDO != null && criteriaHeaderDO.containsTable("ADSCriteria")) {
                        Row criteriaHeaderRow = criteriaHeaderDO.getRow("ADSCriteria", new Criteria((new Column("ADSCriteria", "CRITERIA_ID")), criteriaId, 0));
                        if (criteriaHeaderRow != null) {
                            Long profileId = (Long) criteriaHeaderRow.get("PROFILE_ID");
                            ElegantProfileFormatter profileFormatter = profileId != null ? formatterByProfileId.get(profileId) : null;
                            if (profileFormatter == null) {
                                // A header without PROFILE_ID gets a fresh formatter for each
                                // criteria because there is no key to store it under.
                                profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(criteriaId, null, profileId, profileCriteria, true, properties));
                                if (profileId != null) {
                                    formatterByProfileId.put(profileId, profileFormatter);
                                }
                            }
                            JSONObject savedCriteria = fetchSavedValue(criteriaHeaderRow, conditionRowsDO, criteriaId, profileFormatter);
                            if (savedCriteria != null) {
                                assembledCriteria = new JSONObject();
                                assembledCriteria.put("criteriaId", savedCriteria.get("criteriaId"));
                                assembledCriteria.put("pattern", savedCriteria.get("pattern"));
                                assembledCriteria.put("profileId", savedCriteria.get("profileId"));
                                assembledCriteria.put("conditions", extractConditions(savedCriteria.getJSONArray("formattedRows"), profileFormatter));
                                assembledCriteria.put("isValid", savedCriteria.get("isValid"));
                            }
                        }
                    }
                } catch (Exception e) {
                    assembledCriteria = null;
                    LOGGER.log(Level.WARNING, "Batch assembly failed for criteria " + criteriaId + "; falling back to single read: " + e.getMessage());
                }
                // Reached both when assembly threw and when the batch data had no usable header
                // for this id.
                if (assembledCriteria == null) {
                    assembledCriteria = getSavedCriteria(criteriaId, profileCriteria, properties);
                }
                savedCriteriaByCriteriaId.put(criteriaId, assembledCriteria);
            }
        }
        return savedCriteriaByCriteriaId;
    }

    /**
     * Header query for a chunk of ids; the condition rows come from a separate query so the two
     * results can be matched per id.
     */
    private SelectQuery getSavedCriteriaHeaderQuery(List<Long> criteriaIds) {
        SelectQuery criteriaHeaderQuery = new SelectQueryImpl(Table.getTable("ADSCriteria"));
        criteriaHeaderQuery.addSelectColumn(Column.getColumn("ADSCriteria", "CRITERIA_ID"));
        criteriaHeaderQuery.addSelectColumn(Column.getColumn("ADSCriteria", "PROFILE_ID"));
        criteriaHeaderQuery.addSelectColumn(Column.getColumn("ADSCriteria", "CRITERIA_STRING"));
        criteriaHeaderQuery.addSelectColumn(Column.getColumn("ADSCriteria", "IS_VALID"));
        criteriaHeaderQuery.setCriteria(new Criteria((new Column("ADSCriteria", "CRITERIA_ID")), criteriaIds.toArray(), 8));
        return criteriaHeaderQuery;
    }

    /**
     * Batch counterpart of the single-id query: it starts from ADSCriteriaRows filtered by the
     * chunk's ids, adds the field, operator and component joins, and sorts by PROCESSING_ORDER so
     * rows come back in pattern order.
     */
    private SelectQuery getSavedCriteriaQuery(List<Long> criteriaIds) throws Exception {
        SelectQuery conditionRowsQuery = new SelectQueryImpl(Table.getTable("ADSCriteriaRows"));
        conditionRowsQuery.setCriteria(new Criteria((new Column("ADSCriteriaRows", "CRITERIA_ID")), criteriaIds.toArray(), 8));
        conditionRowsQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        conditionRowsQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFieldOperators", new String[]{"FIELD_OPERATOR_ID"}, new String[]{"FIELD_OPERATOR_ID"}, 1));
        conditionRowsQuery.addSortColumn(new SortColumn(new Column("ADSCriteriaRows", "PROCESSING_ORDER"), true));
        conditionRowsQuery.addSelectColumn(Column.getColumn("ADSCriteriaRows", "*"));
        conditionRowsQuery.addSelectColumn(Column.getColumn("ADSCriteriaFields", "*"));
        conditionRowsQuery.addSelectColumn(Column.getColumn("ADSCriteriaFieldOperators", "*"));
        criteriaComponentService.addSavedComponentQuery(conditionRowsQuery);
        return conditionRowsQuery;
    }

    /**
     * Batch version of the single-id assembly: the header row and the chunk's DataObject are
     * supplied by the caller, and only rows whose CRITERIA_ID matches are used.
     */
    private JSONObject fetchSavedValue(Row criteriaRow, DataObject dataObject, Long criteriaId, ElegantProfileFormatter profileFormatter) throws Exception {
        if (criteriaRow == null) {
            return null;
        }
        boolean isValid = (Boolean) criteriaRow.get("IS_VALID");
        JSONArray formattedRows = formateRowsForCriteria(dataObject, criteriaId, profileFormatter);
        List<Object> parsedPattern = ElegantPatternHandler.parseExpression((String) criteriaRow.get("CRITERIA_STRING"));
        Map<Integer, Integer> levels = ElegantPatternHandler.getNumberLevels(parsedPattern);
        // The criteria becomes invalid when the stored flag is false or when validation dropped
        // rows, so the surviving rows no longer match the pattern's numbers.
        if (!isValid || levels.size() != formattedRows.length()) {
            isValid = false;
            // Invalid rows were dropped above, so every number up to the highest surviving order
            // that has no row is missing. Example: stored orders 1,2,4 report 3 as missing.
            List<Integer> missingRows = IntStream.rangeClosed(1, IntStream.range(0, formattedRows.length()).map(i -> formattedRows.getJSONObject(i).getInt("order")).max().orElse(0)).filter(n -> IntStream.range(0, formattedRows.length()).noneMatch(i -> formattedRows.getJSONObject(i).getInt("order") == n)).boxed().collect(Collectors.toList());
            // Numbers above the highest surviving order are also missing. Example: a five-number
            // pattern with surviving orders 1, 2, 4 gives gap [3], the tail runs from 1+3+1 = 5 to
            // 5, so 3 and 5 are removed from the pattern.
            List<Integer> missingRowsInTail = IntStream.rangeClosed((missingRows.size() + formattedRows.length()) + 1, levels.size()).boxed().collect(Collectors.toList());
            missingRows.addAll(missingRowsInTail);
            parsedPattern = ElegantPatternHandler.getRowsRemovedList(parsedPattern, missingRows);
        }
        String formattedPattern = ElegantPatternHandler.constructExpression(parsedPattern);
        JSONObject savedCriteria = new JSONObject();
        savedCriteria.put("criteriaId", criteriaRow.get("CRITERIA_ID"));
        savedCriteria.put("pattern", formattedPattern);
        savedCriteria.put("profileId", criteriaRow.get("PROFILE_ID"));
        savedCriteria.put("formattedRows", formattedRows);
        savedCriteria.put("isValid", isValid);
        return savedCriteria;
    }

    /**
     * Differs from the single-criteria formateRows only in filtering the shared DataObject by
     * criteria id, because a batch result holds rows of many criteria.
     */
    private JSONArray formateRowsForCriteria(DataObject dataObject, Long criteriaId, ElegantProfileFormatter profileFormatter) throws Exception {
        JSONArray result = new JSONArray();
        Iterator<Row> critRows = dataObject.getRows("ADSCriteriaRows", new Criteria(new Column("ADSCriteriaRows", "CRITERIA_ID"), criteriaId, 0));
        while (critRows.hasNext()) {
            Row critRow = critRows.next();
            Long fieldId = (Long) critRow.get("FIELD_ID");
            Long operatorId = (Long) critRow.get("FIELD_OPERATOR_ID");
            Integer logic = (Integer) critRow.get("LOGIC_OPERATOR_ID");
            JSONObject componentDetails = profileFormatter.getComponentDetails(fieldId, operatorId);
            ElegantComponentService componentService = (ElegantComponentService) criteriaComponentService;
            Object value = componentService.getSavedComponentDetails(dataObject, critRow, componentDetails).opt("value");
            ResultModel validationResult = profileFormatter.validateRow(fieldId, operatorId, logic, value);
            // A row that no longer validates against the current profile is dropped silently; the
            // caller notices the shortfall by comparing row count with the pattern's numbers.
            // Every row that is kept therefore carries isValid true.
            if (!validationResult.isValid()) {
                continue;
            }
            JSONObject newRow = new JSONObject();
            newRow.put("isValid", validationResult.isValid());
            newRow.put("errorMessage", validationResult.getMessage());
            newRow.put("fieldId", fieldId);
            newRow.put("fieldOperatorId", operatorId);
            newRow.put("order", critRow.get("PROCESSING_ORDER"));
            newRow.put("processingLevel", critRow.get("PROCESSING_LEVEL"));
            newRow.put("logicOperatorId", logic);
            if (value != null) {
                newRow.put("value", value);
            }
            newRow.put("valueTypeId", profileFormatter.getValueTypeId(fieldId, operatorId));
            newRow.put("componentDetails", profileFormatter.getComponentDetails(fieldId, operatorId));
            result.put(newRow);
        }
        return result;
    }

    /**
     * A null id returns an empty ADSCriteria rather than failing. Any criteria marked invalid on
     * read, including one that lost rows to validation, is refused with an exception instead of
     * being applied partially.
     */
    @Override
    public ADSCriteria getCriteriaDetailsForApply(Long criteriaId, JSONObject properties, Criteria profileCriteria) throws Exception {
        ADSCriteria adsCriteria = new ADSCriteria();
        if (criteriaId == null) {
            return adsCriteria;
        }
        ElegantProfileFormatter profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(criteriaId, null, null, profileCriteria, true, properties));
        JSONObject savedCriteria = fetchSavedValue(criteriaId, profileCriteria, profileFormatter);
        if (!savedCriteria.getBoolean("isValid")) {
            throw new Exception("Invalid Criteria");
        }
        List<ADSCriteriaRow> conditions = extractADSRows(savedCriteria.getJSONArray("formattedRows"), profileFormatter, properties);
        String formattedPattern = ElegantPatternHandler.formatExpressionToOldFormat(savedCriteria.getString("pattern"));
        // The hash keeps only the expression's shape: whole numbers become "#", whole words "and"
        // and "or" become "&" and "|", so "1 and (2 or 3)" becomes "# & (# | #)". The replacements
        // are case-sensitive, so "AND" is left as is.
        final String hashString = formattedPattern.replaceAll("\\b\\d+\\b", "#").replaceAll("\\band\\b", "&").replaceAll("\\bor\\b", "|");
        adsCriteria.setAdsCriteriaRowList(conditions);
        adsCriteria.setHashString(hashString);
        return adsCriteria;
    }

    /**
     * Builds the same ADSCriteria as the stored-id variant from an unsaved criteria object,
     * applying the same pattern, count and level checks as saveCriteria without writing anything.
     */
    @Override
    public ADSCriteria getCriteriaDetailsForApply(JSONObject criteriaObject, JSONObject fieldDetails, JSONObject jsonProperties, Criteria profileCriteria) throws Exception {
        JSONArray rows = criteriaObject.getJSONArray("conditions");
        // As in saveCriteria, the profile name is only looked up when profileId is absent.
        Long profileId = criteriaObject.has("profileId") ? criteriaObject.getLong("profileId") : criteriaProfileService.getProfileId(criteriaObject.getString("profileName"));
        List<Object> parsedPattern = ElegantPatternHandler.parseExpression(criteriaObject.getString("pattern"));
        String formattedPattern = ElegantPatternHandler.constructExpression(parsedPattern);
        List<String> logicOperators = ElegantPatternHandler.extractLogicOperators(parsedPattern);
        Map<Integer, Integer> levels = ElegantPatternHandler.getNumberLevels(parsedPattern);
        if (levels.size() != rows.length()) {
            throw new Exception("The given pattern is not valid");
        }
        int totalCriteriaLength = jsonProperties.optInt("totalCriteriaLength", DEFAULT_TOTAL_CRITERIA_LENGTH);
        if (rows.length() > totalCriteriaLength) {
            throw new Exception("The total number of conditions should not exceed " + totalCriteriaLength);
        }
        int maxLevel = jsonProperties.optInt("maxLevel", DEFAULT_MAX_LEVEL);
        if (maxLevel != DEFAULT_MAX_LEVEL && Collections.max(levels.values()) > maxLevel) {
            throw new Exception("The given Pattern Exceeds the allowed max level");
        }
        ADSCriteria adsCriteria = new ADSCriteria();
        // The formatter comes from the profile id, since there is no stored criteria id to resolve
        // it from.
        ElegantProfileFormatter profileFormatter = new ElegantProfileFormatter(criteriaProfileService.getFieldDetails(null, null, profileId, profileCriteria, true, jsonProperties));
        JSONArray formattedRows = formateRows(rows, logicOperators, levels, profileFormatter);
        List<ADSCriteriaRow> conditions = extractADSRows(formattedRows, profileFormatter, jsonProperties);
        // The hash is derived from the old-format expression, so a saved criteria and the same
        // criteria submitted unsaved produce the same hash string.
        formattedPattern = ElegantPatternHandler.formatExpressionToOldFormat(formattedPattern);
        final String hashString = formattedPattern.replaceAll("\\b\\d+\\b", "#").replaceAll("\\band\\b", "&").replaceAll("\\bor\\b", "|");
        adsCriteria.setAdsCriteriaRowList(conditions);
        adsCriteria.setHashString(hashString);
        return adsCriteria;
    }

    @Override
    public void removeInvalidCriteria(JSONObject savedCriteriaObject, Map<Long, JSONObject> fieldInfoMap) {
    }

    /**
     * Single-id read through the joined query. The header is taken from the first ADSCriteria row,
     * and every ADSCriteriaRows row in the result belongs to this criteria, so no filtering by id
     * is needed.
     */
    private JSONObject fetchSavedValue(Long criteriaId, Criteria profileCriteria, ElegantProfileFormatter profileFormatter) throws Exception {
        if (criteriaId == null) {
            return null;
        }

        DataObject dataObject = CommonUtil.getPersistence().get(getSavedCriteriaQuery(criteriaId));
        Row criteriaRow = dataObject.getFirstRow("ADSCriteria");
        boolean isValid = (Boolean) criteriaRow.get("IS_VALID");
        JSONArray formattedRows = formateRows(dataObject, profileFormatter);
        List<Object> parsedPattern = ElegantPatternHandler.parseExpression((String) criteriaRow.get("CRITERIA_STRING"));
        Map<Integer, Integer> levels = ElegantPatternHandler.getNumberLevels(parsedPattern);
        // Same gap and tail trimming as the batch path. Example: a four-number pattern with
        // surviving orders 1 and 3 gives gap [2] and tail 1+2+1 = 4 to 4, so 2 and 4 are removed.
        if (!isValid || levels.size() != formattedRows.length()) {
            isValid = false;
            // Same gap detection as the batch path: every number up to the highest surviving
            // order that has no row is taken as missing. Example: orders 1,3 give 2 as missing.
            List<Integer> missingRows = IntStream.rangeClosed(1, IntStream.range(0, formattedRows.length()).map(i -> formattedRows.getJSONObject(i).getInt("order")).max().orElse(0)).filter(n -> IntStream.range(0, formattedRows.length()).noneMatch(i -> formattedRows.getJSONObject(i).getInt("order") == n)).boxed().collect(Collectors.toList());
            List<Integer> missingRowsInTail = IntStream.rangeClosed((missingRows.size() + formattedRows.length()) + 1, levels.size()).boxed().collect(Collectors.toList());
            missingRows.addAll(missingRowsInTail);
            parsedPattern = ElegantPatternHandler.getRowsRemovedList(parsedPattern, missingRows);
        }
        String formattedPattern = ElegantPatternHandler.constructExpression(parsedPattern);
        JSONObject savedCriteria = new JSONObject();
        savedCriteria.put("criteriaId", criteriaRow.get("CRITERIA_ID"));
        savedCriteria.put("pattern", formattedPattern);
        savedCriteria.put("profileId", criteriaRow.get("PROFILE_ID"));
        savedCriteria.put("formattedRows", formattedRows);
        savedCriteria.put("isValid", isValid);
        return savedCriteria;
    }

    /**
     * Converts formatted rows, each carrying ids, into ADSCriteriaRow objects with names, display
     * labels, table and column metadata, then lets any configured pre-process hooks rewrite them.
     */
    private List<ADSCriteriaRow> extractADSRows(JSONArray rows, ElegantProfileFormatter profileFormatter, JSONObject propeties) throws Exception {
        List<ADSCriteriaRow> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject condition = profileFormatter.getCondition(row.getLong("fieldId"), row.getLong("fieldOperatorId"), row.opt("value"), row.getInt("order"));
            String appName = "", fieldName;
            Object field = condition.get("field");
            // A condition field is either a plain field name or an object with app_name and
            // field_name; appName stays empty for the plain form.
            if (field instanceof String) {
                fieldName = (String) field;
            } else {
                JSONObject fieldObj = (JSONObject) field;
                fieldName = fieldObj.getString("field_name");
                appName = fieldObj.getString("app_name");
            }
            JSONObject fieldMeta = profileFormatter.getFieldMeta(appName, fieldName, condition.getString("operator"));
            ElegantCriteriaRow criteriaRow = new ElegantCriteriaRow();
            criteriaRow.setAppDisplayName(fieldMeta.getString("appDisplayName"));
            criteriaRow.setFieldDisplayName(fieldMeta.getString("fieldDisplayName"));
            // Fields from an app are qualified as "app.field", for example app "hr" and field
            // "age" give "hr.age"; plain fields keep their bare name.
            criteriaRow.setFieldName(appName.isEmpty() ? fieldName : appName + "." + fieldName);
            criteriaRow.setOperator(Operator.getElegantOperator(condition.getString("operator")));
            criteriaRow.setValue(condition.opt("value"));
            criteriaRow.setLogicOperator(LogicOperator.getLogicOperator(row.getInt("logicOperatorId")));
            criteriaRow.setProcessingLevel(row.getInt("processingLevel"));
            criteriaRow.setTableName(fieldMeta.optString("tableName"));
            criteriaRow.setColumnName(fieldMeta.optString("columnName"));
            criteriaRow.setValueType(CriteriaValueType.getCriteriaValueType(fieldMeta.getInt("valueTypeId")));
            criteriaRow.setDataProcessorClassName(fieldMeta.optString("dataProcessorClassName"));
            criteriaRow.setMeta(new JSONObject().put("componentDetails", row.getJSONObject("componentDetails")));
            result.add(criteriaRow);
        }
        // Hooks run after every row is built, so each hook sees a fully populated row.
        modifyCriteria(result, propeties);
        return result;
    }

    /**
     * For each row whose data processor class implements PreProcessHook, a new instance is created
     * through its no-argument constructor, and process(JSONObject, JSONObject) is called by
     * reflection with the row's JSON and the properties. The returned JSON re-initialises the row
     * in place. Rows whose class is not a PreProcessHook are left unchanged, and errors from
     * loading, construction or the call propagate.
     */
    protected void modifyCriteria(List<ADSCriteriaRow> criteriaRowList, JSONObject properties) throws Exception {
        for (ADSCriteriaRow adsCriteriaRow : criteriaRowList) {
            if (adsCriteriaRow.hasDataProcessorClass() && PreProcessHook.class.isAssignableFrom(Class.forName(adsCriteriaRow.getDataProcessorClassName()))) {
                Class<? extends PreProcessHook> classHandler = Class.forName(adsCriteriaRow.getDataProcessorClassName()).asSubclass(PreProcessHook.class);
                PreProcessHook instance = classHandler.getDeclaredConstructor().newInstance();
                Method method = classHandler.getMethod("process", new Class[]{JSONObject.class, JSONObject.class});
                method.setAccessible(true);
                JSONObject subCriteriaJSON = adsCriteriaRow.toJSONObject();
                JSONObject updatedObject = (JSONObject) method.invoke(instance, subCriteriaJSON, properties);
                adsCriteriaRow.init(updatedObject);
            }
        }
    }

    /**
     * Turns stored rows back into display conditions, keyed by field and operator ids plus the
     * saved value and order.
     */
    private JSONArray extractConditions(JSONArray rows, ElegantProfileFormatter profileFormatter) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Long filedId = row.getLong("fieldId");
            Long operatorId = row.getLong("fieldOperatorId");
            Object value = row.opt("value");
            Integer order = row.getInt("order");
            JSONObject newRow = profileFormatter.getCondition(filedId, operatorId, value, order);
            result.put(newRow);
        }
        return result;
    }

    /**
     * Reads every ADSCriteriaRows row in the DataObject, so it expects a result holding a single
     * criteria. The value of each row comes from the component service, which must be an
     * ElegantComponentService for the cast to succeed.
     */
    private JSONArray formateRows(DataObject dataObject, ElegantProfileFormatter profileFormatter) throws Exception {
        JSONArray result = new JSONArray();
        Iterator<Row> critRows = dataObject.getRows("ADSCriteriaRows");
        while (critRows.hasNext()) {
            Row critRow = critRows.next();
            Long fieldId = (Long) critRow.get("FIELD_ID");
            Long operatorId = (Long) critRow.get("FIELD_OPERATOR_ID");
            Integer logic = (Integer) critRow.get("LOGIC_OPERATOR_ID");
            JSONObject componentDetails = profileFormatter.getComponentDetails(fieldId, operatorId);
            ElegantComponentService componentService = (ElegantComponentService) criteriaComponentService;
            Object value = componentService.getSavedComponentDetails(dataObject, critRow, componentDetails).opt("value");
            ResultModel validationResult = profileFormatter.validateRow(fieldId, operatorId, logic, value);
            if (!validationResult.isValid()) {
                continue;
            }
            JSONObject newRow = new JSONObject();
            newRow.put("isValid", validationResult.isValid());
            newRow.put("errorMessage", validationResult.getMessage());
            newRow.put("fieldId", fieldId);
            newRow.put("fieldOperatorId", operatorId);
            newRow.put("order", critRow.get("PROCESSING_ORDER"));
            newRow.put("processingLevel", critRow.get("PROCESSING_LEVEL"));
            newRow.put("logicOperatorId", logic);
            if (value != null) {
                newRow.put("value", value);
            }
            newRow.put("valueTypeId", profileFormatter.getValueTypeId(fieldId, operatorId));
            newRow.put("componentDetails", profileFormatter.getComponentDetails(fieldId, operatorId));
            result.put(newRow);
        }
        return result;
    }

    /**
     * Resolves submitted conditions into id-based rows ready for saving or applying. Unlike the
     * read path, an invalid row is not skipped: it aborts the whole save or apply with the
     * validation message.
     */
    private JSONArray formateRows(JSONArray givenRows, List<String> logicOperators, Map<Integer, Integer> levels, ElegantProfileFormatter profileFormatter) throws Exception {
        JSONArray result = new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < givenRows.length(); i++) {
            list.add(givenRows.getJSONObject(i));
        }
        // Rows are sorted by their order value so that the index-th row lines up with the index-th
        // logic operator and pattern number.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.getInt("order") - b.getInt("order");
            }
        });
        for (int index = 0; index < list.size(); index++) {
            JSONObject currentRow = list.get(index);
            JSONObject newRow = new JSONObject();
            Object field = currentRow.get("field");
            String appName = "", fieldName;
            if (field instanceof JSONObject) {
                JSONObject fieldObj = (JSONObject) field;
                appName = fieldObj.getString("app_name");
                fieldName = fieldObj.getString("field_name");
            } else {
                fieldName = currentRow.getString("field");
            }
            String operatorName = currentRow.getString("operator");
            Object value = currentRow.has("value") ? currentRow.get("value") : null;
            // Logic operator and level are taken by position, not by the row's order value: rows
            // with orders 2, 5 and 7 receive the first, second and third operator and levels 1, 2
            // and 3.
            String logic = logicOperators.get(index);
            ResultModel validationResult = profileFormatter.validateRow(appName, fieldName, operatorName, logic, value);
            newRow.put("isValid", validationResult.isValid());
            newRow.put("errorMessage", validationResult.getMessage());
            if (!validationResult.isValid()) {
                throw new Exception(validationResult.getMessage());
            }
            newRow.put("fieldId", profileFormatter.getFieldId(appName, fieldName));
            newRow.put("fieldOperatorId", profileFormatter.getFieldOperatorId(appName, fieldName, operatorName));
            newRow.put("order", currentRow.getInt("order"));
            newRow.put("processingLevel", levels.get(index + 1));
            newRow.put("logicOperatorId", profileFormatter.getLogicOperatorId(logic));
            newRow.put("value", value);
            newRow.put("valueTypeId", profileFormatter.getValueTypeId(appName, fieldName, operatorName));
            newRow.put("componentDetails", profileFormatter.getComponentDetails(appName, fieldName, operatorName));
            result.put(newRow);
        }
        return result;
    }

    /**
     * Stages one ADSCriteriaRows row per formatted row in the given DataObject without writing it.
     * generateValues supplies CRITERIA_ROW_ID immediately, so the id list lines up index by index
     * with formattedRows when the component service stores the values.
     */
    private void saveRows(Long criteriaId, JSONArray formattedRows, DataObject dataObject) throws Exception {
        List<Long> criteriaRowIds = new ArrayList<>();
        long criteriaRowId;
        for (int itr = 0; itr < formattedRows.length(); itr++) {
            JSONObject criteriaRowObj = formattedRows.getJSONObject(itr);
            Row critRow = new Row("ADSCriteriaRows");
            critRow.set("CRITERIA_ID", criteriaId);
            critRow.set("FIELD_ID", criteriaRowObj.getLong("fieldId"));
            critRow.set("FIELD_OPERATOR_ID", criteriaRowObj.getLong("fieldOperatorId"));
            critRow.set("PROCESSING_ORDER", criteriaRowObj.getLong("order"));
            critRow.set("PROCESSING_LEVEL", criteriaRowObj.getLong("processingLevel"));
            critRow.set("LOGIC_OPERATOR_ID", criteriaRowObj.getLong("logicOperatorId"));
            DataAccess.generateValues(critRow);
            dataObject.addRow(critRow);
            criteriaRowId = (long) critRow.get("CRITERIA_ROW_ID");
            criteriaRowIds.add(criteriaRowId);
        }
        criteriaComponentService.saveValues(formattedRows, criteriaRowIds, dataObject);
    }

    /**
     * No-op for null or empty input; otherwise deletes every condition row of the given criteria
     * in one call.
     */
    protected void deleteCriteriaRows(List<Long> criteriaIds) throws Exception {
        if (criteriaIds == null || criteriaIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria((new Column("ADSCriteriaRows", "CRITERIA_ID")), criteriaIds.toArray(), 8);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Used by the single-id read, which expects header and condition rows in one result.
     */
    @Override
    public SelectQuery getSavedCriteriaQuery(Long criteriaId) throws Exception {
        // Extends the base query with outer rows, fields and operators sorted by PROCESSING_ORDER.
        SelectQuery selectQuery = super.getSavedCriteriaQuery(criteriaId);
        Join join = new Join("ADSCriteria", "ADSCriteriaRows", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1);
        selectQuery.addJoin(join);
        selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFieldOperators", new String[]{"FIELD_OPERATOR_ID"}, new String[]{"FIELD_OPERATOR_ID"}, 1));
        selectQuery.addSortColumn(new SortColumn(new Column("ADSCriteriaRows", "PROCESSING_ORDER"), true));
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaRows", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFields", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFieldOperators", "*"));
        criteriaComponentService.addSavedComponentQuery(selectQuery);
        return selectQuery;
    }

    /**
     * Reports whether two criteria objects differ structurally, together with a readable string
     * for each side. An object without profileId renders as "-" and is not validated.
     */
    public JSONObject compareCriteria(JSONObject prevObject, JSONObject newObject, JSONObject properties, Criteria profileCriteria) throws Exception {
        JSONObject result = new JSONObject();
        result.put("isModified", !deepEqual(prevObject, newObject));
        result.put("prevValue", getStringValue(prevObject, properties, profileCriteria));
        result.put("updatedValue", getStringValue(newObject, properties, profileCriteria));
        return result;
    }

    private String getStringValue(JSONObject criteriaObject, JSONObject properties, Criteria profileCriteria) throws Exception {
        // Without profileId the apply path would look up profileName; returning "-" here keeps
        // comparison from needing it.
        if (!criteriaObject.has("profileId")) {
            return "-";
        }
        ADSCriteria adsCriteria = getCriteriaDetailsForApply(criteriaObject, new JSONObject(), properties, profileCriteria);
        return new CriteriaProcessorServiceImpl().getCriteriaString(adsCriteria, properties);
    }

    /**
     * Compares JSON structures recursively: object keys may appear in any order, but array
     * elements must match position by position. Leaf values use equals, so values of different
     * boxed types, such as Integer 1 and Long 1, compare unequal.
     */
    private boolean deepEqual(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }

        // Case 1: Both are JSONObjects
        if (obj1 instanceof JSONObject && obj2 instanceof JSONObject) {
            JSONObject json1 = (JSONObject) obj1;
            JSONObject json2 = (JSONObject) obj2;

            if (json1.length() != json2.length()) {
                return false;
            }

            // Equal lengths plus every key of json1 present and equal in json2 is enough, because
            // no extra key can remain in json2.
            for (String key : json1.keySet()) {
                if (!json2.has(key)) {
                    return false;
                }

                if (!deepEqual(json1.get(key), json2.get(key))) {
                    return false;
                }
            }
            return true;
        }

        // Case 2: Both are JSONArrays
        else if (obj1 instanceof JSONArray && obj2 instanceof JSONArray) {
            JSONArray arr1 = (JSONArray) obj1;
            JSONArray arr2 = (JSONArray) obj2;

            if (arr1.length() != arr2.length()) {
                return false;
            }

            for (int i = 0; i < arr1.length(); i++) {
                if (!deepEqual(arr1.get(i), arr2.get(i))) {
                    return false;
                }
            }
            return true;
        }

        // Case 3: Direct object compare (String, Integer, Boolean, etc.)
        else {
            return obj1.equals(obj2);
        }
    }

    /**
     * Lifetime passed to the cache for each saved-criteria entry written by the batch read.
     */
    private static final Long SAVED_CRITERIA_L2_CACHE_TTL = 900L;

    private static String constructSavedCriteriaCacheKey(Long criteriaId) {
        return SAVED_CRITERIA_CACHE_KEY_PREFIX + criteriaId;
    }

    /**
     * Returns only the ids found and parsed, in request order. Results from getBatch are matched
     * to keys by position; a shorter result list counts its missing tail as misses, and a failed
     * or null batch read yields an empty map so the caller goes to the database.
     */
    private Map<Long, JSONObject> readSavedCriteriaFromCache(List<Long> criteriaIds) {
        Map<Long, JSONObject> cachedCriteria = new LinkedHashMap<Long, JSONObject>();
        String[] criteriaCacheKeys = new String[criteriaIds.size()];
        for (int i = 0; i < criteriaIds.size(); i++) {
            criteriaCacheKeys[i] = constructSavedCriteriaCacheKey(criteriaIds.get(i));
        }
        List<Object> cachedCriteriaTexts;
        try {
            cachedCriteriaTexts = CacheHandler.getBatch(criteriaCacheKeys);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Batch cache read for saved criteria failed: " + e.getMessage());
            return cachedCriteria;
        }
        if (cachedCriteriaTexts == null) {
            return cachedCriteria;
        }
        for (int i = 0; i < criteriaIds.size(); i++) {
            Object cachedCriteriaText = (i < cachedCriteriaTexts.size()) ? cachedCriteriaTexts.get(i) : null;
            if (cachedCriteriaText != null) {
                try {
                    // An entry that is not valid JSON is skipped and logged, which leaves the map
                    // short and sends the caller to the database.
                    cachedCriteria.put(criteriaIds.get(i), new JSONObject(cachedCriteriaText.toString()));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unparseable cached saved-criteria for id " + criteriaIds.get(i) + ": " + e.getMessage());
                }
            }
        }
        return cachedCriteria;
    }

}
