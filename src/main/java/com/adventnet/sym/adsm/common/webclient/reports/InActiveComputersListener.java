/*
 * Builds the inactive-computers report, selecting computer objects whose last logon time, or on
 * request their password-last-set time, is on or before a cutoff derived from the chosen dates.
 * The interactive start path and generateReportForAPI turn the date inputs into an LDAP filter and
 * hand it, with the authorized domains and attributes, to an Action thread that queries domain
 * controllers and returns rows through updateUI. The saved-result and scheduled paths rebuild the
 * same cutoff from stored or configured inputs and express it as a Criteria on
 * ADSMComputerGeneralDetails columns. The multiDC field, set true by the constructor, decides
 * whether updateUI streams rows itself or defers to the parent class.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class InActiveComputersListener extends InActiveListener
{
	@Override
	public Long getCategoryId()
	{
		Long categoryId = new Long(1040);
		return categoryId;
	}

	@Override
	public String getSearchString(String filterString){
			// Returns the given filter unchanged, so no extra search terms are combined with it
			// here.
			return filterString;
	}

	/* In single-DC mode rows are streamed to the page directly; only the first 25 are rendered, the rest just update the count */
	@Override
	public void updateUI(Properties uiValues,String objectClass,String guid,String updateArgs)
	{
		if(!multiDC) {		
			if(statusController != null) {
				statusController.updateStatus(uiValues,objectClass,guid);
			}
			// The count grows for every row, including rows past the 25th; for example, the 30th
			// row only sends updateCount(30) and no updateUI script.
			updatedCount = updatedCount + 1;
			if(out != null) {
				updateOutList();
				if(updatedCount<=25) {
				out.write("<script>if(this.load) updateUI("+updateArgs+")</script>" );
				}
				out.write("<script>updateCount("+updatedCount+")</script>" );
				out.flush();
			}
			else
			{
				// With no writer attached, each row's script is queued in updateList instead, and
				// this queue has no 25-row limit.
				updateList.add("<script>updateUI("+updateArgs+")</script>");
			}
		}else {
			// In multi-DC mode all row handling, including status updates and counting, is left to
			// the parent class.
			super.updateUI(uiValues,objectClass,guid,updateArgs);
		}
	}

	public InActiveComputersListener()
	{
		// The same table name is used by both criteria methods below to build the date conditions.
		lastLogonTableName = "ADSMComputerGeneralDetails";
		dcVsGuidList = new Hashtable();
		notToBeUpdatedList = new Hashtable();
		// Only the key matters here, since the value is an empty string.
		notToBeUpdatedList.put("DOMAIN_CONTROLLER_NAME","");
		// These assignments fill the first five slots of the inherited mgmtIds array, so that
		// array must hold at least five entries.
		mgmtIds[0] = 3020;
		mgmtIds[1] = 3018;
		mgmtIds[2] = 3016;
		mgmtIds[3] = 3032;
		mgmtIds[4] = 3017;
		
		noOfObjects = "unlimited";
		// This default can be switched off by generateReportForAPI when a pwdlastset report is
		// requested, and the change stays on this instance.
		multiDC = true;
	}

	@Override
	public void getDescription(Object[] args)
	{
		desc = MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_comps.reportdesc_comp_inactive_since_days_of_the_domains"), args);
	}
		
	@Override
	public void getDescription(Object[] args, String dataLableText)
	{
		// Expects args[0] and args[1] to be dd-MMM-yyyy strings; args is copied into a list so an
		// extra argument can be appended.
		ArrayList<Object> objectList = new ArrayList(Arrays.asList(args));
		String daysInterval = "";
		try {
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
			SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			String startVal = (String) objectList.get(0);
			String endVal = (String) objectList.get(1);
			if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
				// The interval is computed from the original strings before they are reformatted
				// below; for two dates ten days apart this gives "10".
				daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),formatter1.parse(endVal)));
			}
			// The interval is always appended as the next argument, so for labels other than
			// last_N_days an empty string fills that slot. With the four arguments built in start,
			// it becomes the fifth argument.
			objectList.add(daysInterval);
			Date date = formatter1.parse(startVal);
			Date date1 = formatter1.parse(endVal);
			// Both dates are rewritten in place from dd-MMM-yyyy to MM/dd/yyyy for display. A
			// parse failure skips setDescription, so desc keeps its previous value.
			objectList.set(0,formatter2.format(date));
			objectList.set(1,formatter2.format(date1));
			args = objectList.toArray();
			setDescription(args,dataLableText);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the last-N-days template or the since-days template by comparing the label key
	 * case-insensitively.
	 */
	public void setDescription(Object[] args,String dataLableText) {
		if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.inactive_computer.reportdesc_last_N_days"), args);
		} else {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.inactive_computer.reportdesc_since_days"), args);
		}
	}
	
	@Override
	public void doAction(Properties domainDetails,String distinguishedName,String dc,ArrayList attributeList,NativeListener listener,String filterString ) throws Exception
	{
		// Delegates the directory query to ADHandler.getAllComputers with the domain details, base
		// DN, DC and attributes. Results reach the given listener.
		ADHandler.getAllComputers(domainDetails,distinguishedName,dc,attributeList,listener);
	}
	@Override
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString ) throws Exception
	{
	}

	@Override
	public Long generateReportForAPI(Long loginId, ADMPAuthObject authObject, Integer reportId, String domain, Hashtable<String,String> requestParams){
		try {
			// The domain argument is resolved to a domain name for the OU lookup, while the
			// unresolved value is used as the container if the user has no authorized OUs.
			String domainName = DomainUtil.getDomainName(domain);
			Hashtable domains = authObject.getDomainAndOUs();
			Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
			ArrayList attributeList = getAttributeList();
			
			ArrayList containerList = new ArrayList();
			ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject,domainName);
			// If the user is limited to OUs, only those are searched; an empty or null list falls
			// back to the whole domain.
			if (ous != null && ous.size() > 0) {
				containerList.addAll(ous);
			} else {
				containerList.add(domain);
			}

			Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
			String startDateVal = requestParams.get("START_DATE");
			String endDateVal = requestParams.get("END_DATE");
			String dataLableText = requestParams.get("DATA_LABEL_TEXT");
			String filterString = "";
			String ldapcriteria = "lastlogontime";
			// Only an ldapCriteria of pwdlastset, in any case, selects the password filter. It
			// also turns multiDC off so rows go through the single-DC branch of updateUI.
			if(requestParams.get("ldapCriteria") != null && requestParams.get("ldapCriteria").equalsIgnoreCase("pwdlastset")){
				filterString = getFilterStringForPwdSet(startDateVal, endDateVal, dataLableText);
				multiDC = false;
				ldapcriteria = "pwdlastset";
			}
			// Every other request, including one with no ldapCriteria, gets the last-logon filter.
			if(ldapcriteria.equalsIgnoreCase("lastlogontime")) {
				filterString = getFilterString(startDateVal, endDateVal, dataLableText);
			}			

			// The status controller must know the report domains before the Action thread starts
			// reporting progress.
			statusController.init(reportDomains);
			statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
			useTempTable = ReportHandler.useTableName(resultTableName);
			ArrayList domainList = new ArrayList(reportDomains.keySet());
			// initiateSync may return a different attribute list, and that returned list is the
			// one checked and passed to the Action.
			attributeList = initiateSync(domainList,attributeList, Boolean.FALSE);
			checkAttributeList(attributeList);
			Action action = new Action(loginId, reportDomains, attributeList, filterString, this, dnDomainNameMap, multiDC,null, null);
			action.start();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		// Returns the generationId field whether or not an exception occurred, because exceptions
		// are only printed.
		return generationId;
	}
		
	@Override
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText)
	{
		String filterString = "";
		// getDateInterval turns the date strings into numeric bounds; only startDate is used as
		// the cutoff in the filter.
		Map datesValueMap = getDateInterval(startDateVal, endDateVal, dataLableText);
		String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
		long startDate = (long)datesValueMap.get("startDate");
		long endDate = (long)datesValueMap.get("endDate");
		// When the LLTS_BASED_MULTIDC_REPORTS parameter is "true", a computer matches only if both
		// lastlogon and lastlogontimestamp are missing or not after the cutoff. Otherwise
		// lastlogon alone decides, and a computer without lastlogon counts as inactive through the
		// (!lastlogon=*) branch.
		if(isLLTSBasedReports.equalsIgnoreCase("true")) {
			filterString = "(&(objectClass=computer)(objectCategory=computer)(&(|(!lastlogon=*)(lastlogon<="+startDate+"))(|(!lastlogontimestamp=*)(lastlogontimestamp<="+startDate+"))))";
		}else {
			filterString = "(&(objectClass=computer)(objectCategory=computer)(|(!lastlogon=*)(lastlogon<="+startDate+")))";
		}
		return filterString;
	}

	@Override
	public String getFilterStringForPwdSet(String startDateVal, String endDateVal, String dataLableText)
	{
		String filterString = "";
		Map datesValueMap = getDateIntervalForPwdSet(startDateVal, endDateVal, dataLableText);
		long startDate = (long)datesValueMap.get("startDate");
		long endDate = (long)datesValueMap.get("endDate");
			// Matches computers whose pwdLastSet is on or before the cutoff computed by
			// getDateIntervalForPwdSet.
			filterString = "(&(objectCategory=computer)(objectClass=computer)(pwdLastSet<="+startDate+"))";
		return filterString;
	}

	public HashMap getDateIntervalForPwdSet(String startDateVal, String endDateVal, String dataLableText){
		HashMap datesValueMap = new HashMap();
		long startDate = 0;
		long endDate = 0;
		try{
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy" , Locale.US);
			
			// The window runs from the start date to now, widened by 30 days. For a start date 60
			// days ago, daysInterval becomes 90, giving 90 × 86,400,000 = 7,776,000,000 ms.
			int daysInterval = DateTimeUtil.daysBetween(formatter1.parse(startDateVal), Calendar.getInstance().getTime());
			daysInterval += 30;
			// The 1000L literal makes the last multiplication long.
			long intervalMillis = (daysInterval * 24 * 60 * 60 * 1000L);
			// Both bounds are passed through DateTimeUtil.getFileTime so they match the values
			// stored in the directory attributes. On a parse failure the exception is printed and
			// an empty map is returned.
			startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - intervalMillis);
			endDate = DateTimeUtil.getFileTime(System.currentTimeMillis());	
			datesValueMap.put("startDate", startDate);
			datesValueMap.put("endDate", endDate);

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return datesValueMap;
	}
	@Override
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		// The login id comes from the session, and containerDetails must already be set as a
		// request attribute by the caller.
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try {
				checkAttributeList(attributeList);
				HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
				Hashtable domainVsExcludeChildOU = (Hashtable)containerDetails.get("domainVsExcludeChildOU");
				Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
				Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
				Hashtable excludedOUList = (Hashtable)containerDetails.get("excludedOUList");
	
				ArrayList containerList = (ArrayList)containerDetails.get("containerList");
				ArrayList domains = (ArrayList)containerDetails.get("domains");

				HashMap containerVsExcludeChildOU = new HashMap();
				Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
				
				JSONObject params = null;
				// A JSONObject placed on the request takes precedence over the raw params
				// parameter, which is parsed only when the attribute is absent.
				if(request.getAttribute("params") != null){
					params = (JSONObject)request.getAttribute("params");
				} else {
					params = new JSONObject(request.getParameter("params"));
				}
				String startDateVal = params.get("startDate").toString();
				String endDateVal = params.get("endDate").toString();
				String dataLableText = params.get("dateLable").toString();
				String filterString = "";
				// A missing ldapcriteria defaults to last logon. A value other than lastlogontime
				// or pwdlastset leaves filterString empty.
				String ldapcriteria = params.optString("ldapcriteria", "lastlogontime");

				if(ldapcriteria.equalsIgnoreCase("lastlogontime")) {
					filterString = getFilterString(startDateVal, endDateVal, dataLableText);
				}else if(ldapcriteria.equalsIgnoreCase("pwdlastset")){
					filterString = getFilterStringForPwdSet(startDateVal, endDateVal, dataLableText);
				}

				// Unlike generateReportForAPI, this path always runs in multi-DC mode, so
				// Boolean.TRUE is also passed to the Action.
				request.setAttribute("multiDC", Boolean.TRUE);
				String reportDomain = getReportDomains(domains);
				// The label key is passed both translated, as the third format argument, and raw,
				// to pick the template.
				getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dataLableText), reportDomain }, dataLableText);
				statusController.init(reportDomains);
				statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
				// Excluded OUs and per-domain child-OU exclusions are passed only on this
				// interactive path; the API path passes null for both.
				Action action = new Action(loginId, reportDomains, attributeList, filterString, this, dnDomainNameMap,Boolean.TRUE, excludedOUList,domainVsExcludeChildOU);
				action.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals)
	{
		String startDateVal = null;
		String endDateVal = null;
		String dateLableText = null;
		Integer nDaysVal = 0;
		Integer dateCriteriaId = 0;
		ArrayList valueList = (ArrayList)inputVals.get("VALUE");
		// Each entry maps a serverValue name to a clientValue. Unknown names are ignored, and an
		// empty ndaysval keeps the default of 0.
		for(int i=0;i<valueList.size();i++)
		{
			HashMap curr =  (HashMap)valueList.get(i);
			String label = curr.get("serverValue").toString();
			String value = curr.get("clientValue").toString();
			if(label.equalsIgnoreCase("startDate"))
			{
				startDateVal = value;
			}
			if(label.equalsIgnoreCase("endDate"))
			{
				endDateVal = value;
			}
			if(label.equalsIgnoreCase("dateLable"))
			{
				dateLableText = value;
			}
			if(label.equalsIgnoreCase("ndaysval")  && value!=null  && ! value.isEmpty()) {
				nDaysVal = Integer.valueOf(value);
			}
			if(label.equalsIgnoreCase("dateCriteriaId"))
			{
				dateCriteriaId = Integer.valueOf(value);
			}
		}
		// DateRangePickerHandler resolves the actual start and end dates from the label, criteria
		// id and day count. Without this step, relative ranges would stay at their saved values.
		String dates[] = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];
		// Each value is wrapped as a list to match how selectedInputs stores dashboard inputs.
		selectedInputs.put("dateCriteriaId",ListenerUtil.getInputValueAsList(dateCriteriaId));
		selectedInputs.put("dateLable",ListenerUtil.getInputValueAsList(dateLableText));
		selectedInputs.put("startDate",ListenerUtil.getInputValueAsList(startDateVal));
		selectedInputs.put("endDate",ListenerUtil.getInputValueAsList(endDateVal));
	}
	@Override
	public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request,ReportBean bean)
	{
        ListenerUtil.setDashboardInputParams(dashboardReportMapping,request,bean,1);
	}
    @Override
    public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, ReportFilterConfig reportFilterConfig){

		 try {
            // A criteria whose top-level column is already LAST_LOGON_TIME or PASSWORD_LAST_SET is
            // returned unchanged, so the date condition is not added twice.
            if (crit != null && crit.getColumn() != null && (crit.getColumn().getColumnName().equalsIgnoreCase("LAST_LOGON_TIME") || crit.getColumn().getColumnName().equalsIgnoreCase("PASSWORD_LAST_SET"))) {
                return crit;
			}
			String startDateVal = "";
			String endDateVal = "";
			String dateLableText = "admp.common.matching_criteria.last_N_days";
			Integer nDaysVal = 0;
			Integer dateCriteriaId = 0;
			String ldapcriteria = "lastlogontime";
			// The cutoff comes from the first available source: inputs stored for this
			// generationId, then the reportFilterConfig inputs, then the last noOfDays days up to
			// today.
			Hashtable hash = ListenerUtil.getOtherInputDetails(generationId);
		   // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is thirty days, used when the
		   // config has no inputs.
		   long defaultValue = 30*24*60*60*1000L;
			if (!hash.isEmpty()) {
				startDateVal = (String) hash.get("startDate");
				endDateVal = (String) hash.get("endDate");
				dateLableText = (String) hash.get("dateLable");
				// A stored hash without "ldapcriteria" falls back to the last-logon criteria.
				ldapcriteria = (String) hash.getOrDefault("ldapcriteria", "lastlogontime");
			} else if (reportFilterConfig != null) {
				// Multi-valued inputs carry their name in INPUT_PROPERTIES and their value in
				// INPUT_VALUE, and both are read before the name is matched.
				for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
					if (admpInput.getIsMultiple()) {
						String label = null;
						String value = null;
						for (FcOption fcOption : admpInput.getMultipleInput()) {
							if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
								label = fcOption.getValue();
							} else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
								value = fcOption.getValue();
							}
						}
						if (label.equalsIgnoreCase("startDate")) {
							startDateVal = value;
						}
						if (label.equalsIgnoreCase("endDate")) {
							endDateVal = value;
						}
						if (label.equalsIgnoreCase("dateLable")) {
							dateLableText = value;
						}
						if(label.equalsIgnoreCase("ndaysval")  && value!=null  && ! value.isEmpty()) {
							nDaysVal = Integer.valueOf(value);
						}
						if(label.equalsIgnoreCase("dateCriteriaId"))
						{
							dateCriteriaId = Integer.valueOf(value);
						}
					}else if(admpInput.getName().equalsIgnoreCase("ldapcriteria") || admpInput.getName().equalsIgnoreCase("filter")){
						ldapcriteria = admpInput.getValue();
					}
				}
				// With no inputs, getScheduleDates supplies a thirty-day range and the label stays
				// last_N_days.
				if(reportFilterConfig.getInputList().isEmpty()){
					HashMap dateValues = getScheduleDates(defaultValue);
					startDateVal = (String) dateValues.get("startDate");
					endDateVal = (String) dateValues.get("endDate");

				}else {
					String dates[] = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
					startDateVal = dates[0];
					endDateVal = dates[1];
				}
			} else {
				LocalDate myDateObj = LocalDate.now();
				DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MMM-yyyy",Locale.US);
				endDateVal = myDateObj.format(myFormatObj); 
				// With noOfDays set to 7, the range starts seven days before today; a null
				// noOfDays gives thirty days.
				LocalDate date2 = myDateObj.minusDays(noOfDays != null ? noOfDays : 30);
				startDateVal = date2.format(myFormatObj);
			}
			Map datesValueMap = getDateInterval(startDateVal, endDateVal, dateLableText);
			long startDate = (long) datesValueMap.get("startDate");
			String tableName = "ADSMComputerGeneralDetails";
			String columnName = "LAST_LOGON_TIME";
			String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
			// pwdlastset compares only PASSWORD_LAST_SET with the cutoff, using the same operator
			// code as the logon conditions. Each new condition is AND-ed onto any incoming
			// criteria.
			if(ldapcriteria.equals("pwdlastset")){
				if (crit == null) {
					crit = new Criteria(Column.getColumn(tableName, "PASSWORD_LAST_SET"), startDate, 6);
				} else {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "PASSWORD_LAST_SET"), startDate, 6));
				}
			}else{
				if (crit == null) {
					crit = new Criteria(Column.getColumn(tableName, columnName), startDate, 6);
				} else {
					crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), startDate, 6));
				}
				// The timestamp condition mirrors the LLTS branch of getFilterString, so both
				// lastlogon values must be on or before the cutoff.
				if(isLLTSBasedReports.equalsIgnoreCase("true")) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), startDate, 6));
				}
			}
		}catch(Exception e){
			// On an exception the criteria is returned as built so far, which may still be the
			// incoming one.
			e.printStackTrace();
		}
		return crit;
	}
	
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames){
		try {
			long defaultValue = 30*24*60*60*1000L;
			String startDateVal = null;
			String endDateVal = null;
			String dateLableText = null;
			Integer nDaysVal = 0;
			Integer dateCriteriaId = 0;
			String ldapcriteria = "lastlogontime";
			String filterString = "";
			// Parses the same name and value pairs as the multi-DC path. Only an input named
			// ldapcriteria can switch to the password column.
			for(AdmpInput admpInput : reportFilterConfig.getInputList()) {
				if (admpInput.getIsMultiple()) {
					String label = null;
					String value = null;
					for (FcOption fcOption : admpInput.getMultipleInput()) {
						if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
							label = fcOption.getValue();
						} else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
							value = fcOption.getValue();
						}
					}
					if (label.equalsIgnoreCase("startDate")) {
						startDateVal = value;
					}
					if (label.equalsIgnoreCase("endDate")) {
						endDateVal = value;
					}
					if (label.equalsIgnoreCase("dateLable")) {
						dateLableText = value;
					}
					if (label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty()) {
						nDaysVal = Integer.valueOf(value);
					}
					if (label.equalsIgnoreCase("dateCriteriaId")) {
						dateCriteriaId = Integer.valueOf(value);
					}
				} else if (admpInput.getName().equalsIgnoreCase("ldapcriteria")) {
					ldapcriteria = admpInput.getValue();
				}
			}
			// An empty input list falls back to a thirty-day range with the last_N_days label, so
			// getDateInterval still receives a usable label.
			if(reportFilterConfig.getInputList().isEmpty()){
				HashMap dateValues = getScheduleDates(defaultValue);
				startDateVal = (String) dateValues.get("startDate");
				endDateVal = (String) dateValues.get("endDate");
				dateLableText = "admp.common.matching_criteria.last_N_days";
			} else {
				String dates[] = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
				startDateVal = dates[0];
				endDateVal = dates[1];
			}
			Map datesValueMap = getDateInterval(startDateVal, endDateVal, dateLableText);
			long startDate = (long) datesValueMap.get("startDate");
			String tableName = "ADSMComputerGeneralDetails";
			String columnName = "LAST_LOGON_TIME";
			if(ldapcriteria.equalsIgnoreCase("pwdlastset")){
				columnName = "PASSWORD_LAST_SET";
			}
			String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
			if (crit == null) {
				crit = new Criteria(Column.getColumn(tableName, columnName), startDate, 6);
			} else {
				crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), startDate, 6));
			}
			// As in the multi-DC path, the timestamp condition is added only for last-logon
			// reports.
			if(isLLTSBasedReports.equalsIgnoreCase("true") && !ldapcriteria.equalsIgnoreCase("pwdlastset")) {
				crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), startDate, 6));
			}
			// The table is added at most once, so the caller's query includes
			// ADSMComputerGeneralDetails for the new conditions.
			if(!tableNames.contains(tableName)) {
				tableNames.add(tableName);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
}
