package com.adventnet.sym.adsm.common.webclient.audit;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action that builds the audit report JSON (columns, row count, rows and search values) for
 * the technicians chosen on the client.
 */
public class HDTAuditReportAction extends DispatchAction {

	/**
	 * Shared by all requests; the authorized branch replaces it with the bundle for the current
	 * request's locale, so other threads see whichever locale ran last.
	 */
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * Always answers with a JSON object holding "isAuthorized"; data keys are added only when it
	 * is true. Any exception is printed and nothing is written if it happens before the response.
	 */
	public void getAuditReportData(HttpServletRequest request, HttpServletResponse response) {
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject auditObj = new JSONObject();
			JSONObject params  = new JSONObject(request.getParameter("params"));
			JSONArray selectedTechnicians = params.getJSONArray("selectedTechnicians");
			HashMap<String, Object> filterPref = new HashMap<String, Object>();
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID);
			// A user without the allow-all right passes only when every selected technician id
			// equals their own login id; an empty selection throws inside isOnlyLoginId and falls
			// into the catch.
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA) && !isOnlyLoginId(selectedTechnicians, loginId)) 
			{
				// If user is not allow to access other technicians data then user will be able to access only own data.
				isAuthorized = false;
			}
			auditObj.put("isAuthorized", isAuthorized);
			if(isAuthorized){
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				JSONArray resultList = new JSONArray();
				// Runs before the ids are turned into a Long array, so the array reflects whatever
				// this call changes in selectedTechnicians.
				HelpdeskUtil.updateTechIdsInGroups(selectedTechnicians);
				Long[] hdtArray = FcJSONUtility.getLongArray(selectedTechnicians);
				// A null result becomes an empty array, so later queries and the saved preference
				// get an empty list instead of null.
				hdtArray = hdtArray == null ? new Long[0] : hdtArray;
				filterPref.put("selectedTechnicians", new ArrayList<>(Arrays.asList(hdtArray)));
				JSONArray auditCols = new JSONArray();
				Long cvId = ColumnConfiguration.getCVId("Audit", loginId);
				if (cvId == null) {
					cvId = ColumnConfiguration.getDefaultCvId("Audit");
				}
				 HashMap details = null;
		         ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		         Iterator itr = viewColumnList.iterator();
		         Criteria cri = null;
		         Row attrRow = null;
		         ArrayList<Integer> selColList = new ArrayList<Integer>();
		         HashSet<String> selColNameList =  new HashSet<String>();
		         // 7003 is the same report id passed to getViewColumn below; both must match so
		         // the ATTRIB_ID values in selColList can be found in attributeList.
		         DataObject reportsDO=(DataObject)ReportAttributeHandler.getInstance().getViewColumnDO(new Integer(7003), loginId);
		         // Keeps only the view columns that have a matching ADSMAttributeDetails row;
		         // unmatched columns are skipped and never shown.
		         while (itr.hasNext()) {
		             details = (HashMap) itr.next();
		             cri = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), (String) details.get("TABLE_NAME"), 0);
		             cri = cri.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String) details.get("COLUMN_NAME"), 0));
		             attrRow = reportsDO.getRow("ADSMAttributeDetails", cri);
		             if (attrRow != null) {
		                 selColList.add((Integer) attrRow.get("ATTRIB_ID"));
		                 selColNameList.add(attrRow.getString("ATTRIB_COLUMN_NAME"));
		             }
		         }
				ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7003), loginId);
				int startIndex = params.getInt("startIndex");
				int range = params.getInt("range");
				if(params.has("isNavigate") && params.getBoolean("isNavigate")) {
					// if user is navigating the Audit Page then only we have to save this value
					NavigateRangeUtil.setDefaultRange("AuditReport", range,loginId);
				}
				String sortColumn = params.getString("sortCol");
				Boolean sortingOrder = params.getBoolean("sortingOrder") ;
				JSONObject selectedDateRange = params.getJSONObject("selectedDateRange");
				// Both bounds start at 0 and are only reassigned by the date branches below;
				// criteria 45 leaves fromTime at 0, so the range runs from the epoch to now.
				Long fromTime = 0l;
				Long endTime = 0l;
				String startDate = selectedDateRange.get("startDate").toString();
				String endDate = selectedDateRange.get("endDate").toString();
				// The date choice is saved to the preferences only when a criteria id is sent;
				// without it only the technician list is saved.
				if(selectedDateRange.has("dateCriteriaId")) {
					Integer dateCriteriaId = (Integer) selectedDateRange.getInt("dateCriteriaId");
					filterPref.put("startDate", startDate);
					filterPref.put("endDate", endDate);
					filterPref.put("dateCriteriaId", dateCriteriaId);
					filterPref.put("dateLabel", selectedDateRange.getString("dateLable"));
					if(dateCriteriaId.equals(45)) {
						Calendar cal = Calendar.getInstance();
						endTime = cal.getTimeInMillis();
					}
					else if(Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
						fromTime = Long.parseLong(startDate);
						endTime = Long.parseLong(endDate);
					}
					else {
						// Dates arrive as text like "05-Mar-2024"; Locale.US keeps the month
						// abbreviation parse independent of the server locale.
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
						if(dateCriteriaId.equals(40)) {
							Calendar calendar = Calendar.getInstance();
							Date days = sdf.parse(endDate);
							Calendar endoftheDay = (Calendar) calendar.clone();	
							endoftheDay.setTime(days);
							// Criteria 40 is a closed custom range: the end date is pushed to
							// 23:59:59.000 of that day, so the whole last day is included.
							endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE),23,59,59);
							endoftheDay.set(Calendar.MILLISECOND,0);
							endTime = endoftheDay.getTimeInMillis();
						}
						else {
							Calendar cal = Calendar.getInstance();
							endTime = cal.getTimeInMillis(); 
						}
						fromTime = sdf.parse(startDate).getTime();
					}
				} else {
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
					fromTime = sdf.parse(startDate).getTime();
					endTime = cal.getTimeInMillis();
				}
				
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
				// getCriteria receives the full authorized domain list; domainNamesList, filtered
				// by the audit right, is built but not passed on.
				ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
				ArrayList<String> domainNamesList = new ArrayList<String>();
				ArrayList<Criteria> criteriaList = new ArrayList<>();
				for(int i=0;i< authorizedDomainNamesList.size();i++) {
					String domainName = authorizedDomainNamesList.get(i);
					if(ClientAuthorizationUtil.isAuthorized(authObject,domainName,DelegationUtil.AUDIT_ACTION_ID) ) {
						domainNamesList.add(domainName);
					}
				}
				// Each extra table name is a numeric suffix; it is parsed as a Long and appended
				// to "ADSMAuditObjs_", so a non-numeric entry throws NumberFormatException.
				List<String> additionalTables = getAdditionalAuditTableInfo();
				boolean isAdditionalTableExists = additionalTables.size()> 0;
				Criteria crit = getCriteria(request,params,attributeList,rb,authorizedDomainNamesList,"ADSMAuditObjs",false,null,selColNameList);
				// The main table's criteria goes first in criteriaList, followed by one per extra
				// table in the same order as additionalTables.
				criteriaList.add(crit);
				if(isAdditionalTableExists) {
					for(int i=0;i< additionalTables.size();i++) {
						String auditTimeStr = additionalTables.get(i);
						Long auditTime = Long.parseLong(auditTimeStr);
						String objsTable = "ADSMAuditObjs_"+auditTimeStr;
						Criteria crit1 = getCriteria(request,params,attributeList,rb,authorizedDomainNamesList,objsTable,true,auditTime,selColNameList);
						criteriaList.add(crit1);
					}
				}
				int count =0;
				if(isAdditionalTableExists) {
					count = getCountFromAllTables(hdtArray,fromTime,endTime,criteriaList,additionalTables);
				}
				else{
					count = getCount(hdtArray,fromTime,endTime,crit);
				}
				// Rows are fetched only when the count is positive; otherwise resultList stays an
				// empty array.
				if(count != 0 && count > 0) {
					if(isAdditionalTableExists) {
						resultList = getRowsFromAllTables(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,criteriaList,additionalTables,loginId);	
					}
					else{
						resultList = getRows(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,crit,false,null,loginId);
					}
				}
				// Search values offered for the audit report columns
				Hashtable<String, ArrayList> actionList = getActionList(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,crit,false,null,rb);
				for(int index=0;index < attributeList.size();index++)
				{
					Properties prop = (Properties) attributeList.get(index);
					Integer attribId = (Integer) prop.get("ATTRIB_ID");
					if (selColList.contains(attribId)) {
						JSONObject colObj = new JSONObject();
						colObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
						// 11150 is the action-link column: empty heading, no sort, no search,
						// narrower width.
						if(attribId != 11150) {
							colObj.put("columnDispName", rb.getString((String)prop.get("ATTRIB_DISP_NAME")));
							colObj.put("IS_SORT", prop.get("IS_SORT"));
							if(((String)prop.get("SHOW_SEARCH")).equalsIgnoreCase("true")) {
								colObj.put("SHOW_SEARCH", true);
							}
							else {
								colObj.put("SHOW_SEARCH", false);
							}			
							// Columns 11152 and 11145 are forced unsortable whatever IS_SORT says
							// in the attribute row.
							if(attribId == 11152) {
								colObj.put("IS_SORT", false);
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("categoryList")));
							}
							else if(attribId == 11145) {
								colObj.put("IS_SORT", false);
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("nameList")));
							}
							else if(attribId == 11154) {
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("moduleList")));							
							}
							else if(attribId == 11149) {
								colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
							}
							else if(attribId == 11153) {
								// Labels are resource keys, and the values are
								// HDTAuditUtil.SUCCESS and FAILURE in the same order, so label i
								// matches value i.
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(new ArrayList(Arrays.asList("admp.support.supportpage.success","admp.support.supportpage.failure")),new ArrayList(Arrays.asList(Long.valueOf(HDTAuditUtil.SUCCESS),Long.valueOf(HDTAuditUtil.FAILURE)))));
							}
							colObj.put("colWidth", "200px");
						}
						else {
							colObj.put("columnDispName", "");
							colObj.put("IS_SORT", false);
							colObj.put("SHOW_SEARCH", false);
							colObj.put("isActionLink", true);
							colObj.put("colWidth", "100px");
						}
						auditCols.put(colObj);
					}
				}
				auditObj.put("auditCols", auditCols);
				auditObj.put("count", count);
				auditObj.put("auditData", resultList);
				auditObj.put("isAdditionalTableExists", isAdditionalTableExists);
			}
			ClientUtil.writeJSONResponse(response, auditObj);
			// Runs after the response is written; filterPref is empty only when the user was not
			// authorized.
			if(!filterPref.isEmpty()){	
				ADMPUserPreferencesCacheHandler.getInstance().setLoginIdVsPreferencesMap(loginId, "delegation", filterPref);						
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
   
	/**
	 * Returns true only if every entry equals loginId. getLong(0) throws on an empty array, so an
	 * empty selection never counts as own data.
	 */
	private boolean isOnlyLoginId(JSONArray technicians, Long loginId) throws Exception {
		if(!loginId.equals(technicians.getLong(0))) {
			return false;
		}
		for(int i=1;i< technicians.length();i++) {
			if(!loginId.equals(technicians.getLong(i))) {
				return false;
			}
		}
		return true;
	}

	private JSONArray getAuidtReportColSearchValues(ArrayList list)throws Exception {
		return getAuidtReportColSearchValues(list,list);
	}
	/**
	 * The first entry is always the "select" placeholder with an empty value. When the two lists
	 * differ in size only the placeholder is returned.
	 */
	private JSONArray getAuidtReportColSearchValues(ArrayList labels,ArrayList values)throws Exception {
		JSONArray searchValues = new JSONArray();
		JSONObject defaultSel = new JSONObject();
		defaultSel.put("label", "admp.mgmt.user_mgmt.common.input.select_attribute");
		defaultSel.put("value", "");
		searchValues.put(defaultSel);
		if(labels.size() == values.size()) {
			for(int i=0;i< values.size();i++) {
				// String.valueOf turns nulls into "null" and Long values into their decimal text,
				// so every label and value is sent as a string.
				String value = String.valueOf(values.get(i));
				String label = String.valueOf(labels.get(i));
				JSONObject prop = new JSONObject();
				prop.put("label", label);
				prop.put("value", value);
				searchValues.put(prop);
			}
		}
		return searchValues;
	}

}
