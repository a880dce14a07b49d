/*
 * Serves the reports screens' client requests through static methods. Each method reads ids from
 * the request JSON, builds a result JSONObject from the report tables through ReportsUtil,
 * ViewsUtil, DataFetchUtil and FieldsUtil, and then lets an optional adapter class, looked up
 * under a fixed key, rewrite that result. It then hands the result to the ResponseBuilder and
 * returns 0. The outer frame chooses module, category and report in a cascade, falling back first
 * to the user's stored default report and then to the first entries of each list. Field layouts
 * are saved either to the shared report-to-field mapping or per user, depending on a flag read
 * once when the class loads.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsHandler
{
    /**
     * Decides whether saveFields writes the shared field mapping or hands off to saveUserFields.
     * It is set once at class load and stays false if the property lookup throws, because the
     * catch block ignores the exception.
     */
    private static boolean isUserFields;
    static
    {
        try
        {
            // Boolean.valueOf yields true only for the text "true" in any letter case; any other
            // value, including the default "false", gives false.
            isUserFields = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based", "false"));
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Gets outer frame data of all Reports
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @param requestHandler ClientRequestHandler instance
     * @return flag
     * @throws Exception
     */
    public static int getOuterFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception
    {
    	JSONObject result = new JSONObject();
    	
    	// optLong returns 0 when a key is absent or not a number, so 0 means "not chosen" for all
    	// three ids in this method.
    	long selectedModuleId = reqJSONObject.optLong("MODULE_ID");
    	long selectedCategoryId = reqJSONObject.optLong("CATEGORY_ID");
    	long selectedReportId = reqJSONObject.optLong("REPORT_ID");
    	
    	// The user's default report is consulted only when the request names nothing at all. If
    	// the user has no default row, selectedReportId stays 0 and the first entries are picked
    	// further down.
    	if(selectedReportId == 0 && selectedCategoryId == 0 && selectedModuleId == 0)
    	{
    		Criteria defCriteria = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL);
    		DataObject dobj = DBHandler.getPersistenceObject().get("FwUserDefaultReports", defCriteria);
    		if(!dobj.isEmpty())
    		{
    			selectedReportId = (long)dobj.getFirstValue("FwUserDefaultReports", "REPORT_ID");
    		}
    	}
    	
    	SelectQuery query = ReportsUtil.getReportsTableSelectQuery();
    	// An adapter registered under OUTER_FRAME_QUERY may replace the select before it runs. The
    	// single DataObject it produces feeds the module, category and group lists as well as the
    	// response adapter at the end.
    	Class<?> cls = DataFetchUtil.getHandlerClass("OUTER_FRAME_QUERY");
    	if(cls != null)
    	{
    		ReportsQueryAdapter queryAdapter = (ReportsQueryAdapter) cls.newInstance();
    		query = queryAdapter.getModifiedQuery(reqJSONObject, query);
    	}
    	DataObject dobj = DBHandler.getPersistenceObject().get(query);
    	    	
    	// reports modules fetching
    	if(selectedModuleId == 0 && selectedCategoryId == 0) // if no moduleId and catId is passed
    	{
    		// The module list is built only when neither module nor category came in. If only a
    		// category is passed, selectedModuleId stays 0, but the category block is then skipped
    		// too, so that 0 is never used.
    		JSONObject modules = new JSONObject();
    		JSONArray modulesList = ReportsUtil.getReportsModules(dobj);
    		modules.put("DATA", modulesList);
    		
    		// getting moduleId according to report id passed
    		if(selectedReportId != 0)
    		{
    			// A known report decides its module. Otherwise the first module is taken, and
    			// getJSONObject(0) throws a JSONException when the module list is empty.
    			selectedModuleId = ReportsUtil.getModuleId(selectedReportId);
    		}
    		else
    		{
    			selectedModuleId = modulesList.getJSONObject(0).getLong("ID");
    		}
    		modules.put("SELECTED", selectedModuleId);
    		result.put("REPORTS_MODULES", modules);
    	} //fetching reports categories
    	// This block runs after the module block on purpose, because it lists categories for the
    	// selectedModuleId that the module block may have just resolved.
    	if(selectedCategoryId == 0)
    	{
    		JSONObject categories = new JSONObject();
    		JSONArray categoriesList = ReportsUtil.getReportsCategories(dobj, selectedModuleId);
    		categories.put("DATA", categoriesList);
    		
    		// getting catId according to report id passed
    		if(selectedReportId != 0)
    		{
    			// The report id again overrides the list order: the category is the report's own,
    			// not necessarily the first one in categoriesList.
    			selectedCategoryId = ReportsUtil.getCategoryId(selectedReportId);
    		}
    		else
    		{
    			selectedCategoryId = categoriesList.getJSONObject(0).getLong("ID");
    		}
    		categories.put("SELECTED", selectedCategoryId);
    		result.put("REPORTS_CATEGORIES", categories);
    	}
    	
		// fetching reports groups
    	JSONObject groups = new JSONObject();
    	// Groups are always built for the category resolved above. Each group entry carries a LIST
    	// array of reports, which the fallback below reads.
    	JSONArray groupsList = ReportsUtil.getReportsGroups(dobj, selectedCategoryId);
    	groups.put("DATA", groupsList);
    	
    	if(selectedReportId != 0)
    	{
    		groups.put("SELECTED", selectedReportId);
    		groups.put("SELECTED_REPORT_TITLE", ReportsUtil.getReportName(selectedReportId));
    	}
    	else
    	{
    		// With no report id, the first report of the first group is selected. This throws if
    		// there are no groups or if the first group's LIST is empty.
    		JSONObject selectedReportJSONObj = groupsList.getJSONObject(0).getJSONArray("LIST").getJSONObject(0);
    		
    		groups.put("SELECTED", selectedReportJSONObj.get("ID"));
    		groups.put("SELECTED_REPORT_TITLE", selectedReportJSONObj.get("NAME"));
    		
    	}
    	result.put("REPORTS_GROUPS", groups);
    	
    	cls = DataFetchUtil.getHandlerClass("GET_OUTER_FRAME_DATA");
    	if(cls != null)
    	{
    		ReportsResponseAdapter responseAdapter = (ReportsResponseAdapter) cls.newInstance();
    		// Unlike the other handlers, this adapter call also receives the fetched DataObject,
    		// so the adapter can add data from the same rows.
    		result = responseAdapter.getModifiedResponse(reqJSONObject, dobj, result);
    	}
    	responseBuilder.setResponse(result);
    	// Every handler returns 0 once the response is set; any failure leaves the method as a
    	// thrown exception instead.
    	return 0;
    }
    
    /**
     * Gets inner frame data of particular Report
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @param requestHandler ClientRequestHandler instance
     * @return flag
     * @throws Exception
     */
    public static int getInnerFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception
    {
    	JSONObject result = new JSONObject();
    	
    	// getLong throws when REPORT_ID is missing, so this request, unlike the outer frame
    	// request, always needs an explicit report.
    	long reportId = reqJSONObject.getLong("REPORT_ID");
    	
    	Row row = (Row) ReportsUtil.getReportTypeDetails(reportId, null);
    	String reportType = (String) row.get("REPORT_TYPE");
    	
    	result.put("REPORT_TITLE", ReportsUtil.getReportName(reportId));
    	result.put("REPORT_TYPE", reportType);
    	
    	// Only reports whose type is "adstable", compared without regard to case, get a UI table
    	// name in the response.
    	if(reportType.equalsIgnoreCase("adstable"))
    	{
    		result.put("TABLE_UNAME", ReportsUtil.getADSUITableName(reportId));
    	}
    	
    	// HAS_VIEWS picks between two response shapes: VIEW_TABS plus VIEWS, or REPORT_DATA alone,
    	// never both.
    	boolean hasViews = (boolean) row.get("HAS_VIEWS");
    	result.put("HAS_VIEWS", hasViews);
    	
    	if(hasViews)
    	{
    		// view tabs
    		JSONObject viewTabs = new JSONObject();
    		JSONArray viewTabsList = ViewsUtil.getViewTabs(reportId);
    		viewTabs.put("DATA", viewTabsList);
    		// selecting the first view tab
    		long selectedViewTabId = viewTabsList.getJSONObject(0).getLong("ID");
    		// The first tab is preselected, and its data is fetched here with the same
    		// DataFetchUtil call that getViewTabData uses when the user switches tabs, so both
    		// responses carry the same VIEWS shape.
    		viewTabs.put("SELECTED", selectedViewTabId);
    		result.put("VIEW_TABS", viewTabs);
    		// views data
    		JSONObject views = DataFetchUtil.getViewTabData(reportId, selectedViewTabId, requestHandler);
    		result.put("VIEWS", views);
    	}
    	else
    	{
    		JSONObject reportData = DataFetchUtil.getReportData(reportId, requestHandler);
    		result.put("REPORT_DATA", reportData);
    	}
    	
    	Class<?> cls = DataFetchUtil.getHandlerClass("GET_INNER_FRAME_DATA");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * Gets data for particular view tab
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @param requestHandler ClientRequestHandler instance
     * @return flag
     * @throws Exception
     */
    public static int getViewTabData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception
    {
    	JSONObject result = new JSONObject();
    	
    	long reportId = reqJSONObject.getLong("REPORT_ID");
    	// Both ids are required, and getLong throws if either is missing. The tab id is taken as
    	// given; nothing here checks that it belongs to the report.
    	long viewTabId = reqJSONObject.getLong("VIEW_TAB_ID");
    	
    	// View data of particular view tab
    	JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, requestHandler);
    	result.put("VIEWS", viewData);
    	
    	Class<?> cls = DataFetchUtil.getHandlerClass("GET_VIEW_TAB_DATA");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * Gets top/least data of particular report and field
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @param requestHandler ClientRequestHandler instance
     * @return flag
     * @throws Exception
     */
    public static int getTopLeastData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception
    {
    	long reportId = reqJSONObject.getLong("REPORT_ID");
    	// A missing VIEWFIELD gives a null fieldName, which is passed on unchanged to
    	// DataFetchUtil.getTopLeastData.
    	String fieldName = reqJSONObject.optString("VIEWFIELD", null);
    	
    	JSONObject result = DataFetchUtil.getTopLeastData(reportId, fieldName, requestHandler);
    	
		Class<?> cls = DataFetchUtil.getHandlerClass("GET_TOP_LEAST_DATA");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
		responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * Pins particular Report to Dashboard
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @return flag
     * @throws Exception
     */
    public static int pinToDashboard(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
    	// Nothing is stored here. Without a PIN_TO_DASHBOARD adapter, the response is an empty
    	// object.
    	JSONObject result = new JSONObject();
    	Class<?> cls = DataFetchUtil.getHandlerClass("PIN_TO_DASHBOARD");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    /**
     * Fetch fields for filter popup
     * @param reqJSONObject the requested JSONObject
     * @param responseBuilder the ResponseBuilder instance
     * @return flag
     * @throws Exception
     */
    public static int getFilterFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
    	JSONObject result = new JSONObject();
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        JSONArray availableFields = new JSONArray();
        long reportId = reqJSONObject.getLong("REPORT_ID");

        // The cast relies on getTableFields returning an ArrayList.
        ArrayList<ReportsFieldInfo> allFields = (ArrayList<ReportsFieldInfo>) FieldsUtil.getTableFields(reportId);

        for(ReportsFieldInfo fieldInfo:allFields)
        {
            // The filter popup shows only enabled fields that are clickable or filterable. A
            // disabled field stays hidden even if it is filterable.
            if(fieldInfo.isEnabled() && (fieldInfo.isClickable() || fieldInfo.isFilterable()))
            {
            	JSONObject field = new JSONObject();
    	        // Both id and value carry the field key, and fieldId carries the numeric id. The
    	        // display name is used as the resource bundle key for the localized title.
    	        field.put("id", fieldInfo.getFieldKey());
    	        field.put("fieldId", fieldInfo.getFieldId());
    	        field.put("value", fieldInfo.getFieldKey());
    	        field.put("title", instance.getString(fieldInfo.getDisplayName()));
    	        field.put("type", ReportsUtil.getFieldTypeId(fieldInfo.getFieldType()));
    	        // When no runtime type is set, the field type is used for both entries. For
    	        // example, a field with a null runtime type reports the same type id twice.
    	        field.put("runTimeType", ReportsUtil.getFieldTypeId(fieldInfo.getRunTimeType() == null ? fieldInfo.getFieldType() : fieldInfo.getRunTimeType()));
                availableFields.put(field);
            }
        }
        result.put("AVAILABLE_FIELDS", availableFields);
        
        Class<?> cls = DataFetchUtil.getHandlerClass("GET_FILTER_FIELDS");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * Puts every field in AVAILABLE_FIELDS and puts enabled fields a second time, as the same
     * JSONObject instances, in SELECTED_FIELDS. Here id is the numeric field id, which saveFields
     * and saveUserFields read back, unlike getFilterFields, where id is the field key.
     */
    public static int getFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
    	JSONObject result = new JSONObject();
        ADSResourceBundle instance = I18N.getInstance().getBundle();
        JSONArray availableFields = new JSONArray();
        JSONArray selectedFields = new JSONArray();
        long reportId = reqJSONObject.getLong("REPORT_ID");

        ArrayList<ReportsFieldInfo> allFields = (ArrayList<ReportsFieldInfo>) FieldsUtil.getTableFields(reportId);

        for(ReportsFieldInfo fieldInfo:allFields)
        {
            JSONObject field = new JSONObject();
	        field.put("id", fieldInfo.getFieldId());
	        field.put("field", fieldInfo.getFieldKey());
	        field.put("title", instance.getString(fieldInfo.getDisplayName()));
	        field.put("is_mandatory", fieldInfo.isMandatory());
	        availableFields.put(field);
        	if(fieldInfo.isEnabled())
	        {
        		selectedFields.put(field);
	        }
        }
        result.put("AVAILABLE_FIELDS", availableFields);
        result.put("SELECTED_FIELDS", selectedFields);
        
        Class<?> cls = DataFetchUtil.getHandlerClass("GET_FIELDS");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * The order of the request's FIELDS array becomes the display priority. When isUserFields is
     * true, the whole call is delegated and returns early, so the shared table is untouched and
     * the SAVE_FIELDS adapter never runs.
     */
    public static int saveFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
    	JSONObject result = new JSONObject();
    	// REPORT_ID is read before the branch, so a request without it throws even in per-user
    	// mode.
    	long reportId = reqJSONObject.getLong("REPORT_ID");
    	if(isUserFields)
    	{
    		return saveUserFields(reqJSONObject, responseBuilder);
    	}
    	// Every mapping of the report is first disabled in one bulk update, and then only the
    	// listed fields are re-enabled. Any field left out of the request therefore ends up
    	// disabled.
    	UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsADSFields");
    	updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL));
    	updateQuery.setUpdateColumn("IS_ENABLED", false);
    	DBHandler.getPersistenceObject().update(updateQuery);
    	
    	// This read comes after the bulk update, so the fetched rows already hold IS_ENABLED false
    	// before the loop changes them.
    	DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL));
    	// Converting to text and parsing again accepts FIELDS either as a JSON array or as a
    	// string that holds array text.
    	JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
    	for(int i = 0;i < fields.length();i++)
    	{
	    	long fieldId = fields.getJSONObject(i).getLong("id");
	    	Row row = dobj.getRow("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
	    	// Priority is the 1-based position in the request. For example, FIELDS [{id:7},{id:3}]
	    	// gives field 7 priority 1 and field 3 priority 2.
	    	row.set("PRIORITY", i + 1);
	    	row.set("IS_ENABLED", true);
	    	dobj.updateRow(row);
    	}
    	// All changed rows are written back together in a single update of the DataObject.
    	DBHandler.getPersistenceObject().update(dobj);
    	
    	Class<?> cls = DataFetchUtil.getHandlerClass("SAVE_FIELDS");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
    
    /**
     * Saves the layout per user in FwReportsUserFields, keyed by MAPPING_ID, which holds the
     * UNIQUE_ID of the report's shared mapping row. The shared FwReportsVsADSFields rows are only
     * read here, never changed.
     */
    public static int saveUserFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception
    {
    	JSONObject result = new JSONObject();
    	// The user id comes from UserHandler, not from a request handler, since this method
    	// receives none.
    	long userID = UserHandler.getUserId();
    	long reportId = reqJSONObject.getLong("REPORT_ID");
    	DataObject fwReportsVsFieldsDObj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL));  
        Criteria userIdcrit = new Criteria(Column.getColumn("FwReportsUserFields", "USER_ID"), userID, QueryConstants.EQUAL);
        // This loads all of the user's rows without a report filter. Matching on MAPPING_ID in the
        // loop then picks the row that belongs to a given shared mapping.
        DataObject dataObj = DBHandler.getPersistenceObject().get("FwReportsUserFields", userIdcrit);
    	
        JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
    	for(int i = 0;i < fields.length();i++)
    	{
    		JSONObject fieldObject = fields.getJSONObject(i);
    		long fieldId = fieldObject.getLong("id");
    		Row fwReportsVsFieldsRow = fwReportsVsFieldsDObj.getRow("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
    		Long uniqueID = (Long)fwReportsVsFieldsRow.get("UNIQUE_ID");
    		Row fieldRow = dataObj.getRow("FwReportsUserFields", new Criteria(Column.getColumn("FwReportsUserFields", "MAPPING_ID"), uniqueID, QueryConstants.EQUAL));
            // This is an upsert: a missing user row is created with addRow, and an existing one is
            // changed with updateRow.
            boolean isAdd = fieldRow == null;
            fieldRow = isAdd ? new Row("FwReportsUserFields") : fieldRow;
            fieldRow.set("MAPPING_ID",  fwReportsVsFieldsRow.get("UNIQUE_ID"));
            fieldRow.set("PRIORITY", i + 1);
            // Visibility comes from is_visible and defaults to true. Unlike saveFields, fields
            // missing from the request keep whatever user rows they already had.
            fieldRow.set("IS_ENABLED", fieldObject.optBoolean("is_visible", true));
            fieldRow.set("USER_ID", userID);
            if(isAdd) {
                dataObj.addRow(fieldRow);
            } else {
                dataObj.updateRow(fieldRow);
            }
    	}
    	// Added rows and changed rows are persisted together in one update call.
    	DBHandler.getPersistenceObject().update(dataObj);
    	
    	// Only the SAVE_USER_FIELDS adapter applies to per-user saves, including when saveFields
    	// delegates here.
    	Class<?> cls = DataFetchUtil.getHandlerClass("SAVE_USER_FIELDS");
    	if(cls != null)
    	{
    		ReportsResponseAdapter resHandler = (ReportsResponseAdapter) cls.newInstance();
    		result = resHandler.getModifiedResponse(reqJSONObject, result);
    	}
    	responseBuilder.setResponse(result);
    	return 0;
    }
}
