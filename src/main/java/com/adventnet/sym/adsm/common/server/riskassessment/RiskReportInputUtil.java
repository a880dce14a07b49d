/*
 * Static helpers for the risk assessment screens, with four jobs: reading stored risk results into
 * JSON for display, building and caching the input components a risk shows, saving and loading
 * each risk's report inputs, and counting the objects a risk is measured against. Input components
 * flow in a fixed order: fillReportInputs hands out a copy of the cached list for a risk, then
 * fillSelectedValues runs fillDefaultConfig on that list before laying saved field values over it.
 * Saved inputs live in a mapping row with child rows in the single-value and multi-value input
 * tables. getReportInputsList reads those rows back, and saveReportInputConfig replaces them. Date
 * thresholds pass from getStartAndEndDate through getScheduleDates and getDateInterval into LDAP
 * filters built by getSearchQuery.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskReportInputUtil {
	
	/**
	 * Component lists per risk id, filled lazily by initializeReportVsComponent the first time
	 * fillReportInputs asks for a risk, and never removed in this class. Callers get a copy
	 * rebuilt from the JSON text, so editing their copy leaves the cached array unchanged.
	 */
	private static HashMap<Long,JSONArray> reportVsComponents = new HashMap<Long,JSONArray>();
	
	/**
	 * Fills riskyDetails with the stored result for one risk: object counts, an optional status
	 * message, a display percentage and a progress-bar CSS class. Any exception is printed and
	 * swallowed, so the map may hold only the keys written before the failure.
	 */
	public static void getRiskResultsBasedOnRiskId(Long riskId, String domainName, JSONObject riskyDetails,Long loginId, String parentTab){
		try {
			// Only the "microsoft_365" tab reads the Microsoft 365 results table; every other tab
			// value reads the Active Directory table.
			String tableName = "ADSMRiskResults";
			if(parentTab.equalsIgnoreCase("microsoft_365")){
				tableName = "ADSMO365RiskResults";
			}
			RiskReport riskReport = new RiskReport();
			riskReport.init(RiskReportUtil.getRiskDetails(riskId));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "RISK_ID"), riskId, 0);
			// Active Directory results are kept per domain and per login. Any other tab is
			// filtered by the WAAD domain id looked up for the domain name instead.
			if(parentTab.equalsIgnoreCase("active_directory")){
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0));
			}else{
				Long waadDomainId = O365MgmtHandler.getWaadDomainId(domainName);
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "WAAD_DOMAIN_ID"), waadDomainId, 0));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObject.isEmpty()) {
				// If several rows match, only the first one is read.
				Row row = dataObject.getFirstRow(tableName);
				riskyDetails.put("riskyObjects", row.get("RISKY_OBJECTS"));
				riskyDetails.put("totalObjects", row.get("TOTAL_OBJECTS"));
				if(parentTab.equalsIgnoreCase("active_directory")){
					// Only Active Directory results carry a generation id.
					riskyDetails.put("generationId", row.get("GENERATION_ID"));
				}
				String statusMessage = (String)row.get("STATUS_MESSAGE");
				Double riskPercentage=(Double)row.get("RISK_LEVEL");
				// A null or empty message adds no statusMessage key, so callers must treat that
				// key as optional.
				if(statusMessage!=null && !statusMessage.equalsIgnoreCase("")) {
					riskyDetails.put("statusMessage", statusMessage);
				}
				// Values strictly between 0 and 1 show as "< 1" so that a small nonzero risk
				// doesn't round to "0". Any other value is rounded to a whole number, for example
				// 42.6 becomes "43" and 0.0 becomes "0".
				if (riskPercentage>0 && riskPercentage<1) {
					riskyDetails.put("riskPercentage","< 1");
				} else {
					riskyDetails.put("riskPercentage", String.format("%.0f",riskPercentage));
				}
				// Bands are inclusive at both ends on whole numbers. For example 72.0 gets
				// progress-bar-high and 0.4 gets progress-bar-low.
				if(riskPercentage>=0 && riskPercentage<= 30) {
					riskyDetails.put("riskProgressBarImgClass","progress-bar-low");
				}else if(riskPercentage>=31 && riskPercentage<= 65) {
					riskyDetails.put("riskProgressBarImgClass","progress-bar-medium");			
				}else if(riskPercentage>=66 && riskPercentage<=80) {
					riskyDetails.put("riskProgressBarImgClass","progress-bar-high");
				}else if(riskPercentage>=81 && riskPercentage<=100) {
					riskyDetails.put("riskProgressBarImgClass","progress-bar-critical");
				}
			}else {
					// No stored row means the risk has no result for these filters, and the
					// resource key for a failed run is reported instead of counts.
					riskyDetails.put("statusMessage", "admp.risk.reports.fail_to_run");
			}
		
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
    /**
	 * @param riskId
	 * @param domainName
	 * @return
	 * @throws DataAccessException
	 */
	public static DataObject getInputReportMappingId(Long riskId, String domainName, Long loginId) throws DataAccessException {
		
		// Loads the saved input mapping for a risk, domain and login, joined to its input rows.
		// getReportInputsList calls it again with a null domain and login as a fallback.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMRiskReportInputMapping")); 
		sq.addSelectColumn(Column.getColumn("ADSMRiskReportInputMapping", "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMRiskReportInputMapping", "RISK_ID"), riskId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADSMRiskReportInputMapping", "DOMAIN_NAME"), domainName, 0));
		crit = crit.and(new Criteria(Column.getColumn("ADSMRiskReportInputMapping","LOGIN_ID"), loginId, 0));
		sq.addJoin(new Join("ADSMRiskReportInputMapping", "ADSMRiskReportInputs", new String[] { "RISK_REPORT_INPUT_ID" }, new String[] { "REPORT_INPUT_ID" }, 1));
		Column column2 = Column.getColumn("ADSMRiskReportInputs", "INPUT_PROPERTIES");
		// Both temp-table keys on INPUT_PROPERTIES are matched the same way in the delete built by
		// saveReportInputConfig, so reading and replacing inputs act on the same set of rows.
		crit = crit.and(new Criteria(column2, "PRIVILEGE_MEMBER_TEMP_TABLE_NAME", 1));
		crit = crit.and(new Criteria(column2, "GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME", 1));
		sq.setCriteria(crit);

		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		
		return dataObject;
	}
	
	/**
	 * @param admpInputs
	 * @param otherInputs
	 * @return
	 */
	public static HashMap getStartAndEndDate(final ArrayList<AdmpInput> admpInputs, final Hashtable otherInputs) {
		// 2,592,000,000 ms is 30 days (30 × 24 × 60 × 60 × 1000), used when no "VALUE" input is
		// given.
		long value = 2592000000L;
		String ldapFilter = "lastlogontime";
		Long reportDays = 0L;
		for (final AdmpInput admpInput : admpInputs) {
			if (!admpInput.getIsMultiple()) {
				// "VALUE" holds a day count. For example "90" gives 90 × 86,400,000 =
				// 7,776,000,000 ms. A non-numeric value throws from Long.valueOf, and this method
				// doesn't catch it.
				if (admpInput.getName().equalsIgnoreCase("VALUE")) {
					reportDays = Long.valueOf(admpInput.getValue());
					value = reportDays * 24L * 60L * 60L * 1000L;
				}
				// Multi-valued inputs are skipped by the enclosing check, so only a single-valued
				// "filter" input can replace the default "lastlogontime".
				if (admpInput.getName().equalsIgnoreCase("filter")) {
					ldapFilter = admpInput.getValue();
				}
			}
		}
		// The chosen filter is handed back through otherInputs, because the return value carries
		// only the two dates.
		otherInputs.put("ldapFilter", ldapFilter);
		// The window goes from milliseconds to day-precision date strings and back. The label
		// passed makes getDateInterval recompute both ends relative to the current time, using the
		// day count between the two strings.
		HashMap dateValues = getScheduleDates(value);
		final HashMap dateForLdapQuery = getDateInterval((String) dateValues.get("startDate"),
				(String) dateValues.get("endDate"), "admp.common.matching_criteria.last_N_days");
		return dateForLdapQuery;
	}
	
	/**
	 * @param time
	 *            it contain number of milliseconds
	 * @return the start date and end date formatted as dd-MMM-yyyy
	 */
	private static HashMap getScheduleDates(final long time) {
		// Turns a span in milliseconds into two dd-MMM-yyyy strings: today, and the day that lies
		// the span before now. The time of day is dropped by the format.
		final HashMap datesMap = new HashMap();
		// Locale.US keeps the month abbreviations in a form that getDateInterval, which parses
		// with the same pattern and locale, can read back whatever the JVM's default locale is.
		final SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
		// end date is current date and start date is the given time before
		// current date
		Date days = new Date(System.currentTimeMillis() - time);
		final String startDateVal = formatter1.format(days);
		days = new Date(System.currentTimeMillis());
		final String endDateVal = formatter1.format(days);

		datesMap.put("startDate", startDateVal);
		datesMap.put("endDate", endDateVal);
		return datesMap;

	}
	
	/**
	 * @param reportId
	 * @param reportDetails
	 * @param admpInput
	 * @param domainName
	 * @param loginId
	 */
	public static void getSearchQuery(Integer reportId, Hashtable reportDetails, ArrayList<AdmpInput> admpInput, String domainName, Long loginId) {
		// Builds an LDAP filter for the few risk reports that need one computed at run time, and
		// stores it as the query for the first object id in reportDetails. Any other report id
		// leaves reportDetails untouched. Errors are printed and leave any existing query in
		// place.
		String searchString = null;
		try {
			// The four password-unchanged reports share one threshold, taken from the report
			// inputs as a day count.
			if (reportId.equals(RiskAssessmentConstants.PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID) ||
			reportId.equals(RiskAssessmentConstants.NON_PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID) ||
			reportId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_COMPUTERS_RISK_REPORT_ID) ||
			reportId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_SERVERS_RISK_REPORT_ID)) {
				
				Hashtable otherInputs = new Hashtable();
				final Map datesValueMap = getStartAndEndDate(admpInput, otherInputs);
				// If date parsing failed, getDateInterval returns an empty map; the cast then
				// unboxes null, and the resulting exception ends up in the catch below.
				final long startDate = (Long) datesValueMap.get("startDate");
				final long endDate = (Long) datesValueMap.get("endDate");

				if (reportId.equals(RiskAssessmentConstants.PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID) ||
					reportId.equals(RiskAssessmentConstants.NON_PRIVILEGED_PASSWORD_UNCHANGED_USERS_RISK_REPORT_ID)) {
					// Users are matched by excluding pwdLastSet values at or after the start of
					// the window. Computers and servers use pwdLastSet at or before the start.
					searchString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet=0))(!(pwdLastSet>=" + startDate + ")))";
				} else if (reportId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_COMPUTERS_RISK_REPORT_ID)) {
					searchString = "(&(objectCategory=computer)(objectClass=computer)(&(operatingSystem=*)(!(operatingSystem=*server*)))(pwdLastSet<=" + startDate + "))";	
				} else if (reportId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_SERVERS_RISK_REPORT_ID)) {
					searchString = "(&(objectCategory=computer)(operatingSystem=*server*)(pwdLastSet<=" + startDate + "))";
				}

			} else if (reportId.equals(RiskAssessmentConstants.UNAUTHENTICATED_DOMAIN_CONTROLLERS_RISK_REPORT_ID)) {
				// For the domain-controller report, the threshold comes from the domain object's
				// msDS-LogonTimeSyncInterval attribute, read live through the configured
				// connection details.
				Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				ArrayList attrList = new ArrayList();
			    attrList.add("msDS-LogonTimeSyncInterval");

				ArrayList domainDetailsList = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList ,"(&(objectClass=domain))");
				for (int i = 0; i < domainDetailsList.size(); i++) {
					Properties p = (Properties) domainDetailsList.get(i);
					String msDSLogonTimeSyncInterval = StrUtil.getString(p, "msDS-LogonTimeSyncInterval");
					// 45 days is the floor. A larger value from the domain, such as "60", raises
					// it to 60; an empty, missing or smaller value keeps 45.
					Integer lastLogonThreshold = 45;
					if (msDSLogonTimeSyncInterval != null && !msDSLogonTimeSyncInterval.isEmpty() && Integer.parseInt(msDSLogonTimeSyncInterval) > 45) {
						lastLogonThreshold = Integer.parseInt(msDSLogonTimeSyncInterval);
					}
					// For 45 days the offset is 45 × 86,400,000 = 3,888,000,000 ms before now. The
					// int product 3,888,000 is widened to long by the 1000L factor before it can
					// overflow.
					String thresholdDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - lastLogonThreshold * 24 * 60 * 60 * 1000L).toString();
					// The filter is rebuilt on each pass, so if several domain objects come back,
					// the last one decides the threshold.
					searchString = "(&(PrimaryGroupID=516)(lastlogontimestamp<=" + thresholdDate + "))";
				}
				
			} else if (reportId.equals(RiskAssessmentConstants.COMPUTERS_WITH_CONSTRAINED_DELEGATION_TO_A_PRIVILEGED_SERVICES_RISK_REPORT_ID)) {
				// For the delegation report, the filter is assembled from live data: service
				// principal names of the computers matching the first filter, plus the domain
				// controller names from the domain details.
				Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
				ArrayList domaincontrollersList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
				String defaultNamingContext = (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
				String searchStr = "(&(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
				ArrayList userAttributeList = new ArrayList();
				userAttributeList.add("servicePrincipalName");
				ArrayList userPropList = null;
				ArrayList servicePrincipalNames = null;
				userPropList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, userAttributeList, searchStr);
				for (int i =0 ; i < userPropList.size(); i++) {
					ArrayList values = (ArrayList) ((Properties)userPropList.get(i)).get("servicePrincipalName");
					if (values != null) {
						// The first non-null value list is reused as the accumulator and extended
						// in place with the lists that follow.
						if (servicePrincipalNames == null) {
							servicePrincipalNames = values;
						} else {
							servicePrincipalNames.addAll(values);
						}
					}
				}
				// Builds an OR of substring matches on msDS-AllowedToDelegateTo. For example, SPNs
				// [HOST/a] and controllers [dc1] give
				// "(|(msDS-AllowedToDelegateTo=*HOST/a*)(msDS-AllowedToDelegateTo=*dc1*)(msDS-AllowedToDelegateTo=*krbtgt*))".
				// With no SPNs and no controllers, only the krbtgt clause remains.
				searchStr = "(|";
				if (servicePrincipalNames != null) {
					for (Object service : servicePrincipalNames) {
						searchStr += "(msDS-AllowedToDelegateTo=*"+ service +"*)";
					}
				}
				for (Object dcName : domaincontrollersList) {
					searchStr += "(msDS-AllowedToDelegateTo=*"+ dcName +"*)";
				}
				searchStr +="(msDS-AllowedToDelegateTo=*krbtgt*))"; 
				searchString = "(&(objectCategory=computer)(&"+ searchStr +"(userAccountControl:1.2.840.113556.1.4.803:=16777216)))";
				

			}
			// reportDetails must already hold an "objectIds" list whose first entry is an Integer
			// and an "ldapQueries" Hashtable; only that first object's query is replaced.
			if(searchString != null) {
				ArrayList objectIds = (ArrayList)reportDetails.get("objectIds");
		        Hashtable ldapQueries = (Hashtable)reportDetails.get("ldapQueries");
		        Integer objectId = (Integer)objectIds.get(0);
		        ldapQueries.remove(objectId);
		        ldapQueries.put(objectId,searchString);
		        reportDetails.put("ldapQueries",ldapQueries);
	        }
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param startDateVal
	 * @param endDateVal
	 * @param dataLableText
	 * @return
	 */
	public static HashMap getDateInterval(final String startDateVal, final String endDateVal, final String dataLableText) {
		// Converts two dd-MMM-yyyy strings into a map of "startDate" and "endDate" values from
		// DateTimeUtil.getFileTime. By default the window covers the start day from midnight
		// through the end day at 23:59:59. For the relative-period labels it is recomputed instead
		// as the day count before now, up to now.
		final HashMap datesValueMap = new HashMap();
		long startDate = 0L;
		long endDate = 0L;
		try {
			final SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
			Date days = formatter1.parse(startDateVal);
			startDate = DateTimeUtil.getFileTime(days.getTime());
			days = formatter1.parse(endDateVal);
			endDate = DateTimeUtil.getFileTime(days.getTime());
			// The end date is parsed a second time so that the Calendar starts from midnight of
			// that day before the time is pushed to its last second.
			days = formatter1.parse(endDateVal);
			final Calendar endoftheDay = Calendar.getInstance();
			endoftheDay.setTime(days);
			// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, and field 14 is
			// MILLISECOND. Together these set the end to 23:59:59.000 on the same day.
			endoftheDay.set(endoftheDay.get(1), endoftheDay.get(2), endoftheDay.get(5), 23, 59, 59);
			endoftheDay.set(14, 0);
			endDate = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());

			// Labels not listed here keep the whole-calendar-day bounds computed above.
			switch (dataLableText) {
			case "admp.common.matching_criteria.last_N_days":
			case "admp.common.matching_criteria.last_7_days":
			case "admp.common.matching_criteria.last_30_days":
			case "admp.reports.reportinput.last_sixty_days":
			case "admp.reports.reportinput.last_ninety_days": {
				final int lastNDays = DateTimeUtil.daysBetween(formatter1.parse(startDateVal),
						formatter1.parse(endDateVal));
				// The day count from DateTimeUtil.daysBetween is multiplied by 86,400,000 to give
				// milliseconds. For example, 30 days gives 2,592,000,000.
				final long lastNDaysMillis = lastNDays * 24 * 60 * 60 * 1000L;
				startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - lastNDaysMillis);
				endDate = DateTimeUtil.getFileTime(System.currentTimeMillis());
				break;
			}

			}
			// A parse failure skips these puts, so the caller gets an empty map rather than zeros.
			datesValueMap.put("startDate", startDate);
			datesValueMap.put("endDate", endDate);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return datesValueMap;
	}
	
	/**
	 * Puts a private copy of the risk's component list into reportInputs under "inputComponents",
	 * building the cache entry first when it is missing. rb isn't read here; resource lookup
	 * happens in fillDefaultConfig. If building the entry fails, the copy step throws, the error
	 * is printed, and reportInputs is left unchanged.
	 */
	public static void fillReportInputs(Long riskId,JSONObject reportInputs,AdventNetResourceBundle rb) {
		try {
			if (reportVsComponents.get(riskId) == null) {
				initializeReportVsComponent(riskId);
			}
			// The copy is a toString/parse round trip, so later edits by fillDefaultConfig and
			// fillSelectedValues never reach the shared cache.
			JSONArray inputComponentsClone = new JSONArray(reportVsComponents.get(riskId).toString());
			reportInputs.put("inputComponents",inputComponentsClone);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void initializeReportVsComponent(Long riskId) {
		try {
			// Builds the component list for one risk from its component-mapping rows, in PRIORITY
			// order. Each entry is {name, data:{componentId, TITLE}}. On any error nothing is
			// cached, so the next call tries again.
			JSONArray inputComponents = new JSONArray();
			
			Criteria crit = new Criteria(Column.getColumn("ADSMRiskReportInputComponentMapping", "RISK_ID"),riskId,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSMRiskReportInputComponentMapping",crit);
			// The priority sort fixes the order in which the components appear in the list handed
			// to callers.
			dO.sortRows("ADSMRiskReportInputComponentMapping",new SortColumn[] {new SortColumn(Column.getColumn("ADSMRiskReportInputComponentMapping", "PRIORITY"),true)});
			Iterator iter  =  dO.getRows("ADSMRiskReportInputComponentMapping");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				Integer compId = (Integer)row.get("COMPONENT_ID");
				Criteria compCrit = new Criteria(Column.getColumn("ADSMReportInputComponents", "COMPONENT_ID"), compId, 0);
				// Component definitions come from the cached persistence. A mapping to a component
				// id with no definition throws here, and the whole list for that risk is
				// discarded.
				Row componentRow = CommonUtil.getCachedPersistence().get("ADSMReportInputComponents",compCrit).getFirstRow("ADSMReportInputComponents");
				String componentName = (String)componentRow.get("COMPONENT_NAME");
				String title = (String)componentRow.get("TITLE");
				JSONObject component = new JSONObject().put("name",componentName);
				JSONObject data = new JSONObject();
				data.put("componentId", compId);
				// TITLE is included only when the definition has one, so consumers must allow for
				// it being absent.
				if(title!=null &&  !data.has("TITLE")) {
					data.put("TITLE", title);
				}
				component.put("data", data);
				inputComponents.put(component);
			}
			reportVsComponents.put(riskId,inputComponents);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void fillSelectedValues(Long riskId,JSONObject riskConfigJson,AdventNetResourceBundle rb) throws Exception  {
		// Lays saved values over a component list that fillReportInputs produced. riskConfigJson
		// needs both "fieldValues" and "inputComponents". An empty or missing fieldValues array
		// leaves the components without even the defaults. Exceptions propagate to the caller.
		if(riskConfigJson.has("fieldValues")) {
			JSONArray fieldValuesArr = riskConfigJson.getJSONArray("fieldValues");
			if(fieldValuesArr != null && fieldValuesArr.length()>0) {
				JSONArray inputComponents = riskConfigJson.getJSONArray("inputComponents");
				// Defaults must be filled first. They can turn date selections into text boxes and
				// they create moreOptionsDetails, which the inactive-computers step below reads
				// and would otherwise fail on.
				fillDefaultConfig(inputComponents,riskId,rb);
				for(int i=0; i<inputComponents.length(); i++) {
					JSONObject component = inputComponents.getJSONObject(i);
					JSONObject data      = component.getJSONObject("data");
					int componentId  = data.getInt("componentId");
					// Only general text box components take a saved value. Their value comes from
					// the first field value named "VALUE", which replaces the default
					// selectedValue.
					if(componentId == RiskAssessmentConstants.GENERAL_TEXTBOX) {
						String inputName = "VALUE";
						for(int j=0; j<fieldValuesArr.length(); j++) {
							JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
							if (fieldValue.getString("name").equals(inputName)) {
								data.put("selectedValue",fieldValue.getString("value"));
								break;
							}
						}
						// Inactive-computer risks also restore the saved "filter" choice
						// ("lastlogontime" or "pwdlastset") into the more-options block.
						if(riskId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID)) {
							JSONObject moreOptionsDetails = data.getJSONObject("moreOptionsDetails");
							for(int j=0; j<fieldValuesArr.length(); j++) {
								JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
								if (fieldValue.getString("name").equals("filter")) {
									moreOptionsDetails.put("moreOptionsSelectedValue", fieldValue.getString("value"));
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	public static void fillDefaultConfig(JSONArray inputComponents,Long riskId,AdventNetResourceBundle rb) throws Exception {
		// The first pass swaps each date-selection component for a text box with component id 8.
		// For the listed inactivity and password-age risks, it gives that text box a numeric day
		// threshold that defaults to 7.
		for(int i=0; i<inputComponents.length(); i++) {
			JSONObject component = inputComponents.getJSONObject(i);
			String compName      = component.getString("name");
			if(compName.equals("input-date-selection")) {
				JSONObject textBoxComp = new JSONObject();
				textBoxComp.put("name", "input-textbox");
				JSONObject dataObject = new JSONObject();
				textBoxComp.put("data", dataObject);
				dataObject.put("componentId",8);
				// Replacing the entry at the same index keeps component order and gives the new
				// component a "data" object, which the second pass requires.
				inputComponents.put(i,textBoxComp);
				if(riskId.equals(RiskAssessmentConstants.INACTIVE_USERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_USERS_RISK_ID) ||
						riskId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_INACTIVE_USERS_RISK_ID) ||
						riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_PASSWORD_UNCHANGED_USERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.PRIVILEGED_INACTIVE_M365_USERS) ||
						riskId.equals(RiskAssessmentConstants.NON_PRIVILEGED_INACTIVE_M365_USERS) || riskId.equals(RiskAssessmentConstants.NON_PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE) || riskId.equals(RiskAssessmentConstants.INACTIVE_M365_MAILBOXES) || riskId.equals(RiskAssessmentConstants.PRIVILEGED_INACTIVE_M365_USERS_ON_SPECIFIC_SERVICE) ||
						riskId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_COMPUTERS_RISK_ID) ||riskId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_SERVERS_RISK_ID)) {
					dataObject.put("TITLE",  rb != null ? rb.getString("admp.report.risk_reports.threshold.period") : "admp.report.risk_reports.threshold.period");
					dataObject.put("ID", "days");
					dataObject.put("selectedValue", 7);
					dataObject.put("input", "number");
				}
			}
		}
		// The second pass tags every component with source "schReport" and adds risk-specific
		// defaults. Labels go through rb when present; otherwise the raw resource keys are used.
		for(int i=0; i<inputComponents.length(); i++) {
			JSONObject component = inputComponents.getJSONObject(i);
			JSONObject data      = component.getJSONObject("data");
			data.put("source", "schReport");
			int componentId  = data.getInt("componentId");
			if(componentId == RiskAssessmentConstants.OBJECT_SELECTION) {
				if(riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID)) {
					data.put("isExcludeNestedGroups", "false");
				}
			}else if(componentId == RiskAssessmentConstants.GENERAL_TEXTBOX) {
				// Large-group risks get a member-count threshold that defaults to 30.
				// getReportInputsList may later supply a stored, computed value in its place.
				if(riskId.equals(RiskAssessmentConstants.LARGE_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)) {
					data.put("TITLE", rb != null ? rb.getString("admp.report.risk_reports.threshold.group_member_count") : "admp.report.risk_reports.threshold.group_member_count");
					data.put("ID", "memberCount");
					data.put("selectedValue", 30);
					data.put("input", "number");
				}
				// Inactive computers get a "More options" choice between last logon time and
				// password last set, stored under the input name "filter" and defaulting to last
				// logon time. getStartAndEndDate reads that same "filter" name.
				if(riskId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID)) {
					data.put("moreOptions", "yes");
					JSONObject moreOptionsDetails = new JSONObject();
					moreOptionsDetails.put("title",rb != null ? rb.getString("admp.admin.custom_settgs.pwd_policy.button.more_options") : "admp.admin.custom_settgs.pwd_policy.button.more_options");
					moreOptionsDetails.put("subtitle",rb != null ? rb.getString("admp.reports.comp_reports.inactive_comps.reportinput.report_based_on") : "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
					JSONArray optionsArr = new JSONArray();
					moreOptionsDetails.put("moreOptionsId","ldapcriteria");
					moreOptionsDetails.put("moreOptionsSelectedValue","lastlogontime");
					JSONObject opt = new JSONObject().put("VALUE",       "lastlogontime")
													 .put("LABEL",   rb != null ? rb.getString("admp.reports.comp_reports.inactive_comps.reportinput.lastlogontime") : "admp.reports.comp_reports.inactive_comps.reportinput.lastlogontime");
					optionsArr.put(opt);
					opt = new JSONObject().put("VALUE","pwdlastset")
										  .put("LABEL",rb != null ? rb.getString("admp.reports.comp_reports.inactive_comps.reportinput.pwdlastset"): "admp.reports.comp_reports.inactive_comps.reportinput.pwdlastset"); 
					optionsArr.put(opt);
					moreOptionsDetails.put("options",optionsArr);
					data.put("moreOptionsDetails",moreOptionsDetails);
					moreOptionsDetails.put("moreOptionsSelectedValue","lastlogontime");
					moreOptionsDetails.put("NAME", "filter");
					
				}
			}
		}
	}
	
	/**
	 * @param inputJson
	 * @param riskID
	 * @param domainName
	 * @param reportId
	 * @param loginId
	 */
	public static void saveReportInputConfig(JSONArray inputJson, Integer riskID, String domainName, Integer reportId, Long loginId , String selectedTab) {
		// Saves the inputs submitted from the UI for one risk. The JSON is converted to AdmpInput
		// objects before the try block, so malformed JSON throws to the caller, while later
		// database errors are only printed.
		ArrayList<AdmpInput> inputList = new ArrayList<>();
        for (int i = 0; i < inputJson.length(); i++) {
			AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
			inputList.add(admpInput);
        }
		try {
			// On the Microsoft 365 tab, an existing input row is updated in place. The lookup
			// filters only by risk id, not by domain or login, and only the first row found gets
			// the first submitted value.
			if(selectedTab.equalsIgnoreCase("microsoft_365")){
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRiskReportInputs"));
					query.addSelectColumn(Column.getColumn("ADSMRiskReportInputs","SINGLE_INPUT_ID"));
					query.addSelectColumn(Column.getColumn("ADSMRiskReportInputs","REPORT_INPUT_ID"));
					query.addSelectColumn(Column.getColumn("ADSMRiskReportInputs","INPUT_VALUE"));
					query.addJoin(new Join("ADSMRiskReportInputs","ADSMRiskReportInputMapping",new String[]{"REPORT_INPUT_ID"},new String[]{"RISK_REPORT_INPUT_ID"},2));
					query.setCriteria(new Criteria(Column.getColumn("ADSMRiskReportInputMapping","RISK_ID"),riskID,0));
					DataObject dataObject = DataAccess.get(query);
					if(!dataObject.isEmpty()){
						AdmpInput input = inputList.get(0);
						Row row = dataObject.getFirstRow("ADSMRiskReportInputs");
						row.set("INPUT_VALUE",input.getValue());
						dataObject.updateRow(row);
						DataAccess.update(dataObject);
					}
			}else{
					// On the Active Directory tab, the current mapping for this risk, domain and
					// login is deleted, except for rows holding temp-table names, and then a new
					// mapping is inserted. getInputReportMappingId filters on the same temp-table
					// keys.
					DeleteQuery delQuery = new DeleteQueryImpl("ADSMRiskReportInputMapping");
					delQuery.addJoin(new Join("ADSMRiskReportInputMapping", "ADSMRiskReportInputs", new String[] { "RISK_REPORT_INPUT_ID" }, new String[] { "REPORT_INPUT_ID" }, 1));
					Column column = Column.getColumn("ADSMRiskReportInputMapping", "RISK_ID");
					Column column1 = Column.getColumn("ADSMRiskReportInputMapping", "DOMAIN_NAME");
					Column column2 = Column.getColumn("ADSMRiskReportInputs", "INPUT_PROPERTIES");
					Column column3 = Column.getColumn("ADSMRiskReportInputMapping", "LOGIN_ID");
					Criteria crit = new Criteria(column, riskID, 0);
					crit = crit.and(new Criteria(column1, domainName, 0));
					crit = crit.and(new Criteria(column3, loginId, 0));
					crit = crit.and(new Criteria(column2, "PRIVILEGE_MEMBER_TEMP_TABLE_NAME", 1));
					crit = crit.and(new Criteria(column2, "GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME", 1));
					delQuery.setCriteria(crit);
					CommonUtil.getPersistence().delete(delQuery);
					// The mapping row and all of its input rows go into one DataObject and are
					// stored by the single add call at the end, so either the full new set is
					// written or the error is printed.
					DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
					Row row = new Row("ADSMRiskReportInputMapping");
					row.set("RISK_ID", riskID);
					row.set("DOMAIN_NAME", domainName);
					row.set("IS_DEFAULT", false);
					row.set("LOGIN_ID", loginId);
					dataObject.addRow(row);
					// getTableNames decides which input tables are written for this report. By
					// default only single-valued inputs are stored.
					ArrayList tableNames = getTableNames(reportId);
					for (int i = 0; i < tableNames.size(); i++) {
						final String tableName = (String) tableNames.get(i);
						if (tableName.equalsIgnoreCase("ADSMRiskReportInputs")) {
							for (AdmpInput admpInput : inputList) {
								if (!admpInput.getIsMultiple()) {
									Row inputRow = new Row(tableName);
									inputRow.set("INPUT_PROPERTIES", admpInput.getName());
									inputRow.set("INPUT_VALUE", admpInput.getValue());
									// Each child row takes the new mapping row's
									// RISK_REPORT_INPUT_ID value, the same link
									// getReportInputsList follows when reading back.
									inputRow.set("REPORT_INPUT_ID", row.get("RISK_REPORT_INPUT_ID"));
									dataObject.addRow(inputRow);
								}
							}
						} else if (tableName.equalsIgnoreCase("ADSMRiskReportMultiInputs")) {
							for (AdmpInput admpInput : inputList) {
								if (admpInput.getIsMultiple()) {
									final Row inputRow = new Row(tableName);
									for (FcOption fcOption : admpInput.getMultipleInput()) {
										// For multi-valued inputs, each option's label is used as
										// a column name and its value as that column's value.
										inputRow.set(fcOption.getLabel(), fcOption.getValue());
									}
	
									inputRow.set("REPORT_INPUT_ID", row.get("RISK_REPORT_INPUT_ID"));
									dataObject.addRow(inputRow);
								}
							}
						}
					}
					CommonUtil.getPersistence().add(dataObject);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param riskSubCategoryId
	 * @param selectedDomain
	 * @param riskId
	 * @param loginId
	 * @param authObject 
	 * @return
	 */
	public static Long getTotalObjectsOfRiskCategory(Long riskSubCategoryId, String selectedDomain, Long riskId, Long loginId, ADMPAuthObject authObject){
		// Counts the objects a risk is measured against in one domain, limited to the login's
		// delegated OUs when OU-based delegation is on. The security sub-category is counted by
		// getTotalObjectsCountForSecurityIndicators. The other sub-categories get a SQL count over
		// one details table, with risk-specific criteria added.
		String reportType = "USER_REPORTS";
		if(authObject == null) {
			authObject = new ADMPAuthObject(loginId);
		}
		HashMap ouAndExcludeMap = new HashMap();
		// When delegation is off, or the delegation lookup returns null, the map stays empty and
		// no OU restriction is taken from it.
		if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
			HashMap ouMap = null;
			ouMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction(selectedDomain, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, authObject);
			if (ouMap != null) {
				// An empty delegation map is replaced by the domain's default naming context with
				// the flag false, so the whole domain is in scope.
				if (ouMap.isEmpty()) {
					ouMap.put(DomainUtil.getDefaultNamingContext(selectedDomain), Boolean.valueOf(false));
				}
				ouAndExcludeMap.putAll(ouMap);
			}
		}
		// The flags choose the object set: broken inheritance counts every object type; the
		// reset-password and group-membership risks count security principals only; every other
		// security risk counts only non-privileged security principals.
		if(riskSubCategoryId.equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)) {
			if(riskId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_ID)) {
				return getTotalObjectsCountForSecurityIndicators(selectedDomain, ouAndExcludeMap, false, false, riskId);
			}else if(riskId.equals(RiskAssessmentConstants.OBJECTS_WITH_RESET_PASSWORD_RISK_ID) || riskId.equals(RiskAssessmentConstants.OBJECTS_WITH_CHANGE_GROUP_MEMBERSHIPS_ID)) {
				return getTotalObjectsCountForSecurityIndicators(selectedDomain, ouAndExcludeMap, true, false, riskId);
			}else {
				return getTotalObjectsCountForSecurityIndicators(selectedDomain, ouAndExcludeMap, true, true, riskId);
			}
		}
		// reportType names the object class that is synced before counting, and baseTableName is
		// the table that is counted. Both default to users.
		String baseTableName ="";
		Integer totalObjects = 0;
		if(riskSubCategoryId.equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskSubCategoryId.equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskSubCategoryId.equals(RiskAssessmentConstants.GENERAL_USERS_RISK_SUB_CATAGORY_ID)) {
			baseTableName = "ADSMUserGeneralDetails";
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.COMPUTER_RISK_SUB_CATAGORY_ID) || riskSubCategoryId.equals(RiskAssessmentConstants.DOMAIN_CONTROLLERS_COMPUTER_RISK_SUB_CATAGORY_ID)) {
			reportType = "COMPUTER_REPORTS";
			baseTableName = "ADSMComputerGeneralDetails";
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.GROUP_RISK_SUB_CATAGORY_ID)) {
			reportType = "GROUP_REPORTS";
			baseTableName = "ADSMGroupGeneralDetails";
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.GPO_RISK_SUB_CATAGORY_ID)){
			reportType = "GroupPolicyContainer";
			baseTableName = "ADSMGPODetails";
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
		query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID").count());
		Criteria crit = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), selectedDomain, 0);
		crit = crit.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"),1,0));
		// GPO rows are not filtered by OU; every other table gets the delegated-OU criteria.
		if (!baseTableName.equalsIgnoreCase("ADSMGPODetails")) {
			crit = crit.and(OUUtil.getOUCriteriaForExludedOus(baseTableName, ouAndExcludeMap, null, true));
		}
		// At most one of these filters applies: security-type groups for group risks, enabled
		// accounts for the inactive-user risks, or enabled computers for inactive computers.
		if(riskSubCategoryId.equals(RiskAssessmentConstants.GROUP_RISK_SUB_CATAGORY_ID)) {
			Criteria groupTypeCriteria = GroupHandler.getCriteria("security", null, false);
			if (groupTypeCriteria != null) {
				crit = crit.and(groupTypeCriteria);
			}
		}else if(riskId.equals(RiskAssessmentConstants.INACTIVE_USERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_INACTIVE_USERS_RISK_ID)) {
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "ACCOUNT_STATUS"),"admp.reports.user.customized_column_values.Enabled",0));
		}else if (riskId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID)) {
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "COMPUTER_STATUS"),"admp.reports.user.customized_column_values.Enabled",0));
		}
		// Large administrative groups count only groups whose UNIQUE_ID appears among the
		// FRONTLINK_OBJECT_ID values of this risk's privilege temp table.
		if(riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)) {
			String privilageGenerationTableName = RiskReportUtil.getRiskTempTableName(riskId, selectedDomain, "PRIVILEGE_MEMBER_TEMP_TABLE_NAME");
			SelectQuery frontLinkObjectIDSubQuery = new SelectQueryImpl(Table.getTable(privilageGenerationTableName));
			frontLinkObjectIDSubQuery.addSelectColumn(Column.getColumn(privilageGenerationTableName, "FRONTLINK_OBJECT_ID"));
			DerivedColumn column =  new DerivedColumn("FRONTLINK_OBJECT_ID",frontLinkObjectIDSubQuery);
			Criteria privillageCrit = new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"),column,8);
			crit = crit.and(privillageCrit);
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)  && !riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID)) {
			String privilegedTempTableName =RiskReportUtil.getRiskTempTableName(riskId, selectedDomain, "PRIVILEGE_MEMBER_TEMP_TABLE_NAME");
			SelectQuery privilegedTableSubquery = new SelectQueryImpl(Table.getTable(privilegedTempTableName));
			privilegedTableSubquery.addSelectColumn(Column.getColumn(privilegedTempTableName, "BACKLINK_OBJECT_ID"));
			DerivedColumn column =  new DerivedColumn(privilegedTempTableName,privilegedTableSubquery);
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"),column,8));
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)){
			// Non-administrative users use the same temp-table subquery as the administrative
			// branch, with a different comparator code.
			String privilegedTempTableName =RiskReportUtil.getRiskTempTableName(riskId, selectedDomain, "PRIVILEGE_MEMBER_TEMP_TABLE_NAME");
			SelectQuery privilegedTableSubquery = new SelectQueryImpl(Table.getTable(privilegedTempTableName));
			privilegedTableSubquery.addSelectColumn(Column.getColumn(privilegedTempTableName, "BACKLINK_OBJECT_ID"));
			DerivedColumn column =  new DerivedColumn(privilegedTempTableName,privilegedTableSubquery);
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"),column,9));
		}else if(riskSubCategoryId.equals(RiskAssessmentConstants.DOMAIN_CONTROLLERS_COMPUTER_RISK_SUB_CATAGORY_ID)) {
			// Domain controllers are matched by primary group display name, resolved for this
			// domain from the two RIDs. The resource bundle fetched here isn't used.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			String domainControllerDisplayName = SidTableUtil.getDisplayNameFromRID("516", selectedDomain);
			Criteria domainControllersCrit = new Criteria(Column.getColumn(baseTableName, "PRIMARY_GROUP_ID"),domainControllerDisplayName,0);
			String readOnlyDCDispalyName = SidTableUtil.getDisplayNameFromRID("521", selectedDomain);
			domainControllersCrit = domainControllersCrit.or(new Criteria(Column.getColumn(baseTableName, "PRIMARY_GROUP_ID"),readOnlyDCDispalyName,0));
			crit = crit.and(domainControllersCrit);
		}else if(riskId.equals(RiskAssessmentConstants.SERVERS_WITH_SMBV1_SESSION_ALLOWED_RISK_ID) || riskId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_SERVERS_RISK_ID)) {
			// Server risks count only computers whose operating system matches the "*server*"
			// pattern.
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "OPERATING_SYSTEM"),"*server*",2));
		}else if(riskId.equals(RiskAssessmentConstants.PASSWORD_UNCHANGED_COMPUTERS_RISK_ID)) {
			// The password-unchanged computer count adds three criteria on OPERATING_SYSTEM:
			// against null, against "-", and against the "*server*" pattern.
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "OPERATING_SYSTEM"),null,1));
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "OPERATING_SYSTEM"),"-",1));
			crit = crit.and(new Criteria(Column.getColumn(baseTableName, "OPERATING_SYSTEM"),"*server*",3));
		}
	
		query.setCriteria(crit);
		// For risks that depend on account status, userAccountControl is synced for the report
		// type before counting, so the count runs only after that call returns.
		ArrayList<String> attributesToSyncForTotalCount = getRiskBasedAttributesToGetSync(riskId);
		if (!attributesToSyncForTotalCount.isEmpty()) {
			ADSyncUtil.runSyncAndWaitForCompletion(selectedDomain, reportType, attributesToSyncForTotalCount, true);
		}
		totalObjects = DBUtil.getCount(query);
		return totalObjects.longValue();
	}
	/**
	 * Lists the attributes to sync before a total count. Only the inactive-computer and
	 * administrative-inactive-user risks need one; every other risk gets an empty list and no
	 * sync.
	 */
	private static ArrayList<String> getRiskBasedAttributesToGetSync(Long riskId) {
        ArrayList<String> attributesToSync = new ArrayList<String>();
        if (riskId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID) || riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_INACTIVE_USERS_RISK_ID)) {
        	attributesToSync.add("userAccountControl");
        }
        return attributesToSync;
    }
	
	/**
	 * @param riskId
	 * @param domainName
	 * @param reportId
	 * @param loginId
	 * @return
	 */
	public static ArrayList<AdmpInput> getReportInputsList(Long riskId, String domainName, Integer reportId, Long loginId){
		// Loads the saved inputs for a risk as AdmpInput objects. It prefers the mapping for this
		// domain and login, then falls back to a mapping with null domain and login. For
		// large-group risks with neither, it first stores a computed default. Errors are printed,
		// and whatever was collected so far is returned.
		ArrayList<AdmpInput> reportInputs = new ArrayList<>();
		try {
			  DataObject dataObj = getInputReportMappingId(riskId, domainName, loginId);
			  if(dataObj.isEmpty()){
				  dataObj = getInputReportMappingId(riskId,null,null);
			  }
			  Long reportInputMappingId = null;
			  Boolean isDefault = false;
			  // If more than one mapping row matches, only the first one is used.
			  if(!dataObj.isEmpty()) {
			    	Iterator it = dataObj.getRows("ADSMRiskReportInputMapping");
			    	Row row = (Row)it.next();
			    	reportInputMappingId = (Long) row.get("RISK_REPORT_INPUT_ID");
			    	isDefault = (Boolean) row.get("IS_DEFAULT");
			  }else if (riskId.equals(RiskAssessmentConstants.LARGE_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)){ // no saved input yet: store a default threshold
			  	// The default threshold for the two large-group risks is derived from current
			  	// object counts by getDefaultInputTotalObjectsCountForRisk. It is stored as a
			  	// "VALUE" input under a new mapping for this domain and login, so later calls find
			  	// it directly.
			  	int inputValue = 0;
			  	if(riskId.equals(RiskAssessmentConstants.LARGE_GROUPS_RISK_ID)) {
			  		inputValue = getDefaultInputTotalObjectsCountForRisk(riskId,domainName,loginId);
			  	}else if(riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)) {
			  		inputValue = getDefaultInputTotalObjectsCountForRisk(riskId,domainName,loginId);
			  	}
			  	Row inputMappingRow = new Row("ADSMRiskReportInputMapping");
		    	inputMappingRow.set("RISK_ID",riskId);
		    	inputMappingRow.set("LOGIN_ID",loginId);
		    	inputMappingRow.set("DOMAIN_NAME",domainName);
		    	inputMappingRow.set("IS_DEFAULT",false);
		    	dataObj.addRow(inputMappingRow);
		    	
		    	Row inputRow = new Row("ADSMRiskReportInputs");
		    	inputRow.set("INPUT_PROPERTIES","VALUE");
		    	inputRow.set("INPUT_VALUE",inputValue);
		    	// The input row is linked to the mapping row's RISK_REPORT_INPUT_ID before either
		    	// is stored, and the single add below writes both. The id is read back from the
		    	// row after the add.
		    	inputRow.set("REPORT_INPUT_ID", (UniqueValueHolder)inputMappingRow.get("RISK_REPORT_INPUT_ID"));
		    	dataObj.addRow(inputRow);
		    	
		    	CommonUtil.getPersistence().add(dataObj);
		    	reportInputMappingId = (Long) inputMappingRow.get("RISK_REPORT_INPUT_ID");
		  }
			  // Rows are read from each input table that the report uses. A null mapping id, when
			  // no mapping exists and no default was stored, is passed into the criteria as it is.
			  ArrayList tableNames = getTableNames(reportId);
			  for (int j = 0; j < tableNames.size(); j++) {
					final String tableName = (String) tableNames.get(j);
					if (tableName.equalsIgnoreCase("ADSMRiskReportInputs")
							|| tableName.equalsIgnoreCase("ADSMRiskReportMultiInputs")) {
						final Column column = Column.getColumn(tableName, "REPORT_INPUT_ID");
						final Criteria criteria = new Criteria(column, reportInputMappingId, 0);
						final DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
						if (!dataObject.isEmpty()) {
							if (tableName.equalsIgnoreCase("ADSMRiskReportInputs")) {
								final Iterator it = dataObject.getRows(tableName);
								while (it.hasNext()) {
									AdmpInput admpInput = null;
									final Row row = (Row) it.next();
									// A single-valued row without a property name is returned
									// under the name "VAL".
									final String inputPropertyName = (String) row.get("INPUT_PROPERTIES") != null	? (String) row.get("INPUT_PROPERTIES") : "VAL";
									admpInput = new AdmpInput(inputPropertyName, (String) row.get("INPUT_VALUE"),false);
									reportInputs.add(admpInput);
								}
							} else if (tableName.equalsIgnoreCase("ADSMRiskReportMultiInputs")) {
								final Iterator it = dataObject.getRows(tableName);
								while (it.hasNext()) {
									// Each multi-valued row becomes its own AdmpInput named
									// "Group". It carries two options that pair the stored
									// INPUT_PROPERTIES and INPUT_VALUE with their column names.
									final AdmpInput admpInput = new AdmpInput("Group", "", true);
									final Row row = (Row) it.next();
									FcOption fcOption = new FcOption((String) row.get("INPUT_PROPERTIES"), "INPUT_PROPERTIES");
									admpInput.getMultipleInput().add(fcOption);
									fcOption = new FcOption((String) row.get("INPUT_VALUE"), "INPUT_VALUE");
									admpInput.getMultipleInput().add(fcOption);
									reportInputs.add(admpInput);
								}
							}
						}
					}
				}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return reportInputs;
	}
	
	public static JSONArray getAdmpInputJSONArray(ArrayList<AdmpInput> reportInputs) {
		// Serializes each input with its own JSON form, keeping list order; an empty list gives an
		// empty array.
		JSONArray admpInputArray = new JSONArray();
		for(AdmpInput admpInput:reportInputs) {
			admpInputArray.put(admpInput.serializeToJsonObject());
		}
		return admpInputArray;
		
	}

	/**
	 * @param reportId
	 * @return
	 */
	public static ArrayList getTableNames(Integer reportId) {
		// Returns the input tables configured for a report from the cached ADSMReportInputParams
		// rows. When none are configured, it returns just ADSMRiskReportInputs. If the lookup
		// throws, the list stays empty and callers read or write no input tables.
		ArrayList list = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMReportInputParams", "REPORT_ID");
			Criteria criteria = new Criteria(column, reportId, 0);
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMReportInputParams", criteria);
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMReportInputParams");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					list.add(row.get("TABLE_NAME"));
				}
			}
			if(list.size() == 0) {
				list.add("ADSMRiskReportInputs");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static int getDefaultInputTotalObjectsCountForRisk(Long riskId, String domaiName, Long loginId) {
		// Computes a default threshold for the large-group risks from current counts; any other
		// risk id gets 0.
		int inputValue = 0;
		if(riskId.equals(RiskAssessmentConstants.LARGE_GROUPS_RISK_ID)) {
			Long totalComputerObjectsCount = RiskReportInputUtil.getTotalObjectsOfRiskCategory(RiskAssessmentConstants.COMPUTER_RISK_SUB_CATAGORY_ID, domaiName, RiskAssessmentConstants.DISABLED_COMPUTER_RISK_ID, loginId,null);
			Long toatalUserObjectsCount = RiskReportInputUtil.getTotalObjectsOfRiskCategory(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID, domaiName, RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID, loginId,null);
			// 20% of computers plus administrative-sub-category users, rounded. For example, 400
			// computers and 100 users give round(500 × 0.2) = 100. The group-members risk id is
			// the one the administrative-users branch of getTotalObjectsOfRiskCategory leaves out,
			// so that branch's privilege-table filter isn't added.
			inputValue = (int)Math.round((toatalUserObjectsCount+totalComputerObjectsCount)* 0.2);
		}else if(riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)) {
			Long toatalUserObjectsCount = RiskReportInputUtil.getTotalObjectsOfRiskCategory(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID, domaiName, RiskAssessmentConstants.ADMINISTRATIVE_GROUP_MEMBERS_RISK_ID, loginId,null);
			// 2% of the administrative-sub-category user count, rounded. For example, 1,230 users
			// give round(24.6) = 25.
			inputValue =(int)Math.round(toatalUserObjectsCount*0.02);
		}
		return inputValue;
	}
	
	/**
	 * @param domainName
	 * @param ouAndExcludeMap
	 * @param isSecurityPrincipalsOnly
	 * @param isOnlyNonPrivilegedObjectCount
	 * @param riskID
	 * @return
	 */
	public static Long getTotalObjectsCountForSecurityIndicators(String domainName, HashMap ouAndExcludeMap, Boolean isSecurityPrincipalsOnly, Boolean isOnlyNonPrivilegedObjectCount, Long riskID){

		// Counts directory objects in the domain, within the delegated OUs, by streaming one union
		// query and counting rows in Java. Privileged objects are skipped when
		// isOnlyNonPrivilegedObjectCount is true. On error, the count reached so far is returned.
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			HashMap<String, ArrayList> privilegedObjectsDetailsMap = new HashMap<>();
			// The per-domain privileged-object details are reused from RiskReportUtil's cache when
			// present; otherwise they are computed for this call.
			if (RiskReportUtil.domainVsPrivilegedObjectDetailsCache.containsKey(domainName)) {
				privilegedObjectsDetailsMap = RiskReportUtil.domainVsPrivilegedObjectDetailsCache.get(domainName);
			}else {
				privilegedObjectsDetailsMap = RiskReportUtil.privilegedObjectsDetailsMap(domainName, null, riskID);
			}
			// GUID_LIST is copied into a HashSet so each row's privilege check is a hash lookup
			// rather than a list scan.
			HashSet<String> privilagedObjectsGUIDList = new HashSet<>(privilegedObjectsDetailsMap.get("GUID_LIST"));
			Criteria criteria = null;
			SelectQuery userTableQuery = new SelectQueryImpl(new Table("ADSMUserGeneralDetails","ADSMUserGeneralDetails"));
			userTableQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			userTableQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
			criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0));
			criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails",ouAndExcludeMap, null, false));
			userTableQuery.setCriteria(criteria);
			SelectQuery groupTableQuery = new SelectQueryImpl(new Table("ADSMGroupGeneralDetails","ADSMGroupGeneralDetails"));
			groupTableQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
			groupTableQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));
			criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus("ADSMGroupGeneralDetails", ouAndExcludeMap, null, false));
			groupTableQuery.setCriteria(criteria);
			SelectQuery computerTableQuery = new SelectQueryImpl(new Table("ADSMComputerGeneralDetails","ADSMComputerGeneralDetails"));
			computerTableQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"));
			computerTableQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OBJECT_GUID"));
			criteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"),1, 0));
			criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap, null, false));
			computerTableQuery.setCriteria(criteria);
			// Users, groups and computers are always included; all branches select UNIQUE_ID and
			// OBJECT_GUID so the union lines up.
			UnionQuery unionQuery = new UnionQueryImpl(userTableQuery,groupTableQuery,false);
			unionQuery = unionQuery.union(computerTableQuery,false);
			
			// OUs and contacts are added only when the count isn't limited to security principals.
			if (! isSecurityPrincipalsOnly) {
				SelectQuery ouTableQuery = new SelectQueryImpl(new Table("ADSMOUDetails","ADSMOUDetails"));
				ouTableQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
				ouTableQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
				criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1, 0));
				criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", ouAndExcludeMap, null, false));
				ouTableQuery.setCriteria(criteria);
				unionQuery = unionQuery.union(ouTableQuery,false);

				SelectQuery contactTableQuery = new SelectQueryImpl(new Table("ADSMContactGeneralDetails","ADSMContactGeneralDetails"));
				contactTableQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
				contactTableQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "OBJECT_GUID"));
				criteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"), domainName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"),1, 0));
				criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap, null, false));
				contactTableQuery.setCriteria(criteria);
				unionQuery = unionQuery.union(contactTableQuery,false);
			}

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(unionQuery, connection);

			// Each returned row adds one unless only non-privileged objects are wanted and its
			// GUID is privileged. For example, 1,000 rows with 40 privileged GUIDs give 960.
			while (dataSet.next()){
				String guid = (String) dataSet.getValue("OBJECT_GUID");
				if (! isOnlyNonPrivilegedObjectCount || ! privilagedObjectsGUIDList.contains(guid)) {
					count++;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The data set and connection are closed whether or not the query or the counting loop
			// failed.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count.longValue();
	}

}
