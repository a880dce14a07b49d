/*
 * Runs a report that looks for computers no domain controller reports as active, spread over
 * several domains and their domain controllers. executeTask reads the day-count and filter inputs,
 * records a generation entry, starts an Action thread and polls until isCompleted turns true. The
 * thread registers with QueueHandler and the result processor. It hands domains whose IAM app id
 * is 3, and the gathered containers, to MultiDCHandler. It then walks each remaining domain's
 * containers over its controllers and records per-controller errors. updateResult waits for
 * MultiDCHandler and writes one result row for each GUID with a zero controller count, capped by
 * the licensed object count.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class NonSyncInActiveListener extends MultiDCListener {

	protected String lastLogonTableName = null;
	protected Hashtable dcVsGuidList = null;
	protected Hashtable notToBeUpdatedList = null;
	/**
	 * Filled by run through getGuidVsLLVals only on the non-multi-DC path; maps an object GUID to
	 * its stored last logon time and controller name.
	 */
	protected Hashtable dbLLVals = null;
	/**
	 * Read by run for each domain whose IAM app id is 3. It needs an entry per such domain holding
	 * INACTIVE_DAYS, WAAD_DOMAIN_PROPS and ADVANCED_REPORTS_LISTENER. That first loop of run has
	 * no catch, so a missing entry throws out of the thread.
	 */
	protected Hashtable O365DomainDetails = null;

	public NonSyncInActiveListener() {
		// Every instance starts on the multi-DC path; executeTask sets the flag to true again, so
		// the database branch of getGuidVsLLVals runs only if multiDC is cleared elsewhere.
		super.multiDC = true;
	}//End :-NonSyncInActiveListener()

	/**
	 * REPORT_NAME is used as a resource key and replaced by its text from the default-locale
	 * bundle, which is loaded only on the first call; a missing key makes ResourceBundle.getString
	 * throw MissingResourceException.
	 */
	public void init(Row r) {
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		title = (String) r.get("REPORT_NAME");
		if (rb == null) {
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = rb.getString(title);
	}//End :-void init(Row r)

	/**
	 * Uses the bundle for the request's locale and, unlike init(Row), keeps title as the raw
	 * REPORT_NAME key; the generation id is taken from the request.
	 */
	public void init(HttpServletRequest request, Row r) {
		request.getSession();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		title = (String) r.get("REPORT_NAME");
		setGenerationId(request);
	}//End :-void init(HttpServletRequest request, Row r)
	/**
	 * Describes this report's base and result tables and current generation, and marks result
	 * handling as no-update.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "no-update");
		return tableProps;
	}//End :-Hashtable getQueueProps()
	protected void checkAttributeList(ArrayList attributeList) {

	}//End :-void checkAttributeList(ArrayList attributeList)

	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

	}//End :-void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)

	public void doAction(Properties domainDetails, String distinguishedName, String dc, ArrayList attributeList,
			NativeListener listener, String filterString) throws Exception {

	}//End :-void doAction(Properties domainDetails, String distinguishedName, String dc, ArrayList attributeList, NativeListener listener, String filterString)

	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,
			NativeListener listener, String filterString) throws Exception {
		
	}//End :-void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString)

	public String getSearchString(String filterString)
	{
		return "";
	}//End :-String getSearchString(String filterString)

	/**
	 * @return String
	 */
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText) {
		return "";
	}//End :-String getFilterString(String startDateVal, String endDateVal, String dataLableText)

	/**
	 * @return String
	 */
	public String getFilterStringForPwdSet(String startDateVal, String endDateVal, String dataLableText) {
		return "";
	}//End :-String getFilterStringForPwdSet(String startDateVal, String endDateVal, String dataLableText)

	public void getDescription(Object[] args, String dataLableText) {
		this.desc = "";
	}//End :-void getDescription(Object[] args, String dataLableText)

	/**
	 * Returns a table from object GUID to a small table of LAST_LOGON_TIME and
	 * DOMAIN_CONTROLLER_NAME for the rows of ADSMComputerGeneralDetails that match the given
	 * container name.
	 */
	private Hashtable getGuidVsLLVals(String containerName)
	{
		Hashtable ret = new Hashtable();
		try
		{
			// On the multi-DC path no query runs and the returned table is empty.
			if(!multiDC)
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DISTINGUISHED_NAME"),containerName,11);
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
				sq.setCriteria(crit);
				sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","OBJECT_GUID"));
				sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","LAST_LOGON_TIME"));
				sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","DOMAIN_CONTROLLER_NAME"));
				DataObject dataObj = CommonUtil.getPersistence().get(sq);
				Iterator it = dataObj.getRows("ADSMComputerGeneralDetails");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Hashtable h = new Hashtable();
					String dc = (String)r.get("DOMAIN_CONTROLLER_NAME");
					// Rows with a null or empty controller name are left out of the result.
					if(dc!=null && !dc.isEmpty())
					{
						// Hashtable rejects null values and keys, so a row with a null
						// LAST_LOGON_TIME or OBJECT_GUID throws here; the catch below then returns
						// only the rows gathered before it.
						h.put("LAST_LOGON_TIME",r.get("LAST_LOGON_TIME"));
						h.put("DOMAIN_CONTROLLER_NAME",dc);
						ret.put(r.get("OBJECT_GUID"),h);
					}
				}
			}
		}
		catch(Exception ex)
		{ 
			// Any failure is only printed, so callers get an empty or partial table rather than an
			// exception.
			ex.printStackTrace();
		}
		return ret;
	}//End :-Hashtable getGuidVsLLVals(String containerName)


	public void stop(HttpServletRequest request) {
		// continueAction acts as a one-shot latch: the first call clears it, and any later call
		// only prints and returns.
		if(!continueAction)
		{
			System.out.println("Already stop initialized. Second stop call");
			return;
		}
		continueAction = false;
		if(multiDC)
		{
			// The MultiDCHandler work registered under queueRegID is stopped before the inherited
			// stop runs.
			MultiDCHandler.getInstance().stop(queueRegID);
		}//End :-if(multiDC)
		super.stop(request);
	}//End :-void stop(HttpServletRequest request)

	/**
	 * Worker thread that runs the report over the containers and domain controllers of each domain.
	 */
	protected class Action extends Thread {
		private Hashtable reportDomains = null;
		private ArrayList attributeList = null;
		private String filterString = "";
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		/**
		 * Passed with excludedOUList to constructExcludeContainerHash; both are null when the
		 * three-argument executeTask started the task.
		 */
		private Hashtable domainVsExcludeChildOU = null;
		private Hashtable excludedOUList = null;
		private ArrayList O365Domains = null;

		public Action(Long loginId, Hashtable hash, ArrayList attributeList, String filterString, NativeListener li, Hashtable map,
				boolean multiDC, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU) {
			super();
			this.loginId = loginId;
			this.reportDomains = hash;
			this.attributeList = attributeList;
			this.filterString = filterString;
			this.listener = li;
			this.dnDomainNameMap = map;
			O365Domains = new ArrayList();
			this.excludedOUList = excludedOUList;
			this.domainVsExcludeChildOU = domainVsExcludeChildOU;
			// The fixed thread name lets this worker be told apart in thread dumps and logs.
			super.setName("NonSyncInActiveActionThread");
		}//End :-Action(Long loginId, Hashtable hash, ArrayList attributeList, String filterString, NativeListener li, Hashtable map,boolean multiDC, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU)

		public void run() {

			// Clears per-run shared state on the outer listener, which executeTask and
			// updateResult read from other threads.
			errorMessage = null;
			updateResult = false;
			guidList = new ArrayList();
			Hashtable queueData = getQueueProps();
			ArrayList multiDCAttributes = getMultiDCAttributes();
			ArrayList objectIds = getObjIdList();
			// queueRegID and resultRegID are stored on the outer listener; stop, updateResult and
			// the advanced-reports listeners all use these same registrations.
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			ArrayList list =  new ArrayList();
			Hashtable IAMAppsDetails = new Hashtable();
			Hashtable domainprops = new Hashtable();
			// With no domains, domainName stays null and the check before updateResult at the end
			// skips the multi-DC result pass.
			if(reportDomains.isEmpty())
			{
				domainName = null;
			}
			for (Enumeration e = reportDomains.keys(); e.hasMoreElements();) {
				domainName = (String) e.nextElement();
				ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
				// Domains with IAM app id 3 are not walked per controller. Their settings are
				// packed into one Properties each and queued under key 3 of IAMAppsDetails for
				// MultiDCHandler.
				if(reportDomain.getIAMAppId() == 3)
				{
					ArrayList O365Domains = (ArrayList) IAMAppsDetails.get(3);
					if(O365Domains == null)
					{
						O365Domains = new ArrayList();
						IAMAppsDetails.put(3, O365Domains);
					}
					Properties domainProps = new Properties();
					Hashtable O365DomainProps = (Hashtable) O365DomainDetails.get(domainName);
					domainProps.put("INACTIVE_DAYS",O365DomainProps.get("INACTIVE_DAYS"));
					domainProps.put("WAAD_DOMAIN_PROPS", O365DomainProps.get("WAAD_DOMAIN_PROPS"));
					AdvReportsListener advReportsListener = (AdvReportsListener)O365DomainProps.get("ADVANCED_REPORTS_LISTENER");
					// The listener is tied to this run's queue registration before it is handed
					// on.
					advReportsListener.setQueueRegID(queueRegID);
					domainProps.put("ADVANCED_REPORTS_LISTENER",advReportsListener);
					// Starts from the attribute list of report id 53 and drops objectSID and
					// objectGUID before passing it on.
					ArrayList O365InactiveUsersAttributeList = getAttributeList(Integer.valueOf(53));
					O365InactiveUsersAttributeList.remove("objectSID");
					O365InactiveUsersAttributeList.remove("objectGUID");
					domainProps.put("ATTRIBUTE_LIST", O365InactiveUsersAttributeList);
					domainProps.put("WAAD_TENANT_ID", reportDomain.getDomainName());
					O365Domains.add(domainProps);
					// Removing during the keys() enumeration does not throw, because Hashtable
					// enumerations are not fail-fast; the removed domains are then absent from the
					// second loop below.
					reportDomains.remove(domainName);
				}
				else
				{
					// Containers of every other domain are gathered into one list for
					// MultiDCHandler.execute and for building the exclude-child-OU table.
					ArrayList containerList = reportDomain.getContainerList();
					list.addAll(containerList);
					ArrayList dclist1 = reportDomain.getDCList();
					domainprops.put(domainName, dclist1);
				}
			}
			Hashtable excludeContainerHash = constructExcludeContainerHash(list, domainVsExcludeChildOU, excludedOUList, null);
			// MultiDCHandler runs only when there are multi-DC attributes. This is the only place
			// the app-3 domains from IAMAppsDetails are handed on.
			if(multiDCAttributes.size() > 0 && multiDC) {
				MultiDCHandler.getInstance().execute(queueRegID,  loginId, list, dnDomainNameMap, multiDCAttributes, getSearchString(filterString), objClass.getId(), excludeContainerHash, IAMAppsDetails);
			}
			for (Enumeration e1 = reportDomains.keys(); e1.hasMoreElements();) {

				try
				{
					domainName = (String) e1.nextElement();

					// domainDetails is used only by the multi-DC overload of doAction.
					Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
					ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
					ArrayList containerList = reportDomain.getContainerList();
					getDomainContainers(containerList, dnDomainNameMap);

					for (int i = 0; i < containerList.size(); i++) {

						String dn = (String) containerList.get(i);
						ArrayList dcList = reportDomain.getDCList();
						Integer status = null;
						Hashtable domainProps = new Hashtable();
						domainProps.put(domainName,dcList);
						// error starts true, so when every controller of the list is unreachable
						// the container counts as failed and the localized default message,
						// formatted with the domain name, becomes errorMessage.
						boolean error = true;
						String errStr = MessageFormat
								.format(rb
										.getString("admp.reports.comp_reports.inactive_computers.errstr"),domainName);
						boolean addAllViewAttributes = true;
						Hashtable hash;
						// On the non-multi-DC path the stored logon values of this container are
						// loaded first, and updateResult is set so results are written.
						if(!multiDC) { 
							dbLLVals = getGuidVsLLVals(dn);
							updateResult = true;
						}
						for (int j = 0; j < dcList.size(); j++) {
							hash = (Hashtable) dcList.get(j);
							status = (Integer) hash.get("status");
							dcName = (String) hash.get("dcName");
							// dcIndex and dcName are shared with the outer listener so the status
							// and error updates refer to the controller being queried.
							dcIndex = j;
							// Status 0 marks a reachable controller; any other value is logged
							// and the next controller is tried.
							if (status.intValue() == 0) 
							{
								try {
									updateStatus(dcName);
									Boolean isExcludeChildOU = Boolean.FALSE;
									// A container missing from the exclude table keeps its child
									// OUs; only a Boolean stored for that exact dn changes this.
									if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
										isExcludeChildOU = (Boolean)excludeContainerHash.get(dn);
									}
									listener.setIsExcludeChildOU(isExcludeChildOU);
									toBeExecutedAttributeList = attributeList;
									if(multiDC) {
										doAction(domainDetails, dn, dcName, toBeExecutedAttributeList, listener,
												filterString);
									} else {
										doAction(domainName, loginId, dn, toBeExecutedAttributeList, listener, filterString);
									}
									updateCompletionStatus();
									error = false;
								} catch (LocalizedException exc) {
									exc.printStackTrace();
									// A LocalizedException is rendered through the bundle; any
									// other exception uses its plain message. Both paths record
									// the same error entry and mark the controller with
									// icn-dc-error.
									errStr = rb
											.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")
											+ " " + domainName + ". " + exc.getMessage(rb);
									Hashtable errors = new Hashtable();
									errors.put("INPUT_NAME", dcName);
									errors.put("ERROR_MESSAGE", errStr);
									// errorList is keyed by controller name, so a later failure on
									// the same controller replaces the earlier entry.
									errorList.put(dcName, errors);
									updateErrorStatus(errors);
									updateMultiDCStatus(domainName, dcName,"icn-dc-error", null);
								} catch (Exception ex) {
									ex.printStackTrace();
									errStr = rb
											.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")
											+ " " + domainName + ". " + ex.getMessage();
									Hashtable errors = new Hashtable();
									errors.put("INPUT_NAME", dcName);
									errors.put("ERROR_MESSAGE", errStr);
									errorList.put(dcName, errors);
									updateErrorStatus(errors);
									updateMultiDCStatus(domainName, dcName,"icn-dc-error", null);
								}

								status = 1;
								// The updated count is reset after each controller that was
								// queried, whether it succeeded or failed.
								updatedCount = 0;
							} 
							else 
							{
								reportLogger.log(Level.INFO, "DC  " + dcName + " is not reachable ");
								continue;
							}
							// Only an error whose text contains "8007203a" moves on to the next
							// domain controller of the list; success or any other error stops the
							// loop after this one.
							if (error == true && errStr.contains("8007203a")) 
							{
								continue;
							} 
							else 
							{
								break;
							}
						}

						// A failed container sets errorMessage and ends the container loop, so
						// later containers of this domain are skipped; the outer loop still goes
						// on to the next domain.
						if (error == true) {
							errorMessage = errStr;
							break;
						} 
						else 
						{
							// Only a container that one controller finished without error triggers
							// updateQueue.
							updateQueue();
						}
					}

				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
			// updateResult runs only on the multi-DC path with updateDetails set. domainName holds
			// the last enumerated name, so it is non-null whenever reportDomains was non-empty at
			// the start, even if every domain had IAM app id 3.
			if(updateDetails && multiDC && domainName != null) {
				updateResult();
			}
			// totalCount is cleared only after completedAction has run.
			completedAction();
			totalCount = 0;
		}//End :-run()

	}//End :-class Action extends Thread


	/**
	 * Runs the task with no excluded OUs and no exclude-child-OU settings.
	 */
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}//End :-executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {

		try
		{
			reportLogger.log(Level.INFO, "Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			this.isCompleted = false;
			// The scheduled path always runs multi-DC, whatever the flag held before.
			this.multiDC = true;
			// Default range of 30 days in milliseconds: 30*24*60*60*1000 = 2592000000.
			long value = 2592000000L;
			String ldapFilter = "lastlogontime";
			String filterString = "";
			Long reportDays = new Long(0);

			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
				// Multi-valued inputs are ignored; only single inputs can set the day count or the
				// filter.
				if(admpInput.getIsMultiple()) {
					continue;
				}
				if (admpInput.getName().equalsIgnoreCase("VAL") || admpInput.getName().equalsIgnoreCase("VALUE")) {
					ListenerUtil.updateReportDaysForRegenerateReport(reportFilterConfig, admpInput, false);
					// reportDays is a Long, so the product is computed as a long: 90 days gives
					// 90*86400000 = 7776000000 ms. A non-numeric value throws, and the outer catch
					// abandons the task before any generation entry is added.
					reportDays = new Long(admpInput.getValue());
					value = reportDays*24*60*60*1000;
				}
				if(admpInput.getName().equalsIgnoreCase("filter")) {
					ldapFilter = admpInput.getValue();
				}
			}
			HashMap dateValues = this.getScheduleDates(value);
			String startDateVal = (String) dateValues.get("startDate");
			String endDateVal = (String) dateValues.get("endDate");
			// Only lastlogontime and pwdlastset pick a filter builder, compared without case; any
			// other filter value leaves filterString empty.
			if(ldapFilter.equalsIgnoreCase("lastlogontime")) {
				filterString = getFilterString(startDateVal, endDateVal, "admp.common.matching_criteria.last_N_days");
			} else if(ldapFilter.equalsIgnoreCase("pwdlastset")) {
				filterString = getFilterStringForPwdSet(startDateVal, endDateVal,
						"admp.common.matching_criteria.last_N_days");
			}

			String schedulerDomains = this.getSchedulerDomains(containerList, dnDomainNameMap);
			// Without a VAL or VALUE input reportDays stays 0. The description then names only the
			// domains, while the dates still span the 30-day default.
			if(reportDays != 0)
			{
				this.getDescription(new Object[] { startDateVal, endDateVal,rb.getString("admp.common.matching_criteria.last_N_days"),
						schedulerDomains }, "admp.common.matching_criteria.last_N_days");
			}
			else
			{
				this.getDescription(new Object[] { schedulerDomains});	
			}

			// The generation row must exist before the thread starts, because the thread writes
			// result rows under generationId.
			this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId,reportFilterConfig.getGenerationType());
			Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);

			//To do a action based on the domains and the associated DC

			Action prgTracker = new Action(this.loginId, reportDomains, this.getAttributeList(reportFilterConfig), filterString, this, dnDomainNameMap, multiDC, excludedOUList, domainVsExcludeChildOU);
			prgTracker.start();

			// The calling thread blocks, polling every 200 ms, until isCompleted turns true; an
			// interrupt is printed and polling goes on, and if the flag never changes the call
			// never returns.
			while (this.isCompleted == false) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The generation entry is updated with status 1 only after the worker has signalled
			// completion.
			ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
			reportLogger.log(Level.INFO, "Execute Task Completed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}//End :-executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)

	/**
	 * @param long time
	 * @Date1: Current Date
	 * @Date2: Current date - No of Days(time)
	 * @return HashMap
	 */
	public HashMap getScheduleDates(long time) {
		// Formats two dates: startDate is now minus the given milliseconds and endDate is now.
		// With 2592000000 ms, a run on 31-Mar gives a startDate of 01-Mar of the same year.
		HashMap datesMap = new HashMap();
		// The US locale keeps the month abbreviations in dd-MMM-yyyy independent of the server
		// locale.
		SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.US);
		Date days = new Date(System.currentTimeMillis() - time);
		String startDateVal = formatter1.format(days);
		days = new Date(System.currentTimeMillis());
		String endDateVal = formatter1.format(days);
		datesMap.put("startDate", startDateVal);
		datesMap.put("endDate", endDateVal);
		return datesMap;

	}//End :-getScheduleDates(long time)

	protected void updateResult()
	{
		try
		{
			boolean result = MultiDCHandler.getInstance().isCompleted(queueRegID);
			// Polls MultiDCHandler every 30 ms, refreshing the other-controller count on each
			// pass, until it reports the registration complete.
			while (!result) {
				updateOtherDCCount();
				Thread.sleep(30);
				result = MultiDCHandler.getInstance().isCompleted(queueRegID);
			}
			updateOtherDCStatus();
			updateDCErrorStatus();
			// The per-domain GUID-to-controller-count table is read before finishProcess is called
			// for queueRegID.
			Hashtable mdcResultTable = MultiDCHandler.getInstance().getDCVsGuids(queueRegID);	
			MultiDCHandler.getInstance().finishProcess(queueRegID);


			int resCount = 0;
			int totalObjectCountFromLicense = 0;
			// A limit of 0 means no cap; it stays 0 when the property is null, equals unlimited in
			// any case, or does not parse as an integer.
			String reportObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
			if (reportObjects != null && !reportObjects.equalsIgnoreCase("unlimited")) {
				try{
					totalObjectCountFromLicense = Integer.parseInt(reportObjects);
					// The limit is lowered by one because the check below uses <=. For a licensed
					// count of 50 the limit is 49, so resCount values 0 through 49 pass and at
					// most 50 rows are written.
					totalObjectCountFromLicense = totalObjectCountFromLicense - 1;
				}catch(Exception e){
				}
			}

			Integer mdcColumnval1 = 0;

			for(Enumeration e = mdcResultTable.keys(); e.hasMoreElements();) {
				String domain = (String)e.nextElement();
				Hashtable guidVsDCCount = (Hashtable)mdcResultTable.get(domain);
				for(Enumeration e1 = guidVsDCCount.keys(); e1.hasMoreElements();) {
					String guid = (String)e1.nextElement();	//This is the guid of admanagedcomputer
					Integer guidDCCount = (Integer)guidVsDCCount.get(guid);

					// The count is unboxed for the comparison, so a null count throws and the
					// outer catch stops writing the remaining rows.
					if(guidDCCount == 0) {	//This computer is inactive

						if(resCount <= totalObjectCountFromLicense || totalObjectCountFromLicense == 0) {
							//Above if checks for number of object in license
							ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString(resultTableName, generationId, guid, addlResultIps));
							resCount++;
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//End :-void updateResult()
}//End :-NonSyncInActiveListener extends MultiDCListener
