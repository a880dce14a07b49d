/*
 * Serves the custom-report requests: listing groups, field choices and creators, and adding,
 * copying, cloning, editing, updating, deleting, enabling, disabling and previewing reports.
 * Request handlers either fill a ResponseBuilder or return a status number. On the normal path
 * that number is 0; other numbers end the request early. Writes are staged as added or changed
 * rows in a DataObject and then persisted with an update call. prepareCustomReportDO does this
 * staging for both add and update. When ReportsFactory supplies a CustomReportsAdapter, or a query
 * or response adapter, it is called before and after many steps, and some methods hand it the
 * whole task.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportSourceTypes;
import com.calvodex.ads.fw.common.reports.adapter.CustomReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.criteria.CriteriaGroup;
import com.calvodex.ads.fw.common.reports.criteria.CriteriaHandler;
import com.calvodex.ads.fw.common.reports.util.CustomReportDefaults;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportsHandler
{
    private static final Logger LOGGER = Logger.getLogger(CustomReportsHandler.class.getName());

    /**
     * Builds one response holding both the report groups and the criteria and summary field lists,
     * so a form can load both in one call. The request JSON is not read, and 0 is returned unless
     * an exception propagates.
     */
    public static int getCustomReportsDefault(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
        JSONObject response = new JSONObject();

        getCustomReportsGroups(response);

        getCriteriaFieldDetails(response);

        responseBuilder.setResponse(response);

        return 0;
    }

    /**
     * Like getCustomReportsDefault but fills only the group list; the request JSON is ignored.
     */
    public static int getCustomReportGroups(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
        JSONObject response = new JSONObject();

        getCustomReportsGroups(response);

        responseBuilder.setResponse(response);

        return 0;
    }

    /**
     * Fills CRITERIA_FIELDS and SUMMARY_FIELDS in response. When an adapter is registered it
     * writes the field lists itself and none of the query below runs.
     */
    private static void getCriteriaFieldDetails(JSONObject response) throws Exception
    {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();

        if(customReportsAdapter!=null){

            customReportsAdapter.getCriteriaFields(response);

        }else{

            JSONObject criteriaFields = new JSONObject();

            JSONObject summaryFields = new JSONObject();

            ADSResourceBundle i18n = I18N.getInstance().getBundle();

            // Each ADSFields row is joined to its ADSFieldRunTimeTypes row, so the client-side
            // type id can be read from the same DataObject without a query per field.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));

            selectQuery.addJoin(new Join("ADSFields",
                    "ADSFieldRunTimeTypes",
                    new String[]{"RUN_TIME_TYPE_ID"},
                    new String[]{"RUN_TIME_TYPE_ID"},
                    1));

            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFields", "DISPLAY_NAME"));

            selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_CLIENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"));

            DataObject adsFieldsDO = DBHandler.getPersistenceObject().get(selectQuery);

            Iterator<?> it = adsFieldsDO.getRows("ADSFields");

            JSONArray criteriaFieldArray = new JSONArray();

            JSONArray summaryFieldArray = new JSONArray();

            // Loaded once before the loop and passed to every getFieldValue call, so all value
            // options come from one shared DataObject.
            DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();

            while (it.hasNext())
            {

                Row row = (Row) it.next();

                Field adsField = new Field(row);

                Object fieldId = adsField.getFieldId();

                String fieldName = adsField.getName();

                // Looks up the runtime-type row whose RUN_TIME_TYPE_ID matches this field; its
                // RUN_TIME_TYPE_CLIENT_ID becomes the "type" sent to the client for both the
                // criteria and summary entries.
                Criteria criteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"),
                        row.get("RUN_TIME_TYPE_ID"), 0);

                Integer fieldRunTimeTypeClientID = (Integer) adsFieldsDO.getRow("ADSFieldRunTimeTypes", criteria).get("RUN_TIME_TYPE_CLIENT_ID");

                // The exclude lists are fetched again for each field. A name in the criteria list
                // leaves the field out of the criteria options only, and a name in the summary
                // list leaves it out of the summary options only, so one field can appear in one
                // list and not the other.
                List<String> criteriaExcludeFields = ReportsUtil.getCriteriaExcludeFields();

                String title;

                // Predefined fields hold an i18n key in NAME, so their title is the translated
                // text; user-defined fields use their own DISPLAY_NAME as entered.
                if (adsField.isPredefinedField())
                {
                    title = i18n.getString(fieldName);
                }
                else
                {
                    title = adsField.getDisplayName();
                }

                if (!criteriaExcludeFields.contains(fieldName))
                {
                    JSONObject criteriaField = new JSONObject();

                    // Criteria options use the field NAME as id and value, while the summary
                    // options below use FIELD_ID as id; a client matching options by id must use
                    // the right key for each list.
                    criteriaField.put("id", fieldName);
                    criteriaField.put("title", title);
                    criteriaField.put("value", fieldName);
                    criteriaField.put("type", fieldRunTimeTypeClientID);
                    criteriaField.put("valueOptions", ReportsUtil.getFieldValue(fieldName, adsFieldValueOptionsDO));

                    criteriaFieldArray.put(criteriaField);
                }

                List<String> summaryExcludeFields = ReportsUtil.getSummaryExcludeFields();

                if (!summaryExcludeFields.contains(fieldName))
                {
                    JSONObject summaryField = new JSONObject();
                    summaryField.put("id", fieldId);
                    summaryField.put("title", title);
                    summaryField.put("value", fieldName);
                    summaryField.put("type", fieldRunTimeTypeClientID);
                    summaryField.put("valueOptions", ReportsUtil.getFieldValue(fieldName, adsFieldValueOptionsDO));

                    summaryFieldArray.put(summaryField);
                }
            }

            // Each list is wrapped in a single group whose title is the literal "All Fields" and
            // whose value is the localized label; that group holds the full options array.
            JSONArray criteriaFieldsGrps = new JSONArray();

            JSONObject criteriaFieldsGroup = new JSONObject();

            criteriaFieldsGroup.put("title", "All Fields");
            criteriaFieldsGroup.put("value", i18n.getString("ads.common.fields.all_fields"));
            criteriaFieldsGroup.put("options", criteriaFieldArray);

            criteriaFieldsGrps.put(criteriaFieldsGroup);

            JSONArray summaryFieldsGrps = new JSONArray();

            JSONObject summaryFieldsGroup = new JSONObject();

            summaryFieldsGroup.put("title", "All Fields");
            summaryFieldsGroup.put("value", i18n.getString("ads.common.fields.all_fields"));
            summaryFieldsGroup.put("options", summaryFieldArray);

            summaryFieldsGrps.put(summaryFieldsGroup);

            criteriaFields.put("groups", criteriaFieldsGrps);

            summaryFields.put("groups", summaryFieldsGrps);

            response.put("CRITERIA_FIELDS", criteriaFields);

            response.put("SUMMARY_FIELDS", summaryFields);

        }

    }

    /**
     * Public entry that writes REPORT_GROUPS into the caller's response object in place, unless an
     * adapter writes the groups itself.
     */
    public static void getCustomReportsGroups(JSONObject response) throws Exception
    {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();

        if(customReportsAdapter!=null){

            customReportsAdapter.getCustomReportsGroups(response);

        }else{

            response.put("REPORT_GROUPS", getCustomReportsGroups());

        }

    }

    /**
     * Reads the non-predefined groups of the "Custom Reports" category. The join brings in the
     * category row so that CATEGORY_NAME can be filtered on.
     */
    private static JSONArray getCustomReportsGroups() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));

        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));

        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));

        query.addJoin(new Join("FwReportsGroups", "FwReportsCategories",
                new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"),
                Boolean.FALSE, 0);

        crit = crit.and(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), "Custom Reports", 0));

        query.setCriteria(crit);

        DataObject dObj = DBHandler.getPersistence().get(query);

        ADSResourceBundle i18n = I18N.getInstance().getBundle();

        JSONArray groups = new JSONArray();

        // When no such group exists yet, a "Default Group" is created through addAndGetGroupID. A
        // first read therefore both inserts a group row and returns it as the only entry.
        if (dObj.isEmpty())
        {
            long groupId = ReportsUtil.addAndGetGroupID("Default Group", "Custom Reports");
            JSONObject group = new JSONObject();
            group.put("SERVER_VALUE", groupId);
            group.put("CLIENT_VALUE", "Default Group");
            groups.put(group);
        }
        else
        {
            Iterator<?> it = dObj.getRows("FwReportsGroups");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                JSONObject group = new JSONObject();
                group.put("SERVER_VALUE", row.get("GROUP_ID"));
                // CLIENT_VALUE is the display name ReportsUtil resolves from the row with the i18n
                // bundle; SERVER_VALUE is the raw GROUP_ID that later requests send back.
                group.put("CLIENT_VALUE", ReportsUtil.getDisplayName(row, "GROUP_NAME", i18n));
                groups.put(group);
            }
        }

        return groups;
    }

    /**
     * Returns true when a non-predefined report in the given category already has exactly repName.
     * With excludeCurrReportID set, the row of reportId is kept out of the match, so an update
     * that keeps its own name is not flagged; with it false, reportId is not used and may be null.
     */
    private static boolean checkForDuplicateReportNames(String repName, Long categoryId, Long reportId, boolean excludeCurrReportID) throws Exception
    {
        /* Check for duplicate report names */

        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("FwReports"));

        sQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        sQuery.addSelectColumn(Column.getColumn("FwReports", "IS_PREDEFINED"));
        sQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        sQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));

        sQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        sQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));

        sQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));

        sQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        sQuery.addJoin(new Join("FwReportsGroups", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));

        Criteria dCrit = new Criteria(Column.getColumn("FwReports", "IS_PREDEFINED"), Boolean.FALSE, 0);
        dCrit = dCrit.and(new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), repName, 0));

        // A categoryId of 0, which optLong yields when CATEGORY_ID is missing, falls back to the
        // id of the "Custom Reports" category. For example, a request without CATEGORY_ID checks
        // the name only among reports in Custom Reports groups.
        if (categoryId == 0)
        {
            dCrit = dCrit.and(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), ReportsUtil.getCategoryId("Custom Reports"), 0));
        }
        else
        {
            dCrit = dCrit.and(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId, 0));
        }

        if (excludeCurrReportID)
        {
            dCrit = dCrit.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 1));
        }

        sQuery.setCriteria(dCrit);

        // Only the row count is used; any count above zero means the name is taken.
        if (DBUtilHandler.getTotalCount(sQuery) > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Builds the creator drop-down under DROPDOWN_DATA. Without an adapter the users map stays
     * empty, no user matches, and DROPDOWN_DATA is an empty array. An adapter supplies the map,
     * may replace the query, and may rewrite the final list.
     */
    public static int getCustomReportCreators(ResponseBuilder responseBuilder) throws Exception
    {
        /* Structure of result returned by this method:
         * [
         *     {
         *         "OPT_GROUP": [
         *             {
         *                 "CLIENT_VALUE": <String>,
         *                 "SERVER_VALUE": <Number>
         *             },
         *             ...
         *         ],
         *         "CLIENT_VALUE": <localized users label>,
         *         "SERVER_VALUE": "USER"
         *     }
         * ]
         */

        HashMap<Long, HashMap<String, String>> usersInfoMap = new HashMap<>();

        JSONArray usersObjects = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));

        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "SOURCE"));

        // Adds the FwReportsVsUsers columns that getCustomReportCreatorsList later reads USER_ID
        // from.
        ReportsUtil.selectReportsVsUsersColumns(selectQuery);

        selectQuery.addJoin(new Join("FwReports", "FwReportsVsUsers",
                new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));

        // Only reports whose SOURCE is the CUSTOM value are fetched; the same SOURCE filter is
        // applied again when the rows are read back from the DataObject.
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(), 0));

        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        if(customReportsAdapter != null){

            // The adapter's returned query replaces the local one; because rows are filtered by
            // SOURCE again when read, non-custom reports still do not reach the list.
            selectQuery = customReportsAdapter.modifyCustomReportCreatorsSQ(selectQuery);

            usersInfoMap = customReportsAdapter.getUserInfoMap();

        }

        DataObject dObj = DBHandler.getPersistence().get(selectQuery);

        JSONArray result = getCustomReportCreatorsList(dObj, usersObjects, usersInfoMap);
        if(customReportsAdapter != null){

            result = customReportsAdapter.getCustomReportCreatorsPostProcess(dObj, result);

        }

        JSONObject reportCreatedByInfo = new JSONObject();

        reportCreatedByInfo.put("DROPDOWN_DATA", result);

        responseBuilder.setResponse(reportCreatedByInfo);

        return 0;
    }

    /**
     * Turns report and user rows into one option group of distinct creators. usersObjects is
     * filled in place and is the same array placed under OPT_GROUP.
     */
    private static JSONArray getCustomReportCreatorsList(DataObject dObj, JSONArray usersObjects, HashMap<Long, HashMap<String, String>> usersInfoMap) throws Exception
    {
        Set<Long> processedUsers = new HashSet<>();

        ADSResourceBundle i18n = I18N.getInstance().getBundle(UserHandler.getUserId());

        JSONArray result = new JSONArray();

        Iterator<?> reportsRowsIterator = dObj.getRows("FwReports", new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(), 0));

        if (usersInfoMap != null)
        {

            while (reportsRowsIterator.hasNext())
            {

                Row reportsRow = (Row) reportsRowsIterator.next();

                // Takes the FwReportsVsUsers row tied to this report row; reports without one
                // contribute no creator.
                Row reportsVsUsersRow = dObj.getRow("FwReportsVsUsers", reportsRow);

                if (reportsVsUsersRow != null)
                {

                    Long userId = (Long) reportsVsUsersRow.get("USER_ID");

                    // Each user is listed once however many reports they own, and only users
                    // present in usersInfoMap are listed. For example, reports 7 and 8 both owned
                    // by user 3 yield a single option for user 3.
                    if (!processedUsers.contains(userId) && usersInfoMap.containsKey(userId))
                    {

                        // The label falls back from USER_MAIL to USER_NAME, and to "-" when the
                        // map entry has neither key.
                        String createdBy = "-";

                        if (usersInfoMap.get(userId).containsKey("USER_MAIL"))
                        {

                            createdBy = usersInfoMap.get(userId).get("USER_MAIL");

                        }
                        else if (usersInfoMap.get(userId).containsKey("USER_NAME"))
                        {

                            createdBy = usersInfoMap.get(userId).get("USER_NAME");

                        }

                        JSONObject userObject = new JSONObject();

                        userObject.put("CLIENT_VALUE", createdBy);
                        userObject.put("SERVER_VALUE", userId);

                        usersObjects.put(userObject);

                        processedUsers.add(userId);

                    }
                }
            }
        }

        // The USER group is added only when at least one user qualified; otherwise result stays an
        // empty array.
        if (usersObjects.length() != 0)
        {

            JSONObject userGroup = new JSONObject();

            userGroup.put("SERVER_VALUE", "USER");
            userGroup.put("CLIENT_VALUE", i18n.getString("its.common.text.users"));
            userGroup.put("OPT_GROUP", usersObjects);

            result.put(userGroup);
        }

        return result;
    }

    /**
     * Creates a report, either by copying an existing one or from the submitted definition, and
     * responds with the new REPORT_ID. The pre-process hook runs before any field is read, so it
     * can change the request. When the duplicate-name check finds a match, the method returns 2000
     * before anything is written.
     */
    public static int addCustomReport(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {

        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        if(customReportsAdapter != null){

            customReportsAdapter.addCustomReportPreProcess(reqJSONObject);
        }
        JSONObject customReportDetails = reqJSONObject.getJSONObject("CUSTOM_REPORT_DETAILS");

        String repName = customReportDetails.getString("REPORTNAME");

        // Both checks default to true; a caller must send false explicitly to skip the name check
        // or the feature-limit check.
        boolean isDuplicateReportNameCheckRequired = reqJSONObject.optBoolean("isDuplicateReportNameCheckRequired", true);
        boolean isFeatureLimitCheckRequired = reqJSONObject.optBoolean("isFeatureLimitCheckRequired", true);

        // A null reportId is passed with excludeCurrReportID false, so every existing report takes
        // part in the name match.
        if (isDuplicateReportNameCheckRequired && checkForDuplicateReportNames(repName, customReportDetails.optLong("CATEGORY_ID"), null, false))
        {
            return 2000;
        }

        DataObject dObj = new WritableDataObject();

        // REPORT_ID without IS_CLONE selects the copy path, which takes the stored report's type
        // and criteria. With IS_CLONE, or without REPORT_ID, the submitted details build the
        // report; a clone then copies fields and views inside prepareCustomReportDO.
        if(customReportDetails.has("REPORT_ID") && !customReportDetails.optBoolean("IS_CLONE"))
        {

            prepareCopyCustomReportDO(reqJSONObject, dObj);

        }
        else
        {

            prepareCustomReportDO(customReportDetails, dObj, true);

        }

        // With the limit check, persisting is handed to the feature adapter together with the
        // Persistence.update method, the persistence object and the staged DataObject, counting
        // one CUSTOM_REPORTS unit; without it the DataObject is written straight away.
        if(isFeatureLimitCheckRequired) {

            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("CUSTOM_REPORTS",
                    true,
                    1L,
                    Persistence.class.getMethod("update", DataObject.class),
                    DBHandler.getPersistence(), dObj);

        }else{

            DBHandler.getPersistenceLiteObject().update(dObj);

        }

        // REPORT_ID is read back from the staged DataObject after persisting, and that value goes
        // to the post-process hook and the response.
        Long reportId = (Long) dObj.getFirstValue("FwReports", "REPORT_ID");

        JSONObject result = new JSONObject();

        result.put("REPORT_ID", reportId);

        if(customReportsAdapter != null){

            customReportsAdapter.addCustomReportPostProcess(reportId, reqJSONObject);

        }

        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Stages the report row and its dependent rows in dObj. With isAddOperation a new FwReports
     * row is built. Otherwise the first FwReports row already loaded in dObj is changed, and the
     * old type and group are read first so that only real changes trigger rebuilding.
     */
    private static void prepareCustomReportDO(JSONObject customReportDetails, DataObject dObj, boolean isAddOperation) throws Exception
    {

        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        Long reportGroupId = customReportDetails.optLong("REPORTGROUPID");
        String repName = customReportDetails.getString("REPORTNAME");
        String criteria = customReportDetails.optString("REPORTCRITERIA");
        String newRepType = customReportDetails.getString("REPORTTYPE");
        boolean isClone = customReportDetails.optBoolean("IS_CLONE");

        Row reportRow;
        String oldRepType;
        // Stays 0 on add; it is only compared when updating.
        Long oldReportGroupID = 0L;

        if (isAddOperation)
        {

            reportRow = new Row("FwReports");
            oldRepType = null;

        }
        else
        {

            reportRow = dObj.getFirstRow("FwReports");
            oldRepType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");
            oldReportGroupID = (Long) reportRow.get("GROUP_ID");

        }

        // optLong gives 0 when REPORTGROUPID is absent. In that case the group is looked up or
        // created by the REPORTGROUP name in "Custom Reports", and REPORTGROUP must then be
        // present or getString throws.
        if (reportGroupId == 0L)
        {

            reportGroupId = ReportsUtil.addAndGetGroupID(customReportDetails.getString("REPORTGROUP"), "Custom Reports");

        }

        reportRow.set("GROUP_ID", reportGroupId);

        reportRow.set("REPORT_NAME", repName);

        // Generated values have to be filled before the unique key is built, since the key and the
        // child rows below all read REPORT_ID from this row.
        DataAccess.generateValues(reportRow);

        String uniqueKey = getuniquekey(reportRow);

        // The key is "CUSTOM_REPORTS_" plus the report id, with each whitespace character replaced
        // by an underscore; for REPORT_ID 305 it is CUSTOM_REPORTS_305.
        reportRow.set("UNIQUE_KEY", uniqueKey.replaceAll("\\s", "_"));

        reportRow.set("REPORT_TYPE_ID", Long.valueOf(ReportsUtil.getReportTypeId(newRepType)));

        reportRow.set("SOURCE", ReportSourceTypes.CUSTOM.getValue());

        // optString returns an empty string when REPORTCRITERIA is absent, so an update without it
        // keeps the stored CRITERIA. A given value is parsed and re-serialized through
        // CriteriaHandler before it is stored.
        if (criteria != null && !criteria.isEmpty())
        {

            CriteriaHandler ch = CriteriaHandler.populate(new JSONObject(criteria));
            reportRow.set("CRITERIA", ch.getJSON().toString());

        }

        // INDEX_TYPE and IS_VISIBLE are written only when sent, so an update without them keeps
        // the stored values.
        if (customReportDetails.has("INDEX_TYPE"))
        {

            reportRow.set("INDEX_TYPE", customReportDetails.getString("INDEX_TYPE"));

        }

        if (customReportDetails.has("IS_VISIBLE"))
        {

            reportRow.set("IS_VISIBLE", customReportDetails.getBoolean("IS_VISIBLE"));

        }

        reportRow.set("IS_PREDEFINED", Boolean.FALSE);

        // A new row is added, while a loaded row is marked as changed so the later persist updates
        // it rather than inserting it.
        if (isAddOperation)
        {
            dObj.addRow(reportRow);
        }
        else
        {
            dObj.updateRow(reportRow);
        }

        Object reportId = reportRow.get("REPORT_ID");

        // When an update moves the report to another group, the current user is first given access
        // to the new group, and then the report's user mappings are pointed at that group's access
        // row. The order matters because reassignCustomGroupAccess reads the access rows of the
        // new group.
        if (!isAddOperation && !oldReportGroupID.equals(reportGroupId))
        {

            /* assign new group id access for current user */

            ReportsUtil.assignReportGroupAccess(reportGroupId, UserHandler.getUserId());

            /* reassign access of current user for new report group id */

            reassignCustomGroupAccess(reportGroupId, (Long) reportId);

        }

        // Builds type-specific rows. Most branches compare with oldRepType, which is null on add,
        // so an add builds its rows while an update of the same type keeps or refreshes the
        // existing ones.
        switch (newRepType)
        {
            case "normal":
            case "detection":

                // For normal and detection types nothing is rebuilt when an update keeps the type,
                // so the stored fields and views stay as they are.
                if (!newRepType.equalsIgnoreCase(oldRepType))
                {

                    // A clone copies the source report's field rows and view tree by its
                    // REPORT_ID. Otherwise VIEWDETAILS and ADSTABLEFIELDS from the request are
                    // used, with defaults for whichever one is absent.
                    if (isClone)
                    {

                        long cloneReportId = customReportDetails.getLong("REPORT_ID");

                        getReportFields(dObj, reportRow, cloneReportId);

                        getReportView(dObj, reportRow, cloneReportId);

                    }
                    else
                    {

                        if (customReportDetails.has("VIEWDETAILS"))
                        {
                            ViewsUtil.setCustomView(dObj, reportId, customReportDetails.getJSONObject("VIEWDETAILS"));
                        }
                        else
                        {
                            // optLong gives 0 when USER_ID is missing, and that 0 is passed to the
                            // default view unchanged.
                            CustomReportDefaults.setDefaultView(dObj, reportId, customReportDetails.optLong("USER_ID"));
                        }

                        if (customReportDetails.has("ADSTABLEFIELDS"))
                        {
                            CustomReportDefaults.setCustomADSTableFields(dObj, reportId, customReportDetails.getJSONArray("ADSTABLEFIELDS"));
                        }
                        else
                        {
                            CustomReportDefaults.setDefaultADSTableFields(dObj, reportId);
                        }
                    }
                }
                break;

            case "summary":
            case "matrix":

                // On a type change, a new view named after the report is staged and filled from
                // the details. On the same type, the existing view keeps its id while its rows,
                // columns and data rows are removed and rebuilt, so a re-saved summary or matrix
                // carries no stale layout rows.
                if (!newRepType.equalsIgnoreCase(oldRepType))
                {

                    Row viewRow = new Row("FwReportsViews");
                    viewRow.set("REPORT_ID", reportId);
                    viewRow.set("VIEW_NAME", repName);
                    viewRow.set("IS_PREDEFINED", Boolean.FALSE);
                    dObj.addRow(viewRow);

                    CustomReportDefaults.setDefaultADSTableFields(dObj, reportId);
                    ViewsUtil.modifyReportsViewsDOBasedOnViewType(newRepType, dObj, viewRow, customReportDetails);

                }
                else
                {

                    // getRow takes the first FwReportsViews row in dObj, so this path rebuilds one
                    // view per report.
                    Row viewRow = dObj.getRow("FwReportsViews");
                    Long viewId = (Long) viewRow.get("VIEW_ID");

                    ViewsUtil.deleteViewsRows(dObj, viewId);
                    ViewsUtil.deleteViewsColumns(dObj, viewId);
                    ViewsUtil.deleteViewsData(dObj, viewId);

                    ViewsUtil.modifyReportsViewsDOBasedOnViewType(newRepType, dObj, viewRow, customReportDetails);

                }
                break;

            case "multi":

                // Adds one mapping per referenced report, with PRIORITY counting from 1 in array
                // order; REPORT_IDS [12, 40] gives priorities 1 and 2. There is no old-type check
                // here because updateCustomReport removes the old mappings before this runs.
                JSONArray multiReportIds = customReportDetails.getJSONArray("REPORT_IDS");
                for (int i = 0; i < multiReportIds.length(); i++)
                {
                    Row multiReportRow = new Row("FwMultiReportMapping");
                    multiReportRow.set("REPORT_ID", reportId);
                    multiReportRow.set("REFERENCE_REPORT_ID", multiReportIds.get(i));
                    multiReportRow.set("PRIORITY", i + 1);
                    dObj.addRow(multiReportRow);
                }
                break;

            // Without an adapter, a custom_widget report gets only its FwReports row.
            case "custom_widget":

                if(customReportsAdapter != null)
                {

                    customReportsAdapter.prepareDOForCustomWidgetReport(customReportDetails, dObj, (Long) reportId);

                }
                break;

            default:
                break;
        }

        // Runs after all type handling, so the adapter sees the fully staged DataObject and the
        // final group id.
        if(customReportsAdapter != null)
        {

            customReportsAdapter.prepareCustomReportsDOPostProcess(customReportDetails, dObj, reportRow.get("REPORT_ID"), reportGroupId);

        }
    }

    /**
     * Points every FwReportsVsUsers row of newReportId at the first access row of newGroupId
     * through REFERENCE_UNIQUE_ID. This runs as a direct update query rather than through the
     * caller's DataObject, so it is written before the caller persists.
     */
    private static void reassignCustomGroupAccess(Long newGroupId, Long newReportId) throws DataAccessException
    {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroupsVsUsers"));

        ReportsUtil.selectGroupsVsUsersColumns(selectQuery);

        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsGroupsVsUsers",
                "GROUP_ID"), newGroupId, 0));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        if (!dataObject.isEmpty())
        {

            Long uniqueID = (Long) dataObject.getFirstValue("FwReportsGroupsVsUsers", "UNIQUE_ID");

            UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsUsers");

            updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsUsers",
                    "REPORT_ID"), newReportId, 0));

            updateQuery.setUpdateColumn("REFERENCE_UNIQUE_ID", uniqueID);

            DBHandler.getPersistenceObject().update(updateQuery);
        }
        else
        {

            // When the group has no access row, nothing is changed and only a log line is written.
            LOGGER.log(Level.INFO, "Error while getting new group id's access row");

        }

    }

    /**
     * Stages a new report built from an existing one. Type and criteria come from the stored
     * report, name and group come from the request, and the requested filter groups are appended
     * to the stored criteria. The stored report is only read.
     */
    private static void prepareCopyCustomReportDO(JSONObject requestJSON, DataObject doo) throws Exception
    {

        JSONObject customReportDetails = requestJSON.getJSONObject("CUSTOM_REPORT_DETAILS");

        long reportId = customReportDetails.getLong("REPORT_ID");
        JSONObject filter = null;
        long groupId = customReportDetails.optLong("REPORTGROUPID");
        String repName = customReportDetails.getString("REPORTNAME");
        String filterCriteria = customReportDetails.optString("REPORTCRITERIA");
        String newRepType = customReportDetails.getString("REPORTTYPE");

        // optString returns an empty string when REPORTCRITERIA is absent; filter then stays null
        // and the copied criteria are kept unchanged.
        if (!filterCriteria.isEmpty())
        {
            filter = new JSONObject(filterCriteria);
        }

        if (groupId == 0L)
        {

            groupId = ReportsUtil.addAndGetGroupID(customReportDetails.getString("REPORTGROUP"), "Custom Reports");

        }

        Row reportRow = getNewReportRow(reportId);

        reportRow.set("REPORT_NAME", repName);
        // DESCRIPTION is set to the new name instead of being copied from the source report.
        reportRow.set("DESCRIPTION", repName);
        reportRow.set("GROUP_ID", groupId);
        reportRow.set("SOURCE", ReportSourceTypes.CUSTOM.getValue());
        reportRow.set("IS_PREDEFINED", Boolean.FALSE);

        DataAccess.generateValues(reportRow);

        String uniqueKey = getuniquekey(reportRow);

        reportRow.set("UNIQUE_KEY", uniqueKey.replaceAll("\\s", "_"));

        JSONObject jsonCriteria;

        // Stored criteria that are null or not valid JSON are logged and replaced by an empty
        // object, so the copy goes on with only the requested filter groups.
        try
        {
            jsonCriteria = new JSONObject((String) reportRow.get("CRITERIA"));
        }
        catch (Exception ex)
        {
            jsonCriteria = new JSONObject();
            LOGGER.log(Level.SEVERE, "JSON Exception Occurs in Criteria ::: {0}", reportRow.get("CRITERIA"));
        }

        CriteriaHandler criteriaHandler;

        if (jsonCriteria.length() > 0)
        {
            criteriaHandler = CriteriaHandler.populate(jsonCriteria);
        }
        else
        {
            criteriaHandler = new CriteriaHandler();
        }

        // logtype is saved before the criteria are rebuilt and written back onto the regenerated
        // JSON below, so the copy keeps the source's logtype.
        String logtype = jsonCriteria.optString("logtype", null);

        /* append the requested filter groups to the copied report's criteria */
        if (filter != null)
        {

            // Each entry of the filter's crit array becomes a CriteriaGroup added after the
            // existing groups; a filter without crit makes getJSONArray throw.
            JSONArray firstFilter = filter.getJSONArray("crit");

            for (int i = 0; i < firstFilter.length(); i++)
            {

                JSONObject subFilter = firstFilter.getJSONObject(i);

                CriteriaGroup criteriaGroup = CriteriaGroup.populate(subFilter);

                criteriaHandler.addCriteriaGroup(criteriaGroup);
            }
        }

        JSONObject criteriaJSON = criteriaHandler.getJSON();

        if (logtype != null)
        {
            criteriaJSON.put("logtype", logtype);
        }

        LOGGER.log(Level.INFO, "New Custom Report Criteria :: {0}", criteriaJSON.toString());

        reportRow.set("CRITERIA", criteriaJSON.toString());

        doo.addRow(reportRow);

        // Which children are copied depends on REPORTTYPE from the request. Normal copies fields
        // and views, matrix and summary copy views only, multi copies its mappings, and any other
        // type copies no child rows.
        switch (newRepType)
        {
            case "normal":

                getReportFields(doo, reportRow, reportId);
                getReportView(doo, reportRow, reportId);
                break;

            case "matrix":
            case "summary":

                getReportView(doo, reportRow, reportId);
                break;

            case "multi":

                getMultiReportMapping(doo, reportRow, reportId);
                break;

            default:
                break;

        }

    }

    /**
     * Returns an unsaved FwReports row that carries only the source report's REPORT_TYPE_ID and
     * CRITERIA, and the caller sets every other column. The source report must exist, since its
     * first row is read directly.
     */
    private static Row getNewReportRow(long reportId) throws DataAccessException
    {

        DataObject existingReportDO = DBHandler.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));

        Row existingRow = existingReportDO.getFirstRow("FwReports");

        Row newRow = new Row("FwReports");

        newRow.set("REPORT_TYPE_ID", existingRow.get("REPORT_TYPE_ID"));
        newRow.set("CRITERIA", existingRow.get("CRITERIA"));

        return newRow;

    }

    /**
     * Copies each FwReportsVsADSFields row of the source report onto the new report's id, keeping
     * field, display name, enabled flag and priority.
     */
    private static void getReportFields(DataObject doo, Row reportRow, long reportId) throws DataAccessException
    {

        DataObject fieldDo = DBHandler.getPersistence().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));

        Iterator<?> it = fieldDo.getRows("FwReportsVsADSFields");

        while (it.hasNext())
        {

            Row oldRow = (Row) it.next();
            Row newRow = new Row("FwReportsVsADSFields");

            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));
            newRow.set("FIELD_ID", oldRow.get("FIELD_ID"));
            newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));
            newRow.set("IS_ENABLED", oldRow.get("IS_ENABLED"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));

            doo.addRow(newRow);
        }
    }

    /**
     * Copies the source report's whole view tree into doo: each view, its rows, its columns with
     * their column values, and its data rows with their data-rep rows. Each child takes its parent
     * id from the newly built parent row, so a child must be built after its parent.
     */
    private static void getReportView(DataObject doo, Row reportRow, long reportId) throws Exception
    {

        ADSResourceBundle i18n = I18N.getInstance().getBundle();

        String[] viewIDStrArr = {"VIEW_ID"};
        String[] columnIDStrArr = {"COLUMN_ID"};

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));

        ReportsUtil.selectReportsViewsColumns(query);
        ReportsUtil.selectReportsViewsRowsColumns(query);
        ReportsUtil.selectReportsViewsColColumns(query);
        ReportsUtil.selectReportsViewsColValuesColumns(query);
        ReportsUtil.selectReportsViewsDataColumns(query);

        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", viewIDStrArr, viewIDStrArr, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", viewIDStrArr, viewIDStrArr, 1));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", columnIDStrArr, columnIDStrArr, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsData", viewIDStrArr, viewIDStrArr, 1));

        // The adapter may rewrite the query before the REPORT_ID filter is set on it.
        ReportsQueryAdapter customReportsQueryAdapter = ReportsFactory.getInstance().customReportsQueryAdapter();
        if (customReportsQueryAdapter != null)
        {

            query = customReportsQueryAdapter.getModifiedQuery(null, query);

        }

        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, 0));

        DataObject viewDO = DBHandler.getPersistence().get(query);

        Iterator<?> viewIT = viewDO.getRows("FwReportsViews");

        while (viewIT.hasNext())
        {

            Row oldRow = (Row) viewIT.next();

            // IS_PREDEFINED is unboxed here, so it must not be null.
            boolean isPredefined = (Boolean) oldRow.get("IS_PREDEFINED");

            Row newRow = new Row("FwReportsViews");

            // Predefined views hold i18n keys as names. Because the copy is stored as not
            // predefined, the translated text is written instead, so it displays without a lookup.
            if (isPredefined)
            {

                newRow.set("VIEW_NAME", i18n.getString((String) oldRow.get("VIEW_NAME")));
                newRow.set("DISPLAY_NAME", i18n.getString((String) oldRow.get("DISPLAY_NAME")));

            }
            else
            {

                newRow.set("VIEW_NAME", oldRow.get("VIEW_NAME"));
                newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));

            }

            newRow.set("VIEW_TYPE_ID", oldRow.get("VIEW_TYPE_ID"));
            newRow.set("IS_ENABLED", oldRow.get("IS_ENABLED"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));
            newRow.set("DESCRIPTION", oldRow.get("DESCRIPTION"));
            newRow.set("IS_PREDEFINED", Boolean.FALSE);
            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));

            doo.addRow(newRow);

            // Child rows are picked from the fetched DataObject by the old VIEW_ID, so each new
            // view gets only the rows of the view it was copied from.
            Iterator<?> rowsIT = viewDO.getRows("FwReportsViewsRows",
                    new Criteria(
                            Column.getColumn("FwReportsViewsRows", "VIEW_ID"),
                            oldRow.get("VIEW_ID"),
                            0));

            while (rowsIT.hasNext())
            {

                Row oldR = (Row) rowsIT.next();

                Row newR = new Row("FwReportsViewsRows");

                newR.set("VIEW_ID", newRow.get("VIEW_ID"));
                newR.set("FIELD_ID", oldR.get("FIELD_ID"));
                newR.set("PRIORITY", oldR.get("PRIORITY"));
                newR.set("SORT_BY", oldR.get("SORT_BY"));
                newR.set("SIZE", oldR.get("SIZE"));
                newR.set("FIELD_UNIT", oldR.get("FIELD_UNIT"));

                doo.addRow(newR);

            }

            Iterator<?> columnIT = viewDO.getRows("FwReportsViewsColumns",
                    new Criteria(
                            Column.getColumn("FwReportsViewsColumns", "VIEW_ID"),
                            oldRow.get("VIEW_ID"),
                            0));

            while (columnIT.hasNext())
            {

                Row oldR = (Row) columnIT.next();

                Row newR = new Row("FwReportsViewsColumns");

                newR.set("VIEW_ID", newRow.get("VIEW_ID"));
                newR.set("FIELD_ID", oldR.get("FIELD_ID"));
                newR.set("SIZE", oldR.get("SIZE"));
                newR.set("PRIORITY", oldR.get("PRIORITY"));
                newR.set("SORT_BY", oldR.get("SORT_BY"));
                newR.set("FIELD_UNIT", oldR.get("FIELD_UNIT"));

                doo.addRow(newR);

                // Column values are matched by the old COLUMN_ID and re-linked to the new column
                // row.
                Iterator<?> valuesIT = viewDO.getRows("FwReportsViewsColumnValues",
                        new Criteria(
                                Column.getColumn("FwReportsViewsColumnValues", "COLUMN_ID"),
                                oldR.get("COLUMN_ID"),
                                0));

                while (valuesIT.hasNext())
                {

                    Row oldV = (Row) valuesIT.next();

                    Row newV = new Row("FwReportsViewsColumnValues");

                    newV.set("COLUMN_ID", newR.get("COLUMN_ID"));
                    newV.set("COLUMN_VALUE_NAME", oldV.get("COLUMN_VALUE_NAME"));
                    newV.set("PRIORITY", oldV.get("PRIORITY"));
                    newV.set("DISPLAY_NAME", oldV.get("DISPLAY_NAME"));

                    doo.addRow(newV);

                }
            }

            Iterator<?> viewsDataIt = viewDO.getRows("FwReportsViewsData",
                    new Criteria(
                            Column.getColumn("FwReportsViewsData", "VIEW_ID"),
                            oldRow.get("VIEW_ID"),
                            0));

            while (viewsDataIt.hasNext())
            {

                Row oldR = (Row) viewsDataIt.next();

                Row newR = new Row("FwReportsViewsData");

                newR.set("VIEW_ID", newRow.get("VIEW_ID"));
                newR.set("FIELD_ID", oldR.get("FIELD_ID"));
                newR.set("DISPLAY_NAME", oldR.get("DISPLAY_NAME"));
                newR.set("PRIORITY", oldR.get("PRIORITY"));
                newR.set("TYPE", oldR.get("TYPE"));

                doo.addRow(newR);

                // Data-rep rows are matched by the old DATA_ID and re-linked to the new data row's
                // DATA_ID.
                Iterator<?> viewsDataRepIt = viewDO.getRows("FwReportsViewsDataRep",
                        new Criteria(
                                Column.getColumn("FwReportsViewsDataRep", "DATA_ID"),
                                oldR.get("DATA_ID"),
                                0));

                while (viewsDataRepIt.hasNext())
                {

                    Row oldDataRepR = (Row) viewsDataRepIt.next();

                    Row newDataRepR = new Row("FwReportsViewsDataRep");

                    newDataRepR.set("DATA_ID", newR.get("DATA_ID"));
                    newDataRepR.set("FIELD_VALUE", oldDataRepR.get("FIELD_VALUE"));
                    newDataRepR.set("DISPLAY_NAME", oldDataRepR.get("DISPLAY_NAME"));
                    newDataRepR.set("CONDITION_TYPE", oldDataRepR.get("CONDITION_TYPE"));
                    newDataRepR.set("PRIORITY", oldDataRepR.get("PRIORITY"));
                    newDataRepR.set("IMAGE", oldDataRepR.get("IMAGE"));

                    doo.addRow(newDataRepR);
                }
            }
        }
    }

    /**
     * Copies each FwMultiReportMapping row of the source report, keeping referenced report,
     * display name and priority.
     */
    private static void getMultiReportMapping(DataObject doo, Row reportRow, long reportId) throws DataAccessException
    {

        DataObject multiReportDo = DBHandler.getPersistence().get(
                "FwMultiReportMapping",
                new Criteria(
                        Column.getColumn("FwMultiReportMapping", "REPORT_ID"),
                        reportId,
                        0));

        Iterator<?> it = multiReportDo.getRows("FwMultiReportMapping");

        while (it.hasNext())
        {

            Row oldRow = (Row) it.next();

            Row newRow = new Row("FwMultiReportMapping");

            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));
            newRow.set("REFERENCE_REPORT_ID", oldRow.get("REFERENCE_REPORT_ID"));
            newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));

            doo.addRow(newRow);

        }

    }

    /**
     * Saves changes to an existing report in this order: pre-process hook, duplicate-name check
     * that leaves this report out, and loading the report with its type, group, mappings, fields
     * and view tree. Then come the adapter access check, removal of rows a type change makes
     * obsolete, a first persist, restaging through prepareCustomReportDO, and a second persist.
     */
    public static int updateCustomReport(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();

        if(customReportsAdapter != null){
            customReportsAdapter.updateCustomReportPreProcess(reqJSONObject);
        }

        JSONObject customReportDetails = reqJSONObject.getJSONObject("CUSTOM_REPORT_DETAILS");

        long reportId = customReportDetails.getLong("REPORT_ID");

        String repName = customReportDetails.getString("REPORTNAME");

        // Returns 2000 when another report in the category already has the name, before anything
        // is loaded or written.
        if (checkForDuplicateReportNames(repName, customReportDetails.optLong("CATEGORY_ID"), reportId, true))
        {
            return 2000;
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));

        ReportsUtil.selectReportsColumns(query);
        ReportsUtil.selectReportsTypesColumns(query);
        ReportsUtil.selectMultiReportsColumns(query);
        ReportsUtil.selectReportsVsFieldsColumns(query);
        ReportsUtil.selectReportsViewsColumns(query);
        ReportsUtil.selectReportsViewsRowsColumns(query);
        ReportsUtil.selectReportsViewsColColumns(query);
        ReportsUtil.selectReportsViewsColValuesColumns(query);
        ReportsUtil.selectReportsViewsDataColumns(query);

        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwMultiReportMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsVsADSFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);

        query.setCriteria(crit);

        ReportsQueryAdapter customReportsQueryAdapter = ReportsFactory.getInstance().customReportsQueryAdapter();
        if (customReportsQueryAdapter != null)
        {

            query = customReportsQueryAdapter.getModifiedQuery(query);

        }

        DataObject dObj = DBHandler.getPersistenceLiteObject().get(query);

        // Access is checked only when an adapter is present. A result whose ACTION_ALLOWED is
        // false or absent aborts the update by throwing status 7426.
        JSONObject reportAccess = customReportsAdapter != null ? customReportsAdapter.hasEditAccess(UserHandler.getUserId(), reportId, dObj) : null;
        if(reportAccess != null && !reportAccess.optBoolean("ACTION_ALLOWED"))
        {

            throw BaseStatusCode.getBaseStatusCode(7426);

        }

        // Predefined reports are not changed: 11074 is returned after loading but before any
        // write.
        if((Boolean) dObj.getFirstRow("FwReports").get("IS_PREDEFINED"))
        {
            return 11074;
        }

        String oldRepType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");

        String newRepType = customReportDetails.getString("REPORTTYPE");

        // On a type change away from any type other than multi, the report's views and field rows
        // are dropped so prepareCustomReportDO builds the new type from scratch. A former multi
        // report keeps them and is only flagged in the details; nothing in this class reads that
        // flag.
        if (!oldRepType.equalsIgnoreCase(newRepType))
        {

            if (!oldRepType.equalsIgnoreCase("multi"))
            {

                dObj.deleteRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, 0));
                dObj.deleteRows("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));

            }
            else
            {

                /* mark that the report was previously a multi report */

                customReportDetails.put("isOldRepTypeMulti", true);

            }
        }

        // Mappings are removed on every update whatever the type, so the multi branch of
        // prepareCustomReportDO rebuilds them without duplicates.
        dObj.deleteRows("FwMultiReportMapping", new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), reportId, 0));

        if (customReportsQueryAdapter != null)
        {

            dObj = customReportsQueryAdapter.getModifiedDataObject(dObj);

        }

        // The deletions are persisted first, and the returned DataObject replaces dObj, so the
        // staging step below works on the state without the removed rows.
        dObj = DBHandler.getPersistenceLiteObject().update(dObj);

        prepareCustomReportDO(customReportDetails, dObj, false);

        // This second persist writes the restaged report row and any rebuilt child rows.
        DBHandler.getPersistenceLiteObject().update(dObj);

        JSONObject result = new JSONObject();

        result.put("REPORT_ID", reportId);

        if(customReportsAdapter != null){

            customReportsAdapter.updateCustomReportsPostProcess(reqJSONObject);

        }

        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Returns the saved definition of a report in the shape the create and update requests use,
     * either for editing or, with IS_CLONE, for cloning. It reads the report with its module,
     * category, group, type, mappings and view tree, then adds sections for the report type.
     */
    public static int editCustomReport(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {

        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();

        if(customReportsAdapter != null){

            customReportsAdapter.editCustomReportPreProcess(reqJSONObject);

        }

        JSONObject result = new JSONObject();

        long reportId = reqJSONObject.getLong("REPORT_ID");

        boolean isClone = reqJSONObject.optBoolean("IS_CLONE");

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));

        ReportsUtil.selectReportsModulesColumns(query);
        ReportsUtil.selectReportsCategoriesColumns(query);
        ReportsUtil.selectReportsColumns(query);
        ReportsUtil.selectReportsGroupsColumns(query);
        ReportsUtil.selectReportsTypesColumns(query);
        ReportsUtil.selectMultiReportsColumns(query);
        ReportsUtil.selectReportsViewsColumns(query);
        ReportsUtil.selectReportsViewsRowsColumns(query);
        ReportsUtil.selectReportsViewsColColumns(query);
        ReportsUtil.selectReportsViewsColValuesColumns(query);
        ReportsUtil.selectReportsViewsDataColumns(query);

        query.addJoin(new Join("FwReportsModules", "FwReportsCategories", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, 2));
        query.addJoin(new Join("FwReports", "FwMultiReportMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);

        // Sorting by PRIORITY keeps view rows and column values in their saved order, and the
        // summary and matrix sections below emit them in that order.
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumnValues", "PRIORITY"), true));
        query.setCriteria(crit);

        ReportsQueryAdapter customReportsQueryAdapter = ReportsFactory.getInstance().customReportsQueryAdapter();

        if (customReportsQueryAdapter != null)
        {

            query = customReportsQueryAdapter.getModifiedQuery(query);

        }

        DataObject dObj = DBHandler.getPersistenceLiteObject().get(query);

        Row grpRow = dObj.getFirstRow("FwReportsGroups");

        String groupName = null;

        // A failure resolving the group's display name is logged, and REPORTGROUP is sent as null
        // instead of failing the request.
        try
        {

            groupName = (String) ReportsUtil.getDisplayName(grpRow, "GROUP_NAME", I18N.getInstance().getBundle());

        }
        catch (Exception e)
        {

            LOGGER.log(Level.INFO, "", e);

        }

        result.put("REPORTGROUP", groupName);

        Row reportRow = dObj.getFirstRow("FwReports");

        // Predefined reports can be cloned but not edited; editing one returns 11074.
        if(!isClone && (Boolean) reportRow.get("IS_PREDEFINED"))
        {
            return 11074;
        }

        String reportName;

        // A clone's name is the localized "copy of" text, a space and the source's display name,
        // taken from the current user's bundle. An edit returns the stored name.
        if (isClone)
        {

            ADSResourceBundle i18n = I18N.getInstance().getBundle(UserHandler.getUserId());

            reportName = i18n.getString("ads.common.text.copy_of") + " " + ReportsUtil.getDisplayName(reportRow, "REPORT_NAME", i18n);

        }

        else
        {

            reportName = (String) reportRow.get("REPORT_NAME");

        }

        result.put("REPORTNAME", reportName);

        String repType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");

        result.put("REPORTTYPE", repType);

        // Multi and custom_widget reports send no REPORTCRITERIA. For other types the stored
        // CRITERIA must be valid JSON, or the JSONObject constructor throws.
        if (!repType.equals("multi") && !repType.equals("custom_widget"))
        {
            result.put("REPORTCRITERIA", new JSONObject((String) reportRow.get("CRITERIA")));

        }

        JSONObject aggregationData = new JSONObject();

        // Each FwReportsViewsData row overwrites the same two keys, so only the last row's TYPE
        // and FIELD_ID are sent.
        Iterator<?> it = dObj.getRows("FwReportsViewsData");

        while (it.hasNext())
        {

            Row row = (Row) it.next();

            aggregationData.put("AGG_TYPE", row.get("TYPE"));
            aggregationData.put("AGG_FIELD", row.get("FIELD_ID"));

        }

        switch (repType)
        {

            case "matrix":

                JSONObject pivotFields = new JSONObject();

                // A matrix sends only the first row field and the first column field, while
                // COLUMN_VALUES lists every column value in priority order.
                if (dObj.containsTable("FwReportsViewsRows"))
                {

                    pivotFields.put("ROW_FIELD", dObj.getFirstValue("FwReportsViewsRows", "FIELD_ID"));
                    pivotFields.put("ROW_FIELD_UNIT", dObj.getFirstValue("FwReportsViewsRows", "FIELD_UNIT"));

                }

                if (dObj.containsTable("FwReportsViewsColumns"))
                {

                    pivotFields.put("COLUMN_FIELD", dObj.getFirstValue("FwReportsViewsColumns", "FIELD_ID"));
                    pivotFields.put("COLUMN_FIELD_UNIT", dObj.getFirstValue("FwReportsViewsColumns", "FIELD_UNIT"));
                    pivotFields.put("TYPE", dObj.getFirstValue("FwReportsViewsColumns", "SORT_BY"));

                    JSONArray columnValues = new JSONArray();

                    if (dObj.containsTable("FwReportsViewsColumnValues"))
                    {

                        it = dObj.getRows("FwReportsViewsColumnValues");

                        while (it.hasNext())
                        {

                            Row row = (Row) it.next();

                            columnValues.put(row.get("COLUMN_VALUE_NAME"));

                        }

                        pivotFields.put("COLUMN_VALUES", columnValues);

                    }

                }

                result.put("PIVOT_FIELDS", pivotFields);
                result.put("AGGREGATION_FIELDS_DATA", aggregationData);

                break;

            case "summary":

                JSONArray summaryFields = new JSONArray();

                // Summary fields list every view row in priority order, each with its FIELD_ID and
                // FIELD_UNIT.
                it = dObj.getRows("FwReportsViewsRows");

                while (it.hasNext())
                {

                    Row row = (Row) it.next();

                    summaryFields.put(new JSONObject()
                            .put("FIELD_ID", row.get("FIELD_ID"))
                            .put("FIELD_UNIT", row.get("FIELD_UNIT")));

                }

                result.put("SUMMARY_FIELDS", summaryFields);
                result.put("AGGREGATION_FIELDS_DATA", aggregationData);

                break;

            case "multi":

                JSONArray mulitReportIds = new JSONArray();

                it = dObj.getRows("FwMultiReportMapping");

                while (it.hasNext())
                {

                    Row row = (Row) it.next();

                    mulitReportIds.put(row.get("REFERENCE_REPORT_ID"));

                }

                result.put("REPORT_IDS", mulitReportIds);
                // selectedReportDetails groups the referenced reports by their report group for
                // display.
                result.put("selectedReportDetails", getSelectedReportsDetails(mulitReportIds));
                break;

            case "custom_widget":

                if(customReportsAdapter != null)
                {

                    result = customReportsAdapter.modifyEditCustomWidgetReportResponse(reqJSONObject, dObj, result);

                }
                break;

            default:
                break;

        }

        // A response adapter may rewrite the finished result after all type sections have been
        // added.
        ReportsResponseAdapter customReportsResponseAdapter = ReportsFactory.getInstance().customReportsResponseAdapter();

        if (customReportsResponseAdapter != null)
        {

            result = customReportsResponseAdapter.getModifiedResponse(reqJSONObject, dObj, result);

        }

        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Sharing is done entirely by the adapter; without one the response is an empty object and
     * nothing is shared.
     */
    public static int shareCustomReport(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {

        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        JSONObject result = new JSONObject();
        if(customReportsAdapter != null){

            result = customReportsAdapter.shareCustomReport(reqJSONObject);
        }
        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Groups the given report ids by report group. Each group carries groupName, groupID and its
     * reports as value and title pairs, where the title is the translated report name. Groups
     * appear only if one of the requested reports belongs to them, since the criterion is on
     * FwReports.
     */
    public static JSONObject getSelectedReportsDetails(JSONArray reportList) throws Exception
    {

        ADSResourceBundle i18n = I18N.getInstance().getBundle();

        String[] IDs = new String[reportList.length()];

        for (int i = 0; i < reportList.length(); i++)
        {

            // The ids become strings for the criterion's value array; for example, [12, 40]
            // becomes ["12", "40"].
            IDs[i] = String.valueOf(reportList.get(i));

        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));

        Criteria crit = new Criteria(
                Column.getColumn(
                        "FwReports",
                        "REPORT_ID"),
                IDs,
                8);

        query.setCriteria(crit);

        DataObject doo = CommonUtil.getPersistence().get(query);

        JSONArray groups = new JSONArray();

        Iterator<?> gIT = doo.getRows("FwReportsGroups");

        while (gIT.hasNext())
        {

            Row gr = (Row) gIT.next();

            JSONObject eachGroup = new JSONObject();

            Long groupID = (Long) gr.get("GROUP_ID");

            eachGroup.put("groupName", gr.get("GROUP_NAME"));
            eachGroup.put("groupID", groupID);

            // Within each group, only the fetched reports are listed, and those are only the ones
            // that were requested.
            Iterator<?> it = doo.getRows("FwReports",
                    new Criteria(
                            Column.getColumn("FwReports", "GROUP_ID"),
                            groupID,
                            0));

            JSONArray reports = new JSONArray();

            while (it.hasNext())
            {

                Row r = (Row) it.next();

                JSONObject eachReport = new JSONObject();

                Long reportID = (Long) r.get("REPORT_ID");

                eachReport.put("value", reportID);
                eachReport.put("title", i18n.getString(ReportsUtil.getReportName(reportID)));

                reports.put(eachReport);

            }

            eachGroup.put("groupReports", reports);

            groups.put(eachGroup);
        }

        JSONObject selectedReportDetails = new JSONObject();

        selectedReportDetails.put("groups", groups);

        return selectedReportDetails;

    }

    /**
     * Reads REPORT_IDS as a Long array and delegates to the array overload.
     */
    public static int deleteCustomReport(JSONObject reqJSONObject) throws Exception
    {

        JSONArray reportIds = reqJSONObject.getJSONArray("REPORT_IDS");

        Long[] reportIdArr = JSONUtil.toLongArray(reportIds);

        return deleteCustomReport(reportIdArr, reqJSONObject);

    }

    /**
     * Deletes the given reports in one persist and then removes groups left without reports,
     * unless deleteRelatedGroups is false. If any selected report is predefined it returns 11071
     * and deletes nothing, because the check runs over every row before deleteRows.
     */
    public static int deleteCustomReport(Long[] reportIdArr, JSONObject reqJSONObject) throws Exception
    {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();

        ArrayList<String> deletedReportNames = new ArrayList<>();

        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdArr, 8);

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        ReportsUtil.selectReportsColumns(query);
        query.setCriteria(crit);

        DataObject dObj = DBHandler.getPersistenceLiteObject().get(query);

        Iterator<?> it = dObj.getRows("FwReports");

        Set<Long> groupIds = new HashSet<>();

        while (it.hasNext())
        {

            Row row = (Row) it.next();

            if((Boolean) row.get("IS_PREDEFINED")){

                return 11071;
            }

            deletedReportNames.add((String) row.get("REPORT_NAME"));
            // Group ids are collected so that groups emptied by this delete can be found
            // afterwards.
            groupIds.add((Long) row.get("GROUP_ID"));

        }

        // The pre-process hook sees the loaded report rows before they are marked deleted.
        if(customReportsAdapter != null){

            customReportsAdapter.deleteCustomReportsPreProcess(reqJSONObject, dObj);

        }

        dObj.deleteRows("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdArr, 8));

        DBHandler.getPersistenceLiteObject().update(dObj);

        JSONObject postProcessParams = new JSONObject();

        // Group cleanup runs after the report delete is persisted, so the group query no longer
        // sees the deleted reports. The names of deleted groups reach the post-process hook as
        // DELETED_GROUP_NAMES.
        if(reqJSONObject.optBoolean("deleteRelatedGroups", true)){

            postProcessParams.put("DELETED_GROUP_NAMES", checkAndDeleteReportGroup(groupIds));

        }

        if(customReportsAdapter != null){

            customReportsAdapter.deleteCustomReportsPostProcess(reqJSONObject, postProcessParams);

        }

        return 0;

    }

    /**
     * Deletes the groups from groupIds that ReportsUtil allows and that have no report row left,
     * and returns their names. For example, for groups {5, 9} where group 5 still holds report 20,
     * only group 9 is deleted and its name returned.
     */
    private static ArrayList<String> checkAndDeleteReportGroup(Set<Long> groupIds) throws DataAccessException
    {
        ArrayList<Long> deletingGroupId = new ArrayList<>();

        ArrayList<String> deletedGroupNames = new ArrayList<>();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        selectQuery.addJoin(new Join("FwReportsGroups",
                "FwReports",
                new String[]{"GROUP_ID"},
                new String[]{"GROUP_ID"},
                1));

        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "SOURCE"));

        Criteria criteria = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupIds.toArray(new Long[0]), 8);
        selectQuery.setCriteria(criteria);

        DataObject dObj = DBHandler.getPersistenceObject().get(selectQuery);
        groupIds = ReportsUtil.filterDeletableReportGroupIds(groupIds, dObj);

        for (Long groupId: groupIds)
        {
            Criteria groupCriteria = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, 0);

            // With the reports joined onto groups, a missing FwReports row for the group means it
            // has no reports left.
            Row reportRow = dObj.getRow("FwReports", groupCriteria);

            if (reportRow == null)
            {

                Row groupRow = dObj.getRow("FwReportsGroups", groupCriteria);

                deletingGroupId.add(groupId);

                String grpName = (String) groupRow.get("GROUP_NAME");

                deletedGroupNames.add(grpName);

                dObj.deleteRow(groupRow);
            }
        }

        // Persists only when at least one group was removed.
        if(deletedGroupNames.size() != 0){

            DBHandler.getPersistence().update(dObj);

        }
        return deletedGroupNames;
    }


    public static int enableCustomReport(JSONObject reqJSONObject) throws Exception
    {

        enableDisableReport(reqJSONObject, UserHandler.getUserId(), true);

        return 0;
    }

    public static int disableCustomReport(JSONObject reqJSONObject) throws Exception
    {

        enableDisableReport(reqJSONObject, UserHandler.getUserId(), false);

        return 0;
    }

    /**
     * Sets IS_ENABLED for userId on each listed report. Existing per-user rows are updated in the
     * loop, and reports without a row get access created by assignReportAccess. A final update
     * query then sets the flag for all listed ids, so those new rows get it too.
     */
    public static void enableDisableReport(JSONObject requestJSON, Long userId, boolean isEnable) throws Exception
    {

        JSONArray reportIds = requestJSON.getJSONArray("REPORT_IDS");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"));

        Criteria selectCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, 0);

        selectQuery.setCriteria(selectCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), JSONUtil.toLongArray(reportIds), 8)));
        DataObject dObj = DBHandler.getPersistenceLiteObject().get(selectQuery);

        Set<Long> reportIdsSet = new HashSet<>();

        if (dObj != null)
        {

            // Entries of REPORT_IDS must be numbers, because ids without a row are cast to Number.
            for (Object reportId : reportIds)
            {

                selectCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, 0);

                Row row = dObj.getRow("FwReportsVsUsers", selectCriteria);

                if (row != null)
                {

                    row.set("IS_ENABLED", isEnable);
                    dObj.updateRow(row);
                    DBHandler.getPersistenceLiteObject().update(dObj);

                }

                else
                {

                    reportIdsSet.add(((Number) reportId).longValue());

                }

            }
        }

        HashSet<Long> userIds = new HashSet<>();

        userIds.add(userId);

        // An empty array is passed when every listed report already had a row for this user.
        ReportsUtil.assignReportAccess(null, userIds, reportIdsSet.toArray(new Long[0]));

        UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsUsers");

        Criteria updateCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, 0);

        updateQuery.setCriteria(updateCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), JSONUtil.toLongArray(reportIds), 8)));

        updateQuery.setUpdateColumn("IS_ENABLED", isEnable);

        DBHandler.getPersistenceLiteObject().update(updateQuery);
    }


    /**
     * Runs a data fetch for an unsaved definition. ReportsUtil turns the request into a fetch
     * request, and DataFetchUtil produces the data for REPORTTYPE, which is an empty string when
     * absent.
     */
    public static int getPreviewData(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder) throws Exception
    {

        JSONObject reportParams = reqJSONObject.getJSONObject("CUSTOM_REPORT_DETAILS");

        String reportType = reportParams.optString("REPORTTYPE");

        JSONObject newReqJson = ReportsUtil.formDataFetchReqForPreview(reqJSONObject, true, requestHandler);

        JSONObject result = DataFetchUtil.getReportsData(reportType, newReqJson);

        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Fills generated values on the row, then builds "CUSTOM_REPORTS_" followed by its REPORT_ID,
     * so the id is present even if the caller has not generated it.
     */
    private static String getuniquekey(Row row) throws DataAccessException
    {
        DataAccess.generateValues(row);

        return "CUSTOM_REPORTS_" + row.get("REPORT_ID");
    }
}
