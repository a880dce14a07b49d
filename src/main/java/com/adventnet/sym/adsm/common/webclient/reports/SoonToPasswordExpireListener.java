/*
 * Builds the soon-to-expire password report for Active Directory users. A date range is turned
 * into a lookahead span in milliseconds, and that span is used to format the report description.
 * The range comes from user filters, from a seven-day default for scheduled runs, or from request
 * JSON. An Action thread then walks each container DN, reads the domain's password policy and
 * hands the query to ADHandler, using the PSO-aware variant when the domain has password settings
 * objects. executeTask blocks, polling isCompleted every 200 ms, until the run finishes and then
 * updates the generation record; start launches the thread from a web request and returns at once.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SoonToPasswordExpireListener extends AbstractListener {
	public SoonToPasswordExpireListener() {
		super();
	}

	/**
	 * Adds the three attributes the expiry query depends on to the caller's list in place. Each is
	 * added only when absent, so the repeated calls from start and from run leave no duplicates.
	 */
	protected void checkAttributeList( ArrayList attributeList ) {
		if ( !attributeList.contains( "userAccountControl" ) ) {
			attributeList.add( "userAccountControl" );
		}
		if ( !attributeList.contains( "msDS-ResultantPSO" ) ) {
			attributeList.add( "msDS-ResultantPSO" );
		}
		if ( !attributeList.contains( "pwdLastSet" ) ) { 
			attributeList.add( "pwdLastSet" );
		}
	}
 
	/**
	 * Empty overload; the report's queries go through the seven- and eight-argument forms below.
	 */
	public void doAction( String domainName , Long loginId , String dn , ArrayList attributeList , NativeListener nativeListener ) throws Exception {
	
	}
	
	/**
	 * Non-PSO path. run passes now minus the maximum password age, in epoch milliseconds, as
	 * domMaxPwdAgeTime and the upper bound of the window as reportTime; result rows come back
	 * through the listener.
	 */
	public  void doAction( String domainName, Long loginID, String distinguishedName, ArrayList attributeNameList, NativeListener listener , long domMaxPwdAgeTime , long reportTime ) throws Exception{
		ADHandler.getSoonToPasswordExpireUsers(domainName,loginID,distinguishedName,attributeNameList,listener,domMaxPwdAgeTime,reportTime);
	}
	
	public void getDescription (Object[] descInputs)
	{
		// desc is the inherited field that is later stored with the report generation details.
		desc = MessageFormat.format(rb.getString("admp.reports.pwd_reports.soon-to-exp_pwd.reportdesc_soon_to_exp_user_pwd_in_recent_days"), descInputs); // NO I18N
	}
	
	/**
	 * PSO path. Here domMaxPwdAgeTime is the domain maximum age and reportTime is the lookahead
	 * span, both in 100-nanosecond units.
	 */
	public void doAction(String domainName, Long loginID, String distinguishedName,ArrayList attributeNameList, ArrayList  psoList ,long domMaxPwdAgeTime , long reportTime,NativeListener listener ) throws Exception{
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName,loginID,distinguishedName,attributeNameList,psoList,domMaxPwdAgeTime,reportTime,listener);
	}

	/**
	 * Expects the start and end dates in dd-MMM-yyyy, then the localized range label, then the
	 * domain list. A fifth element is appended: the whole-day count for next_N_days, otherwise an
	 * empty string, so the array always has five entries. Both dates are then rewritten to
	 * MM/dd/yyyy before formatting. A parse or cast failure is printed and desc keeps its previous
	 * value.
	 */
	public void getDescription(Object[] descInputs, String dataLableText) {
		ArrayList<Object> objectList = new ArrayList<Object>(Arrays.asList(descInputs));
		String daysInterval = "";
		try {
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);//No I18N
			SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);//No I18N
			String startVal = (String) objectList.get(0);
			String endVal = (String) objectList.get(1);
			if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.next_N_days")) {
				daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), formatter1.parse(endVal)).intValue());
			} 
			objectList.add(daysInterval);
			Date date = formatter1.parse(startVal);
			Date date1 = formatter1.parse(endVal);
			objectList.set(0, formatter2.format(date));
			objectList.set(1, formatter2.format(date1));
			descInputs = objectList.toArray();
			setDescription(descInputs, dataLableText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks one of three message patterns by range label, ignoring case. next_N_days gets its own
	 * pattern and today or tomorrow share a single-date pattern. Every other label gets the
	 * between-dates pattern.
	 */
	public void setDescription(Object[] descInputs, String dataLableText) {
		if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.next_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_password.reportdesc_next_N_days"), descInputs); // NO I18N
		} else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.tomorrow")) {
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_password.reportdesc_for_date"), descInputs); // NO I18N
		} else {
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_password.reportdesc_between_dates"), descInputs); // NO I18N
		}
	}


	/**
	 * Returns the whole-day span that sizes the lookahead. For this_week and this_month the
	 * supplied start is ignored and local midnight today is used, so days already past in the
	 * period add nothing. A parse failure is printed and yields 0.
	 */
	public long getDateInterval(String startDateVal,String endDateVal, String dataLableText) {
		long daysBetween = 0;
		Date startDate = null, endDate = null;
		try {
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);//No I18N
			if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.this_month") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.this_week")) {
				Calendar today = Calendar.getInstance();
				Date currentDate = today.getTime();
				today.setTime(currentDate);
				// Clears the time of day so the count runs from the start of today.
				today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				today.set(Calendar.MILLISECOND, 0);
				Date todayDateVal = new Date(today.getTimeInMillis());
				startDate = todayDateVal;
				endDate = formatter1.parse(endDateVal);
				daysBetween = DateTimeUtil.daysBetween(startDate, endDate).intValue();
			} else {
				daysBetween = DateTimeUtil.daysBetween(formatter1.parse(startDateVal), formatter1.parse(endDateVal)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return daysBetween;
	}

	/**
	 * Worker thread that runs the directory queries for one report run, given the container DNs,
	 * the lookahead span and the per-DN exclude-child-OU flags.
	 */
	public class Action extends Thread {
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		/**
		 * Lookahead span in milliseconds, converted to other units inside run.
		 */
		private long time = -1;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		private Hashtable excludeChildOUHash = null;

		public Action(Long loginId, ArrayList list, ArrayList attributeList, long time, NativeListener li , Hashtable map, Hashtable excludeChildOUHash) {
			this.loginId = loginId;
			this.containerList = list;
			this.attributeList = attributeList;
			this.listener = li;
			this.dnDomainNameMap = map;
			this.time = time;
			this.excludeChildOUHash = excludeChildOUHash;
			super.setName("SoonToPwdExpListenerActionThread"); // NO I18N
		}

		@Override
		public void run() {
			// Resets the inherited GUID list and prepares attributes and queue properties before
			// registering for queue and result updates; both registration ids are kept in
			// inherited fields.
			guidList = new ArrayList();
			checkAttributeList(attributeList);
			getQueueProps();
			ArrayList objectIds = getObjIdList();

			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// Containers are processed independently. An exception in one is caught, its message
			// is stored in errorMessage and the loop moves on, so errorMessage ends up holding the
			// last failure.
			for (int i = 0; i < containerList.size(); i++)
			{
				try
				{
					String dn = (String) containerList.get(i);
					domainName = (String) dnDomainNameMap.get(dn);
					Boolean isExcludeChildOU= Boolean.FALSE;
					// A DN with no entry in the map, or a null map as passed by the three-argument
					// executeTask, keeps the flag FALSE, so child OUs are not excluded.
					if ( (excludeChildOUHash!=null) &&  (excludeChildOUHash.containsKey(dn)) )
					{
					    isExcludeChildOU= (Boolean) excludeChildOUHash.get(dn);
					}
					listener.setIsExcludeChildOU(isExcludeChildOU);
					listener.setDomainName( domainName );
					Properties policy = PolicyHandler.getPolicies(domainName, loginId);
					String domMaxPwdAge = policy.getProperty("maxPwdAge"); // No I18N
					// maxPwdAge is read as a day count and converted to 100-nanosecond units, the
					// resolution Active Directory uses for pwdLastSet. For example, 42 days gives
					// 42 × 86,400 × 10,000,000 = 36,288,000,000,000.
					long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge)*24*60*60*10000000L;
					ArrayList psoList = PolicyHandler.getPSObjects(domainName);
					// Domains with password settings objects take the PSO-aware query; the others
					// use the single domain-wide maximum age.
					if(psoList != null && !psoList.isEmpty()){
						// Converts milliseconds to 100-nanosecond units: a 7-day span of
						// 604,800,000 ms becomes 6,048,000,000,000.
						long reportTime=time*10000L;
						System.out.println("SoonToPwdExp Listener - reportTime: "+reportTime);
						doAction(domainName,loginId,dn,attributeList,psoList,domMaxPwdAgeTime,reportTime,listener);
						updateQueue(); 
					}else{
						if ( domMaxPwdAge != null && !domMaxPwdAge.equals("0") )
						{                      // if MaxPwdAge is 0, it means never expire
							long currTime = System.currentTimeMillis();
							long pwdAge = Long.parseLong(domMaxPwdAge);
							pwdAge = pwdAge*24*60*60*1000L;
							// l is now minus the maximum age, which is the last-set time of a
							// password expiring right now.
							long l=currTime-pwdAge;
							long tt=time;
							// tt works out to l plus the span, the last-set time of a password
							// expiring at the end of the lookahead. With a 42-day age and a 7-day
							// span, l is now minus 42 days and tt is now minus 35 days. A span at
							// least as long as the age caps tt at now.
							if(pwdAge<tt)tt = currTime;
							else tt=currTime-(pwdAge-tt);
							doAction(domainName,loginId,dn,attributeList,listener,l,tt);
							updateQueue(); 
						}
						else {
							errorMessage = rb.getString("client.reports.SoonToPasswordExpireListener.since_the_domain_password_age_is_not_defined_there_are_no_user_with_soon_to_expire_password");
						}
					}
				}
				catch (LocalizedException excep)
				{
			  			// Localized exceptions are rendered with the listener's bundle; other
			  			// exceptions store their raw message.
			  			errorMessage = excep.getMessage(rb);
						System.out.println("LocalizedException in SoonToPasswordExpireListener :-"+errorMessage);
			  	}
				catch (Exception e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			// Counters are cleared just before completedAction, the thread's last step;
			// executeTask's wait loop ends only once isCompleted turns true.
			updatedCount = 0;
			totalCount = 0;

			completedAction();
		}
	}
	/**
	 * Runs with no OU exclusions: both exclusion maps are passed as null.
	 */
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
	{
		executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
	}

	/**
	 * Filter-driven or scheduled generation. Unlike start, it blocks the caller until the Action
	 * thread finishes and then records the generation with status 1.
	 */
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
	{
		try 
		{
			reportLogger.log(Level.INFO,"Execute Task Started ");	// No I18N
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			// Seven days in milliseconds: 7 × 86,400,000 = 604,800,000; only scheduled runs use
			// it.
			long defaultValue = 604800000L;	
			String startDateVal = null;
			String endDateVal = null;
			String dateLableText = null;
			Integer nDaysVal = 0;
			Integer dateCriteriaId = 0;
			Boolean isMultiple = true;
			ArrayList attributeList = null;
			long daysBetween = 0, time = 0;
			String schedulerDomains;
			Hashtable excludeContainerHash = null;
			// Each multi-valued input carries an INPUT_PROPERTIES option naming the field and an
			// INPUT_VALUE option with its value. A single non-multiple input marks the run as
			// scheduled. An input lacking INPUT_PROPERTIES leaves label null, and the exception
			// reaches the outer catch before any generation record is added.
			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {			
				if (admpInput.getIsMultiple()) {
					String label = null;
					String value = null;
					for (FcOption fcOption: admpInput.getMultipleInput()) {
						if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
							label = fcOption.getValue();
							continue;
						}
						if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
							value = fcOption.getValue();
						}
					}
					if (label.equalsIgnoreCase("startDate")) startDateVal = value;// No I18N
					if (label.equalsIgnoreCase("endDate")) endDateVal = value;// No I18N
					if (label.equalsIgnoreCase("dateLable")) dateLableText = value;// No I18N
					if (label.equalsIgnoreCase("ndaysval")) {
						if (value != null && !value.isEmpty()) {
							nDaysVal = Integer.valueOf(value);
						}
					}
					if (label.equalsIgnoreCase("dateCriteriaId")) dateCriteriaId = Integer.valueOf(value);// No I18N
				} else {
					isMultiple = false;
				}
			}
			// An empty input list also takes the scheduled branch.
			if (!reportFilterConfig.getInputList().isEmpty() && isMultiple) {// (non-schedular Run)
				String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
				startDateVal = dates[0];
				endDateVal = dates[1];
			} else {//(Schedular Run)
				//calculate 7 days
				HashMap dateValues = getScheduleDates(defaultValue);
 				startDateVal = (String) dateValues.get("startDate");
				endDateVal = (String) dateValues.get("endDate");
				// The fixed label makes the description use the next-N-days pattern with its day
				// count.
				dateLableText = "admp.common.matching_criteria.next_N_days";
			}
			daysBetween = 7;
			long hoursBetween = 0;
			daysBetween = getDateInterval(startDateVal,endDateVal, dateLableText);
			// A today-only range spans 0 days, so the lookahead becomes the whole hours left until
			// 23:59:59. Other ranges use full days, for example 3 days gives 259,200,000 ms.
			if (daysBetween == 0 && dateLableText.equalsIgnoreCase("admp.common.matching_criteria.today")) {
				hoursBetween = 0;
				Calendar endoftheDay = Calendar.getInstance();
				Date currentTime = endoftheDay.getTime();
				endoftheDay.setTime(currentTime);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				Date endoftheDayTime = new Date(endoftheDay.getTimeInMillis());
				hoursBetween = DateTimeUtil.hoursBetween(currentTime, endoftheDayTime).intValue();
				time = hoursBetween * 60L * 60L * 1000L;
			} else {
				time = daysBetween * 24L * 60L * 60L * 1000L;
			}
			schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
			// desc must be built before addReportGenerationDetails so the record carries it.
			getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dateLableText), schedulerDomains }, dateLableText);
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			excludeContainerHash= constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
			attributeList = runSchedulerSync(reportFilterConfig, dnDomainNameMap,containerList);
			// this is passed as the NativeListener, so rows produced by ADHandler come back to
			// this report object.
			Action action=new Action(loginId, containerList, attributeList, time, this , dnDomainNameMap,excludeContainerHash);
			action.start();
			// Polls every 200 ms; an interrupted sleep is printed and polling continues.
			while(!isCompleted)
			{
				try 
				{
					Thread.sleep(200);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}			
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed");	// No I18N
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns today as startDate and today plus time milliseconds as endDate. Both use dd-MMM-yyyy
	 * with US month names, the format getDateInterval and getDescription parse.
	 */
	public HashMap getScheduleDates(long time) {

		HashMap datesMap = new HashMap();
		String startDateVal = null;
		String endDateVal = null;
		SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);//No I18N
		Date dats = new Date(System.currentTimeMillis() + time);
		endDateVal = formatter1.format(dats); // No I18N
		dats = new Date(System.currentTimeMillis());
		startDateVal = formatter1.format(dats);
		datesMap.put("startDate", startDateVal);
		datesMap.put("endDate", endDateVal);
		return datesMap;

	}

	public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request, ReportBean bean) {
		ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean, 2);// No I18N
	}

	/**
	 * Web entry point that starts the Action thread and returns without waiting. The login id
	 * comes from the session and the containers from the containerDetails request attribute. A
	 * missing attribute throws, the exception is printed and no thread starts.
	 */
	public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response) {
		Locale locale = request.getLocale();
		// This request-locale bundle shadows the inherited rb but only localizes the range label;
		// the message pattern itself comes from the inherited bundle.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");// No I18N
			checkAttributeList(attributeList); // this method is called here so that the String list can have the missing items added back
           	JSONObject params = new JSONObject(request.getParameter("params"));// No I18N
			long daysBetween = 7;
			long time = 0;
			String startDateVal = params.get("startDate").toString();
			String endDateVal = params.get("endDate").toString();
			String dataLableText = params.get("dateLable").toString();
			daysBetween = getDateInterval(startDateVal,endDateVal, dataLableText);
			long hoursBetween = 0, secondsBetween = 0, minutesBetween = 0, totalSeconds = 0, currentDayRemainingTime = 0;
			Calendar endoftheDay = Calendar.getInstance();
			Date currentTime = endoftheDay.getTime();
			endoftheDay.setTime(currentTime);
			endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
			endoftheDay.set(Calendar.MILLISECOND, 0);
			Date endoftheDayTime = new Date(endoftheDay.getTimeInMillis());
			// Time left until 23:59:59 is split into hours, minutes and seconds and recombined,
			// which equals totalSeconds × 1000. At 22:00:00 that is 7,199 s, or 1 h 59 m 59 s =
			// 7,199,000 ms.
			totalSeconds = (endoftheDayTime.getTime() - currentTime.getTime()) / 1000;
		    hoursBetween = totalSeconds / 3600;
		    minutesBetween = (totalSeconds % 3600) / 60;
		    secondsBetween = totalSeconds % 60;
		    currentDayRemainingTime = (hoursBetween * 60l * 60l * 1000l) + (minutesBetween * 60l * 1000l) + (secondsBetween * 1000);
		    // Here every range except a today-only one includes the rest of today: a 7-day range
		    // at 22:00:00 gives 604,800,000 + 7,199,000 = 611,999,000 ms.
		    if (daysBetween == 0 && dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")) {
				time = currentDayRemainingTime;
			} else {
				time = (daysBetween * 24L * 60L * 60L * 1000L) + currentDayRemainingTime;
			}
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dataLableText), reportDomains }, dataLableText);
			Action action=new Action(loginId,containerList,attributeList,time,this,dnDomainNameMap,excludeContainerHash);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads serverValue and clientValue pairs from the VALUE list and resolves concrete start and
	 * end dates through the date-range picker. Each of the four fields is stored wrapped as a
	 * list. A non-numeric dateCriteriaId or ndaysval throws NumberFormatException to the caller;
	 * an empty ndaysval keeps 0.
	 */
	public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals) {
		String startDateVal = null, endDateVal = null, dateLableText = null;
		Integer nDaysVal = 0, dateCriteriaId = 0;
		ArrayList valueList = (ArrayList) inputVals.get("VALUE");// No I18N
		for (int i = 0; i < valueList.size(); i++) {
			HashMap curr = (HashMap) valueList.get(i);
			String label = curr.get("serverValue").toString();
			String value = curr.get("clientValue").toString(); // No I18N
			if (label.equalsIgnoreCase("startDate")) startDateVal = value;// No I18N
			if (label.equalsIgnoreCase("endDate")) endDateVal = value;// No I18N
			if (label.equalsIgnoreCase("dateLable")) dateLableText = value;// No I18N
			if (label.equalsIgnoreCase("ndaysval")) {
				if (value != null && !value.isEmpty()) {
					nDaysVal = Integer.valueOf(value);
				}
			}
			if (label.equalsIgnoreCase("dateCriteriaId")) dateCriteriaId = Integer.valueOf(value);// No I18N
		}

		String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];
		selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));// No I18N
		selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));// No I18N
		selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));// No I18N
		selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));// No I18N
	}
}
