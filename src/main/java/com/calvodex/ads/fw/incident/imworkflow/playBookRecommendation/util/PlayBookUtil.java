/*
 * Static helpers for the playbook recommendation feature. Request handlers check that the user may
 * see the given log and holds a named permission through IMUtil. They then load the log's basic
 * data from an adapter obtained from ObjectFactory, query ADSIMDataTemplate and its related tables
 * through DBHandler, and return JSON with strings localized through the user's resource bundle.
 * Other helpers feed the recommendation engine: they merge per-key maps of template ID to Integer
 * score, and build a nested tree of criteria values ending in comma-separated classifier strings.
 * Most methods catch failures, log them, and return null, an empty result or the part built so
 * far.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.logData.LogDataAdapterForPlayBook;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.playBookData.PlayBookDataAdapter;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.constants.PlayBookConstants;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core.PlaybookRecommendationEngine;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.provider.InstanceProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing PlayBookConstants exposes its constants, such as the whitelist used for reflective
 * lookups, to the code below without qualification.
 */
public class PlayBookUtil implements PlayBookConstants
{
    private static final Logger LOGGER = Logger.getLogger(PlayBookUtil.class.getName());

    private static final Long PLAY_BOOK_COMMON_DATA_CACHE_TIME_OUT = 300000L; // 5min Cache time out

    /**
     * Resolves a host type to its LogType through LogtypeFieldUtil. Returns null when no log type
     * matches or the lookup throws.
     */
    public static Long getLogTypeID(String hostType) {
        Long logTypeID = null;
        try {
            LogType logType = LogtypeFieldUtil.getLogType(hostType);
            if(logType != null){
                logTypeID =  logType.getLogTypeId();
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE ,"Error while gettting logtype ID", e);
        }
        return logTypeID;
    }

    /**
     * Builds one JSON entry per ADSIMDBlockInput row of the given template. From each input row it
     * follows the mapping table to its quick action block, which supplies the label, input type,
     * validations and max length. The playBookID is parsed before the try, so a non-numeric id
     * throws NumberFormatException to the caller. A failed query leaves the DataObject null, so
     * the first getRows call throws inside the try and an empty array is returned.
     */
    public static JSONArray getQuickActionDetails(String playBookID, JSONObject logBasicData, Locale locale)
    {
        DataObject quickActionDO = getQuickActionDO(Long.parseLong(playBookID));

        JSONArray quickActinBlockJsonArray = new JSONArray();
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            Iterator<?> blockInputRowsIterator = quickActionDO.getRows("ADSIMDBlockInput");
            while(blockInputRowsIterator.hasNext()){
                JSONObject quickActionJson = new JSONObject();
                Row blockInputRow = (Row) blockInputRowsIterator.next();
                Long dataBlockID = (Long)blockInputRow.get("DATA_BLOCK_ID");
                Long dataBlockInputID = (Long)blockInputRow.get("DATA_BLOCK_INP_ID");
                Long blockTypeInputID = (Long)blockInputRow.get("BLOCK_TYPE_INPUT_ID");
                String inputKey = (String) blockInputRow.get("VALUE");
                // getRow with a Row argument returns the row of the named table that is linked to
                // the given row inside this DataObject. This is how the input row is chained to
                // its mapping row and then to the block row.
                Row quickActionVsBlockInputRow = quickActionDO.getRow("ADSPlayBookQuickActionVsBlockInput", blockInputRow);
                Row quickActionBlockRow = quickActionDO.getRow("ADSPlayBookQuickActionBlock", quickActionVsBlockInputRow);
                String label = (String)quickActionBlockRow.get("LABEL");
                String inputType = (String)quickActionBlockRow.get("INPUT_TYPE");
                String validationIDs = (String)quickActionBlockRow.get("VALIDATION_IDS");
                Integer maxLength = (Integer) quickActionBlockRow.get("MAX_LENGTH");
                // VALUE may be a placeholder naming a log field. For example "%SOURCE%" is read
                // from logBasicData under "SOURCE", and the raw key is kept when that field is
                // absent. The result is then passed through the resource bundle.
                String value = rb.getString(getInputValueFromLog(logBasicData, inputKey));

                // Adds INPUT_OPTIONS to the same JSON object when the block row names a provider
                // class. The call logs its own failures, so a bad provider leaves that entry
                // without options instead of aborting the loop.
                getInputOptions(quickActionBlockRow, quickActionJson);

                quickActionJson.put("LABEL", rb.getString(label));
                quickActionJson.put("INPUT_TYPE", inputType);
                quickActionJson.put("VALIDATION_IDS", validationIDs);
                quickActionJson.put("MAX_LENGTH", maxLength);
                quickActionJson.put("DATA_BLOCK_INPUT_ID", dataBlockInputID);
                quickActionJson.put("INPUT_ID", blockTypeInputID);
                quickActionJson.put("BLOCK_ID", dataBlockID);
                quickActionJson.put("VALUE", value);

                quickActinBlockJsonArray.put(quickActionJson);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting quick action details", e);
        }

        return quickActinBlockJsonArray;
    }

    /**
     * Strips every '%' from the key and reads that field from the log data. For example "%USER%"
     * becomes "USER". If the field is missing, the original key, still with its percent signs, is
     * returned. A null key gives null.
     */
    private static String getInputValueFromLog(JSONObject logBasicData, String inputKey)
    {
        if(Objects.isNull(inputKey)) return null;
        String field = inputKey.replaceAll("%","");
        return logBasicData.optString(field, inputKey);
    }

    /**
     * CLASS_NAME holds "className#methodName". The class is resolved only through
     * WhitelistedReflectionHandler against the allowed-class constant. It is created with its
     * no-argument constructor, and the named no-argument method's return value becomes
     * INPUT_OPTIONS.
     */
    private static void getInputOptions(Row quickActionRow, JSONObject quickActionJson)
    {
        String classNameString = (String) quickActionRow.get("CLASS_NAME");

        // An empty CLASS_NAME splits to a single empty element, which the isEmpty check below
        // turns into a no-op. A value without '#' has no second element, so reading the method
        // name throws and is logged in the catch, leaving INPUT_OPTIONS unset.
        String[] invokeParams = classNameString.split("#");

        if(Objects.nonNull(invokeParams) && invokeParams.length != 0 && !invokeParams[0].isEmpty())
        {
            try{
                String className = invokeParams[0];
                String methodName = invokeParams[1];
                Class<?> implClass = new WhitelistedReflectionHandler().forName(className, PlayBookConstants.PlayBookSecurityConstants.ALLOWED_IMPL_CLASS);

                Object instanceObject = implClass.newInstance();
                // getDeclaredMethod finds only methods declared on the class itself, not inherited
                // ones, and only with an empty parameter list.
                Method method = instanceObject.getClass().getDeclaredMethod(methodName);
                quickActionJson.put("INPUT_OPTIONS", method.invoke(instanceObject));
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting input options for quick action inputs", e);
            }
        }
    }

    /**
     * Loads, for one template, the chain template → data blocks → block inputs → quick action
     * mapping → quick action block. The result is one DataObject, so getQuickActionDetails can
     * walk between related rows without further queries. Returns null when the fetch throws
     * DataAccessException.
     */
    private static DataObject getQuickActionDO(Long playBookID)
    {
        SelectQuery quickActionSelectQuery = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
        quickActionSelectQuery.addJoin(new Join("ADSIMDataTemplate","ADSIMDataBlock",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},2));
        quickActionSelectQuery.addJoin(new Join("ADSIMDataBlock","ADSIMDBlockInput",new String[]{"DATA_BLOCK_ID"},new String[]{"DATA_BLOCK_ID"},2));
        quickActionSelectQuery.addJoin(new Join("ADSIMDBlockInput","ADSPlayBookQuickActionVsBlockInput",new String[]{"DATA_BLOCK_INP_ID"},new String[]{"DATA_BLOCK_INP_ID"},2));
        quickActionSelectQuery.addJoin(new Join("ADSPlayBookQuickActionVsBlockInput","ADSPlayBookQuickActionBlock",new String[]{"ACTION_BLOCK_ID"},new String[]{"ACTION_BLOCK_ID"},2));
        // Double-brace initialisation creates an anonymous ArrayList subclass. The key columns of
        // every joined table are selected so that rows can be linked to each other inside the
        // resulting DataObject.
        List<Column> selectColumns = new ArrayList<Column>(){{
            add(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"));
            add(Column.getColumn("ADSIMDataBlock","DATA_BLOCK_ID"));
            add(Column.getColumn("ADSIMDataBlock","TEMPLATE_ID"));
            add(Column.getColumn("ADSIMDBlockInput","DATA_BLOCK_ID"));
            add(Column.getColumn("ADSIMDBlockInput","BLOCK_TYPE_INPUT_ID"));
            add(Column.getColumn("ADSIMDBlockInput","VALUE"));
            add(Column.getColumn("ADSIMDBlockInput","DATA_BLOCK_INP_ID"));
            add(Column.getColumn("ADSPlayBookQuickActionVsBlockInput","UNIQUE_ID"));
            add(Column.getColumn("ADSPlayBookQuickActionVsBlockInput","DATA_BLOCK_INP_ID"));
            add(Column.getColumn("ADSPlayBookQuickActionVsBlockInput","ACTION_BLOCK_ID"));
            add(Column.getColumn("ADSPlayBookQuickActionBlock","*"));
        }};
        quickActionSelectQuery.addSelectColumns(selectColumns);
        // Restricts the whole join to the single template whose TEMPLATE_ID is the requested
        // playbook ID.
        quickActionSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"),playBookID,0));

        DataObject quickActionDO = null;
        try{
            quickActionDO = DBHandler.getPersistenceObject().get(quickActionSelectQuery);
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE, "Error while getting quick action block data object", e);
        }

        return quickActionDO;
    }


    /**
     * Delegates to the adapter registered under "PLAYBOOK_DATA_ADAPTER". Returns null if the
     * adapter lookup or the call fails.
     */
    public static JSONArray getDeviceList()
    {
        JSONArray deviceList = null;
        try
        {
            PlayBookDataAdapter playBookDataAdapter = (PlayBookDataAdapter) ObjectFactory.getInstance().getImpl("PLAYBOOK_DATA_ADAPTER");
            deviceList =  playBookDataAdapter.getDeviceListForPlayBooks();
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting devicelist",e);
        }
        return deviceList;
    }

    /**
     * Access requires both the per-log check and the "GET_BLOCKS_FOR_EDIT" permission; the log
     * check runs first and short-circuits. When access is granted, the result holds the template's
     * workflow blocks and, when any exist, the quick action blocks filled from the log's fields.
     * Otherwise it holds only a localized unauthorized message under eSTATUS.
     */
    public static JSONObject getBlockDataForEdit(ClientRequestHandler clientRequestHandler, JSONObject requestJSONObject) throws Exception
    {
        ADSResourceBundle rb = null;
        JSONObject resultJSON = new JSONObject();
        Locale locale = clientRequestHandler.getLocale();
        // A missing PLAYBOOK_ID stays null. Parsing it below throws NumberFormatException, which
        // the catch logs, and the caller then gets whatever resultJSON held at that point.
        String playBookID = requestJSONObject.optString("PLAYBOOK_ID",null);
        String logUniqueID = requestJSONObject.optString("LOG_UNIQUE_ID");
        JSONObject logBasicData = new JSONObject();

        try{
            rb =  I18N.getInstance().getBundle(locale);

            if(isUserAuthorisedToLog(logUniqueID) && IMUtil.isAuthorised("GET_BLOCKS_FOR_EDIT", AuthUtil.getUserCredential().getUserId())){

                if(Objects.nonNull(logUniqueID)){
                    LogDataAdapterForPlayBook logDataAdapterForPlayBook = (LogDataAdapterForPlayBook) ObjectFactory.getInstance().getImpl("LOG_DATA_HANDLER_FOR_PLAY_BOOKS");
                    logBasicData = logDataAdapterForPlayBook.getLogBasicData(clientRequestHandler.getTimeZone(), locale, logUniqueID);
                }

                // The playbook ID string is parsed again inside getQuickActionDetails, so both
                // lookups refer to the same template.
                resultJSON.put("wfBlockList", IMUtil.getBlockDataForEdit(Long.valueOf(Long.parseLong(playBookID)), rb));

                JSONArray quickActionDetailsJsonArray = getQuickActionDetails(playBookID, logBasicData, locale);
                // The key is added only for a non-empty array, so clients see QUICK_ACTION_BLOCKS
                // missing rather than empty.
                if(Objects.nonNull(quickActionDetailsJsonArray) && !quickActionDetailsJsonArray.isEmpty()){
                    resultJSON.put("QUICK_ACTION_BLOCKS",quickActionDetailsJsonArray);
                }

            }else{
                resultJSON.put("eSTATUS",rb.getString("ads.common.error.unauthorized"));
            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting block data for edit", e);
        }
        return resultJSON;
    }

    /**
     * Returns the execution history for the requested execution IDs, one entry per execution the
     * user may see, in request order. The permission check happens before any query.
     * EXECUTION_ID_LIST must be present: optJSONArray gives null otherwise, and the length call
     * below throws to the caller.
     */
    public static JSONObject getRemediationHistoryData(ClientRequestHandler clientRequestHandler, JSONObject requestJSONObject) throws Exception {

        JSONArray executionIDs = requestJSONObject.optJSONArray("EXECUTION_ID_LIST");
        Locale locale = clientRequestHandler.getLocale();
        String datePattern = clientRequestHandler.getDateFormat();
        TimeZone timeZone = clientRequestHandler.getTimeZone();

        ADSResourceBundle rb = I18N.getInstance().getBundle(locale);

        if(!IMUtil.isAuthorised("GET_REMEDIATION_HISTORY", AuthUtil.getUserCredential().getUserId())) return new JSONObject().put("eSTATUS",rb.getString("ads.common.error.unauthorized"));

        // Deduplicates while keeping first-occurrence order and drops zero IDs. For example [5, 5,
        // 0, 7] becomes [5, 7]. A non-numeric element makes getLong throw to the caller.
        List<Object> executionIDList = IntStream.range(0,executionIDs.length()).mapToObj(executionIDs::getLong).distinct().filter( id -> !id.equals(0L)).collect(Collectors.toList());

        // Fetched outside the try. If the fetch fails, the null DataObject makes the first getRow
        // in the loop throw, the catch logs it, and an empty history is returned.
        DataObject executionDO = getExecutionDO(executionIDList);

        JSONArray executedPlayBookHistory = new JSONArray();
        try{

            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
            for(Object executionIDObject : executionIDList){
                Long executionID = (Long)executionIDObject;

                // IDs with no row here are skipped silently. This happens for unknown IDs and for
                // executions of templates that a non-admin is filtered out from.
                Row executionRow = executionDO.getRow("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionID, 0));
                if(executionRow != null){
                    Long modifiedTime = (Long) executionRow.get("MODIFIED_TIME");

                    // STATUS 1 is reported as executing. For any other status, IS_SUCCESS below is
                    // true only when STATUS is 2.
                    Boolean isExecuting = ((Integer)executionRow.get("STATUS")) == 1 ;

                    // Resolves the execution's template through the join loaded in
                    // getExecutionSelectQuery, which supplies the playbook name.
                    Row templateRow = executionDO.getRow("ADSIMDataTemplate", executionRow);

                    String playBookName = (String) templateRow.get("TEMPLATE_NAME");

                    JSONObject playBookDetailJson = new JSONObject();
                    playBookDetailJson.put("NAME",resourceBundle.getString(playBookName));
                    // MODIFIED_TIME is formatted with the client's own date pattern and time zone,
                    // taken from the request handler.
                    playBookDetailJson.put("TIME", TimeUtil.getMillisAsDateString(modifiedTime, datePattern, timeZone));
                    playBookDetailJson.put("EXECUTION_ID", executionID);
                    playBookDetailJson.put("IS_EXECUTING", isExecuting);

                    // Entries that are still executing carry no IS_SUCCESS key at all.
                    if(!isExecuting)
                    {
                        Boolean isSuccess = ((Integer)executionRow.get("STATUS")) == 2;
                        playBookDetailJson.put("IS_SUCCESS",isSuccess);
                    }

                    executedPlayBookHistory.put(playBookDetailJson);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting remediation history data", e);
        }

        return new JSONObject().put("REMEDIATION_HISTORY_DATA",executedPlayBookHistory);
    }

    /**
     * Runs the execution query. Returns null on DataAccessException, which
     * getRemediationHistoryData handles only through its catch.
     */
    private static DataObject getExecutionDO(List<Object> executionIDList) throws Exception
    {
        SelectQuery selectQuery = getExecutionSelectQuery(executionIDList);
        DataObject executionDO = null;
        try{
            executionDO = DBHandler.getPersistence().get(selectQuery);
        }catch(DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error while getting exuction DataObject for the given executionId list", e);
        }
        return executionDO;
    }

    /**
     * Joins each execution to its template and filters on the given execution IDs. For a non-admin
     * it also requires the template to be created by the current user or marked IS_DEFAULT, so
     * other users' executions never come back.
     */
    private static SelectQuery getExecutionSelectQuery(List<Object> executionIDList) throws Exception
    {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
        selectQuery.addJoin(new Join(Table.getTable("ADSIMExecution"), Table.getTable("ADSIMDataTemplate"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));

        List<Column> columnList = new ArrayList<Column>()
        {
            {
                add(Column.getColumn("ADSIMExecution", "EXECUTION_ID"));
                add(Column.getColumn("ADSIMExecution", "TEMPLATE_ID"));
                add(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"));
                add(Column.getColumn("ADSIMExecution", "STATUS"));

                add(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
                add(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));
            }
        };

        selectQuery.addSelectColumns(columnList);

        // toArray turns the ID list into the Object[] form that the criteria compares EXECUTION_ID
        // against.
        Criteria criteria = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionIDList.toArray(), 8);

        if(!UserHandler.isAdmin()){
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), (Object)AuthUtil.getUserCredential().getUserId(), 0);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), (Object)true, 0));
            criteria =  criteria.and(userCriteria);
        }

        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Asks InstanceProvider for the engine and rebuilds its prioritizers through the inner
     * PlayBookDataInitializer, which needs an engine instance to be created. Does nothing when no
     * engine is returned.
     */
    public static void updatePlayBookScoreMap(){
        PlaybookRecommendationEngine playbookRecommendationEngine = InstanceProvider.initializeEngine();
        if(playbookRecommendationEngine != null){
            playbookRecommendationEngine.new PlayBookDataInitializer().initializePlayBookPrioritizers();
        }
    }

    /**
     * Builds up to two option groups: recommended first, then others. Only the recommended group
     * is always labelled. The others group gets a label only when a recommended group precedes it.
     * With only other playbooks, OPTIONS holds one unlabelled group. With both lists null or
     * empty, OPTIONS is an empty array.
     */
    public static JSONObject buildGetPlayBookListJson(JSONArray recommendedPlayBookList, JSONArray otherPlayBookList, Locale locale){
        JSONObject resultJson = new JSONObject();
        JSONArray options = new JSONArray();
        try{

            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(locale);

            // Adding Recommended PlayBooks Group
            JSONObject recommendedPlayBooks = new JSONObject();
            if(Objects.nonNull(recommendedPlayBookList) && !recommendedPlayBookList.isEmpty()){
                recommendedPlayBooks.put("LABEL", adsResourceBundle.getString("ads.playbook.recommended_playbooks"));
                recommendedPlayBooks.put("KEY", "RECOMMENDED_PLAYBOOKS");
                recommendedPlayBooks.put("OPT_GROUP",recommendedPlayBookList);

                options.put(recommendedPlayBooks);
            }

            // Adding Other PlayBooks Group
            JSONObject otherPlayBooks = new JSONObject();
            if(Objects.nonNull(otherPlayBookList) && !otherPlayBookList.isEmpty()){
                if(!options.isEmpty()){ otherPlayBooks.put("LABEL", adsResourceBundle.getString("ads.playbook.other_playbooks"));}
                otherPlayBooks.put("KEY", "OTHER_PLAYBOOKS");
                otherPlayBooks.put("OPT_GROUP",otherPlayBookList);
                options.put(otherPlayBooks);
            }

            resultJson.put("OPTIONS",options);

        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while building getPlayBookList response json", e);
        }
        return resultJson;
    }

    /**
     * Splits on commas and trims each part. For example "a, b ,c" gives [a, b, c], and null or ""
     * gives a new empty list. String.split drops trailing empty parts, so "a,b," gives [a, b],
     * while ",a" keeps a leading "".
     */
    public static List<String> getListFromCommaSeparatedString(String commaSeparatedString)
    {
        if(Objects.isNull(commaSeparatedString) || commaSeparatedString.isEmpty()) return new ArrayList<>();
        return Arrays.asList(commaSeparatedString.split(",")).stream().map(classifer -> classifer.trim()).collect(Collectors.toList());
    }

    /**
     * Keeps elements that are non-null and equal to neither "-" nor "". For example [null, "-",
     * "x", ""] becomes ["x"]. The returned list is raw-typed.
     */
    public static List removeNullinList(Collection<?> list)
    {
        return list.stream().filter(object-> Objects.nonNull(object) && !object.equals("-") && !object.equals("")).collect(Collectors.toList());
    }

    /**
     * Adds every score in scoreMap into playBookMap's inner map for key, summing with any existing
     * score for the same template. For example {10:2} merged with {10:3, 11:1} gives {10:5, 11:1}.
     * When key is absent, the first entry creates the inner map, and later entries merge into it.
     */
    public static void mergeAll(HashMap<String,HashMap<Long,Integer>> playBookMap, HashMap<Long,Integer> scoreMap, String key)
    {
        scoreMap.forEach((templateID,score)-> {
           if(playBookMap.containsKey(key)){
               playBookMap.get(key).merge(templateID,score, Integer::sum);
           }else {
               playBookMap.put(key, new HashMap<Long,Integer>(){{ put(templateID,score); }});
           } });
    }

    /**
     * Same as the three-argument mergeAll, but only template IDs found in playBookIDList are
     * merged. If none match, no inner map is created for key. contains scans the list once per
     * score entry.
     */
    public static void mergeAll(HashMap<String,HashMap<Long,Integer>> playBookMap, HashMap<Long,Integer> scoreMap, String key, List<Long> playBookIDList)
    {
        scoreMap.forEach((templateID,score)-> {
            if(playBookIDList.contains(templateID)){
                if(playBookMap.containsKey(key)){
                    playBookMap.get(key).merge(templateID,score, Integer::sum);
                }else {
                    playBookMap.put(key, new HashMap<Long,Integer>(){{ put(templateID,score); }});
                }
            }});
    }

    /**
     * Adds score once for each ADSIMDataBlock row to that row's template. For example, a template
     * with three matching blocks and score 2 gains 6. A null iterator, which
     * getAdsIMDataBlockRowIterator returns for a null row or a failed lookup, leaves
     * playBookHashMap unchanged. The iterator is consumed.
     */
    public static void loadTemplateWithScore(String key, HashMap<String,HashMap<Long,Integer>> playBookHashMap, Integer score, Iterator<Row> adsIMDataBlockRowIterator)
    {
        HashMap<Long,Integer> templateScoreMap = playBookHashMap.containsKey(key) ? playBookHashMap.get(key) : new HashMap<>();
        if(Objects.nonNull(adsIMDataBlockRowIterator)){
            while(adsIMDataBlockRowIterator.hasNext()){
                Row adsIMDataBlockRow = adsIMDataBlockRowIterator.next();
                Long templateID = (Long)adsIMDataBlockRow.get("TEMPLATE_ID");
                templateScoreMap.merge(templateID, score, Integer::sum);
            }
            playBookHashMap.put(key, templateScoreMap);
        }
    }

    /**
     * Wraps a display name and its playbook list in the NAME/LIST shape that
     * buildRecommendedPlayBooksJson tests by reading LIST.
     */
    public static JSONObject buildRecommendedPlayBookGroup(String name, JSONArray playBookList)
    {
        JSONObject returnJson = new JSONObject();
        returnJson.put("NAME", name);
        returnJson.put("LIST", playBookList);
        return returnJson;
    }

    /**
     * Builds one select option from a template row: the localized name as CLIENT_VALUE and the
     * template ID as SERVER_VALUE. IS_DISABLED is true when STATUS is 2. A null STATUS makes that
     * comparison throw, and the catch returns the object with only CLIENT_VALUE filled.
     */
    public static JSONObject buildTemplateJsonForOtherPlayBookList(Row dataTemplateRow, Locale locale)
    {
        JSONObject dataTemplateJsonObject = new JSONObject();
        try{
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(locale);

            String templateName = (String) dataTemplateRow.get("TEMPLATE_NAME");
            Integer status =  (Integer) dataTemplateRow.get("STATUS");
            Long playBookID = (Long) dataTemplateRow.get("TEMPLATE_ID");

            dataTemplateJsonObject.put("CLIENT_VALUE", adsResourceBundle.getString(templateName));
            dataTemplateJsonObject.put("IS_DISABLED", 2 == status);
            dataTemplateJsonObject.put("SERVER_VALUE", playBookID);
            dataTemplateJsonObject.put("IGNORE_TRANSLATION", true);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while building template Json for other playbooklist",e);
        }
        return dataTemplateJsonObject;
    }

    /**
     * Adds one path to a nested criteria tree. The list holds criteria values followed by a
     * classifier. For example, tree {A:{B:"c1"}} with [A, B, c2] descends through A, finds the
     * leaf at B and makes it "c1,c2". With [A, D, c3], D is absent under A, so
     * fillCriteriaVsClassifiers adds D:"c3" beside B. Each branch consumes the whole list, so the
     * loop ends once it is empty.
     */
    public static void iterateThroughCriteriaVsClassifiers(LinkedList<String> criteriaLinkedList, Object subCriteriaVsClassifiers)
    {
        String currentValue;
        while( (currentValue = criteriaLinkedList.peek()) != null ){
            if(((HashMap) subCriteriaVsClassifiers).containsKey(currentValue)){
                criteriaLinkedList.poll();
                // A child is either a nested HashMap, which is descended into, or a String leaf,
                // which ends the path.
                Object child = ((HashMap) subCriteriaVsClassifiers).get(currentValue);
                if(child instanceof String){
                    // A leaf holds comma-separated classifiers, so the new one is appended to it.
                    ((HashMap) subCriteriaVsClassifiers).put(currentValue, child + "," + String.join(",", criteriaLinkedList));
                    criteriaLinkedList.clear();
                }else {
                    iterateThroughCriteriaVsClassifiers(criteriaLinkedList, child);
                }
            }else {
                fillCriteriaVsClassifiers(criteriaLinkedList, (HashMap)subCriteriaVsClassifiers);
            }
        }
    }

    /**
     * Consumes the list recursively. The last element is returned as the leaf String. Each earlier
     * element is put into the given map, pointing to the subtree built from the rest. For example
     * [X, Y, c] into m gives m = {X:{Y:"c"}}. An empty list returns null.
     */
    public static Object fillCriteriaVsClassifiers(LinkedList<String> criteriaLinkedList, HashMap<Object,Object> subCriteriaVsClassifiers)
    {
        String currentValue = criteriaLinkedList.poll();
        if(Objects.isNull(criteriaLinkedList.peek())) return currentValue; // reached Leaf node
        subCriteriaVsClassifiers.put(currentValue, fillCriteriaVsClassifiers(criteriaLinkedList, new HashMap<>()));
        return subCriteriaVsClassifiers;
    }

    /**
     * Returns ID, localized NAME and localized DESC for each ID, in input order, from an already
     * loaded DataObject. An ID with no row makes the row access throw. The catch then returns only
     * the entries built before it. A null DataObject yields an empty array the same way.
     */
    public static JSONArray getTemplateDetailsForID(List<Long> playBookIDs, DataObject dataTemplateDataObject, Locale locale)
    {
        JSONArray playBookList = new JSONArray();

        try{
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(locale);

            for(Long playBookID: playBookIDs )
            {
                Row dataTemplateRow = dataTemplateDataObject.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"),playBookID, 0));
                String templateName = (String) dataTemplateRow.get("TEMPLATE_NAME");
                String templateDescription = (String) dataTemplateRow.get("TEMPLATE_DESCRIPTION");
                JSONObject dataTemplateJsonObject = new JSONObject();
                dataTemplateJsonObject.put("NAME", adsResourceBundle.getString(templateName));
                dataTemplateJsonObject.put("DESC", adsResourceBundle.getString(templateDescription));
                dataTemplateJsonObject.put("ID",playBookID);
                playBookList.put(dataTemplateJsonObject);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting tempalte details for the given tempalte ID" ,e);
        }
        return playBookList;
    }

    /**
     * Fetches the engine's template query on every call and builds option JSON for each ID that
     * has a row, skipping unknown IDs. The output order follows the collection's iteration order.
     */
    public static JSONArray buildTemplateDetailsForPlayBookList(Collection<Long> playBookIDs, Locale locale)
    {
        DataObject dataTemplateDataObject = getDataObject(PlaybookRecommendationEngine.EngineDBHandler.getDataTemplateSelectQuery());
        JSONArray playBookList = new JSONArray();
        try{
            for(Long playBookID: playBookIDs )
            {
                Row dataTemplateRow = dataTemplateDataObject.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"),playBookID, 0));
                if(dataTemplateRow != null)
                {
                    JSONObject dataTemplateJsonObject = buildTemplateJsonForOtherPlayBookList(dataTemplateRow, locale);
                    playBookList.put(dataTemplateJsonObject);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while building template Json for playbooklist",e);
        }
        return playBookList;
    }

    /**
     * Selects in memory, from the engine's template DataObject, the templates matched by the
     * STATUS and TEMPLATE_ID conditions, where the latter is built from the recommended IDs.
     * Non-admins are limited to their own or default templates. Only DataAccessException is caught
     * here.
     */
    public static JSONArray getOtherPlayBookList(Collection<Long> recommendedPlayBookIDs, Locale locale)
    {
        DataObject dataTemplateDataObject = getDataObject(PlaybookRecommendationEngine.EngineDBHandler.getDataTemplateSelectQuery());
        JSONArray playBookList = new JSONArray();

        try{

            // Copying into an ArrayList lets any Collection type be turned into the Object[] that
            // the TEMPLATE_ID criteria takes.
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),3,1).and  (new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"),new ArrayList(recommendedPlayBookIDs).toArray(),9));

            Long userID = UserHandler.getUserId();
            if(!IMUtil.imWFInterface.isAdminUser(userID)){
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userID, 0);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"),(Object)true, 0));
                crit =  crit.and(userCriteria);
            }

            Iterator<?> otherPlayBookRows = dataTemplateDataObject.getRows("ADSIMDataTemplate", crit);
            while(otherPlayBookRows.hasNext())
            {
                Row row = (Row) otherPlayBookRows.next();
                JSONObject dataTemplateJson = buildTemplateJsonForOtherPlayBookList(row,locale);
                playBookList.put(dataTemplateJson);
            }
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE, "Error while getting other playbook list", e);
        }
        return playBookList;
    }

    /**
     * Returns the list stored under key, or a new empty list. The extra null check matters because
     * HashMap.getOrDefault returns a stored null value as-is when the key is present. A non-list
     * value throws ClassCastException at the cast.
     */
    public static List<String> getOrDefault(HashMap<String, Object> playBookData, String key){
        List<String> value = (List<String>) playBookData.getOrDefault(key, new ArrayList<>());
        if(Objects.isNull(value)){
            return new ArrayList<>();
        }
        return value;
    }

    /**
     * Concatenates details of executed playbooks and then statically recommended ones into a
     * single recommended group. IDs found in both lists appear twice. The group is added only if
     * it has entries, so GROUPS may be an empty array.
     */
    public static JSONObject buildRecommendedPlayBooksJson(List<Long> executedPlayBooks, List<Long> recommendedPlayBooksFromStaticData, Locale locale)
    {
        JSONObject resultJson = new JSONObject();
        JSONArray resultGroups = new JSONArray();
        DataObject dataTemplateDataObject = getDataObject(PlaybookRecommendationEngine.EngineDBHandler.getDataTemplateSelectQuery());

        JSONArray executedPlayBookList = getTemplateDetailsForID(executedPlayBooks, dataTemplateDataObject, locale);
        JSONArray recommendedPlayBookFromStaticDataList = getTemplateDetailsForID(recommendedPlayBooksFromStaticData, dataTemplateDataObject, locale);
        executedPlayBookList.putAll(recommendedPlayBookFromStaticDataList);

        JSONObject recommendedRemediation = buildRecommendedPlayBookGroup(I18NUtil.getMessage("ads.playbook.recommended_playbooks"), executedPlayBookList);
        if(recommendedRemediation.getJSONArray("LIST").length() != 0){
            resultGroups.put(recommendedRemediation);
        }

        resultJson.put("GROUPS",resultGroups);

        return resultJson;
    }

    /**
     * Returns the ADSIMDataBlock rows whose BLOCK_ID matches the given row's BLOCK_ID. Returns
     * null for a null row or on DataAccessException, and loadTemplateWithScore treats that null as
     * "nothing to score".
     */
    public static Iterator<Row> getAdsIMDataBlockRowIterator(DataObject dataObject, Row row)
    {
        Iterator<Row> adsIMDataBlockRowIterator = null;
        try{

            if(Objects.nonNull(row)){
                Long blockID = (Long) row.get("BLOCK_ID");
                Criteria criteria = new Criteria(Column.getColumn("ADSIMDataBlock", "BLOCK_ID"), blockID, 0);
                adsIMDataBlockRowIterator = dataObject.getRows("ADSIMDataBlock", criteria);
            }
        }catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Errow while getting ADSIMDataBlock row iterator from the provided dataobject", e);
        }
        return adsIMDataBlockRowIterator;
    }

    /**
     * Delegates the per-log access check to the log-data adapter. Any failure in the lookup or the
     * check propagates to the caller.
     */
    public static Boolean isUserAuthorisedToLog(String logUniqueID) throws Exception {
        LogDataAdapterForPlayBook logDataAdapterForPlayBook = (LogDataAdapterForPlayBook) ObjectFactory.getInstance().getImpl("LOG_DATA_HANDLER_FOR_PLAY_BOOKS");
        return logDataAdapterForPlayBook.isUserAuthorisedToLog(logUniqueID);
    }

    /**
     * After the log and "GET_PLAYBOOK_LIST" checks pass, extracts profile ID, alert time, report
     * name and host type from the log's basic data and passes them to the engine's playbook list
     * query. getRecommendedPlayBooks repeats this extraction, so the two methods should be kept in
     * step.
     */
    public static JSONObject getPlayBookList(ClientRequestHandler clientRequestHandler, JSONObject requestJSONObject) throws Exception{

        String logUniqueID = requestJSONObject.optString("LOG_UNIQUE_ID");
        Locale locale = clientRequestHandler.getLocale();
        JSONObject logBasicData = new JSONObject();
        ADSResourceBundle rb =  I18N.getInstance().getBundle(locale);

        if(isUserAuthorisedToLog(logUniqueID) && IMUtil.isAuthorised("GET_PLAYBOOK_LIST", AuthUtil.getUserCredential().getUserId())){

            if(Objects.nonNull(logUniqueID)){
                LogDataAdapterForPlayBook logDataAdapterForPlayBook = (LogDataAdapterForPlayBook) ObjectFactory.getInstance().getImpl("LOG_DATA_HANDLER_FOR_PLAY_BOOKS");
                logBasicData = logDataAdapterForPlayBook.getLogBasicData(clientRequestHandler.getTimeZone(), locale, logUniqueID);
            }

            String profileIdStr = logBasicData.optString("NF_ID");

            // optString yields "" for a missing NF_ID, which maps to 0. For example "42" gives 42,
            // while a non-numeric value throws NumberFormatException to the caller.
            Long profileUniqueID = profileIdStr.isEmpty() ? 0l : Long.parseLong(profileIdStr);

            // optLong yields 0 when ALERT_GENERATED_TIME is missing or not numeric.
            Long logGeneratedTime = logBasicData.optLong("ALERT_GENERATED_TIME");

            String commonReportName =  logBasicData.optString("COMMON_REPORT_NAME");

            String hostType =   logBasicData.optString("HOSTTYPE");

            return PlaybookRecommendationEngine.EngineDataProvider.getPlayBookList(profileUniqueID,logGeneratedTime,commonReportName,hostType,locale);
        }else{
            return new JSONObject().put("eSTATUS",rb.getString("ads.common.error.unauthorized"));
        }
    }

    /**
     * Uses the same log-data extraction as getPlayBookList, but checks the
     * "GET_RECOMMENDED_PLAYBOOKS" permission and asks the engine for recommended playbooks only.
     */
    public static JSONObject getRecommendedPlayBooks(ClientRequestHandler clientRequestHandler, JSONObject requestJSONObject) throws Exception{

        String logUniqueID = requestJSONObject.optString("LOG_UNIQUE_ID");
        Locale locale = clientRequestHandler.getLocale();
        JSONObject logBasicData = new JSONObject();
        ADSResourceBundle rb =  I18N.getInstance().getBundle(locale);

        if(isUserAuthorisedToLog(logUniqueID) && IMUtil.isAuthorised("GET_RECOMMENDED_PLAYBOOKS", AuthUtil.getUserCredential().getUserId())){

            if(Objects.nonNull(logUniqueID)){
                LogDataAdapterForPlayBook logDataAdapterForPlayBook = (LogDataAdapterForPlayBook) ObjectFactory.getInstance().getImpl("LOG_DATA_HANDLER_FOR_PLAY_BOOKS");
                logBasicData = logDataAdapterForPlayBook.getLogBasicData(clientRequestHandler.getTimeZone(), locale, logUniqueID);
            }

            String profileIdStr = logBasicData.optString("NF_ID");

            Long profileUniqueID = profileIdStr.isEmpty() ? 0l : Long.parseLong(profileIdStr);

            Long logGeneratedTime = logBasicData.optLong("ALERT_GENERATED_TIME");

            String commonReportName =  logBasicData.optString("COMMON_REPORT_NAME");

            String hostType =   logBasicData.optString("HOSTTYPE");

            return PlaybookRecommendationEngine.EngineDataProvider.getRecommendedPlayBooks(profileUniqueID,logGeneratedTime,commonReportName,hostType,locale);
        }else{
            return new JSONObject().put("eSTATUS",rb.getString("ads.common.error.unauthorized"));
        }
    }

    /**
     * Reloads the engine's common data when the given cached map is null or empty. The overload
     * below does the same for a set.
     */
    public static void checkAndPopulateXMLData(HashMap hashMap){

      if(Objects.isNull(hashMap) || hashMap.isEmpty())
      {
          PlaybookRecommendationEngine.loadCommonData();
      }
    }

    public static void checkAndPopulateXMLData(HashSet hashSet){

        if(Objects.isNull(hashSet) || hashSet.isEmpty())
        {
            PlaybookRecommendationEngine.loadCommonData();
        }
    }

    /**
     * Runs any select query and returns null on DataAccessException. Callers that read rows from
     * the result without checking it fail in their own catch blocks.
     */
    public static DataObject getDataObject(SelectQuery selectQuery)
    {
        DataObject playBookDataObject = null;
        try {
            playBookDataObject = DBHandler.getPersistenceObject().get(selectQuery);
        }catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Error while getting playBookDataObject", e);
        }
        return playBookDataObject;
    }


    /**
     * Collects the TEMPLATE_IDs that match the STATUS condition, limited for non-admins to
     * templates they created or that are marked IS_DEFAULT. Returns an empty list if the query
     * fails.
     */
    public static List<Long> getPlayBookListForTheUser(Long userID)
    {
        List<Long> playBookIDList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"));

        Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);

        if(!IMUtil.imWFInterface.isAdminUser(userID)){
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userID, 0);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), (Object)true, 0));
            crit =  crit.and(userCriteria);
        }
        selectQuery.setCriteria(crit);

        try
        {
            DataObject playBookDataObject = DBHandler.getPersistenceObject().get(selectQuery);
            // The raw iterator yields Objects, so each is cast to Row before TEMPLATE_ID is read.
            playBookDataObject.getRows("ADSIMDataTemplate").forEachRemaining(row -> playBookIDList.add((Long)((Row)row).get("TEMPLATE_ID")));
        }catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Error while getting Playbook list for the user", e);
        }

        return playBookIDList;
    }

    /**
     * Bundles the engine's score maps, playbook-to-logtype map and enabled list under fixed keys.
     * The values are stored by reference, so later changes to those maps are visible through the
     * bundle.
     */
    public static HashMap<String, Object> wrapPlayBookDataIntoHashMap(HashMap<String, HashMap<Long, Integer>> classifierVsPlayBookScoreMap,
                                                                      HashMap<String, HashMap<Long, Integer>> fieldsVsPlayBookScoreMap,
                                                                      HashMap<String, HashMap<Long, Integer>> crnVsPlayBookScoreMap,
                                                                      HashMap<Long, List<Long>> playBookVsLogType,
                                                                      List<Long> enabledPlayBookList)
    {
        HashMap<String, Object> playBookScoreMapCommonData = new HashMap<>();
        playBookScoreMapCommonData.put("CLASSIFIER_VS_PLAYBOOK_SCOREMAP", classifierVsPlayBookScoreMap);
        playBookScoreMapCommonData.put("FIELDS_VS_PLAYBOOK_SCOREMAP", fieldsVsPlayBookScoreMap);
        playBookScoreMapCommonData.put("CRN_VS_PLAYBOOK_SCOREMAP", crnVsPlayBookScoreMap);
        playBookScoreMapCommonData.put("PLAYBOOK_VS_LOGTYPE", playBookVsLogType);
        playBookScoreMapCommonData.put("ENABLED_PLAYBOOK_LIST", enabledPlayBookList);
        return playBookScoreMapCommonData;
    }

    /**
     * Fetches the UVHValues rows selected by a PATTERN criteria built from the whole array. On any
     * exception it prints the stack trace and returns null.
     */
    public static DataObject getUVHValuesDataObject(String uvhString[])
    {
        DataObject dataObject = null;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 8);
            dataObject = CommonUtil.getPersistence().get("UVHValues", criteria);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Looks up, in a DataObject from getUVHValuesDataObject, the row for one pattern and returns
     * its GENVALUES. Returns null when the DataObject is null or empty, when no row matches, or
     * when the lookup throws.
     */
    public static Long getUVHValueInDataObject(String uvhString, DataObject dataObject)
    {
        Long uvh = null;
        try
        {
            if(dataObject != null && !dataObject.isEmpty()){
                Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 0);
                Row row = dataObject.getRow("UVHValues", criteria);
                if((row != null) )
                {
                    uvh = (Long)row.get("GENVALUES");
                }
            }
        } catch (DataAccessException e) {
            // With a parameter array, java.util.logging fills {0} and {1} from it, so the
            // exception appears as text in the message rather than as an attached throwable.
            LOGGER.log(Level.SEVERE, "Error while getting uvhvalue for pattern: {0} - Exception :: {1}",new Object[]{uvhString,e});
        }
        return uvh;
    }

}
