package com.adventnet.sym.adsm.common.server.reports.customreport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportUtil {
	
	public static JSONArray getAdvancedFilterDetails(Long loginId, JSONObject reqParams, AdventNetResourceBundle rb) throws Exception{
		JSONArray reportDataList = new JSONArray();
		JSONObject rfConfigData = new JSONObject();
		ReportFilterConfig rfConfig = new ReportFilterConfig();
		Integer objectId = reqParams.getInt("objectId");
		Integer reportId = reqParams.getInt("reportId");
		JSONArray fieldValues = null;
		if (reqParams.has("fieldValues") && (reqParams.get("fieldValues") != null)){
			fieldValues = reqParams.getJSONArray("fieldValues");
		}
		// Only custom report ids get a filter config initialized from the field values; other ids
		// return an empty default config with the same object id.
		if (CustomReportHandler.CUSTOMREPORT_REPORT_IDS_LIST.contains(reportId)) {
			rfConfig.initForCustomReport(reportId, Long.valueOf(0), fieldValues, rb);
			rfConfigData.put("objectId", objectId);
			rfConfigData.put("rfConfig", rfConfig.serializeToJsonObject());
		}else {
			rfConfigData.put("objectId", objectId);
			rfConfigData.put("rfConfig", rfConfig.serializeToJsonObject());
		}
		reportDataList.put(rfConfigData);
		return reportDataList;
	}

	public static JSONObject updateCompValForDN(JSONObject columnVals) throws Exception {
		JSONArray multipleInput = new JSONArray();
		//For name
		JSONObject multiObj = new JSONObject();
		multiObj.put("isSelected", true);
		multiObj.put("label", "NAME");
		multiObj.put("value", columnVals.getString("name"));
		multipleInput.put(multiObj);
		//For dn string
		multiObj = new JSONObject();
		multiObj.put("isSelected", true);
		multiObj.put("label", "DN_STRING");
		multiObj.put("value", columnVals.getString("value"));
		multipleInput.put(multiObj);
		
		// The name and DN are both marked selected so the column is treated as a multi-valued
		// input carrying both parts.
		columnVals.put("isMultiple", true);
		columnVals.put("multipleInput", multipleInput);
		return columnVals;
	}
	
	public static Boolean isDBFilterAvailable(Integer reportId) {
		Boolean hasDBFilter = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRDomainMapping"), new String [] {"REPORT_ID"}, new String []{"REPORT_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRObjectMapping"), new String [] {"REPORT_ID"}, new String []{"REPORT_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"), new String [] {"CR_OBJECT_MAPPING_ID"}, new String []{"CR_OBJECT_MAPPING_ID"}, 1));
			
			// Only DB-type filter rows count; the method returns true once one such row exists for
			// the report, and any query error is printed and reported as false.
			Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
			crit = crit.and (new Criteria (Column.getColumn("ADSMCRFilterDetails", "FILTER_TYPE"), "DB", 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query); 
			if (!dataObj.isEmpty()) {
				Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails");
				if (filterIterator.hasNext()) {
					hasDBFilter = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return hasDBFilter;
	}
	
	public static String getModifiedQueryString (String attributeNameKey, String matchCriteriaNameKey, String value, AdventNetResourceBundle rb) throws Exception {
		String criteriaString = "";
		String matchCriteriaName = rb.getString(matchCriteriaNameKey);

		if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.pwd_last_set")) {
			if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
				// A pwdLastSet of "0" with is or is not is shown as the "change password at next
				// logon" text instead of the raw number.
				if (value.equalsIgnoreCase("0")) {
					value = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon");
				}
			}
		}
		else if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.account_expiry_time")) {
			if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
				// For account expiry with is or is not, "0" reads as never expires and any other
				// value as expired.
				if (value.equalsIgnoreCase("0")) {
					value = rb.getString("report.user.password_status.never_expires");
				}
				else {
					value = rb.getString("report.user.password_status.expired");
				}
			}
		}
		if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.before_N_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.text.next") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
			// The localized criteria text must contain "#"; the text before it is kept and the
			// count and a "days" word replace the rest, and value is cleared so no quoted value is
			// appended. Without "#" substring throws.
			String period = matchCriteriaName.substring(0, matchCriteriaName.indexOf("#"));
			matchCriteriaName = period + value + " " + rb.getString("admp.reports.user_reports.logonhour_report.reportinput.days");
			value = "";
		}
		else if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.today") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.yesterday") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_week") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_month") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.next_month") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_no_of_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_7_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_30_days")) {
			value = "";
		}
		if (value.equalsIgnoreCase("")) {
			criteriaString = "("+rb.getString(attributeNameKey)+" "+matchCriteriaName+")";
		}
		else {
			criteriaString = "("+rb.getString(attributeNameKey)+" "+matchCriteriaName+" '"+value+"')";
		}
		return criteriaString;
	}
	
	public static String getDetailedReportInfo(JSONObject reportInput,AdventNetResourceBundle rb) {
		String detailedReportName = "";
		
		try{
			// Without fieldValues the plain report name is used; any failure while building the
			// detailed name is printed and leaves an empty string.
			if (reportInput.has("fieldValues")) {
				Integer reportId = reportInput.getInt("reportId");
				String reportName = reportInput.getString("reportName");
				JSONArray fieldValues = reportInput.getJSONArray("fieldValues");
				
				if (reportId == 5) {
					JSONObject fieldObject = fieldValues.getJSONObject(0);
					if (fieldObject.getBoolean("value")) {
						detailedReportName = reportName + " - " + rb.getString("admp.reports.reportfilter.exclude_disabled_users");
					}else {
						detailedReportName = reportName;
					}
				}else if (reportId == 420 || reportId == 421) {
					JSONObject fieldObject = fieldValues.getJSONObject(0);
					detailedReportName = reportName + " - " + fieldObject.getString("value");
				}else if (reportId == 16) {
					String matchingAttributeCriteria = "";
					if (fieldValues.getJSONObject(0).getBoolean("value")) {
						matchingAttributeCriteria = rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_any");//No I18N
					}else {
						matchingAttributeCriteria = rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_all");//No I18N
					}
					JSONArray multipleInput = fieldValues.getJSONObject(1).getJSONArray("multipleInput");
					String emptyAttributesString = "";
					// Labels are joined with ", " and no leading separator, e.g. three labels A,
					// B, C give "A, B, C".
					for (int i=0;i<multipleInput.length();i++) {
						if (i == 0) {
							emptyAttributesString = multipleInput.getJSONObject(i).getString("label");
						}else {
							emptyAttributesString = emptyAttributesString + ", "+multipleInput.getJSONObject(i).getString("label");
						}
					}
					detailedReportName = reportName + " - " + matchingAttributeCriteria + ";" + rb.getString("admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list") + " : " + emptyAttributesString;
				}else if (reportId == 103) {
					String type = "";
					String scope = "";
					for (int i=0;i<fieldValues.length();i++) {
						JSONObject fieldObject = fieldValues.getJSONObject(i);
						// Any entry whose name is not "type" is taken as the scope, so with
						// several such entries the last one wins.
						if (fieldObject.getString("name").equalsIgnoreCase("type")) {
							type = fieldObject.getString("value");
						}else {
							scope = fieldObject.getString("value");
						}
					}
					detailedReportName = reportName + " - " + rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.group_type")+ ": " + type +  "; " + rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.group_scope")+ " : " + scope + ";";//No I18N
				}else {
					HashMap timePeriodProps = new HashMap();
					for (int index=0;index<fieldValues.length();index++) {
						AdmpInput admpInput = new AdmpInput(fieldValues.getJSONObject(index));
						String key = null;
						String value = null;
						
						for(FcOption fcOption:admpInput.getMultipleInput()) {
							if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
								key = fcOption.getValue();
							}else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
								value = fcOption.getValue();
							}
						}
						// Entries lacking INPUT_PROPERTIES or INPUT_VALUE are stored under a null
						// key or with a null value.
						timePeriodProps.put(key, value);
					}
					detailedReportName = reportName + " - " + getTimePeriodLabel(timePeriodProps, rb);
				}
			}else {
				detailedReportName = reportInput.getString("reportName");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return detailedReportName;
	}
	
	public static HashMap getUpdatedQueryBasedOnPasswordPolicy(String searchString, String domainName) throws Exception {
		HashMap updatedDetailsMap = new HashMap();
		Properties dompolicy = PolicyHandler.getPolicies(domainName, CommonUtil.ADMIN_LOGIN_ID);
		String domMaxPwdAge = dompolicy.getProperty("maxPwdAge");
		// A missing maxPwdAge or a value of "0" is treated as no expiry policy, so the search
		// string is not returned in that case.
		if(domMaxPwdAge != null && !domMaxPwdAge.equals("0")) {
			// maxPwdAge is taken as whole days and turned into milliseconds, e.g. 42 days gives 42
			// * 86400000 = 3628800000 ms before now as the cut-off.
			long val = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000;
			long t1 = System.currentTimeMillis() - val;

			String startDate = DateTimeUtil.getFileTime(t1).toString();
			// The search string is assumed to end with the closing parenthesis of an outer filter;
			// that last character is dropped and the pwdLastSet clause is appended inside it
			// before closing it again, e.g. "(&(a=b))" becomes "(&(a=b)(pwdLastSet<=T))".
			searchString = searchString.substring(0, searchString.length() - 1)+"(pwdLastSet<="+startDate+"))";
			updatedDetailsMap.put("searchString", searchString);
			updatedDetailsMap.put("isPolicyAvailable", true);
		}
		else {
			updatedDetailsMap.put("isPolicyAvailable", false);
		}
		return updatedDetailsMap;
	}
	
	
	public static void updateQueryForMemberOfCriteria(SelectQuery query, String tableName,String isMemberOfOrMembers, ArrayList memberbasedCritList) {
		Criteria criteria = null;
		String tablealiasname = "";
		String columnName = "";
		if(isMemberOfOrMembers.equalsIgnoreCase("memberOf"))
		{
			tablealiasname = "memberOf";
			columnName = "BACKLINK_OBJECT_ID";
		}
		else
		{
			tablealiasname = "members";
			columnName = "FRONTLINK_OBJECT_ID";

		}
		int count = 1;
		for(int i=0; i < memberbasedCritList.size();i++)
		{
			Criteria crit = (Criteria)memberbasedCritList.get(i);
			String tableName_ = "ADSMLinkedAttrMemberDetails";
			// Each criteria gets its own alias, memberOf1, memberOf2 and so on, so several derived
			// tables on the same link table can be joined into one query without clashing names.
			String tableAlias =  tablealiasname+count;
			count++;
			Table table = Table.getTable(tableName_,tableAlias);
			SelectQuery memberBasedQuery_ = new SelectQueryImpl(table);
			memberBasedQuery_.addSelectColumn(Column.getColumn(tableAlias,columnName));
			memberBasedQuery_.setCriteria(crit);

			DerivedTable derivedMemberOfTable = new DerivedTable(tableAlias, memberBasedQuery_);

			// Every membership criteria adds a separate join on UNIQUE_ID, so a row is kept only
			// if it satisfies all of them.
			query.addJoin(new Join(Table.getTable(tableName),derivedMemberOfTable,new String[]{"UNIQUE_ID"},new String[]{columnName},2));
		}
		
	}
	
	private static String getTimePeriodLabel(HashMap timePeriodProps,AdventNetResourceBundle rb) {
		// dateCriteriaId must be present and numeric or parseInt throws; ids not listed below fall
		// back to the resource key held in dateLable.
		Integer id = Integer.parseInt((String) timePeriodProps.get("dateCriteriaId"));
		String startDate = (String) timePeriodProps.get("startDate");
		String endDate = (String) timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		String  label = "";
		//Time base Days cases
		if  (id.intValue() == 40) { //Date Between
			label = startDate + " - " + endDate;
		}
		else if (id.intValue() == 28) {
			label = rb.getString("admp.common.matching_criteria_text.before") + " " +  startDate;
		}
		else if (id.intValue() == 29) {
			label = rb.getString("admp.common.matching_criteria_text.after") + " " +  startDate;
		}
		else if (id.intValue()==36) {
			label = rb.getString("admp.common.matching_criteria_text.on") + " " +  startDate;
		}
		else if(id.intValue() == 19) {
			// The N-days and N-hours texts are message patterns whose first argument takes the
			// count from ndaysval.
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_days_value"),args);
		}
		else if(id.intValue() == 27) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.before_N_days_value"),args);
		}
		else if(id.intValue() == 35) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.next_N_days_value"),args);
		}
		else if(id.intValue() == 38) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_hours_value"),args);
		}
		else {
			label = rb.getString((String)timePeriodProps.get("dateLable"));
		}	
		return label;
	}
	
	public static Boolean checkPermission (Integer reportId, Long loginId, List permissionList) {
		Boolean hasPermission = false;
		Long createdBy = getCreatedBy(reportId, null);
		
		// Login id 1 and the report's creator are granted every permission level without
		// consulting the mapping table; any other login falls through to the table lookup below.
		if (loginId == 1 || loginId.equals(createdBy)) {
			hasPermission = true;
		}
		try {
			if (!hasPermission){
				Criteria groupTypeCriteria = null;
				// Group mappings are gathered only for logins that are not direct users; for a
				// direct user only rows matching its own login id as a user-type technician count.
				if (!TechnicianDataHandler.isDirectUser(loginId)) {
					ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
					Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, 0);
					DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria);
					Iterator itr = dataObj.getRows("LoginIDvsADMPGroupMapping");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						mappedGroupIds.add((Long)row.get("GROUP_ID"));
					}
					// An empty group list would make an empty IN criteria, so the group criteria
					// is built only when at least one group was found.
					if (mappedGroupIds.size() > 0 ) {
						groupTypeCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(new Long[0]), 8);
						groupTypeCriteria = groupTypeCriteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, 0));
					}
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMCRVsLoginIdMapping", criteria);
				
				// A report with no mapping rows at all grants nothing to anyone but login 1 and
				// the creator.
				if (!dataObject.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_USER, 0));
					if (groupTypeCriteria != null ) {
						criteria = criteria.or(groupTypeCriteria);
					}
					Iterator it = dataObject.getRows("ADSMCRVsLoginIdMapping", criteria);
					if (it.hasNext()) {
						// Each matching row overwrites hasPermission, so without a
						// technician-type-1 row the last matching row decides; a type-1 row stops
						// the loop and its permission wins.
						while (it.hasNext()){
							Row row = (Row)it.next();
							String permission = (String) row.get("PERMISSION");
							Integer technicianType = (Integer) row.get("TECHNICIAN_TYPE");
							hasPermission = permissionList.contains(permission);
							// a row of technician type 1 decides the permission
							if (technicianType.equals(1)) {
								break;
							}
						}
					}else {
						// When the report has mapping rows but none for this login or its groups,
						// the row stored with LOGIN_ID -1 supplies the default permission; with no
						// such row access stays denied.
						criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
						it = dataObject.getRows("ADSMCRVsLoginIdMapping", criteria);
						if (it.hasNext()) {
							Row row = (Row)it.next();
							String permission = (String) row.get("PERMISSION");
							hasPermission = permissionList.contains(permission);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return hasPermission;
	}
	
	public static Boolean hasFullPermission (Integer reportId, Long loginId) {
		// Full permission accepts only "f"; edit accepts "f" or "rw"; read accepts "r", "f" or
		// "rw", so each level also passes the checks of the levels below it.
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"f"}));
	}
	
	public static Boolean hasEditPermission (Integer reportId, Long loginId) {
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"f", "rw"}));
	}
	
	public static Boolean hasReadPermission (Integer reportId, Long loginId) {
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"r", "f", "rw"}));
	}
	
	public static String getTimePeriodString(Long reportMappingId, ArrayList<AdmpInput> inputList, String ldapName, Boolean isPreviewQuery, AdventNetResourceBundle rb) {
		// Passing reportId 0 makes this overload always use the past time-based query, never the
		// future one.
		return getTimePeriodString(reportMappingId, inputList, ldapName, 0, isPreviewQuery, rb);
	}
	
	public static String getTimePeriodString(Long reportMappingId, ArrayList<AdmpInput> inputList, String ldapName, Integer reportId, Boolean isPreviewQuery, AdventNetResourceBundle rb) {
		String timePeriod = "";
		HashMap timePeriodProps = new HashMap();
		// For a preview the time properties come from the unsaved inputs; otherwise they are read
		// from the stored report mapping.
		if (isPreviewQuery) {
			for(AdmpInput admpInput: inputList) {
				String key = null;
				String value = null;
				for(FcOption fcOption:admpInput.getMultipleInput()) {
					if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
						key = fcOption.getValue();
					}else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
						value = fcOption.getValue();
					}
				}
				timePeriodProps.put(key, value);
			}
		} else {
			timePeriodProps = getReportMultiInputValue(reportMappingId);
		}
		// Report id 7 alone builds a future-dated LDAP query; every other id builds the past-based
		// one.
		if (reportId == 7) {
			timePeriod = getFutureTimebasedLDAPQuery(timePeriodProps, ldapName, reportId, rb);
		}else {
			timePeriod = getTimebasedLDAPQuery(timePeriodProps, ldapName, reportId, rb);
		}
		return timePeriod;
	}
	
	
}
