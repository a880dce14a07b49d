/*
 * Serves the admin audit and anomaly report screens by writing JSON, or handing off an export, for
 * each request handler, and provides static helpers that query ADSMAdminAuditDetails. Each HTTP
 * handler checks the caller's delegation permission before reading any report data. Report
 * handlers then build column metadata from the report's view columns, turn the client's search
 * properties into a chain of Criteria, count matches with getCount, and fetch a page of rows only
 * when the count is positive. Export handlers load the report's listener class by name from its
 * report details and pass it criteria built in the same way. The static rb bundle is shared by all
 * callers, and several handlers replace it with the requesting user's bundle before rows are
 * formatted.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAConstants;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAuditReportAction extends DispatchAction
{
	/**
	 * Resource bundle used by the static row helpers to translate keys. It is shared by every
	 * caller, and getAdminAuditReport, exportReport, getProperties and getAnomalyReport each
	 * overwrite it with the requesting user's bundle, so its locale is that of the latest such
	 * call.
	 */
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	/**
	 * Lazily created singleton; volatile so that the double-checked locking in getInstance hands
	 * other threads a fully constructed object.
	 */
	private static volatile AdminAuditReportAction instance = null;

	/**
	 * Returns the one shared instance and creates it on first use. The outer null check skips the
	 * lock once the instance exists, and the inner check stops two threads that both saw null from
	 * each creating an instance.
	 */
	public static AdminAuditReportAction getInstance()
	{
		if(instance == null)
		{
			synchronized(AdminAuditReportAction.class)
			{
				if(instance == null)
				{
					instance = new AdminAuditReportAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Overload for the on-screen view: it passes no login id and isExport false, so values go
	 * through fillResultHash with no date formatting or translation.
	 */
	public static Hashtable getRows(ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria){
		return getRows(attributeList, startIndex, range, ascending, sortColumn, criteria,null,false);
	}

	/**
	 * Selects the listed attribute columns plus AUDIT_ID from ADSMAdminAuditDetails under the
	 * given criteria. It returns a Hashtable holding resultList, which has one Hashtable per row
	 * keyed by Integer attribute id plus AUDIT_ID and isPropsAvailable, and also holding
	 * hasSubReport. Each attribute Properties must carry TABLE_NAME, ATTRIB_COLUMN_NAME and
	 * ATTRIB_ID. A startIndex of -1 fetches every match with no range. If anything fails, the
	 * exception is printed and an empty Hashtable comes back, because both keys are put only after
	 * the loop.
	 */
	public static Hashtable getRows(ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria,Long loginId,boolean isExport){

		Hashtable result = new Hashtable();
		ArrayList resultList = new ArrayList();
		Boolean hasSubReport = false;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAdminAuditDetails"));
			sq.setCriteria(criteria);

			ArrayList selectColumnList = new ArrayList();

			for(int i=0;i<attributeList.size();i++){

				Properties attributeProperties = (Properties)attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);

				// A sort is applied only when sortColumn names one of the selected attribute
				// columns; any other value, or null, leaves the query unsorted.
				if (sortColumn != null && sortColumn.equals(columnName)) {
					sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), ascending));
				}

				selectColumnList.add(column);
			}

			sq.addSelectColumns(selectColumnList);
			// AUDIT_ID is selected even when it is not a view attribute, because every row hash
			// stores it under AUDIT_ID and export rows also store it under key -1.
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"));

			if (startIndex != -1) {
				sq.setRange(new Range(startIndex, range));
			}

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Row row = null;
			Iterator ite = null;
			Hashtable resultHash = null;
			// Cache from category id to category name, kept for this call only, so
			// AdminAuditUtil.getCategoryName runs once per distinct category rather than once per
			// row.
			Hashtable categoryIdVsName = new Hashtable();

			if (!dataObj.isEmpty()) {
				ite = dataObj.getRows("ADSMAdminAuditDetails");

				while(ite.hasNext()){

					resultHash = new Hashtable();
					row = (Row) ite.next();
					// Export rows get translated, formatted values plus two extra Integer keys: -1
					// holds the audit id as text and -2 holds either a details label or an empty
					// string.
					if(isExport){
						fillResultHashForExport(row,resultHash,attributeList,categoryIdVsName,loginId);
						resultHash.put(-1, row.get("AUDIT_ID").toString());
						// AdminAuditUtil.isPropsAvailable decides from the raw category id and the
						// translated action text. One qualifying row is enough to make
						// hasSubReport true for the whole result.
						if(AdminAuditUtil.isPropsAvailable((Long)resultHash.get("CATEGORY_ID"),(String)resultHash.get(19005),rb)){
							resultHash.put(-2, rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
							hasSubReport=true;
						}
						else{
							resultHash.put(-2, "");
						}
					}
					else{
						fillResultHash(row,resultHash,attributeList,categoryIdVsName);
					}

					// This key is stored on both paths; non-export rows carry the id only here.
					resultHash.put("AUDIT_ID",row.get("AUDIT_ID"));
					// isPropertiesAvailable dereferences the 19002 and 19005 values, so a row
					// where either was null, and so was never put, throws here and the whole call
					// ends in the catch with an empty result.
					resultHash.put("isPropsAvailable",isPropertiesAvailable((String)resultHash.get(19002),(String)resultHash.get(19005)));
					resultList.add(resultHash);
				}
			}

			result.put("resultList",resultList);
			result.put("hasSubReport",hasSubReport);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Fills resultHash for on-screen display. Each non-null column value is stored under its
	 * Integer attribute id after ListenerUtil.getUICustomizedValues. Null columns are left out
	 * entirely. A failure on one attribute is printed and skipped, so the remaining attributes are
	 * still filled.
	 */
	private static void fillResultHash(Row row, Hashtable resultHash, ArrayList attributeList, Hashtable categoryIdVsName) {

		for(int i=0;attributeList!=null && i<attributeList.size();i++){

			try
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
				Object obj = null;

				if(row.get(columnName)!=null){

					obj = row.get(columnName);

					// Attribute 19002 holds a category id: the raw id is kept under CATEGORY_ID,
					// and the displayed value becomes the cached category name.
					if(attributeId.intValue() == 19002)
					{
						resultHash.put("CATEGORY_ID", (Long)obj);

						if(categoryIdVsName.get((Long)obj) == null)
						{
							categoryIdVsName.put((Long)obj, AdminAuditUtil.getCategoryName((Long)obj));
						}
						obj = categoryIdVsName.get((Long)obj);
					}

					resultHash.put(attributeId,ListenerUtil.getUICustomizedValues(attributeId, obj));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Export variant of fillResultHash. After the same category-name substitution, it turns known
	 * attributes into final text with the shared rb bundle, so exports carry translated labels and
	 * formatted dates instead of keys and raw numbers.
	 */
	private static void fillResultHashForExport(Row row, Hashtable resultHash, ArrayList attributeList, Hashtable categoryIdVsName, Long loginId) {

		for(int i=0;attributeList!=null && i<attributeList.size();i++){

			try
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
				Object obj = null;

				if(row.get(columnName)!=null){

					obj = row.get(columnName);

					if(attributeId.intValue() == 19002)
					{
						resultHash.put("CATEGORY_ID", (Long)obj);

						if(categoryIdVsName.get((Long)obj) == null)
						{
							categoryIdVsName.put((Long)obj, AdminAuditUtil.getCategoryName((Long)obj));
						}
						obj = categoryIdVsName.get((Long)obj);
					}

					// The 19001, 19002 and 19003 values are used directly as bundle keys. For
					// 19002 the key is the category name substituted above, not the id.
					if(attributeId.intValue() == 19002 || attributeId.intValue() == 19001){
						obj = rb.getString(obj.toString());
					}
					else if(attributeId.intValue() == 19004){
						// The value is parsed as a long and formatted with the date format for
						// loginId; the getRows overload without a login id passes null here.
						obj = DateTimeUtil.getDateFormat(loginId).format(Long.parseLong(obj.toString()));
					}
					else if(attributeId.intValue() == 19005)
					{
						// The action column holds an integer code, and
						// AdminAuditUtil.getActionName maps it to a bundle key before translation.
						obj = rb.getString(AdminAuditUtil.getActionName(Integer.parseInt(obj.toString())));
					}
					else if(attributeId.intValue() == 19003){
						obj = rb.getString(obj.toString());
					}

					// Customization runs after translation here, whereas fillResultHash customizes
					// the raw value or category name.
					resultHash.put(attributeId,ListenerUtil.getUICustomizedValues(attributeId, obj));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Counts rows of ADSMAdminAuditDetails; a null criteria is passed on to the query unchanged.
	 */
	public static int getCount(Criteria criteria){
		return getCount(criteria,"ADSMAdminAuditDetails");
	}

	/**
	 * Returns the count for the criteria based on associated DB table
	 * @param criteria
	 * @param tableName
	 * @return count
	 */
	public static int getCount(Criteria criteria, String tableName){

		// Stays 0 when the query fails, so callers see an error the same way as an empty result.
		int count = 0;
		Connection connection = null;
		DataSet dataSet = null;

		try{

			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			// COUNT(*) is the only select column, so the data set holds one row whose first value
			// is the count.
			Column col = Column.getColumn(null,"*").count();
			sq.addSelectColumn(col);
			sq.setCriteria(criteria);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);

			// The loop keeps the last value read; with the single count row that value is the
			// count.
			while (dataSet.next()) {
				count = (Integer)dataSet.getValue(1);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Closes the data set and the connection taken from RelationalAPI through DBUtil,
			// whether or not the query succeeded.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}

	/**
	 * Decides from the category and action keys, compared case-insensitively, whether an audit row
	 * offers a properties view. Rows in the helpdesk-roles category, and rows whose action is
	 * deleted, enabled or disabled, return false; every other row returns true. A null
	 * categoryName throws, and a null actionName throws unless the category already matched.
	 */
	public static boolean isPropertiesAvailable(String categoryName ,String actionName){

		if(categoryName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.helpdesk_roles")){
			return false;
		}
		else if(actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.deleted") || actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.enabled") || actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.disabled")){
			return false;
		}
		else{
			return true;
		}
	}
	/**
	 * Returns the authorization and navigation settings of the admin audit report.
	 */
	public void getAdminAuditReportSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject auditObj = new JSONObject();
			// Checked against the audit delegation action. Navigation data and the anomaly flag
			// are added only when this passes, but the JSON is written in either case.
			Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATION_AUDIT_ACTION_ID); 
			auditObj.put("isAuthorized", isAuthorized);
			if(isAuthorized)
			{
				ResourceBundleMgr.getInstance().getBundle(request);
				// Saved paging settings for this login under the DelegationAudit key, the same key
				// that getAdminAuditReport updates when isNavigate is set.
				auditObj.put("auditNavigateData",NavigateRangeUtil.getDefaultNavigationConfig(loginId, "DelegationAudit"));
				auditObj.put("isShowAnomalyReport", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ANOMALY_ACTION_ID));

			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(auditObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gets the admin audit report data
	 * @param request
	 * @param response
	 */
	public void getAdminAuditReport(HttpServletRequest request, HttpServletResponse response){
		try {
			// Unauthorized callers get only isAuthorized, as the string "false" rather than a
			// boolean.
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATION_AUDIT_ACTION_ID))
			{
				JSONObject json = new JSONObject();
				json.put("isAuthorized", "false");
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(json.toString());
				out.flush();
				return;
			}
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = request.getLocale();
			// Replaces the shared static bundle with one for the request locale before rows are
			// built. The local rb declared next shadows the field for the rest of this method.
			AdminAuditReportAction.rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject auditObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// params must be a JSON object carrying startIndex, range, sortCol and sortingOrder. A
			// missing key makes a JSON getter below throw, and no response is written.
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONArray resultList = new JSONArray();
			JSONArray auditCols = new JSONArray();
			// View columns of report 7004 for this login, each a Properties read below for
			// ATTRIB_ID, ATTRIB_COLUMN_NAME, TABLE_NAME, ATTRIB_DISP_NAME, SHOW_SEARCH and
			// IS_SORT.
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(new Integer(7004), loginId);
			// Columns share the width evenly by integer division; for example, 6 columns get 16%
			// each and 4% is left over. An empty list divides by zero, and the catch ends the
			// request.
			int width = 100 / attributeList.size();
			for (int index = 0; index < attributeList.size(); index++) 
			{
				Properties prop = (Properties) attributeList.get(index);
				Integer attribId = (Integer) prop.get("ATTRIB_ID");
				JSONObject colObj = new JSONObject();
				String colName = (String) prop.get("ATTRIB_COLUMN_NAME");
				// The action column gets a fixed dropdown and is marked as a link. Entry 0 is the
				// select prompt with an empty value, and entries 1 to 10 send the strings "1" to
				// "10" as the search value.
				if(attribId.intValue() == 19005)
				{
					String[] searchArray = {"admp.mgmt.user_mgmt.common.input.select_attribute",
							"admp.deleg.hdt_deleg.hdd_reports.created",
							"admp.deleg.hdt_deleg.hdd_reports.modified",
							"admp.deleg.hdt_deleg.hdd_reports.deleted",
							"admp.deleg.hdt_deleg.hdd_reports.enabled",
							"admp.deleg.hdt_deleg.hdd_reports.disabled",
							"admp.deleg.hdt_deleg.hdd_reports.shared",
							"admp.deleg.hdt_deleg.hdd_reports.default_set",
							"admp.deleg.hdt_deleg.hdd_reports.default_removed",
							"admp.deleg.hdt_deleg.hdd_reports.unlocked",
							"admp.deleg.hdt_deleg.hdd_reports.password_modified"};

					String[] searchValArray = {"","1","2","3","4","5","6","7","8","9","10"};
					JSONArray searchArr = new JSONArray();
					for (int i = 0;i<searchArray.length;i++)
					{
						JSONObject searchObj = new JSONObject();
						if(i == 0)
							searchObj.put("value",  "");
						else
							searchObj.put("value",  searchValArray[i]);
						searchObj.put("label", rb.getString(searchArray[i]));
						searchArr.put(searchObj);
					}
					colObj.put("SEARCH_VALUES", searchArr);
					colObj.put("isActionLink",true);
				}
				else if(attribId.intValue() == 19002)
				{
					// Category dropdown labels and values are paired by index, so both arrays must
					// keep the same length and order when an entry is added.
					String[] searchArray = {"admp.mgmt.user_mgmt.common.input.select_attribute",
							"admp.deleg.hdt_deleg.hdd_reports.helpdesk_tech",
							"admp.deleg.hdt_deleg.hdd_reports.helpdesk_tech_group",
							"admp.deleg.hdt_deleg.hdd_reports.helpdesk_roles",
							"admp.auto.automation.heading.automation",
							"admp.admin.gen_settgs.server.text.sched_reports",
							"admp.common.text.mgmt",
							"admp.reports.heading.custom_reports",
							"admp.auto.mgmt_profile.orchestration_profile",
							"admp.auto.mgmt_profile.orchestration_template",
							"admp.auto.mgmt_profile.webhook_template.webhook_template",
							"admp.mgmt.user_mgmt.mgmtname.reset_pwd"};

					// Per the search handling below, 0 adds no category filter, 998 and 999 expand
					// to sets of category ids, and any other value filters on that single id.
					Integer[] searchValArray = {0, 1, 3, 2, 4, 998, 999, 24, 28, 26, 27, 30};

					JSONArray searchArr = new JSONArray();
					for (int i = 0;i<searchArray.length;i++)
					{
						JSONObject searchObj = new JSONObject();
						searchObj.put("value", searchValArray[i]);
						searchObj.put("label", rb.getString(searchArray[i]));
						searchArr.put(searchObj);
					}
					colObj.put("SEARCH_VALUES", searchArr);

				}

				// Attribute 19004, which exports format as a date, never offers a text search,
				// whatever its SHOW_SEARCH setting says.
				if(attribId.intValue() == 19004) {
					colObj.put("SHOW_SEARCH",false);
				}
				else{
					colObj.put("SHOW_SEARCH", prop.get("SHOW_SEARCH"));
				}

				colObj.put("columnName",colName);
				// ATTRIB_DISP_NAME is a bundle key, translated here with the request's bundle.
				colObj.put("columnDispName", rb.getString((String) prop.get("ATTRIB_DISP_NAME")));
				colObj.put("colWidth", width+"%");
				colObj.put("IS_SORT",prop.get("IS_SORT"));
				auditCols.put(colObj);
			}
			auditObj.put("auditCols", auditCols);
			int startIndex = params.getInt("startIndex");
			int range = params.getInt("range");
			String sortColumn = params.getString("sortCol");
			Boolean sortingOrder = params.getBoolean("sortingOrder");
			// The page size is saved as this login's DelegationAudit default only when the client
			// reports a navigation.
			if(params.has("isNavigate") && params.getBoolean("isNavigate"))
				NavigateRangeUtil.setDefaultRange("DelegationAudit", range, loginId);
			Criteria crit = null;
			// Each search key is matched to a view column by ATTRIB_COLUMN_NAME. Keys with no
			// matching column and empty values are ignored, and the resulting criteria are joined
			// with AND.
			if(params.has("searchProp")){
				JSONObject searchObj = params.getJSONObject("searchProp");
				for (int index = 0; index < attributeList.size(); index++) 
				{
					Properties obj = (Properties) attributeList.get(index);
					String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
					String tableName = (String) obj.get("TABLE_NAME");
					if (searchObj.has(colName)) {
						String value = searchObj.getString(colName);
						if (value != null && value.length() > 0) {
							// "0" adds no filter. "999" and "998" become IN over the template and
							// scheduler category id lists. Any other value must parse as a long,
							// or NumberFormatException ends the request.
							if (colName.equalsIgnoreCase("CATEGORY_ID"))
							{
								if(!value.equalsIgnoreCase("0"))
								{
									Criteria categoryCrit = null;

									if (value.equalsIgnoreCase("999"))
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),AdminAuditConstants.TEMPLATE_CATEGORY_IDS.toArray(), QueryConstants.IN);
									}
									else if (value.equalsIgnoreCase("998"))
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),AdminAuditConstants.SCHEDULER_CATEGORY_IDS.toArray(),QueryConstants.IN);
									}
									else
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),Long.valueOf(Long.parseLong(value)),QueryConstants.EQUAL);
									}
									crit = crit == null ? categoryCrit : crit.and(categoryCrit);
								}
							}
							else if(colName.equalsIgnoreCase("ACTION_NAME")){
								Criteria actionCrit = new Criteria(Column.getColumn(tableName,colName),value,QueryConstants.EQUAL);
								// Action value "1" also matches AdminAuditConstants.ACTION_COPIED,
								// so this search returns copied entries too. The OR is built
								// before the join so that it is nested under the outer AND.
								if(value.equalsIgnoreCase("1")){
									actionCrit = actionCrit.or(new Criteria(Column.getColumn(tableName,colName),AdminAuditConstants.ACTION_COPIED,QueryConstants.EQUAL));
								}
								crit = crit == null ? actionCrit : crit.and(actionCrit);
							}
							else if (crit == null) {
								// Any other column gets a LIKE criteria with the value wrapped in
								// asterisks; for example, abc becomes *abc*.
								crit = new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE);
							} else {
								crit = crit.and(new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE));
							}
						}
					}
				}
			}

			int count = 0;
			// The count is reported to the client and also gates the row query. With zero matches
			// the query is skipped, and auditData stays an empty array.
			count = getCount(crit);
			// Rows come from AdminAuditUtil.getRows, not from this class's getRows, and arrive as
			// a JSONArray.
			if(count != 0)
				if(count > 0)
					resultList = AdminAuditUtil.getRows(attributeList,startIndex,range,sortingOrder,sortColumn,crit,loginId,rb);
			auditObj.put("count", count);

			auditObj.put("auditData", resultList);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(auditObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports report 7004 through the listener class named in its report details. It rebuilds the
	 * search criteria from the searchProp parameter as getAdminAuditReport does, except that
	 * ACTION_NAME gets the LIKE match rather than equality with the copied-action extension. It
	 * then defaults the sort to AUDIT_TIME and passes everything to the listener. When export
	 * auditing is on, the export is then recorded through DataImportExportAudit.
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response) {

		try{

			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATION_AUDIT_ACTION_ID);
			if(!isAuthorized)
			{
				// Denied exports get isAuthorized as a boolean false through
				// ClientUtil.writeJSONResponse.
				JSONObject resObj = new JSONObject().put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, resObj);
				return;
			}

			AuditTask listener = null;
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The shared bundle is set to the request's bundle before the export, so this class's
			// static helpers translate with it from here on.
			AdminAuditReportAction.rb = rb;
			DataObject obj = ReportHandler.getReportDetails(new Integer(7004));
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String) r.get("CLASS_NAME");
			// CLASS_NAME is trimmed and instantiated reflectively. The class needs an accessible
			// no-argument constructor and must implement AuditTask, or the cast fails and the
			// catch ends the export.
			Class classToInvoke = Class.forName(className.trim());
			listener = (AuditTask) classToInvoke.newInstance();
			String format = request.getParameter("format");
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(new Integer(7004), loginId);

			Criteria crit = null;
			String searchProp = request.getParameter("searchProp");

			// searchProp is an optional JSON object string; without it, crit stays null.
			if(searchProp != null){

				JSONObject searchObj = new JSONObject(searchProp);

				for (int index = 0; index < attributeList.size(); index++)
				{
					Properties props = (Properties) attributeList.get(index);
					String colName = (String) props.get("ATTRIB_COLUMN_NAME");
					String tableName = (String) props.get("TABLE_NAME");

					if (searchObj.has(colName)) {
						String value = searchObj.getString(colName);
						if (value != null && value.length() > 0) {
							if (colName.equalsIgnoreCase("CATEGORY_ID"))
							{
								if(!value.equalsIgnoreCase("0"))
								{
									Criteria categoryCrit = null;

									if (value.equalsIgnoreCase("999"))
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),AdminAuditConstants.TEMPLATE_CATEGORY_IDS.toArray(), QueryConstants.IN);
									}
									else if (value.equalsIgnoreCase("998"))
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),AdminAuditConstants.SCHEDULER_CATEGORY_IDS.toArray(),QueryConstants.IN);
									}
									else
									{
										categoryCrit = new Criteria(Column.getColumn(tableName,colName),Long.valueOf(Long.parseLong(value)),QueryConstants.EQUAL);
									}
									crit = crit == null ? categoryCrit : crit.and(categoryCrit);
								}
							}
							else if (crit == null) {
								crit = new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE);
							} else {
								crit = crit.and(new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE));
							}
						}
					}
				}
			}

			String ascending = request.getParameter("sortingOrder");
			String sortColumn = request.getParameter("sortCol");

			// An absent or empty sort column falls back to AUDIT_TIME. sortingOrder is passed on
			// as the raw parameter string, which may be null.
			if (sortColumn == null || sortColumn.equals("")) {
				sortColumn = "AUDIT_TIME";
			}

			ArrayList techList = new ArrayList();
			// All filtering reaches the listener through crit and all sorting through ascending
			// and sortColumn. The response is handed over for the listener to write to.
			listener.exportReport(null, null, "FILES", format, techList, loginId, -1L, -1L, response, request, ascending, sortColumn, crit, rb);
			if( PrivacyHandler.getInstance().isExportAuditEnabled()){
				// The entry records the time, user, remote address, report name and id, the export
				// file name from HDDAuditReportListener and the listener's row count. The format
				// is logged as its text up to the first underscore, so a format with no underscore
				// throws here, after the listener has run.
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.audit_reports",(String) r.get("REPORT_NAME"), 7004, "-", Boolean.FALSE,HDDAuditReportListener.getExportFileName() , format.substring(0, format.indexOf("_") ), "-",listener.getExportRowCount());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the property rows of one audit entry as a small table. The data comes from
	 * HDDAuditReportListener.getPropertiesJsonArray, the columns are the keys of its first object
	 * in sorted order, and a popup title key is chosen by category. auditId and categoryId are
	 * parsed before the try, so a missing or non-numeric parameter throws NumberFormatException
	 * out of the method rather than into the catch.
	 */
	public void getProperties(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject actionProps = new JSONObject();
		JSONArray data = new JSONArray();
		Long auditId = Long.valueOf(request.getParameter("auditId"));
		Long categoryId = Long.valueOf(request.getParameter("categoryId"));
		rb = ResourceBundleMgr.getInstance().getBundle(request);
		try 
		{ 
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATION_AUDIT_ACTION_ID))
			{ 
				actionProps.put("isAuthorized", "false");
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(actionProps.toString());
				out.flush(); 
				return;
			} 
			data = HDDAuditReportListener.getPropertiesJsonArray(auditId,categoryId);
			// Columns are taken only from the first element's keys. An empty array makes get(0)
			// throw, and no response is written.
			JSONObject obj = (JSONObject) data.get(0);
			Iterator keys = obj.keys();
			JSONArray cols = new JSONArray();
			ArrayList<String> list = new ArrayList<>();
			while (keys.hasNext()) 
			{ 
				list.add((String) keys.next());
			} 
			// Sorting gives a fixed column order, since org.json's JSONObject does not keep key
			// insertion order.
			Collections.sort(list);
			for (String col : list) {
				JSONObject colObj = new JSONObject();
				colObj.put("columnName", col);
				colObj.put("colWidth", "40%");
				// Keys are bundle keys. The values column is the only one widened and excluded
				// from escape handling.
				if(col.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.values"))
				{
					colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
					colObj.put("colWidth", "60%");
				}
				colObj.put("columnDispName", rb.getString(col));
				cols.put(colObj);
			} 
			actionProps.put("data", data);
			actionProps.put("cols", cols);
			// The title is a bundle key, not translated text, and it is empty for any category
			// getPopupTitle does not compare.
			actionProps.put("popupTitle", getPopupTitle(categoryId) );


			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(actionProps.toString());
			out.flush();
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
	}
	/**
	 * Maps a category id to the bundle key of the popup title. Technician and technician-group
	 * categories share one key, as do the two schedule categories, and any category not compared
	 * here yields an empty string. categoryId must be non-null, since equals is called on it.
	 */
	private String getPopupTitle(Long categoryId)
	{
		String popupTitle = "";
		if(categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID))
			popupTitle = "admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name";
		else if(categoryId.equals(AdminAuditConstants.AUTOMATION_CATEGORY_ID))
			popupTitle = "admp.auto.automation.text.automation_name";
		else if(categoryId.equals(AdminAuditConstants.SCHEDULE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID))
			popupTitle = "admp.reports.schedule_reports.scheduler_creation.scheduler_name";
		else if(categoryId.equals(AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID))
			popupTitle = "admp.reports.custom_reports.custom_report_mgmt.report_name";
		else if(categoryId.equals(AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID))
			popupTitle = "admp.auto.mgmt_profile.orchestration_profile_name";
		else if(categoryId.equals(AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID))
			popupTitle = "admp.auto.mgmt_profile.orchestration_template";
		else if(categoryId.equals(AdminAuditConstants.WEBHOOK_TEMPLATE_CATEGORY_ID))
			popupTitle = "admp.auto.mgmt_profile.webhook_template.webhook_template";
		return popupTitle;
	}
	
	/**
	 * Returns the anomaly report's saved paging settings under the AnomalyReport key, guarded by
	 * the anomaly action permission rather than the audit one. Unauthorized callers get only
	 * isAuthorized false.
	 */
	public void getAnomalyLayoutDetails(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject auditObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.ANOMALY_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			auditObj.put("isAuthorized", Boolean.TRUE);
			auditObj.put("anomalyNavigateData",NavigateRangeUtil.getDefaultNavigationConfig(loginId, "AnomalyReport"));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(auditObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one page of the anomaly report from ADMPUEBAAnomalyReport. Visible columns are the
	 * user's saved anomalySel column view, or the default view, mapped to attribute ids through
	 * report 7008's attribute rows. Criteria come from ADMPUEBAUtil.getAnomalyCriteria with the
	 * user's authorized domains, and the count gates the row query as in getAdminAuditReport.
	 * Column metadata is written only for attributes in the visible set.
	 */
	public void getAnomalyReport(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Locale locale = request.getLocale();
		try 
		{
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.ANOMALY_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject anomalyObj = new JSONObject();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONArray resultList = new JSONArray();
			JSONArray anomalyCols = new JSONArray();
			// A null per-login view id falls back to the default view, so a user with no saved
			// selection still gets columns.
			Long cvId = ColumnConfiguration.getCVId("anomalySel", loginId);
			if(cvId == null)
			{
				cvId = ColumnConfiguration.getDefaultCvId("anomalySel");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			Iterator itr = viewColumnList.iterator();
			ArrayList<Integer> selColList = new ArrayList<>();
			DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(7008,loginId);
			while(itr.hasNext())
			{
				HashMap details = (HashMap)itr.next();
				// Each saved view column is mapped to an attribute id through the
				// ADSMAttributeDetails row with the same TABLE_NAME and ATTRIB_COLUMN_NAME. A
				// column with no such row is dropped.
				Criteria cri = new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"), (String)details.get("TABLE_NAME"), QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), QueryConstants.EQUAL));
				Row attrRow = reportsDO.getRow("ADSMAttributeDetails", cri);
				if(attrRow != null)
					selColList.add((Integer)attrRow.get("ATTRIB_ID"));
			}
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7008),loginId);
			int startIndex = params.getInt("startIndex");
			int range = params.getInt("range");
			String sortColumn = params.getString("sortCol");
			Boolean sortingOrder = params.getBoolean("sortingOrder");
			if(params.has("isNavigate") && params.getBoolean("isNavigate"))
				NavigateRangeUtil.setDefaultRange("AnomalyReport", range, loginId);
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			// ADMP_AUTH_OBJECT must be in the session; without it getDomainNameList throws, and no
			// response is written.
			ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
			Criteria crit = ADMPUEBAUtil.getAnomalyCriteria(params,attributeList,rb,authorizedDomainNamesList,"ADMPUEBAAnomalyReport");
			int count = 0;
			count = getCount(crit,"ADMPUEBAAnomalyReport");
			if(count != 0)
				if(count > 0)
					resultList = ADMPUEBAUtil.getAnomalyRows(attributeList,startIndex,range,sortingOrder,sortColumn,crit , loginId,rb);

			// getActionList receives the same paging and criteria and supplies the categoryList
			// and anomalyTypeList entries that become dropdown values below.
			Hashtable<String, ArrayList> actionList = ADMPUEBAUtil.getActionList(attributeList,startIndex,range,sortingOrder,sortColumn,crit,rb);
			for (int index = 0; index < attributeList.size(); index++) 
			{
				Properties prop = (Properties) attributeList.get(index);
				Integer attribId = (Integer) prop.get("ATTRIB_ID");
				if(selColList.contains(attribId))
				{
					JSONObject colObj = new JSONObject();
					colObj.put("columnName",prop.get("ATTRIB_COLUMN_NAME"));
					// The anomaly id column becomes an unlabeled, unsortable, unsearchable link
					// column 100px wide; every other visible column is 200px wide.
					if(!attribId.equals(ADMPUEBAConstants.ANOMALY_ID)){
						colObj.put("columnDispName", rb.getString((String) prop.get("ATTRIB_DISP_NAME")));
						colObj.put("IS_SORT",prop.get("IS_SORT"));
						// SHOW_SEARCH is read here as a string and turned into a boolean; a null
						// value throws.
						if(((String)prop.get("SHOW_SEARCH")).equalsIgnoreCase("true")){
							colObj.put("SHOW_SEARCH", true);
						}else{colObj.put("SHOW_SEARCH", false);}
						if(attribId.equals(ADMPUEBAConstants.MESSAGE_ATTRIB_ID)){
							colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
						}else if (attribId.equals(ADMPUEBAConstants.EVENT_CATEGORY_ATTRIB_ID)){
							colObj.put("SEARCH_VALUES",ADMPUEBAUtil.getAnomalyReportColSearchValues(actionList.get("categoryList")));
						}else if (attribId.equals(ADMPUEBAConstants.ANOMALY_TYPE_ATTRIB_ID)){
							colObj.put("SEARCH_VALUES",ADMPUEBAUtil.getAnomalyReportColSearchValues(actionList.get("anomalyTypeList")));
						}
						colObj.put("colWidth", "200px");
					}else{
						colObj.put("columnDispName", "");
						colObj.put("IS_SORT",false);
						colObj.put("SHOW_SEARCH", false);
						colObj.put("isActionLink",true);
						colObj.put("colWidth", "100px");
					}
					anomalyCols.put(colObj);
				}
			}
			// isAnomalyPresent is true when rows came back or a search is active, so a search that
			// matches nothing still reports true.
			if(resultList.length()>0 || ADMPUEBAUtil.getSearchCriteria(params,attributeList)!=null){
				anomalyObj.put("isAnomalyPresent", true);
			}else{
				anomalyObj.put("isAnomalyPresent", false);
			}
			// Each load that gets this far adds 1 to this login's anomaly_report object count.
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("anomaly_report", METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
			anomalyObj.put("anomalyCols", anomalyCols);
			anomalyObj.put("count", count);
			anomalyObj.put("anomalyData", resultList);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(anomalyObj.toString());
			out.flush();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the properties of one anomaly from ADMPUEBAUtil.getAnomalyProps, with
	 * isPropsAvailable false only when that array is empty. anomalyId is parsed inside the try, so
	 * a missing or bad id is printed and no response is written.
	 */
	public void getAnomalyDetails(HttpServletRequest request, HttpServletResponse response)
	{ 
		JSONArray attributeDataArray = new JSONArray();
		JSONObject anomalyDetails = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{ 
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.ANOMALY_ACTION_ID))
			{ 
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			Long anomalyId = Long.valueOf(request.getParameter("anomalyId"));
			attributeDataArray = ADMPUEBAUtil.getAnomalyProps(anomalyId, rb, loginId); 
			Boolean isPropsAvailable = Boolean.TRUE;
			if(attributeDataArray.length() == 0)
			{
				isPropsAvailable = Boolean.FALSE;
			}
			anomalyDetails.put("isPropsAvailable", isPropsAvailable);
			anomalyDetails.put("attributeData", attributeDataArray);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(anomalyDetails.toString());
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Exports report 7008 through its configured listener class. Unlike getAnomalyReport, it
	 * builds the criteria here: each non-empty search value becomes a LIKE on its column, and the
	 * result is ANDed onto a filter that matches the user's authorized domains or two fixed
	 * domain-name values. The visible attribute ids are collected as in getAnomalyReport and
	 * passed to the listener.
	 */
	public void exportAnomalyReport(HttpServletRequest request, HttpServletResponse response)
	{
		AuditTask listener = null;
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try 
		{
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.ANOMALY_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			Long cvId = ColumnConfiguration.getCVId("anomalySel",loginId);
			if(cvId == null)
			{
				cvId = ColumnConfiguration.getDefaultCvId("anomalySel");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			Iterator itr = viewColumnList.iterator();
			ArrayList selColList = new ArrayList();
			DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(7008,loginId);
			while(itr.hasNext())
			{
				HashMap details = (HashMap)itr.next();
				Criteria cri = new Criteria(new Column("ADSMAttributeDetails","TABLE_NAME"), (String)details.get("TABLE_NAME"), QueryConstants.EQUAL);
				cri = cri.and(new Criteria(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), QueryConstants.EQUAL));
				Row attrRow = reportsDO.getRow("ADSMAttributeDetails", cri);
				if(attrRow != null)
					selColList.add((Integer)attrRow.get("ATTRIB_ID"));
			}
			DataObject obj = ReportHandler.getReportDetails(7008);
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String) r.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			listener = (AuditTask) classToInvoke.newInstance();
			String format = request.getParameter("format");
			Criteria searchCrit = null;
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7008),loginId);
			if(request.getParameter("searchProp")!=null)
			{
				JSONObject searchObj = new JSONObject(request.getParameter("searchProp"));
				for (int index = 0; index < attributeList.size(); index++) 
				{
					Properties props = (Properties) attributeList.get(index);
					String colName = (String) props.get("ATTRIB_COLUMN_NAME");
					String tableName = (String) props.get("TABLE_NAME");
					if (searchObj.has(colName)) {
						String value = searchObj.getString(colName);
						if (value != null && value.length() > 0) {
							if (searchCrit == null) {
								searchCrit = new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE);
							} else {
								searchCrit = searchCrit.and(new Criteria(Column.getColumn(tableName,colName), "*" + value + "*", QueryConstants.LIKE));
							}
						}
					}
				}
			}
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
			// A row passes the domain filter when DOMAIN_NAME is one of the user's authorized
			// domains or one of the two fixed values, one of which is the empty string.
			Criteria crit = new Criteria(Column.getColumn("ADMPUEBAAnomalyReport","DOMAIN_NAME"), authorizedDomainNamesList.toArray(), QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("ADMPUEBAAnomalyReport","DOMAIN_NAME"), new String[]{"ADManager Plus Authentication",""}, QueryConstants.IN));
			if(searchCrit!=null){
				crit = crit.and(searchCrit);
			}
			String ascending = request.getParameter("sortingOrder");
			String sortColumn = request.getParameter("sortCol");
			// The sort defaults to ANOMALY_TIME when sortCol is absent or empty.
			if (sortColumn == null || sortColumn.equals("")) {
				sortColumn = "ANOMALY_TIME";
			}
			// Uses the longer exportReport overload, which ends with selColList, the visible
			// attribute ids.
			listener.exportReport(null, null, "FILES", format, null, loginId, -1L, -1L, response, request, ascending, sortColumn, crit, rb, null,null,null,false,null,selColList);

			if( PrivacyHandler.getInstance().isExportAuditEnabled()){
				// Records the export file name from HDTAuditReportListener and, as in
				// exportReport, the format text before its first underscore.
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.hdd_reports.anomaly_report",(String) r.get("REPORT_NAME"), 7008, "-", Boolean.FALSE,HDTAuditReportListener.getExportFileName() , format.substring(0, format.indexOf("_") ), "-",listener.getExportRowCount());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
