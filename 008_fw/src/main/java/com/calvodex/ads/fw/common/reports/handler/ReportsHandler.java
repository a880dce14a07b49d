/*
 * Static request handlers for a reports screen, each of which reads a request JSONObject, builds a
 * result JSONObject from persistence queries and report utility calls, and hands it to the
 * ResponseBuilder with a return of 0. Most handlers pass the result through an optional adapter
 * from ReportsFactory first, so deployments can reshape or replace it; when no adapter is
 * registered, the built result is sent as is. The outer frame works down from module to category
 * to report, and the inner frame then loads that report's type and either its view tabs or its
 * data. Column selection is saved to FwReportsVsADSFields for all users, or per user to
 * FwReportsUserFields, depending on the one static flag.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsHandler {
    /**
     * When true, saveFields hands the whole request to saveUserFields, so column choices are
     * stored per user. The flag is read once, when the class loads.
     */
    private static boolean isUserFields = false;
    static {
        try {
            // Boolean.valueOf yields true only for the string "true", in any case, and false for
            // anything else; if reading the property throws, the field keeps false.
            isUserFields = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based","false"));
        } catch(Exception e) {
            // Keep the default when the property can't be read
        }
    }

    /**
     * Resolves the selection one level at a time: module, then category, then report. Each level
     * falls back to the first entry of its list when nothing is selected, and a level's list is
     * added to the result only when the request left that level unselected.
     */
    public static int getOuterFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();
        // optLong returns 0 for a missing key, and 0 means "not selected" in every check below.
        long selectedModuleId = reqJSONObject.optLong("MODULE_ID");
        long selectedCategoryId = reqJSONObject.optLong("CATEGORY_ID");
        long selectedReportId = reqJSONObject.optLong("REPORT_ID");
        String selectedReportName = null;
        
        /* Getting default report from FwUserDefaultReports, if report is not selected */
        if(selectedReportId == 0) {
            // With no report in the request, the user's stored default from FwUserDefaultReports
            // is tried next; if no row is found, selectedReportId stays 0.
            Criteria defCriteria = new Criteria(Column.getColumn("FwUserDefaultReports","USER_ID"),reqJSONObject.optLong("USER_ID"),0);
            DataObject dobj = DBHandler.getPersistenceObject().get("FwUserDefaultReports",defCriteria);
            if(!dobj.isEmpty()) {
                selectedReportId  = (Long) dobj.getFirstValue("FwUserDefaultReports","REPORT_ID");
            }
        }
        
        // The query adapter may change the reports query before it runs, and the data object
        // adapter may then change the fetched rows; either adapter may be absent.
        SelectQuery query = ReportsUtil.getReportsTableSelectQuery();
        ReportsQueryAdapter queryAdapter = ReportsFactory.getInstance().getOuterFrameQueryAdapter();
        if(queryAdapter != null) {
            query = queryAdapter.getModifiedQuery(reqJSONObject, query);
        }
        DataObject dobj = DBHandler.getPersistenceObject().get(query);

        queryAdapter = ReportsFactory.getInstance().getOuterFrameDataObjectAdapter();
        if(queryAdapter != null) {
            dobj = queryAdapter.getModifiedDataObject(dobj);
        }

        // Modules are listed only when neither module nor category came in. A request that names
        // only a category gets no REPORTS_MODULES, and selectedModuleId stays 0 for the category
        // lookup below.
        if(selectedModuleId == 0 && selectedCategoryId == 0) {
            JSONObject modules = new JSONObject();
            JSONArray modulesList = ReportsUtil.getReportsModules(dobj);
            modules.put("DATA", modulesList);
            if(selectedReportId != 0) {
                // A known report decides the module, so a stored default report pulls in its own
                // module rather than the first one in the list.
                selectedModuleId = ReportsUtil.getModuleId(selectedReportId);
            } else {
                // getJSONObject(0) throws JSONException if the module list is empty.
                selectedModuleId = modulesList.getJSONObject(0).getLong("ID");
            }
            modules.put("SELECTED", selectedModuleId);
            result.put("REPORTS_MODULES", modules);
        }

        if(selectedCategoryId == 0) {
            JSONObject categories = new JSONObject();
            JSONArray categoriesList = ReportsUtil.getReportsCategories(dobj, selectedModuleId);
            categories.put("DATA", categoriesList);
            if(selectedReportId != 0) {
                // Same rule one level down: the category comes from the report when one is known,
                // otherwise from the first listed category, which throws on an empty list.
                selectedCategoryId = ReportsUtil.getCategoryId(selectedReportId);
            } else {
                selectedCategoryId = categoriesList.getJSONObject(0).getLong("ID");
            }
            categories.put("SELECTED", selectedCategoryId);
            result.put("REPORTS_CATEGORIES", categories);
        }

        JSONArray groupsList = ReportsUtil.getReportsGroups(dobj, selectedCategoryId);
        // A report can only be picked when the category has groups. optJSONObject(0) returns null
        // for an empty LIST, and then no report is picked.
        if(groupsList.length() > 0) {
            if(selectedReportId != 0) {
                selectedReportName  = ReportsUtil.getReportName(selectedReportId);
            } else {
                JSONObject selectedReportJSONObj = groupsList.getJSONObject(0).getJSONArray("LIST").optJSONObject(0);
                if(selectedReportJSONObj != null) {
                    selectedReportId = selectedReportJSONObj.getLong("ID");
                    selectedReportName = selectedReportJSONObj.getString("NAME");
                }
            }
        }
        // REPORTS_GROUPS is sent only when both id and name are known. For example, a stored
        // default report in a category with no groups keeps its id but has a null name, so the
        // groups block is left out.
        if(selectedReportId !=0 && selectedReportName !=null){
            JSONObject groups = new JSONObject();
            groups.put("DATA", groupsList);
            groups.put("SELECTED", selectedReportId);
            groups.put("SELECTED_REPORT_TITLE", selectedReportName);
            result.put("REPORTS_GROUPS", groups);
        }
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getOuterFrameDataAdapter();
        if(responseAdapter != null) {
            // The request parameter is copied into reqJSONObject, changing the caller's object, so
            // the adapter can see whether this is an admin request.
            reqJSONObject.put("IS_ADMIN_REQUEST", requestHandler.getRequestParameter("isAdminReq"));
            result = responseAdapter.getModifiedResponse(reqJSONObject, dobj, result);
        }

        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Builds the inner frame for one report: title, type and HAS_VIEWS, then either the view tabs
     * with the selected tab's data or the plain report data.
     */
    public static int getInnerFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();

        // getLong throws if REPORT_ID is missing, so unlike the outer frame this handler needs an
        // explicit report.
        long reportId = reqJSONObject.getLong("REPORT_ID");

        JSONObject crit = reqJSONObject.optJSONObject("CRITERIA");
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        // The usage entry is recorded before any data is loaded, so it is written even if loading
        // later fails.
        if(reportsAdapter != null){
                reportsAdapter.addMetrackerReportEntry(reportId);
        }
        
        Row row = (Row) ReportsUtil.getReportTypeDetails(reportId, null);
        String reportType = (String) row.get("REPORT_TYPE");

        result.put("REPORT_TITLE", ReportsUtil.getReportName(reportId));
     
        result.put("REPORT_TYPE", reportType);

        // TABLE_UNAME is added only for the "adstable" report type, compared without regard to
        // case.
        if (reportType.equalsIgnoreCase("adstable")) {
                result.put("TABLE_UNAME", ReportsUtil.getADSUITableName(reportId));
        }
       
        // Unboxing throws NullPointerException if the HAS_VIEWS column is null.
        boolean hasViews = (Boolean) row.get("HAS_VIEWS");

        result.put("HAS_VIEWS", hasViews);
       
        // viewTabs is declared outside the try so that the error branch can still send whatever
        // tabs were gathered before the failure.
        JSONObject viewTabs = new JSONObject();
        try {
            if (hasViews) {
                JSONArray viewTabsList = ViewsUtil.getViewTabs(reportId);
                viewTabs.put("DATA", viewTabsList);
                if (viewTabsList.length() > 0) {
                   // The tab named by CRITERIA.VIEW_ID wins; otherwise the first tab is used. A
                   // VIEW_ID that is not in the list is passed on unchecked.
                   long selectedViewTabId = crit != null && crit.has("VIEW_ID") ? crit.getLong("VIEW_ID") : viewTabsList.getJSONObject(0).getLong("ID");
                   viewTabs.put("SELECTED", selectedViewTabId);
                   JSONObject views = DataFetchUtil.getViewTabData(reportId, selectedViewTabId, requestHandler);
                   result.put("VIEWS", views);
                }
                // VIEW_TABS is sent even when the list is empty, and then it has DATA but no
                // SELECTED.
                result.put("VIEW_TABS", viewTabs);
            } else {
                JSONObject reportData = DataFetchUtil.getReportData(reportId, requestHandler);
                result.put("REPORT_DATA", reportData);
            }
        }
        catch(BaseStatusCode bs){
            // For this one status code the frame is still sent, with empty REPORT_DATA, the tabs
            // gathered so far and the error's display text key. Any other status is rethrown, and
            // no response is set.
            if(bs.getOrgStatusCode()==11065){
                result.put("REPORT_DATA",new JSONObject());
                result.put("VIEW_TABS",viewTabs);
                result.put("ERROR_LABEL",bs.getDisplayTextKey());
            }
            else
                throw bs;
        }

        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getInnerFrameDataAdapter();
        if(responseAdapter != null) {
            reqJSONObject.put("IS_ADMIN_REQUEST", requestHandler.getRequestParameter("isAdminReq"));
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }

        responseBuilder.setResponse(result);

        return 0;
    }


    /**
     * Loads the data of a single view tab. Both REPORT_ID and VIEW_TAB_ID are required, and
     * getLong throws if either is missing.
     */
    public static int getViewTabData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();

        long reportId = reqJSONObject.getLong("REPORT_ID");
        long viewTabId = reqJSONObject.getLong("VIEW_TAB_ID");

        try {
            JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, requestHandler);
            result.put("VIEWS", viewData);
        }
        catch(BaseStatusCode bs){
            // For this status code the response becomes empty VIEWS plus the error label. Other
            // status codes are rethrown to the caller.
            if(bs.getOrgStatusCode() == BaseStatusCode.getBaseStatusCode(11065).getOrgStatusCode()){
                result.put("VIEWS",new JSONObject());
                result.put("ERROR_LABEL",bs.getDisplayTextKey());
            }
            else
                throw bs;
        }

        // Unlike the frame handlers, this one does not add IS_ADMIN_REQUEST before calling the
        // adapter.
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getViewTabDataAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * VIEWFIELD is optional here: optString with a null default passes null on when the key is
     * absent.
     */
    public static int getTopLeastData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        String fieldName = reqJSONObject.optString("VIEWFIELD", null);
        JSONObject result = DataFetchUtil.getTopLeastData(reportId, fieldName, requestHandler);
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getTopLeastDataAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * VIEWFIELD is required here, and getString throws without it. The data fetch adapter comes
     * from the TOPLEAST view type handler, and no response adapter is applied to the result.
     */
    public static int getTopData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        String fieldName = reqJSONObject.getString("VIEWFIELD");
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
        JSONObject result = DataFetchUtil.getTopData(dataFetchAdapter, reportId, fieldName, requestHandler);
        	
        responseBuilder.setResponse(result);
        
        return 0;
    }
    
    /**
     * Mirrors getTopData, using the same TOPLEAST adapter, but asks for the least values instead
     * of the top ones.
     */
    public static int getLeastData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        String fieldName = reqJSONObject.getString("VIEWFIELD");
        DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
        JSONObject result = DataFetchUtil.getLeastData(dataFetchAdapter, reportId, fieldName, requestHandler);
        
        responseBuilder.setResponse(result);
        
        return 0;
    }


    /**
     * All the work is left to the registered adapter; without one, the response is an empty JSON
     * object.
     */
    public static int pinToDashboard(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {

        JSONObject result = new JSONObject();

        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().pinToDashboardAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);

        return 0;
    }

    /**
     * Like pinToDashboard, this returns an empty object unless a criteria fields adapter is
     * registered.
     */
    public static int getCriteriaFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getCriteriaFieldsAdapter();
        if (responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
        return 0;
    }

    /**
     * Lists the report's fields that are enabled and also either clickable or filterable. Each
     * entry uses the field key for both id and value, and its title is translated with the bundle
     * of the requesting user's ID.
     */
    public static int getFilterFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();

        ADSResourceBundle instance = I18N.getInstance().getBundle(requestHandler.getUserID());
        JSONArray availableFields = new JSONArray();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        ArrayList<? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);


        for(ReportsFieldInfo fieldInfo : allFields) {
            if (fieldInfo.isEnabled() && (fieldInfo.isClickable() || fieldInfo.isFilterable()) ) {
                JSONObject field = new JSONObject();
                field.put("id", fieldInfo.getFieldKey());
                field.put("fieldId", fieldInfo.getFieldId());
                field.put("value", fieldInfo.getFieldKey());
                field.put("title", instance.getString(fieldInfo.getDisplayName()));
                field.put("type", fieldInfo.getFieldTypeClientID());
                field.put("runTimeType", fieldInfo.getRunTimeTypeClientID());

                availableFields.put(field);
            }
        }
        result.put("AVAILABLE_FIELDS", availableFields);
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getFilterFieldsAdapter();
        if (responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
        return 0;
    }

    /**
     * Adding and removing fields is handled entirely by the adapter; without one, an empty object
     * is returned.
     */
    public static int addRemoveFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
        JSONObject result = new JSONObject();
        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().addRemoveFieldsAdapter();
        if (responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
        return 0;
    }

    /**
     * Takes the user from the request's USER_ID, which optLong reads as 0 when absent, and not
     * from a request handler. Every field that is not hidden goes into AVAILABLE_FIELDS, and
     * enabled ones also go into SELECTED_FIELDS, in the order returned by getTableFields.
     */
    public static int getFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
        JSONObject result = new JSONObject();

        ADSResourceBundle instance = I18N.getInstance().getBundle(reqJSONObject.optLong("USER_ID"));
        JSONArray availableFields = new JSONArray();
        JSONArray selectedFields = new JSONArray();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        ArrayList<? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);

        for(ReportsFieldInfo fieldInfo : allFields) {
            if (!fieldInfo.isHidden()) {
                JSONObject field = new JSONObject();
                field.put("id", fieldInfo.getFieldId());
                field.put("field", fieldInfo.getFieldKey());
                field.put("title", instance.getString(fieldInfo.getDisplayName()));
                field.put("is_mandatory", fieldInfo.isMandatory());
                field.put("FIELD_ID", fieldInfo.getFieldId());
                field.put("DISPLAY_NAME", fieldInfo.getDisplayName());
                availableFields.put(field);
                // The same JSONObject instance is placed in both arrays, so a change to one entry
                // shows in both.
                if(fieldInfo.isEnabled())
                    selectedFields.put(field);
            }
        }
        result.put("AVAILABLE_FIELDS", availableFields);
        result.put("SELECTED_FIELDS", selectedFields);

        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getFieldsAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
        
        return 0;
    }

    /**
     * Saves one shared column layout for a report. Every row is disabled first, then each listed
     * field is enabled with its 1-based position as PRIORITY; the third entry in FIELDS, for
     * example, gets PRIORITY 3. Fields left out of the list stay disabled.
     */
    public static int saveFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
        JSONObject result = new JSONObject();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        // REPORT_ID is read before this check, so a missing id throws on either path.
        if(isUserFields)
        {
            return saveUserFields(reqJSONObject, responseBuilder);
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsADSFields");
        updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields","REPORT_ID"),reportId,0));
        updateQuery.setUpdateColumn("IS_ENABLED",false);
        // The bulk disable must run before the rows are fetched, so the fetched copy already shows
        // IS_ENABLED false and only listed fields are turned back on in memory.
        DBHandler.getPersistenceObject().update(updateQuery);

        DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields",new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));

        // String.valueOf followed by a fresh parse accepts FIELDS either as a JSONArray or as its
        // string form.
        JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
        for(int i = 0; i < fields.length(); i++) {
            long fieldId = fields.getJSONObject(i).getLong("id");
            Criteria criteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, 0);
            // Hidden-field rows are excluded from the match, so a hidden field's id finds no row
            // and a new row is added for it instead.
            criteria = criteria.and(ReportsUtil.getCriteriaForExcludingHiddenFieldsInReportsVsFields());

            Row row = dobj.getRow("FwReportsVsADSFields",criteria);
            if(row == null){
                row = new Row("FwReportsVsADSFields");
                row.set("REPORT_ID", reportId);
                row.set("FIELD_ID", fieldId);
                row.set("PRIORITY", (i+1));
                row.set("IS_ENABLED", true);
                dobj.addRow(row);
            }else{
                row.set("PRIORITY", (i+1));
                row.set("IS_ENABLED", true);
				dobj.updateRow(row);
            }
        }
        // A single update writes both the newly added rows and the modified ones.
        DBHandler.getPersistenceObject().update(dobj);

        ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getSaveFieldsAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
        
        return  0;
    }
    /**
     * Saves one user's column layout. The user comes from UserHandler rather than from the
     * request, and each user row is keyed by MAPPING_ID, which holds the UNIQUE_ID of the matching
     * FwReportsVsADSFields row. Fields missing from FIELDS keep their existing user rows
     * unchanged.
     */
    public static int saveUserFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
        JSONObject result = new JSONObject();
        long userID = UserHandler.getUserId();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        DataObject fwReportsVsFieldsDObj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields",new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, 0));
        Criteria userIdcrit = new Criteria(Column.getColumn("FwReportsUserFields", "USER_ID"), userID, 0);
		// This loads the user's rows for every report; matching on MAPPING_ID alone is enough
		// because each UNIQUE_ID belongs to one report-field pair.
		DataObject dataObj = DBHandler.getPersistenceObject().get("FwReportsUserFields",userIdcrit);
		JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
		for(int i = 0; i < fields.length(); i++) {
            JSONObject fieldObject = fields.getJSONObject(i);
			long fieldId = fieldObject.getLong("id");
			Row fwReportsVsFieldsRow = fwReportsVsFieldsDObj.getRow("FwReportsVsADSFields",new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, 0));
            // If the field id has no FwReportsVsADSFields row for this report,
            // fwReportsVsFieldsRow is null and this line throws NullPointerException.
            Long uniqueID = (Long) fwReportsVsFieldsRow.get("UNIQUE_ID");
            Row fieldRow = dataObj.getRow("FwReportsUserFields",new Criteria(Column.getColumn("FwReportsUserFields", "MAPPING_ID"), uniqueID, 0));
            boolean isAdd = (fieldRow == null);
			fieldRow = isAdd ? new Row("FwReportsUserFields"): fieldRow;
            fieldRow.set("MAPPING_ID",fwReportsVsFieldsRow.get("UNIQUE_ID"));
            fieldRow.set("PRIORITY",(i+1));
            // Visibility comes from the entry's is_visible flag and defaults to true, so a list
            // without that key enables every listed field.
            fieldRow.set("IS_ENABLED", fieldObject.optBoolean("is_visible",true));
			fieldRow.set("USER_ID", userID);
			if(isAdd)
			{
				dataObj.addRow(fieldRow);
			}
			else
				dataObj.updateRow(fieldRow);
        }
        DBHandler.getPersistenceObject().update(dataObj);
        // An optional post-save handler is looked up by key and created only through the
        // whitelisted reflection check, with the factory's safe list of report handlers.
        Class<?> cls =  DataFetchUtil.getHandlerClass("SAVE_USER_FIELDS");
        if(cls != null) {
            ReportsResponseAdapter resHandler = (ReportsResponseAdapter) new WhitelistedReflectionHandler().forName(cls.getCanonicalName(), ReportsFactory.getInstance().getReportsHandlersSafeList()).newInstance();
             result = resHandler.getModifiedResponse(reqJSONObject, result);
        }
		responseBuilder.setResponse(result);
		return 0;
	}
	
    /**
     * Returns every report category as an id plus a translated title, under the REPORTFORMATS key.
     */
    public static int getAllCategories(ResponseBuilder responseBuilder, Long userId) throws Exception {

        DataObject dataObject = ReportsUtil.getReportCategoryDO();
        Iterator<?> iterator = dataObject.getRows("FwReportsCategories");
        JSONArray resultArray = new JSONArray();
        ADSResourceBundle i18N = I18N.getInstance().getBundle(userId);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", row.get("CATEGORY_ID"));
            jsonObject.put("title", ReportsUtil.getDisplayName(row, "CATEGORY_NAME", i18N));
            resultArray.put(jsonObject);
        }
        responseBuilder.setResponse(new JSONObject().put("REPORTFORMATS",resultArray));
        return 0;
    }

    /**
     * The category id is read from the REPORTGROUP key. An optional filter adapter may narrow the
     * query before it runs through the lite persistence object, and only the groups of that
     * category are returned.
     */
    public static int getReportListforCategory(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception{
        JSONObject result = new JSONObject();
        JSONObject groups = new JSONObject();
        long categoryId = reqJSONObject.getLong("REPORTGROUP");
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategories","CATEGORY_ID"),categoryId,0));
        Object obj = ReportsFactory.getInstance().getHandlerInstance("PREDEFINED_REPORT_FILTER");
        if(obj != null){
            ReportsQueryAdapter queryAdapter = (ReportsQueryAdapter) obj;
            selectQuery = queryAdapter.getModifiedQuery(reqJSONObject,selectQuery);
        }
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);
        JSONArray groupsList= ReportsUtil.getReportsGroups(dataObject,categoryId);
        groups.put("DATA",groupsList);
        result.put("REPORTS_GROUPS", groups);
        responseBuilder.setResponse(result);
        return 0;
    }
    /**
     * Maps each report linked to the named UI table to its REPORT_ID, reaching the reports through
     * FwReportsVsUITable. If two linked reports share a name, the later row overwrites the earlier
     * one in the map.
     */
    public static int getReportDetailsForUITable(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder) throws Exception {
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String tableName = reqJSONObject.optString("TABLE_NAME");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
        selectQuery.addJoin(new Join("ADSUITableDetails","FwReportsVsUITable",new String[]{"TABLEID"},new String[]{"TABLEID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FwReportsVsUITable","FwReports",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails","NAME"),tableName,0));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        DataObject doo = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator iterator = doo.getRows("FwReports");
        JSONObject reportDetails = new JSONObject();
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            reportDetails.put((String)row.get("REPORT_NAME"),row.get("REPORT_ID"));
        }
        // The map is added as a key pair on the builder instead of replacing the whole response as
        // the other handlers do.
        responseBuilder.addKeyPair("reportDetails",reportDetails);
        return 0;
    }
}
