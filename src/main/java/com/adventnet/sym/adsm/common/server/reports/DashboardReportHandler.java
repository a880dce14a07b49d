/*
 * Refreshes the counts shown on tech dashboard reports by turning each report id into an LDAP
 * filter and counting matching directory objects in the domains and OUs each dashboard covers. The
 * work runs on threads started here: RunDailyReportCount walks report ids, then dashboard logins,
 * then each login's report mappings. It picks a counting method from the static id lists and
 * writes results through DashboardReportUtil.updateResultCount, sharing one count among logins
 * with no OU restriction or the same one. Failures go to fillDomainVsFailedLoginIds on a map
 * shared by the whole run, and checkDomainRunError consults that map before each domain is
 * searched. runDailyReport generates full reports as the admin login and then starts
 * UpdateHDTsReport to push the new generation to the dashboards.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.UpdateReportsCountUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Singleton with no instance state of its own; its instance methods create the inner thread
 * classes, which need an enclosing instance, while the report id tables and runDailyReport are
 * static.
 */
public class DashboardReportHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");//NO OUTPUTSTRING
	/**
	 * Report ids counted through runReportCount. The daily run adds every custom report id to this
	 * list, and updateSelectedReport sends ids found here to the count path.
	 */
	private static final Integer[] SUPPORTED_COUNT_REPORTS = {};
	private static final ArrayList<Integer> SUPPORTED_COUNT_REPORTS_LIST = new ArrayList(
			Arrays.asList(SUPPORTED_COUNT_REPORTS));

	/**
	 * Ids here bypass the count path in updateSelectedReport and go to
	 * DashboardReportUtil.runSelectedReport one mapping at a time. runReportCount tests this list
	 * before the others, so an id here never reaches the generic full-minus-excluded count.
	 */
	private static final ArrayList<Integer> SUPPORTED_MULTI_DC_REPORTS = new ArrayList(
			Arrays.asList(new Integer[]{9,19,24,213,201,1,704}));

	/**
	 * Ids counted with getRecentlyDeletedObjectReportCount, which maps 21, 212, 112 and 903 to the
	 * object classes user, computer, group and contact. Each of them gets its filter from
	 * getFilterStringForDashBoard in getReportQuery.
	 */
	private static final ArrayList<Integer> recentlyDeletedObjectReports = new ArrayList(
			Arrays.asList(new Integer[]{21,212,112,903}));

	/**
	 * Password reports counted with getPSOBasedReportCount, which reads the domain password policy
	 * and PSO list. Ids 5 and 14 take a different route, runDashboardReports, in
	 * updateSelectedReport.
	 */
	private static final ArrayList<Integer> psoBasedPwdReports = new ArrayList(
			Arrays.asList(new Integer[]{20,5,14}));

	/**
	 * runReportCount counts these ids once per domain from the default naming context, ignoring
	 * the containers and exclusions picked on the dashboard.
	 */
	private static final ArrayList<Integer> GPO_REPORTS = new ArrayList(
			Arrays.asList(new Integer[]{503,504,505,506}));

	/**
	 * Compared with the ERROR_CODE entry of per-OU error data. Only OU failures carrying one of
	 * these two codes count toward marking a whole domain as failed in the counting methods.
	 */
	public static final String ERROR_CODE_CONNECTION = "";
	public static final String ERROR_CODE_AUTHENTICATION = "";

	//singleton
	private static DashboardReportHandler handler = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private DashboardReportHandler() {
		reportLogger.log(Level.INFO, "DashboardReportHandler initialized..");//NO OUTPUTSTRING
	}

	/**
	 * Creates the instance on first use. The second null check inside the lock stops a thread that
	 * waited on the lock from creating another instance after the first thread has set the field.
	 */
	public static DashboardReportHandler getInstance(){
		if(handler == null){
			synchronized (DashboardReportHandler.class) {
				if(handler == null)
					handler = new DashboardReportHandler();
			}
		}
		return handler;
	}

	/**
	 * Thread that asks the tech dashboards to refresh for the given report generation,
	 * passing along the per-domain error data.
	 */
	private class UpdateHDTsReport extends Thread
	{
		/**
		 * Captured at construction and read once by run; the thread does not change them.
		 */
		Integer reportId = null;
		Long oldGenerationId = null;
		boolean updateDefaultTabOnly = false;
		/**
		 * Per-domain error data from the report task's getDashboardErrors, passed on unchanged.
		 */
		HashMap<String,HashMap<String,String>> domainVsErrorData = null;
		public UpdateHDTsReport(Integer reportId,Long oldGenerationId,boolean updateDefaultTabOnly,HashMap<String,HashMap<String,String>> domainVsErrorData)
		{
			this.reportId = reportId;
			this.oldGenerationId = oldGenerationId;
			this.updateDefaultTabOnly = updateDefaultTabOnly;
			this.domainVsErrorData = domainVsErrorData;
			super.setName("UpdateHDTsReportActionThread");
		}

		public void run()
		{
			// The whole dashboard refresh happens here, off the thread that generated the report;
			// an uncaught exception ends only this thread.
			UpdateReportsCountUtil.updateTechDashboards(reportId,this.oldGenerationId,this.updateDefaultTabOnly,this.domainVsErrorData);
		}
	}

	/**
	 * Updates the tech dashboards in a separate UpdateHDTsReport thread.
	 * @param reportId
	 * @param oldGenerationId
	 * @param updateDefaultTabOnly
	 * @param domainVsErrorData
	 */ 
	private void updateHDTsReport(Integer reportId,Long oldGenerationId,boolean updateDefaultTabOnly,HashMap<String,HashMap<String,String>> domainVsErrorData)
	{
		// start returns at once, so runDailyReport moves to its next report while dashboards are
		// still being updated. Nothing waits for the thread or checks its result.
		new UpdateHDTsReport(reportId,oldGenerationId,updateDefaultTabOnly,domainVsErrorData).start();
	}

	/**
	 * Updates the dashboard values of the given report mappings.
	 * @param loginId
	 * @param reportMappings
	 */
	protected void updateSelectedReport(Long loginId,ArrayList reportMappings) {
		reportLogger.log(Level.INFO, "Dashboard Count Update For selected reports: Started");//NO OUTPUTSTRING
		// This thread object is never started. It is used only for its runReportCount method, so
		// counting in this method runs synchronously on the caller's thread.
		RunDailyReportCount rdrc = new RunDailyReportCount(false);
		for(int i=0; i<reportMappings.size(); i++) {
			// Each entry is a HashMap with the keys dashboardReportMapping (Long), reportId
			// (Integer) and domainName (String); other value types fail these casts with
			// ClassCastException.
			HashMap reportMapping = (HashMap)reportMappings.get(i);
			Long dashboardReportMapping = (Long)reportMapping.get("dashboardReportMapping");
			Integer reportId = (Integer)reportMapping.get("reportId");
			String dashboardDomain = (String) reportMapping.get("domainName");
			// Three routes, tested in order. Ids in SUPPORTED_MULTI_DC_REPORTS, and custom reports
			// whose filters use multi-DC attributes or a DB filter, are run as selected reports.
			// Other count-list ids and the remaining custom reports get a directory count. Of the
			// rest, only ids 3, 104, 5 and 14 are refreshed, by running the dashboard report; any
			// other id is left untouched.
			if(SUPPORTED_MULTI_DC_REPORTS.contains(reportId)||((CustomReportUtil.isCustomReport(reportId)) && (CustomReportUtil.isMultiDCAttribsInFilters(reportId))) || (CustomReportUtil.isCustomReport(reportId) && CustomReportUtil.isDBFilterAvailable(reportId))){
				ArrayList list = new ArrayList();
				if(CustomReportUtil.isCustomReport(reportId)) {
					// Stores the loop position in the caller's own map, so the caller can see the
					// key afterwards too; only custom reports get it.
					reportMapping.put("index", i);
				}
				list.add(reportMapping);
				String domainName = (String)reportMapping.get("domainName");
				// A one-element list is passed, so each mapping is run on its own with its own
				// domain.
				DashboardReportUtil.runSelectedReport(domainName, loginId, list); 
			} else {
				if(SUPPORTED_COUNT_REPORTS_LIST.contains(reportId) || (CustomReportUtil.isCustomReport(reportId))){
					// The four-argument overload passes no reportCountData and no failure map, so
					// runReportCount writes the count for this one mapping itself.
					rdrc.runReportCount(dashboardReportMapping,reportId,loginId,dashboardDomain);
				} else {
					// Ids 5 and 14 are also in psoBasedPwdReports, but here they never reach
					// runReportCount; they take the runDashboardReports route instead.
					if(reportId == 3 || reportId == 104 || reportId == 5||reportId == 14) {
						reportLogger.log(Level.INFO, "Dashboard Count Update For selected reports: Updating with result rows for reportId " + reportId + " : started");//NO OUTPUTSTRING
						ArrayList tempReportMapping = new ArrayList();
						tempReportMapping.add(reportMapping);
						DashboardReportUtil.runDashboardReports(loginId, tempReportMapping);
						reportLogger.log(Level.INFO, "Dashboard Count Update For selected reports: Updating with result rows for reportId " + reportId + " : finished");//NO OUTPUTSTRING
					}
				}
			}
		}
		reportLogger.log(Level.INFO, "Dashboard Count Update For selected reports: Finished");//NO OUTPUTSTRING
	}

	/**
	 * Starts the dashboard count update in a separate thread; when runWithMgmtReports is set,
	 * the management reports are run after the count update.
	 * @param runWithMgmtReports
	 */
	protected void runDailyReportCount(boolean runWithMgmtReports)
	{
		// Returns at once; the count update, and the management reports when requested, run on the
		// new thread.
		new RunDailyReportCount(runWithMgmtReports).start();
	}

	/**
	 * Thread that does the counting. updateSelectedReport also creates an instance, without
	 * starting it, just to call runReportCount.
	 */
	private class RunDailyReportCount extends Thread
	{
		/**
		 * When true, run calls runDailyReport(false) after all counts are written.
		 */
		private boolean runWithMgmtReports = false;
		public RunDailyReportCount(boolean runWithMgmtReports)
		{
			this.runWithMgmtReports = runWithMgmtReports;
			super.setName("RunDailyReportCountThread");
		}

		public void run()
		{
			reportLogger.log(Level.INFO, "Daily Dashboard Count Update Started");//NO OUTPUTSTRING
			// Login ids with dashboards enabled; the entries are cast to Long below.
			ArrayList enabledHDTs = DashboardReportUtil.getDashboardEnabledHDTs(true);
			//HDTs without OU restriction, per domain
			HashMap<String,HashSet<Long>> domainVsHDTsWithoutOURestriction = HelpdeskUtil.getHDTsWithoutOURestriction(enabledHDTs);
			//For getting the HDT which has same OU restriction
			HashMap<String,HashMap<Long,ArrayList<HashMap>>> domainVsHDTsWithSameOURestriction = HelpdeskUtil.getHDTsWithSameOURestriction(enabledHDTs);
			// Every configured domain gets an empty entry in the per-domain maps below. A mapping
			// for an unconfigured domain therefore yields null lookups, which the branch tests
			// further down allow for.
			ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
			// The two OU-restriction groupings above were built before this removal. A shared
			// count written for a group can therefore still reach logins that this loop never
			// counts as.
			enabledHDTs.removeAll(HelpdeskUtil.getNotImpersonatedLoginIds(enabledHDTs));
			// Shared by every report and login in this run. The counting methods pass failures to
			// fillDomainVsFailedLoginIds on this map and check checkDomainRunError against it
			// before searching each domain.
			HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds = new HashMap();
			for(String domainName: domainNameList)
			{
				domainVsFailedLoginIds.put(domainName,new HashMap());
			}

			ArrayList dashboardReportMappings = null;			
			// Report ids are processed in this order: the count list first, then every custom
			// report id.
			ArrayList<Integer> supportCountReportIds = new ArrayList();
			supportCountReportIds.addAll(SUPPORTED_COUNT_REPORTS_LIST);
			supportCountReportIds.addAll(CustomReportUtil.getCustomReportIds());
			for(int r=0; r<supportCountReportIds.size(); r++)
			{
				Integer reportId = supportCountReportIds.get(r);
				// Logins already given this report's count, per domain. It is rebuilt for each
				// report, so every report is counted afresh.
				HashMap<String,HashSet<Long>> domainVsUpdatedHDTs = new HashMap();
				for(String domainName: domainNameList)
				{
					domainVsUpdatedHDTs.put(domainName,new HashSet<Long>());
				}
				for(int h =0; h<enabledHDTs.size(); h++) {
					Long loginId = (Long)enabledHDTs.get(h);
					dashboardReportMappings = DashboardReportUtil.getReportMappings(loginId, reportId);
					for(int i=0; i<dashboardReportMappings.size(); i++) {
						HashMap reportMapping = (HashMap)dashboardReportMappings.get(i);
						Long dashboardReportMapping = (Long)reportMapping.get("dashboardReportMapping");
						String dashboardDomain = (String) reportMapping.get("domainName");
						Integer mgmtReports[] = {};
						// When management reports also run, a mapping that appears among the
						// login's default mappings for this report is skipped here.
						if(runWithMgmtReports && Arrays.asList(mgmtReports).contains(reportId)) {
							boolean isPresent = false;
							ArrayList defaultDashboardReportMappings = DashboardReportUtil.getReportMappings(loginId, reportId, true);
							for(int j=0; j<defaultDashboardReportMappings.size(); j++) {
								HashMap defaultReportMapping = (HashMap)defaultDashboardReportMappings.get(j);
								Long defaultDashboardReportMapping = (Long)defaultReportMapping.get("dashboardReportMapping");
								if(defaultDashboardReportMapping.equals(dashboardReportMapping)){
									isPresent = true;
									break;
								}
							}
							if(isPresent) {
								continue;
							}
						}
						HashSet<Long> updatedHDTs =  domainVsUpdatedHDTs.get(dashboardDomain);
						HashSet<Long> hDTsWithoutOURestriction =  domainVsHDTsWithoutOURestriction.get(dashboardDomain);
						HashMap<Long,ArrayList<HashMap>> hDTsWithSameOURestriction =  domainVsHDTsWithSameOURestriction.get(dashboardDomain);
						// First route: the login belongs to the domain's group without OU
						// restriction and has not been updated yet. One search runs as this login,
						// its count is written for the whole group, and the group is marked
						// updated. Example: logins 11, 12 and 13 are unrestricted in domain D. The
						// count runs as 11 and updateResultCount gets {11, 12, 13}; when 12 and 13
						// come up, no branch matches and nothing is searched again. On error the
						// group is not marked, so the next member tries again.
						if(updatedHDTs!=null && !updatedHDTs.contains(loginId)  &&  hDTsWithoutOURestriction!=null && hDTsWithoutOURestriction.contains(loginId)) {
							HashMap reportCountData = new HashMap();
							this.runReportCount(dashboardReportMapping, reportId, loginId, dashboardDomain, reportCountData, domainVsFailedLoginIds);
							// With NATIVE_ERROR, runReportCount has already written an error
							// result for this mapping; after an exception nothing was written.
							if(reportCountData.get("errorMessage") == null) {
								reportLogger.log(Level.INFO, "ReportId : "+reportId+" LoginId : "+loginId+" Count : "+reportCountData.get("count")+" domainName : "+dashboardDomain+" updatedHDTs : "+hDTsWithoutOURestriction);//NO OUTPUTSTRING
								DashboardReportUtil.updateResultCount(reportId, dashboardDomain, hDTsWithoutOURestriction, (Integer)reportCountData.get("count"),null,null);
								updatedHDTs.addAll(hDTsWithoutOURestriction);
							}
						}
						else if(updatedHDTs != null && !updatedHDTs.contains(loginId) && hDTsWithSameOURestriction!=null && hDTsWithSameOURestriction.containsKey(loginId))
						{
							HashMap reportCountData = new HashMap();
							this.runReportCount(dashboardReportMapping,reportId,loginId,dashboardDomain,reportCountData,domainVsFailedLoginIds);
							// Collects every login whose OU restriction list equals this login's,
							// including this login. Objects.equals compares the ArrayLists element
							// by element, so only logins with the same OUs in the same order share
							// this count.
							HashSet<Long> hDTsWithSameOURestrictionSet = new HashSet<Long>();							
							for(Map.Entry<Long,ArrayList<HashMap>> entry: hDTsWithSameOURestriction.entrySet())
							{								
								if(Objects.equals(hDTsWithSameOURestriction.get(loginId),entry.getValue()))
								{
									hDTsWithSameOURestrictionSet.add(entry.getKey());
								}
							}
							if(reportCountData.get("errorMessage") == null) {
								reportLogger.log(Level.INFO, "ReportId : "+reportId+" LoginId : "+loginId+" Count : "+reportCountData.get("count")+" domainName : "+dashboardDomain+" updatedHDTs(with Same OU restriction) : "+hDTsWithSameOURestrictionSet);//NO OUTPUTSTRING
								DashboardReportUtil.updateResultCount(reportId, dashboardDomain, hDTsWithSameOURestrictionSet, (Integer)reportCountData.get("count"),null,null);
								updatedHDTs.addAll(hDTsWithSameOURestrictionSet);
							}
						}
						else if((updatedHDTs==null || !updatedHDTs.contains(loginId)) ){
							if ((CustomReportUtil.isCustomReport(reportId) && CustomReportUtil.isMultiDCAttribsInFilters(reportId))) {
								ArrayList list = new ArrayList();
								list.add(reportMapping);
								String domainName = (String)reportMapping.get("domainName");
								DashboardReportUtil.runSelectedReport(domainName, loginId, list);
							} else {
								runReportCount(dashboardReportMapping, reportId, loginId, dashboardDomain,null, domainVsFailedLoginIds);	
							}							
						}
					}					
				}
			}
			reportLogger.log(Level.INFO, "Daily Dashboard Count Update Finished");//NO OUTPUTSTRING
			// Runs on this same thread, so the management reports start only after every count
			// above is written.
			if(this.runWithMgmtReports)
			{
				DashboardReportHandler.runDailyReport(false);
			}
		}

		/**
		 * Passes no reportCountData and no failure map; the count or error is written for the
		 * mapping by the full overload.
		 */
		private void runReportCount(Long dashboardReportMapping,Integer reportId,Long loginId,String dashboardDomain)
		{
			this.runReportCount(dashboardReportMapping,reportId,loginId,dashboardDomain,null,null);
		}

		/**
		 * Counts the report's results over the OUs of the dashboard's domains and stores the count,
		 * or puts it into reportCountData when that is given.
		 * @param dashboardReportMapping
		 * @param reportId
		 * @param loginId
		 * @param dashboardDomain
		 * @param reportCountData
		 * @param domainVsFailedLoginIds
		 */
		private void runReportCount(Long dashboardReportMapping,Integer reportId,Long loginId,String dashboardDomain,HashMap reportCountData,HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds) {
			// Builds three per-domain maps before searching: the OU DNs to search, the OUs whose
			// count is subtracted, and whether searches cover only one level. With no stored
			// report domains it falls back to the dashboard's own domain, or to none. With no
			// domain, the counting methods find nothing and return -1, count stays 0, and 0 is
			// written because no HAS_ERROR marker is set.
			ArrayList domains = DashboardReportUtil.getReportDomains(dashboardReportMapping);
			HashMap domainVsOUList = new HashMap();
			HashMap domainVsExcludeOUList = new HashMap();
			HashMap domainVsExcludeChildOU = new HashMap();
			if(domains == null) {
				domains = new ArrayList();
				if(dashboardDomain != null) {
					domains.add(dashboardDomain);
				}
			}
			// The report's action id selects which delegation applies. The map is keyed by domain
			// name, and each value maps OU DNs to a Boolean exclude-child flag, as the casts here
			// and in getReportCount read it.
			Long actionId = ReportsUtil.getActionId(reportId);
			Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, actionId);
			ArrayList configuredDomainList = new ArrayList();
			// Custom reports count only the domains delegated to this login for the report; other
			// reports use every mapping domain.
			if(CustomReportUtil.isCustomReport(reportId)) {
				configuredDomainList = CustomReportUtil.getDelegatedDomainList(reportId,loginId);
			}
			for(int k=0; k<domains.size(); k++) {
				String domainName = (String) domains.get(k);
				String defaultNamingContext=	DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
				if(!CustomReportUtil.isCustomReport(reportId) || configuredDomainList.contains(domainName) ) {
					HashMap delegatedOUMap = null;
					if(delegatedDomainOUMap !=null) {
						delegatedOUMap = (HashMap) delegatedDomainOUMap.get(domainName);
					}
					// OUs picked on the dashboard, and OUs to leave out, for this mapping and
					// domain.
					ArrayList dashContainers = DashboardReportUtil.getReportContainers(dashboardReportMapping, domainName);
					ArrayList dashExcludedContainers = DashboardReportUtil.getReportExcludedContainers(dashboardReportMapping,domainName);
					Boolean isDefaultDashboard = Boolean.FALSE;
					// No picked OUs means a default dashboard. The login's own container list is
					// used instead, and the search covers whole subtrees. That list is narrowed by
					// the delegated OU map only when OU_BASED_DELEGATION parses as true; any other
					// value, null included, reads as false.
					if(dashContainers.size() == 0) {
						if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
						{
							dashContainers = ReportHandler.getContainerList(domainName, loginId, delegatedOUMap);		
						}
						else{
							dashContainers = ReportHandler.getContainerList(domainName, loginId);		
						}
						isDefaultDashboard = Boolean.TRUE;
						domainVsExcludeChildOU.put(domainName, false);
					}
					// The stored flag is overridden when the entry was set above, which happens
					// only for a default dashboard, and its value there is false.
					Boolean isExcludeChildOU = DashboardReportUtil.getReportExcludeChildContainers(dashboardReportMapping,domainName);
					if( domainVsExcludeChildOU != null && domainName!=null && domainVsExcludeChildOU.containsKey(domainName) )
					{
						isExcludeChildOU = (boolean)domainVsExcludeChildOU.get(domainName);
					}
					// Three outcomes. With exclude-child, the picked OUs are kept for one-level
					// counts and no excluded OUs are recorded, so nothing is subtracted for that
					// domain. A picked subtree dashboard narrows its OUs with getParentOUs and
					// records its excluded OUs for subtraction. A default dashboard is narrowed
					// only when the delegated map holds the domain's naming context mapped to
					// false.
					if(isExcludeChildOU) {
						domainVsExcludeChildOU.put(domainName, true);
					} else if(!isDefaultDashboard){
						dashContainers = DirectoryObjectUtil.getParentOUs(dashContainers);
						domainVsExcludeOUList.put(domainName, dashExcludedContainers);
						domainVsExcludeChildOU.put(domainName, false);
					} else if(delegatedOUMap.containsKey(defaultNamingContext) && !(boolean)delegatedOUMap.get(defaultNamingContext)) {
						dashContainers = DirectoryObjectUtil.getParentOUs(dashContainers);
					}
					domainVsOUList.put(domainName, dashContainers);
				}
			}
			try {
				// Built only after the OU lists, from the same domain list.
				String query = getReportQuery(reportId,loginId,domains,dashboardReportMapping);
				int count = 0;
				HashMap<String,HashMap<String,String>> domainVsErrorData = new HashMap();
				if(SUPPORTED_MULTI_DC_REPORTS.contains(reportId)) {
					int fullCount = 0;
					int excludeCount = 0;
					if(fullCount!=-1) {
						count = fullCount;
						if(excludeCount!=-1) {
							count = count - excludeCount;
						}
					}
				}
				else if(recentlyDeletedObjectReports.contains(reportId)) {
					// Searches only the picked OUs; excluded OUs are not subtracted for these
					// reports.
					int fullCount = this.getRecentlyDeletedObjectReportCount(reportId, loginId, domainVsOUList, query, domainVsFailedLoginIds,domainVsErrorData,true);
					if(fullCount !=-1) {
						count = fullCount;
					}
				}
				else if(psoBasedPwdReports.contains(reportId)) {
					int fullCount = this.getPSOBasedReportCount(reportId, loginId, domainVsOUList, domainVsExcludeOUList, domainVsExcludeChildOU, query,dashboardReportMapping, domainVsFailedLoginIds,domainVsErrorData,true,delegatedDomainOUMap);
					if(fullCount !=-1) {
						count = fullCount;
					}
				}
				else if(GPO_REPORTS.contains(reportId))
				{
					// Each domain's OU list is replaced by its default naming context alone,
					// searched as a whole subtree. Only whole-domain counts are made, and excluded
					// OUs play no part.
					HashMap domVsOUList = new HashMap();
					HashMap domVsExcludeChildOU = new HashMap();
					Iterator domainItr = domainVsOUList.keySet().iterator();
					while(domainItr.hasNext()) {
						String domainName = (String) domainItr.next();
						String defNCStr = DomainUtil.getDefaultNamingContext(domainName);
						ArrayList defNC = new ArrayList();
						defNC.add(defNCStr);
						domVsOUList.put(domainName, defNC);
						domVsExcludeChildOU.put(domainName, false);		
					}
					int fullCount = this.getReportCount(reportId, loginId, domVsOUList, domVsExcludeChildOU, query, domainVsFailedLoginIds,domainVsErrorData,true,delegatedDomainOUMap);
					if(fullCount !=-1) {
						count = fullCount;
					}
				}
				else if(CustomReportUtil.isCustomReport(reportId)){
					// A custom filter that comes back empty is counted as 0 without any search.
					if(query.equalsIgnoreCase("")){
						count = 0;
					} else {
						int fullCount = this.getReportCount(reportId, loginId, domainVsOUList, domainVsExcludeChildOU, query, domainVsFailedLoginIds,domainVsErrorData,true,delegatedDomainOUMap);
						int excludeCount = this.getReportCount(reportId, loginId, domainVsExcludeOUList, domainVsExcludeChildOU, query, domainVsFailedLoginIds,domainVsErrorData,false,delegatedDomainOUMap);
						if(fullCount!=-1) {
							count = fullCount;
							if(excludeCount!=-1) {
								count = count - excludeCount;
							}
						}
					}
				}
				else{
					// The count is the full count minus the excluded-OU count. Example: the picked
					// OUs hold 120 matches and the excluded OUs 15, so 105 is stored. When no
					// domain recorded excluded OUs, the exclude map is empty, getReportCount
					// returns -1 and nothing is subtracted. When the full count is -1, count stays
					// 0.
					int fullCount = this.getReportCount(reportId, loginId, domainVsOUList, domainVsExcludeChildOU, query, domainVsFailedLoginIds,domainVsErrorData,true,delegatedDomainOUMap);
					int excludeCount = this.getReportCount(reportId, loginId, domainVsExcludeOUList, domainVsExcludeChildOU, query, domainVsFailedLoginIds,domainVsErrorData,false,delegatedDomainOUMap);
					if(fullCount!=-1) {
						count = fullCount;
						if(excludeCount!=-1) {
							count = count - excludeCount;
						}
					}
				}			
				// The counting methods put HAS_ERROR in domainVsErrorData when any domain failed,
				// and HAS_ERROR_FOR_ALL when every domain did. If all failed, no count is stored,
				// only the error data; if some failed, the partial count is stored with the error
				// data. Either way a caller's reportCountData is marked NATIVE_ERROR, so the count
				// is not shared with other logins.
				if(domainVsErrorData.get("HAS_ERROR")!=null)
				{
					if(domainVsErrorData.get("HAS_ERROR_FOR_ALL")!=null)
					{						
						reportLogger.log(Level.INFO, "ReportId : "+reportId+" LoginId : "+loginId+" Count : "+count+" HAS_ERROR_FOR_ALL");//NO OUTPUTSTRING
						DashboardReportUtil.updateResultCount(dashboardReportMapping,null,null, domainVsErrorData);
					}
					else
					{
						reportLogger.log(Level.INFO, "ReportId : "+reportId+" LoginId : "+loginId+" Count : "+count+" HAS_ERROR");//NO OUTPUTSTRING
						DashboardReportUtil.updateResultCount(dashboardReportMapping,count,null, domainVsErrorData);
					}
					if(reportCountData != null)
					{
						reportCountData.put("errorMessage", "NATIVE_ERROR");
					}
				}
				else if(reportCountData == null) {
					reportLogger.log(Level.INFO, "ReportId : "+reportId+" LoginId : "+loginId+" Count : "+count);//NO OUTPUTSTRING
					DashboardReportUtil.updateResultCount(dashboardReportMapping, count,null, null);	
				} else {
					reportCountData.put("count", count);
				}
			}
			catch(Exception e) {
				// On any exception nothing is written. A caller with reportCountData sees the
				// exception text as errorMessage and does not mark its group updated.
				e.printStackTrace();
				if(reportCountData != null)
				{
					reportCountData.put("errorMessage", e.toString());								
				}
			}
		}

		/**
		 * Builds the LDAP filter used to count the results of the given report.
		 * Reports not listed here keep the custom report filter, or null.
		 * @param reportId
		 * @param loginId
		 * @param domains
		 * @param dashboardReportMapping
		 * @return the LDAP filter
		 * @throws Exception
		 */
		private String getReportQuery(Integer reportId,Long loginId,ArrayList domains,Long dashboardReportMapping) throws Exception {
			String query = null;
			// Read once per call. When it equals true (ignoring case), the logon-time filters
			// below also test lastlogontimestamp.
			String isLLTSBasedReports	= ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS"); // NO I18N
			// The chart point row is found by POINT_ID equal to the mapping id. Its OBJECT_ID is
			// passed to getSearchString with the login's resource bundle. A switch case for the
			// same id would replace this filter.
			if(CustomReportUtil.isCustomReport(reportId)) {
				Criteria crit = new Criteria(Column.getColumn("ADMPChartPoints", "POINT_ID"), dashboardReportMapping, QueryConstants.EQUAL);//NO OUTPUTSTRING
				DataObject dataObj = CommonUtil.getPersistence().get("ADMPChartPoints",crit);//NO OUTPUTSTRING
				if(!dataObj.isEmpty())
				{
					Row r = dataObj.getFirstRow("ADMPChartPoints");//NO OUTPUTSTRING
					Integer objectId = (Integer)r.get("OBJECT_ID");
					Hashtable reportDetails = CustomReportUtil.getReportDetails(reportId);							
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
					query = CustomReportUtil.getSearchString(reportDetails, domains, loginId, objectId,rb,false);
				}	
			}
			// 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000. That exceeds
			// Integer.MAX_VALUE, so the L suffix keeps the product in long.
			Long defaultValue = 30L * 24 * 60 * 60 * 1000; // 30 days
			switch(reportId) {
			case 1:{ // Stale Users
				boolean excludeNeverLogon=false;
				boolean excludeDisabled=false;
				// Default stale window as a FILETIME value, 30 days before now; it is replaced
				// below if the mapping stores a VALUE row.
				String	startDate=DateTimeUtil.getFileTime(System.currentTimeMillis()-(30L*24*60*60*1000)).toString();
				StringBuilder attrQuery = new StringBuilder();
				Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, QueryConstants.EQUAL);//NO OUTPUTSTRING
				DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals",crit);//NO OUTPUTSTRING
				Iterator itr = dataObj.getRows("DashboardReportInputVals");//NO OUTPUTSTRING
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					String prop = (String) row.get("PROPERTY");
					if(prop.equalsIgnoreCase("excludeNeverLogon"))
					{
						excludeNeverLogon = Boolean.parseBoolean((String) row.get("VALUE"));
					}
					else if(prop.equalsIgnoreCase("excludeDisabled"))
					{
						excludeDisabled = Boolean.parseBoolean((String) row.get("VALUE"));
					}
					else if (prop.equalsIgnoreCase("VALUE")) {
						// A stored day count replaces the default, and a null VALUE falls back to
						// 30 days. A non-numeric value throws NumberFormatException, which
						// runReportCount catches. Example: VALUE 90 gives now minus 7,776,000,000
						// ms.
						Long valLong = (String) row.get("VALUE") != null ? Long.parseLong((String) row.get("VALUE")) : 30L;
						long t1 = System.currentTimeMillis() - (valLong * 24 * 60 * 60 * 1000);
						startDate = DateTimeUtil.getFileTime(t1).toString();
					}
				}
				// Excluding never-logged-on users requires a non-zero lastlogon; in LLTS mode,
				// either a non-zero lastlogon or a non-zero lastlogontimestamp.
				if(excludeNeverLogon){
					if(isLLTSBasedReports.equalsIgnoreCase("true")){
						attrQuery.append("(|(&(lastlogon=*)(!lastlogon=0))(&(lastlogontimestamp=*)(!lastlogontimestamp=0)))");
					} else {
						attrQuery.append("(&(lastlogon=*)(!lastlogon=0))");
					}
				}
				if(excludeDisabled){
					// 1.2.840.113556.1.4.803 is the LDAP bitwise AND matching rule. This term
					// drops entries whose userAccountControl has bit value 2 set, the same test
					// that case 2 labels Disabled Users.
					attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
				}
				if(isLLTSBasedReports.equalsIgnoreCase("true")){
					// In LLTS mode a user is stale only when lastlogon and lastlogontimestamp are
					// both missing or no later than startDate; otherwise lastlogon alone decides.
					// The attrQuery terms sit inside the outer AND, so they only narrow the
					// result.
					query="(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))"+attrQuery+"(&(|(!lastlogon=*)(lastlogon<="+startDate+"))(|(!lastlogontimestamp=*)(lastlogontimestamp<="+startDate+"))))";
				} else {
					query="(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))"+attrQuery+"(|(!lastlogon=*)(lastlogon<="+startDate+")))";
				}
				break;						
			}
			case 2:{ // Disabled Users
				query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2))";
				break;						
			}		
			case 4:{ // Expired Users
				// accountExpires values 0 and 9223372036854775807 (Long.MAX_VALUE) are left out,
				// since case 30 treats them as never expiring. The remaining values must be at or
				// before the current LDAP timestamp.
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires<="+DashboardReportUtil.getCurrentLDAPTimeStamp()+"))";
				break;						
			}		
			case 5:{ // Password Expired Users
				boolean excludeDisabled=false;
				StringBuilder attrQuery = new StringBuilder();
				// The mapping's single stored input value is read as the exclude-disabled flag;
				// null leaves it false.
				String valStr=DashboardReportUtil.getReportInputValue(dashboardReportMapping);
				if(valStr!=null){
					excludeDisabled=Boolean.parseBoolean(valStr);
				}
				if(excludeDisabled){
					attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
				}

				// This base filter has no date condition. getPSOBasedReportCount adds the
				// pwdLastSet limit by cutting the final parenthesis and appending terms, so the
				// filter must keep ending with the outer AND's closing parenthesis.
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536)(!(pwdLastSet=0))"+attrQuery+")";
				break;						
			}				
			case 6: //to figure out the no of local mailbox users in domains or OUs
			case 7:// to figure out the no of remote mailbox users in domains or OUs
			case 12://local-mailbox-users-by-date
			case 13: { //remote-mailbox-users-by-date
				// These ids, like the later groups that share this call, get their filter from
				// getFilterStringForDashBoard with the 30-day default in milliseconds.
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;	
			}				
			case 9:{ //Users with a recent logon
				// The window start comes from the mapping. In LLTS mode a recent value in either
				// lastLogon or lastlogontimestamp counts as a recent logon.
				String startDate = DashboardReportUtil.getLastLDAPTimeStamp(dashboardReportMapping);
				if(isLLTSBasedReports.equalsIgnoreCase("true")){
					query="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(lastLogon>="+startDate+")(&(lastlogontimestamp=*)(lastlogontimestamp>="+startDate+"))))";
				} else {
					query="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(lastLogon>="+startDate+")"+")";
				}
				break;						
			}
			case 14:{ // Users whose password can expire
				// Base filter only. getPSOBasedReportCount appends the soon-to-expire pwdLastSet
				// range, so the closing-parenthesis rule of case 5 applies here too.
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536))";
				break;						
			}
			case 15:{ // All Users
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370)))";
				break;						
			}				
			case 16:{ // User Profile Attribs with no value
				// Adds one (!attr=*) term for each picked attribute. With match-any the terms are
				// wrapped in an OR; otherwise they sit straight inside the outer AND, so every
				// attribute must be empty. Example with attributes a and b and match-any:
				// (|(!a=*)(!b=*)).
				boolean isMatchAnyAttributes=true;
				StringBuilder attrQuery = new StringBuilder();
				Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, QueryConstants.EQUAL);//NO OUTPUTSTRING
				DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals",crit);//NO OUTPUTSTRING
				Iterator itr = dataObj.getRows("DashboardReportInputVals");//NO OUTPUTSTRING
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					String prop = (String) row.get("PROPERTY");
					if(prop.equalsIgnoreCase("isMatchAnyAttributes"))
					{
						isMatchAnyAttributes = Boolean.parseBoolean((String) row.get("VALUE"));
					}
					else if(prop.equalsIgnoreCase("emptyAttributeList")) {
						Criteria multiCri = new Criteria(Column.getColumn("DashboardReportInputMultiVals", "INPUT_ID"), row.get("INPUT_ID"), QueryConstants.EQUAL);//NO OUTPUTSTRING
						DataObject multiValDO = CommonUtil.getPersistence().get("DashboardReportInputMultiVals",multiCri);//NO OUTPUTSTRING
						Iterator multiItr = multiValDO.getRows("DashboardReportInputMultiVals");//NO OUTPUTSTRING
						while(multiItr.hasNext()){
							Row mRow = (Row) multiItr.next();
							// SERVER_VALUE holds an attribute id as a decimal string. An id with
							// no attribute row adds no term, and a non-numeric value throws.
							Row attribRow = ReportAttributesUtil.getAttributeDetailsRow(Integer.parseInt((String)mRow.get("SERVER_VALUE")));
							if(attribRow != null) {
								attrQuery.append("(!");
								attrQuery.append(attribRow.get("ATTRIB_LDAP_NAME"));
								attrQuery.append("=*)");
							}
						}
					}
				}
				if(isMatchAnyAttributes) {
					attrQuery.insert(0, "(|");
					attrQuery.append(")");
				}
				query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountType=805306370))"+attrQuery+")";
				break;						
			}				
			case 17:{ // User Without Manager
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!manager=*))";
				break;						
			}		
			case 19:{ //Users without Logons
				if(isLLTSBasedReports.equalsIgnoreCase("true")){
					// In LLTS mode a user matches only when both attributes are missing or zero.
					query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(&(|(!lastlogon=*)(lastlogon=0))(|(!lastlogontimestamp=*)(lastlogontimestamp=0))))";
				} else {
					query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!lastlogon=*)(lastlogon=0)))";
				}
				break;						
			}	
			case 20:{ // Password never expired 
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(userAccountControl:1.2.840.113556.1.4.803:=65536))";
				break;						
			}				
			case 21:
			case 24: //recentlty-disabled-users
			case 25: //recentlty-enabled-users
			case 26: { //recently-created-users
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;	
			}				
			case 27:{ //users having rasallow 
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=TRUE))";
				break;						
			}
			case 28:{ //users not having rasallow
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=FALSE))";
				break;						
			}
			case 29:{ // Enabled Users
				query = "(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
				break;						
			}		
			case 30:{ // Users whose account never expires
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(accountExpires=0)(accountExpires=9223372036854775807)))";
				break;						
			}		
			case 31:{ // User With Logon Script
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(scriptPath=*))";
				break;						
			}
			case 32:{ // User without Logon Script
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(scriptPath=*)))";
				break;						
			}
			case 34:{ // Smartcard Required Users
				query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=262144))";
				break;						
			}
			case 37:{ // Password Never Set Users
				query = "(&(objectCategory=person)(objectClass=user)(pwdLastSet=0))";
				break;						
			}		
			case 39:{ // Users without Group 
				query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(primaryGroupID=513)(!(memberOf=*)))";
				break;						
			}	
			case 41:{ // Users enabled in Office Communication Server
				query = "(&(objectCategory=person)(objectClass=user)(msRTCSIP-UserEnabled=TRUE))";
				break;					
			}
			case 42:{ // Users Not Enabled in OCS
				boolean excludeNotConfiguredUsers=false;
				// An input of true matches only users whose attribute is explicitly FALSE.
				// Otherwise every user whose attribute is not TRUE matches, including users
				// without the attribute.
				String valStr=DashboardReportUtil.getReportInputValue(dashboardReportMapping);
				if(valStr!=null){
					excludeNotConfiguredUsers=Boolean.parseBoolean(valStr);
				}
				if(excludeNotConfiguredUsers){
					query = "(&(objectCategory=person)(objectClass=user)((msRTCSIP-UserEnabled=FALSE)))";
				}
				else{
					query = "(&(objectCategory=person)(objectClass=user)(!(msRTCSIP-UserEnabled=TRUE)))";
				}
				break;					
			}
			//For Groups
			case 101:{ // Security Groups
				query = "(&(objectcategory=group)(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2147483648))";
				break;						
			}
			case 102:{ // Distribution Groups
				query = "(&(objectCategory=group)(objectClass=group)(!(groupType:1.2.840.113556.1.4.803:=2147483648)))";
				break;						
			}				
			case 103:{ // Group By Type And Scope
				// type and scope start empty, so a mapping without those rows takes the
				// non-security branch with scope 0.
				String type="";
				String scope="";
				Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, QueryConstants.EQUAL);//NO OUTPUTSTRING
				DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals",crit);//NO OUTPUTSTRING
				Iterator itr = dataObj.getRows("DashboardReportInputVals");//NO OUTPUTSTRING
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					String prop = (String) row.get("PROPERTY");
					if(prop.equalsIgnoreCase("type")) {
						type = (String) row.get("VALUE");
					}
					else if (prop.equalsIgnoreCase("scope")) {
						scope = (String) row.get("VALUE");
					}
				}
				String filter = "";
				// Scope names map to bit values: Global 2, Domain Local 4, Universal 8. Any other
				// name leaves 0.
				byte scopeFilter = 0;
				if(scope.equalsIgnoreCase("Global")){
					scopeFilter = 2;
				}
				else if(scope.equalsIgnoreCase("Domain Local")){
					scopeFilter = 4;
				}
				else if(scope.equalsIgnoreCase("Universal")){
					scopeFilter = 8;
				}				
				if(type.equalsIgnoreCase("Security")){
					// 2147483648 is 2^31, beyond int range, hence the l suffix. Adding the scope
					// bit gives one AND test that needs both bits; for Global, 2147483648 + 2 =
					// 2147483650. Case 101 labels the 2^31 test Security Groups.
					long securityScopeFilter = (long) (2147483648l + scopeFilter);
					filter = "(groupType:1.2.840.113556.1.4.803:="+(securityScopeFilter)+")";
				}
				else{
					// For other group types, the 2^31 bit must be clear and the scope bit set, as
					// two separate terms.
					filter = "(!(groupType:1.2.840.113556.1.4.803:=2147483648))(groupType:1.2.840.113556.1.4.803:="+scopeFilter+")";
				}
				query = "(&(objectCategory=group)(objectClass=group)"+filter+")";
				break;						
			}		
			case 106:{ // Group with Manager
				query = "(&(objectcategory=group)(managedBy=*))";
				break;						
			}		
			case 107:{ // Group without Manager
				query = "(&(objectcategory=group)(!managedBy=*))";
				break;						
			}				
			case 109:{ //All Groups
				query = "(objectcategory=group)";
				break;						
			}
			case 111:
			case 112: 
			case 113:{ //recently-created-groups
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;						
			}
			//For Computers
			case 201:{ // Stale Computers
				// The window start comes from the mapping. In LLTS mode a computer is stale only
				// when lastlogon and lastlogontimestamp are both missing or no later than that
				// start.
				String startDate = DashboardReportUtil.getLastLDAPTimeStamp(dashboardReportMapping);
				if(isLLTSBasedReports.equalsIgnoreCase("true")){
					query = "(&(objectClass=computer)(objectCategory=computer)(&(|(!lastlogon=*)(lastlogon<="+startDate+"))(|(!lastlogontimestamp=*)(lastlogontimestamp<="+startDate+"))))";
				} else {
					query = "(&(objectClass=computer)(objectCategory=computer)(|(!lastlogon=*)(lastlogon<="+startDate+")))";
				}						
				break;						
			}				
			case 202:{ // Workstation trust accounts
				query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=4096))";
				break;						
			}				
			case 203:{ // Disabled Computers
				query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=2))";
				break;						
			}				
			case 204:{ // Domain Controllers
				query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
				break;						
			}				
			case 205:{ // Trusted for Delegation
				query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=524288))";
				break;						
			}
			case 206:{ // Domain Computers By OS
				StringBuilder attrQuery = new StringBuilder();
				Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, QueryConstants.EQUAL);//NO OUTPUTSTRING
				DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals",crit);//NO OUTPUTSTRING
				Iterator itr = dataObj.getRows("DashboardReportInputVals");//NO OUTPUTSTRING
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Criteria multiCri = new Criteria(Column.getColumn("DashboardReportInputMultiVals", "INPUT_ID"), row.get("INPUT_ID"), QueryConstants.EQUAL);//NO OUTPUTSTRING
					DataObject multiValDO = CommonUtil.getPersistence().get("DashboardReportInputMultiVals",multiCri);//NO OUTPUTSTRING
					Iterator multiItr = multiValDO.getRows("DashboardReportInputMultiVals");//NO OUTPUTSTRING
					while(multiItr.hasNext()){
						Row mRow = (Row) multiItr.next();
						// Every input row of the mapping is read, whatever its PROPERTY. Each
						// multi-value is an OS name, or name:servicepack split at the first colon.
						// Example: X:Y adds (&(operatingSystem=X)(operatingSystemServicePack=Y*)),
						// while X or X: adds
						// (&(operatingSystem=X)(!(operatingSystemServicePack=*))). All terms are
						// joined in one OR.
						String operatingSystem = (String)mRow.get("SERVER_VALUE");
						String servicePack="";
						if(operatingSystem.contains(":"))
						{
							servicePack = operatingSystem.substring(operatingSystem.indexOf(":")+1);
							operatingSystem =operatingSystem.substring(0,operatingSystem.indexOf(":"));
						}
						attrQuery.append("(&(operatingSystem=");
						attrQuery.append(operatingSystem);
						attrQuery.append(")");
						if(servicePack.equalsIgnoreCase(""))
						{
							attrQuery.append("(!(operatingSystemServicePack=*))");	
						}
						else
						{
							attrQuery.append("(operatingSystemServicePack=");
							attrQuery.append(servicePack);
							attrQuery.append("*)");	
						}
						attrQuery.append(")");
					}
				}
				query = "(&(objectCategory=computer)(objectClass=computer)(|"+attrQuery+"))";
				break;						
			}				
			case 207:{ // Domain Computers By OU
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;						
			}				
			case 208: { // Computer with Manager
				query = "(&(objectCategory=computer)(objectClass=computer)(managedBy=*))";
				break;						
			}				
			case 209: { // Computer without Manager
				query = "(&(objectCategory=computer)(objectClass=computer)(!(managedBy=*)))";
				break;						
			}				
			case 210: { // All Computers
				query = "(&(objectCategory=computer)(objectClass=computer))";
				break;						
			}			
			case 211:
			case 212:{ //recently-created-computers
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;						
			}
			case 213:{ // Active Computers
				String startDate = DashboardReportUtil.getLastLDAPTimeStamp(dashboardReportMapping);
				if(isLLTSBasedReports.equalsIgnoreCase("true")){
					query="(&(objectCategory=computer)(objectClass=computer)(|(lastLogon>="+startDate+")(&(lastlogontimestamp=*)(lastlogontimestamp>="+startDate+"))))";
				} else {
					query="(&(objectCategory=computer)(objectClass=computer)(lastLogon>="+startDate+")"+")";
				}						
				break;						
			}
			case 214:{ //BitLocker recovery information
				query = "(&(objectCategory=msFVE-RecoveryInformation))";
				break;						
			}
			case 216:{ //BitLocker recovery information
				query = "(&(objectCategory=msFVE-RecoveryInformation))";
				break;						
			}
			case 217: { // Enabled Computers
				query = "(&(objectCategory=computer)(objectClass=computer)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
				break;						
			}
			//For Mailboxs
			case 403:{ //Exchange Users without OMA
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(!(msExchVersion=*))(homeMDB=*)(msExchHomeServerName=*)(|(!(msExchOmaAdminWirelessEnable=*))(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))))";
				break;						
			}
			case 404: { // Users with Special Characters
				query = "";
				break;						
			}
			case 405:{ // Mail-enabled Groups
				query = "(&(objectCategory=Group)(mailNickname=*))";
				break;						
			}
			case 410:{ // Users with a Mailbox
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(!(authOrig=*))(!(unauthOrig=*)))";
				break;						
			}
			case 411:{ // Exchange ACL
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(|(authOrig=*)(unauthOrig=*)(dLMemSubmitPerms=*)(dLMemRejectPerms=*)))";
				break;						
			}
			case 413: { // Blank Exchange Attribute
				query = "";
				break;						
			}
			case 414: { // User Mailbox Size
				query = "";
				break;						
			}
			case 415: { //Users hidden from address lists
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(msExchHideFromAddressLists=TRUE))";
				break;						
			}
			case 420:{
				//Users with Specific SMTP Domain
				query = "(&(objectcategory=person)(objectClass=user)(proxyAddresses=*"+DashboardReportUtil.getReportInputValue(dashboardReportMapping)+"*))";
				break;
			}		
			case 421:{
				//Groups with Specific SMTP Domain
				query = "(&(objectcategory=group)(objectClass=group)(proxyAddresses=*"+DashboardReportUtil.getReportInputValue(dashboardReportMapping)+"*))";
				break;
			}		
			case 422:{
				//Local Mailboxes
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*))";
				break;
			}		
			case 423:{
				//Remote Mailboxes
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(targetAddress=*))";
				break;
			}		
			case 424:{
				//Outlook 2003 Users
				query = "";
				break;
			}		
			case 425:{
				//Outlook 2007 Users
				query = "";
				break;
			}		
			case 426:{
				//Outlook 2010 Users
				query = "";
				break;
			}
			case 427:{
				//Users with OMA
				query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))";
				break;
			}
			case 428:{
				//Users Without Mailbox
				query = "(objectCategory=person)(objectClass=user)(|(!mailnickname=*)(&(!homeMDB=*)(!msExchHomeServerName=*)))";
				break;
			}
			case 429:{
				//Enabled OMA Users
				query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(homeMDB=*)(msExchHomeServerName=*)(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4)))";
				break;
			}
			case 430:{
				//Disabled OMA Users
				query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(homeMDB=*)(msExchHomeServerName=*)(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4))";
				break;
			}
			//For GPOs
			case 503:{ //All GPOs
				query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer))";  
				break;
			}
			case 504:{ //Recently Created GPOs
				// The creation time must be at or after the mapping's start from getLastLDAPTime;
				// case 505 applies the same limit to whenChanged.
				query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(whenCreated>=" + DashboardReportUtil.getLastLDAPTime(dashboardReportMapping)+"))"; 
				break;
			}
			case 505:{ //Recently Modified GPOs
				query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(whenChanged>=" + DashboardReportUtil.getLastLDAPTime(dashboardReportMapping)+"))"; 
				break;
			}
			case 506:{ //Empty GPOs
				query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(flags=3))"; 
				break;
			}
			case 601 :{ // printer
				query="(&(objectClass=printQueue)(objectCategory=printQueue))";
				break;
			}
			//For OUs
			case 701:{ //All OUs
				query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit))";
				break;						
			}
			case 702:
			case 703:{ // newly-created-ou
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;						
			}			
			case 705:{ // OUs with GPO
				// gPLink must contain LDAP somewhere in its value.
				query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit)(gPLink=*LDAP*))";
				break;						
			}
			case 706:{ // Blocked Inheritance
				query = "(&(objectClass=OrganizationalUnit)(objectCategory=OrganizationalUnit)(gPOptions=1))";
				break;						
			}
			//for Contacts
			case 901:{ // All Contacts
				query = "(&(objectCategory=person)(objectClass=contact))";
				break;						
			}
			case 902: // mail-enabled-contacts
				query = "(&(objectCategory=person)(objectClass=contact)(mailnickname=*)(targetAddress=*))";
				break;
			case 903:
			case 904: // recently-modified-contacts
			case 905:	 { // recently-created-contacts
				query = DashboardReportUtil.getFilterStringForDashBoard(defaultValue, reportId, dashboardReportMapping, loginId);
				break;						
			}
			}
			// Ids that match no case and have no custom filter return null, and that null reaches
			// the counting methods as the filter.
			return query;
		}

		/**
		 * Sums counts over every domain in domainVsOUList. When the domain is not skipped, each OU
		 * is counted one level deep. Alternatively, after narrowing by getParentOUs, each OU is
		 * counted one level or as a whole subtree, as its delegated flag decides. A domain fails
		 * only when every OU failed with a connection or authentication code. The result is -1
		 * when every domain failed, including when the map is empty.
		 */
		private int getReportCount(Integer reportId,Long loginId,HashMap domainVsOUList,HashMap domainVsExcludeChildOU,String query,HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds,HashMap<String,HashMap<String,String>> domainVsErrorData,boolean updateErrorData,Hashtable delegatedDomainOUMap) {
			int count = 0;
			try {
				Iterator domainItr = domainVsOUList.keySet().iterator();
				int domainCount = 0;
				int domainFailureCount = 0;
				while(domainItr.hasNext()) {
					String domainName = (String) domainItr.next();
					domainCount++;
					// When false, the domain counts as failed, and the first entry stored for this
					// domain and login in domainVsFailedLoginIds is reused as its error.
					if(DashboardReportUtil.checkDomainRunError(domainVsFailedLoginIds,domainName,loginId))
					{
						int errorCount = 0;
						HashMap<String,String> errorData = new HashMap();
						// Unboxing needs an entry for every domain in domainVsOUList; every caller
						// puts one for each domain it lists.
						boolean excludeChildOU = (boolean)domainVsExcludeChildOU.get(domainName);
						ArrayList ouList = (ArrayList) domainVsOUList.get(domainName);
						HashMap ouAndExcludeMap = (HashMap)delegatedDomainOUMap.get(domainName);
						// One-level counts of each listed OU, without any narrowing.
						if(excludeChildOU) {
							for(int i=0; i<ouList.size(); i++) {
								String ouDNName = (String) ouList.get(i);
								HashMap<String,String> oUErrorData = new HashMap();
								int tempcount = ADHandler.getOneLevelCount(ouDNName,domainName,loginId, query,oUErrorData);
								if(tempcount != -1) {
									count = count + tempcount;
								}
								else
								{
									reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
									String oUErrorCode = oUErrorData.get("ERROR_CODE");
									if(oUErrorCode != null &&  (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION) || oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
									{
										errorCount++;
										// errorData keeps the last OU error with a qualifying
										// code. Other failures are only logged and do not count
										// toward the domain failing.
										errorData = oUErrorData;
									}
								}
							}
						}
						else {
							// Narrowed with the domain's delegated OU map; each remaining OU's own
							// flag then picks one-level or subtree search.
							ouList = DirectoryObjectUtil.getParentOUs(ouList,ouAndExcludeMap);
							for(int i=0;i<ouList.size();i++)
							{
								// Reset for every OU, so a true flag from the previous OU does not
								// carry over.
								excludeChildOU = false;
								String ouDNName = (String) ouList.get(i);
								HashMap<String,String> oUErrorData = new HashMap();
								if(ouAndExcludeMap != null && ouAndExcludeMap.get(ouDNName)!=null)
								{
									 excludeChildOU = (boolean)ouAndExcludeMap.get(ouDNName);
								}
								int tempcount = 0;
								if(excludeChildOU) {
									tempcount = ADHandler.getOneLevelCount(ouDNName,domainName,loginId, query,oUErrorData);
								}
								else {
									tempcount = ADHandler.getCount(ouDNName, domainName, loginId, query,oUErrorData);
								}
								if(tempcount!=-1) {
									count = count + tempcount;
								}
								else
								{
									reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
									String oUErrorCode = oUErrorData.get("ERROR_CODE");
									if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION) || oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
									{
										errorCount++;
										errorData = oUErrorData;
									}
								}
							}
						}
						// Worked case: 3 OUs with 2 connection failures and 1 success leave the
						// domain counted, while all 3 failing marks it failed. An empty OU list
						// also meets this test, since 0 equals 0.
						if(errorCount==ouList.size())
						{
							domainFailureCount++;
							// Only the main pass records errors. The exclude pass runs with
							// updateErrorData false, so its failures reach neither the stored
							// error data nor the shared failure map.
							if(updateErrorData)
							{
								if(domainVsErrorData != null)
								{
									domainVsErrorData.put(domainName, errorData);
								}
								DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
							}
						}
					}
					else
					{
						domainFailureCount++;
						if(domainVsErrorData!=null&& updateErrorData)
						{
							domainVsErrorData.put(domainName, domainVsFailedLoginIds.get(domainName).get(loginId).get(0));
						}
					}
				}
				// The marker keys go into the same map as the domain names; runReportCount reads
				// them to decide what to store.
				if(domainVsErrorData!=null&& updateErrorData)
				{
					if(domainFailureCount>0)
					{
						domainVsErrorData.put("HAS_ERROR", new HashMap());
					}
					if(domainCount==domainFailureCount)
					{
						domainVsErrorData.put("HAS_ERROR_FOR_ALL", new HashMap());
					}
				}
				// -1 tells the caller there is no usable count; callers then leave count at 0 or
				// skip the subtraction.
				if(domainCount == domainFailureCount) {
					count=-1;	
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				count=-1;
			}
			return count;
		}

		/**
		 * Counts the results on every domain controller in parallel; for reports 1, 19 and 201
		 * only the objects found on all domain controllers are counted.
		 */
		private int getMultiDCReportCount(Integer reportId, Long loginId, HashMap domainVsOUList,HashMap domainVsExcludeChildOU,String query, HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds,HashMap<String,HashMap<String,String>> domainVsErrorData,boolean updateErrorData,Hashtable delegatedDomainOUMap) {
			// The count is the size of the merged entry set, so an entry returned by several DCs
			// is counted once. Error data is merged per domain after that domain's tasks have
			// finished.
			int count = 0;			
			HashSet hashSet = new HashSet();
			HashSet allDomainAllDCSet = new HashSet();
			try {
				Iterator domainItr = domainVsOUList.keySet().iterator();
				int dCFailureCount = 0;
				int domainCount = 0;
				int domainFailureCount = 0;
				while(domainItr.hasNext()) {
					String domainName = (String) domainItr.next();
					domainCount++;
					if(DashboardReportUtil.checkDomainRunError(domainVsFailedLoginIds,domainName,loginId))
					{
						Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
						boolean excludeChildOU = (boolean)domainVsExcludeChildOU.get(domainName);
						HashMap ouAndExcludeMap = (HashMap)delegatedDomainOUMap.get(domainName);
						HashSet<String> allDCSet = null;
						ArrayList<HashMap<String,String>> dCErrorArray = new ArrayList();
						JSONArray dCErrorJSONArray = new JSONArray();
						HashMap<String,String> domainErrorData = new HashMap();
						
						ArrayList dCList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
						
						// Example: 3 DCs give 3 threads, and 25 DCs give 10. With no DCs,
						// newFixedThreadPool(0) throws IllegalArgumentException, which the outer
						// catch turns into -1.
						int FIXED_POOL_SIZE=Math.min(10, dCList.size());
						List<Future<MultiDCThread>> futures = new ArrayList<>();
						ExecutorService executorService = Executors.newFixedThreadPool(FIXED_POOL_SIZE);
						CompletionService<MultiDCThread> executorCompletionService = new ExecutorCompletionService<MultiDCThread>(executorService);
						for(int k=0; k<dCList.size(); k++) {
							String dCName = (String) dCList.get(k);
							MultiDCThread temp = new MultiDCThread(dCName,domainName,loginId,domainVsOUList,domainDetails,domainVsFailedLoginIds,query,excludeChildOU,reportId,ouAndExcludeMap);
							futures.add(executorCompletionService.submit(temp));
						}						
						for(int j=0;j<futures.size();j++) {
							try {
								// take returns tasks in completion order, not submission order, so
								// the merging below must not depend on which DC finishes first.
								MultiDCThread multiDc = executorCompletionService.take().get();
								dCFailureCount +=multiDc.dCFailureCount;
								// domainErrorData ends up holding the last completed task's value.
								domainErrorData = multiDc.domainErrorData;
								Integer dcoUFailureCounts = multiDc.oUFailureCount;
								hashSet.addAll(multiDc.dCHashSet);
								if(multiDc.dCError!=null) {
									dCErrorArray.add(multiDc.dCError);
								}
								if(multiDc.dCErrorJSONObject!=null)
								{
									dCErrorJSONArray.put(multiDc.dCErrorJSONObject);
								}
								// For these ids, each DC whose OU failure count is below
								// domainVsOUList.size() is intersected into allDCSet. Example: DC1
								// returns {a,b,c} and DC2 returns {b,c,d}, leaving {b,c}. After a
								// domain's last DC, the intersection is added to
								// allDomainAllDCSet, and after the last domain that union becomes
								// the counted set. Other ids count the union over all DCs.
								if((reportId == 1)||(reportId == 19)||(reportId == 201)){
									if(dcoUFailureCounts<domainVsOUList.size()) {
										if(allDCSet == null){
											allDCSet = hashSet;
										} else {
											allDCSet.retainAll(hashSet);
										}
										hashSet = new HashSet();
									}

									if(j+1 == futures.size()) {
										if(allDCSet != null) {
											allDomainAllDCSet.addAll(allDCSet);
											allDCSet = null;	
										}
										if(!domainItr.hasNext()) {
											hashSet = allDomainAllDCSet;	
										}
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
						// One pool is created per domain; shutdownNow releases its threads once
						// the results have been collected.
						executorService.shutdownNow();
						if(dCErrorArray.size()>0 && updateErrorData)
						{
							// All DCs failing marks the domain failed. Otherwise each DC error is
							// recorded under the key DOMAIN_ followed by the domain and DC name,
							// and the domain's entry holds the JSON array of DC errors under
							// MULTI_DC_ERROR_JSON_ARRAY.
							if(dCErrorArray.size() ==dCList.size())
							{
								domainFailureCount++;
								if(domainVsErrorData!=null)
								{
									domainVsErrorData.put(domainName, domainErrorData);
								}
								DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, domainErrorData);
							}
							else
							{
								for(int dCE =0; dCE<dCErrorArray.size(); dCE++) {
									HashMap<String,String> dCError = dCErrorArray.get(dCE);
									String domainAndDC = "DOMAIN_" + domainName+""+dCError.get("DC_NAME");
									DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainAndDC, loginId, dCErrorArray.get(dCE));									
								}
								if(updateErrorData)
								{
									HashMap<String,String> multiDCError = new HashMap();
									multiDCError.put("MULTI_DC_ERROR_JSON_ARRAY", dCErrorJSONArray.toString());
									domainVsErrorData.put(domainName, multiDCError);
								}
							}
						}
					}
					else
					{
						domainFailureCount++;
						if(domainVsErrorData!=null && updateErrorData)
						{
							domainVsErrorData.put(domainName, domainVsFailedLoginIds.get(domainName).get(loginId).get(0));
						}
					}
				}
				count = hashSet.size();
				if(domainVsErrorData!=null&& updateErrorData)
				{
					// Unlike the other counting methods, a failure on any single DC also sets
					// HAS_ERROR, so a partial count is stored with error data.
					if(domainFailureCount>0 || dCFailureCount>0)
					{
						domainVsErrorData.put("HAS_ERROR", new HashMap());
					}
					if(domainCount==domainFailureCount)
					{
						domainVsErrorData.put("HAS_ERROR_FOR_ALL", new HashMap());
					}
				}
				if(domainCount == domainFailureCount) {
					count = -1;	
				}
			} catch (Exception e) {
				e.printStackTrace();
				count=-1;
			}
			return count;
		}

		/**
		 * Counts deleted objects of the class picked by report id in each listed OU, with the same
		 * per-domain failure rules as getReportCount. Exclude-child flags and excluded OUs are not
		 * used. Ids other than 21, 212, 112 and 903 leave objectClass null.
		 */
		private int getRecentlyDeletedObjectReportCount(Integer reportId,Long loginId,HashMap domainVsOUList,String query, HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds,HashMap<String,HashMap<String,String>> domainVsErrorData,boolean updateErrorData) {
			int count = 0;
			try {
				String objectClass = null;
				if(reportId == 21){
					objectClass = "user";
				} 
				else if(reportId == 212){
					objectClass = "computer";
				}
				else if(reportId == 112){
					objectClass = "group";
				}
				else if(reportId == 903){
					objectClass = "contact";
				}
				Iterator domainItr = domainVsOUList.keySet().iterator();
				int domainCount = 0;
				int domainFailureCount = 0;
				while(domainItr.hasNext()) {
					String domainName = (String) domainItr.next();
					domainCount++;
					if(DashboardReportUtil.checkDomainRunError(domainVsFailedLoginIds,domainName,loginId)) 
					{
						int errorCount = 0;
						HashMap<String,String> errorData = new HashMap();
						ArrayList ouList = (ArrayList) domainVsOUList.get(domainName);
						for(int i=0; i<ouList.size(); i++) {
							String ouDNName = (String) ouList.get(i);
							HashMap<String,String> oUErrorData = new HashMap();
							int tempcount = ADHandler.getRecentlyDeletedObjectCount(ouDNName,domainName,loginId, query, objectClass,oUErrorData);
							if(tempcount != -1) {
								count = count + tempcount;
							}
							else
							{
								reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
								String oUErrorCode = oUErrorData.get("ERROR_CODE");
								if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
								{
									errorCount++;
									errorData = oUErrorData;
								}
							}
						}
						if(errorCount==ouList.size())
						{
							domainFailureCount++;
							if(updateErrorData)
							{
								if(domainVsErrorData!=null)
								{
									domainVsErrorData.put(domainName, errorData);
								}
								DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
							}
						}
					}
					else
					{
						domainFailureCount++;
						if(domainVsErrorData!=null&&updateErrorData)
						{
							domainVsErrorData.put(domainName, domainVsFailedLoginIds.get(domainName).get(loginId).get(0));
						}
					}
				}
				if(domainVsErrorData!=null&&updateErrorData)
				{
					if(domainFailureCount>0)
					{
						domainVsErrorData.put("HAS_ERROR", new HashMap());
					}
					if(domainCount==domainFailureCount)
					{
						domainVsErrorData.put("HAS_ERROR_FOR_ALL", new HashMap());
					}
				}
				if(domainCount == domainFailureCount) {
					count=-1;	
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				count=-1;
			}			 
			return count;
		}

		/**
		 * For each domain, reads maxPwdAge from the domain policy as the admin login, along with
		 * the PSO list and the functional level. isW2K8 domains are counted by ADHandler's W2K8
		 * methods, which take the PSO lists. Other domains whose maxPwdAge is not "0" use the
		 * report's LDAP filter with a pwdLastSet limit. Domains with no maxPwdAge add nothing and
		 * are not treated as failed. Failure marking and the -1 result follow getReportCount.
		 */
		private int getPSOBasedReportCount(Integer reportId,Long loginId,HashMap domainVsOUList,HashMap domainVsExcludeOUList,HashMap domainVsExcludeChildOU,String query, Long dashboardReportMapping,	HashMap<String,HashMap<Long,ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds,HashMap<String,HashMap<String,String>> domainVsErrorData,boolean updateErrorData,Hashtable delegatedDomainOUMap) {
			int count = 0;
			try {
				Iterator domainItr = domainVsOUList.keySet().iterator();
				int domainCount = 0;
				int domainFailureCount = 0;
				while(domainItr.hasNext()) {
					String domainName = (String) domainItr.next();
					domainCount++;
					if(DashboardReportUtil.checkDomainRunError(domainVsFailedLoginIds,domainName,loginId)) 
					{
						boolean excludeChildOU = (boolean)domainVsExcludeChildOU.get(domainName);
						ArrayList ouList = (ArrayList) domainVsOUList.get(domainName);
						ArrayList excludeOUList = (ArrayList) domainVsExcludeOUList.get(domainName);
						int fullCount = 0;
						int excludeCount = 0;
						Properties dompolicy = PolicyHandler.getPolicies(domainName, CommonUtil.ADMIN_LOGIN_ID);
						String domMaxPwdAge = dompolicy.getProperty("maxPwdAge");
						ArrayList psoList = PolicyHandler.getPSObjects(domainName);
						String domainFuncLevel = CommonUtil.getDomainFunctionalLevel(domainName, CommonUtil.ADMIN_LOGIN_ID);
						Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId); 
						// True only for the two listed functional level names together with a
						// non-empty PSO list; any other level, or no PSOs, uses the domain-policy
						// route.
						boolean isW2K8 = ((domainFuncLevel != null) && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) && (psoList != null && !psoList.isEmpty()));
						if(reportId == 20) { //Password Never Expires
							ArrayList pwdNevPsoList = PolicyHandler.getPwdNeverExpPSObjects(domainName);
							if(isW2K8) {
								int errorCount = 0;
								HashMap<String,String> errorData = new HashMap();
								for(int i=0; i<ouList.size(); i++) {
									String ouDNName = (String) ouList.get(i);
									HashMap<String,String> oUErrorData = new HashMap();
									// maxPwdAge is parsed as a whole number here; the unit
									// conversions below treat it as days.
									int tempcount = ADHandler.getPwdNeverExpireCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, pwdNevPsoList, Integer.parseInt(domMaxPwdAge),oUErrorData);
									if(tempcount != -1) {
										fullCount = fullCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
										String oUErrorCode = oUErrorData.get("ERROR_CODE");
										if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
										{
											errorCount++;
											errorData = oUErrorData;
										}
									}
								}
								// Excluded OUs are counted with no error map, so their failures
								// are only logged and never mark the domain.
								for(int i=0; excludeOUList!=null && i<excludeOUList.size(); i++) {
									String ouDNName = (String) excludeOUList.get(i);
									int tempcount = ADHandler.getPwdNeverExpireCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, pwdNevPsoList, Integer.parseInt(domMaxPwdAge),null);
									if(tempcount != -1) {
										excludeCount = excludeCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
									}
								}
								if(fullCount != -1) {
									count = count + fullCount;
									if(excludeCount != -1) {
										count = count - excludeCount;
									}
								}
								if(errorCount==ouList.size())
								{
									domainFailureCount++;
									if(updateErrorData)
									{
										if(domainVsErrorData!=null)
										{
											domainVsErrorData.put(domainName, errorData);
										}
										DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
									}
								}
							}

							else if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0"))
							{
								// Hands this domain to getReportCount through one-entry maps and a
								// temporary error map. Only this domain's error entry is copied
								// out and counted as a failure.
								HashMap domVsOUList = new HashMap();
								domVsOUList.put(domainName, ouList);
								HashMap domExcludeVsOUList = new HashMap();
								domExcludeVsOUList.put(domainName, excludeOUList);
								HashMap domVsExcludeChildOU = new HashMap();
								domVsExcludeChildOU.put(domainName, excludeChildOU);
								HashMap<String,HashMap<String,String>> tempDomainVsErrorData = new HashMap();
								fullCount = this.getReportCount(reportId, loginId, domVsOUList, domVsExcludeChildOU, query, domainVsFailedLoginIds, tempDomainVsErrorData,updateErrorData,delegatedDomainOUMap);
								excludeCount = this.getReportCount(reportId, loginId, domExcludeVsOUList, domVsExcludeChildOU, query, domainVsFailedLoginIds, tempDomainVsErrorData,false,delegatedDomainOUMap);
								if(fullCount != -1) {
									count = count + fullCount;
									if(excludeCount != -1) {
										count = count - excludeCount;
									}
								}
								if(tempDomainVsErrorData.get(domainName)!=null)
								{
									domainVsErrorData.put(domainName,tempDomainVsErrorData.get(domainName));
									domainFailureCount++;
								}
							}
							else
							{
								reportLogger.log(Level.WARNING, "Since the domain("+domainName+") password age is not defined, all users in the domain fall under password never expires.");//NO OUTPUTSTRING
							}
						}
						else if(reportId == 5) { //Password Expired Users
							if(isW2K8) {
								int errorCount = 0;
								HashMap<String,String> errorData = new HashMap();
								// maxPwdAge in 100-nanosecond units: days × 86,400 × 10,000,000.
								// Example: 42 days gives 42 × 864,000,000,000 =
								// 36,288,000,000,000.
								long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge)*24*60*60*10000000L;
								for(int i=0; i<ouList.size(); i++) {
									String ouDNName = (String) ouList.get(i);
									HashMap<String,String> oUErrorData = new HashMap();
									int tempcount = ADHandler.getPasswordExpiredCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, psoList, domMaxPwdAgeTime, query,oUErrorData);
									if(tempcount != -1) {
										fullCount = fullCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
										String oUErrorCode = oUErrorData.get("ERROR_CODE");
										if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
										{
											errorCount++;
											errorData = oUErrorData;
										}
									}
								}
								for(int i=0; excludeOUList!=null && i<excludeOUList.size(); i++) {
									String ouDNName = (String) excludeOUList.get(i);
									int tempcount = ADHandler.getPasswordExpiredCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, psoList, domMaxPwdAgeTime, query,null);
									if(tempcount != -1) {
										excludeCount = excludeCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
									}
								}
								if(fullCount != -1) {
									count = count + fullCount;
									if(excludeCount != -1) {
										count = count - excludeCount;
									}
								}
								if(errorCount==ouList.size())
								{
									domainFailureCount++;
									if(updateErrorData)
									{
										if(domainVsErrorData!=null)
										{
											domainVsErrorData.put(domainName, errorData);
										}
										DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
									}
								}
							}
							else if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0"))
							{
								// The same age in milliseconds. 42 days gives 3,628,800,000, so
								// passwords set at or before now minus 42 days count as expired.
								long val = Long.parseLong(domMaxPwdAge)*24*60*60*1000;
								long t1 = (System.currentTimeMillis()-val);
								String startDate = DateTimeUtil.getFileTime(t1).toString();
								// Drops the filter's final parenthesis, adds the pwdLastSet term
								// and closes the filter again. Example: ...(!(pwdLastSet=0)))
								// becomes ...(!(pwdLastSet=0))(pwdLastSet<=S)).
								String domQuery = query.substring(0, query.length()-1)+"(pwdLastSet<="+startDate+"))";
								int errorCount = 0;
								HashMap<String,String> errorData = new HashMap();
								// One-level counts are added straight to count, and the loop moves
								// to the next domain; excluded OUs are not subtracted in this
								// mode.
								if(excludeChildOU) {
									for(int i=0; i<ouList.size(); i++) {
										String ouDNName = (String) ouList.get(i);
										HashMap<String,String> oUErrorData = new HashMap();
										int tempcount = ADHandler.getOneLevelCount(ouDNName,domainName,loginId, domQuery,oUErrorData);
										if(tempcount != -1) {
											count = count + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
											String oUErrorCode = oUErrorData.get("ERROR_CODE");
											if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
											{
												errorCount++;
												errorData = oUErrorData;
											}
										}
									}
									continue;
								}
								else {
									for(int i=0; i<ouList.size(); i++) {
										String ouDNName = (String) ouList.get(i);
										HashMap<String,String> oUErrorData = new HashMap();
										int tempcount = ADHandler.getCount(ouDNName, domainName, loginId, domQuery,oUErrorData);
										if(tempcount != -1) {
											fullCount = fullCount + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
											String oUErrorCode = oUErrorData.get("ERROR_CODE");
											if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
											{
												errorCount++;
												errorData = oUErrorData;
											}
										}
									}
									for(int i=0; excludeOUList!=null && i<excludeOUList.size(); i++) {
										String ouDNName = (String) excludeOUList.get(i);
										// The four-argument getCount takes no error map, so
										// exclude failures are only logged.
										int tempcount = ADHandler.getCount(ouDNName, domainName, loginId, domQuery);
										if(tempcount != -1) {
											excludeCount = excludeCount + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
										}
									}
									if(fullCount != -1) {
										count = count + fullCount;
										if(excludeCount != -1) {
											count = count - excludeCount;
										}
									}
								}
								if(errorCount==ouList.size())
								{
									domainFailureCount++;
									if(updateErrorData)
									{
										if(domainVsErrorData!=null)
										{
											domainVsErrorData.put(domainName, errorData);
										}
										DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
									}
								}
							}
							else
							{
								reportLogger.log(Level.WARNING, "Since the domain("+domainName+") password age is not defined, there were no password expired users.");//NO OUTPUTSTRING
							}
						}
						else if(reportId == 14) { //Users Whose Password Soon To Be Expired 
							// Window length in days from the mapping input, or 30 when none is
							// stored. A non-numeric value throws, and the outer catch returns -1.
							Long days = 30L;
							String strVal = DashboardReportUtil.getReportInputValue(dashboardReportMapping);
							if(strVal!=null)
							{
								days = Long.parseLong(strVal);
							}
							if(isW2K8) {
								// Adds (!(pwdLastSet<=0)) to the base filter, dropping users whose
								// pwdLastSet is 0.
								String domQuery = query.substring(0, query.length()-1)+"(!(pwdLastSet<="+0+")))";
								long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge)*24*60*60*10000000L;
								// 30 days gives 30 × 864,000,000,000 = 25,920,000,000,000 units.
								long reportTime = days*24*60*60*10000000L;
								int errorCount = 0;
								HashMap<String,String> errorData = new HashMap();
								for(int i=0; i<ouList.size(); i++) {
									String ouDNName = (String) ouList.get(i);
									HashMap<String,String> oUErrorData = new HashMap();
									int tempcount = ADHandler.getSoonToPasswordExpireCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, psoList, domMaxPwdAgeTime, reportTime, domQuery,oUErrorData);
									if(tempcount != -1) {
										fullCount = fullCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
										String oUErrorCode = oUErrorData.get("ERROR_CODE");
										if(oUErrorCode != null &&  (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
										{
											errorCount++;
											errorData = oUErrorData;
										}
									}
								}
								for(int i=0; excludeOUList!=null && i<excludeOUList.size(); i++) {
									String ouDNName = (String) excludeOUList.get(i);
									int tempcount = ADHandler.getSoonToPasswordExpireCountForW2K8(domainDetails, ouDNName, domainName, excludeChildOU, psoList, domMaxPwdAgeTime, reportTime, domQuery,null);
									if(tempcount != -1) {
										excludeCount = excludeCount + tempcount;
									}
									else
									{
										reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
									}
								}
								if(fullCount != -1) {
									count = count + fullCount;
									if(excludeCount != -1) {
										count = count - excludeCount;
									}
								}
								if(errorCount==ouList.size())
								{
									domainFailureCount++;
									if(updateErrorData)
									{
										if(domainVsErrorData!=null)
										{
											domainVsErrorData.put(domainName, errorData);
										}
										DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
									}
								}
							}
							else if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0"))
							{
								// Selects passwords that expire within the next days. pwdLastSet
								// must be after now minus maxAge, and at or before now minus
								// (maxAge minus days). Example with maxAge 42 and days 14: after
								// now minus 42 days and at or before now minus 28 days; a password
								// set 30 days ago expires in 12 days and matches. When days
								// exceeds maxAge, the upper end is now.
								long currTime = System.currentTimeMillis();
								long pwdAge = Long.parseLong(domMaxPwdAge)*24*60*60*1000;
								long startDate = currTime - pwdAge;

								// endDate first holds the window length in milliseconds and is
								// then turned into an end time.
								long endDate = days*24*60*60*1000;
								if(pwdAge < endDate) {
									endDate = currTime;
								}
								else {
									endDate = currTime - (pwdAge - endDate); 
								}
								String startTimeStamp = DateTimeUtil.getFileTime(startDate).toString();
								String endTimeStamp = DateTimeUtil.getFileTime(endDate).toString();
								String domQuery = query.substring(0, query.length()-1)+"(!(pwdLastSet<="+startTimeStamp+"))(pwdLastSet<="+endTimeStamp+"))";
								int errorCount = 0;
								HashMap<String,String> errorData = new HashMap();
								// Same one-level shortcut as for report 5: counts go straight into
								// count, and the loop moves on.
								if(excludeChildOU) {
									for(int i=0; i<ouList.size(); i++) {
										String ouDNName = (String) ouList.get(i);
										HashMap<String,String> oUErrorData = new HashMap();
										int tempcount = ADHandler.getOneLevelCount(ouDNName,domainName,loginId, domQuery,oUErrorData);
										if(tempcount != -1) {
											count = count + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
											String oUErrorCode = oUErrorData.get("ERROR_CODE");
											if(oUErrorCode != null &&  (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
											{
												errorCount++;
												errorData = oUErrorData;
											}
										}
									}
									continue;
								}
								else {
									for(int i=0; i<ouList.size(); i++) {
										String ouDNName = (String) ouList.get(i);
										HashMap<String,String> oUErrorData = new HashMap();
										int tempcount = ADHandler.getCount(ouDNName, domainName, loginId, domQuery,oUErrorData);
										if(tempcount != -1) {
											fullCount = fullCount + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
											String oUErrorCode = oUErrorData.get("ERROR_CODE");
											if(oUErrorCode != null && (oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_CONNECTION)||oUErrorCode.equals(DashboardReportHandler.ERROR_CODE_AUTHENTICATION)))
											{
												errorCount++;
												errorData = oUErrorData;
											}
										}
									}
									for(int i=0; excludeOUList!=null && i<excludeOUList.size(); i++) {
										String ouDNName = (String) excludeOUList.get(i);
										int tempcount = ADHandler.getCount(ouDNName, domainName, loginId, domQuery);
										if(tempcount != -1) {
											excludeCount = excludeCount + tempcount;
										}
										else
										{
											reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId+""+ouDNName);//NO OUTPUTSTRING
										}
									}
									if(fullCount != -1) {
										count = count + fullCount;
										if(excludeCount != -1) {
											count = count - excludeCount;
										}
									}
								}
								if(errorCount==ouList.size())
								{
									domainFailureCount++;
									if(updateErrorData)
									{
										if(domainVsErrorData!=null)
										{
											domainVsErrorData.put(domainName, errorData);
										}
										DashboardReportUtil.fillDomainVsFailedLoginIds(domainVsFailedLoginIds, domainName, loginId, errorData);
									}
								}
							}
							else
							{
								reportLogger.log(Level.WARNING, "Since the domain("+domainName+") password age is not defined, there are no user with soon-to-expire passwords.");//NO OUTPUTSTRING
							}
						}
					}
					else
					{
						domainFailureCount++;
						if(domainVsErrorData!=null&& updateErrorData)
						{
							domainVsErrorData.put(domainName, domainVsFailedLoginIds.get(domainName).get(loginId).get(0));
						}
					}
				}
				if(domainVsErrorData!=null&& updateErrorData)
				{
					if(domainFailureCount>0)
					{
						domainVsErrorData.put("HAS_ERROR", new HashMap());
					}
					if(domainCount==domainFailureCount)
					{
						domainVsErrorData.put("HAS_ERROR_FOR_ALL", new HashMap());
					}
				}
				if(domainCount == domainFailureCount) {
					count = -1;	
				}
			}
			catch(Exception e){
				e.printStackTrace();
				count=-1;
			}
			return count;
		}
	}

	/**
	 * Runs as the admin login. When significantReports is true it runs sigReports (report 3),
	 * otherwise mgmtReports. For each report, the class named by CLASS_NAME is loaded, run over
	 * every domain of the admin login, and its generation id is handed to updateHDTsReport.
	 */
	protected static void runDailyReport(boolean significantReports)
	{
		try{
			reportLogger.log(Level.INFO, "Dashboard Report With Column Values Started.");//NO OUTPUTSTRING
			Long loginId = CommonUtil.ADMIN_LOGIN_ID;
			Integer mgmtReports[] = {};
			Integer sigReports[] = {3};
			Integer reportsToRun[] = significantReports ? sigReports : mgmtReports;
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
			Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");//NO OUTPUTSTRING
			for(int i=0; i<reportsToRun.length; i++) {
				Integer reportId = reportsToRun[i];
				Long generationId  = 0L;
				Integer count = 0;
				ReportTask listener = null;
				ArrayList containerList = new ArrayList();
				Hashtable excludedOUList = new Hashtable();
				Hashtable domainVsExcludeChildOU = new Hashtable(); 
				// The report details row names the ReportTask class to load and the report name.
				Row r = ReportHandler.getReportDetailsRow(reportId);
				String className = (String) r.get("CLASS_NAME");
				String reportName = (String) r.get("REPORT_NAME");
				// The class must implement ReportTask and have an accessible no-argument
				// constructor. A failure here is caught by the outer catch and ends the run for
				// all remaining reports.
				Class classToInvoke=Class.forName(className.trim());
				listener = (ReportTask)classToInvoke.newInstance();
				listener.setRb(rb);
				listener.init(r);
				listener.setIsDashboardRefresh(true);
				ReportFilterConfig rfConfig = new ReportFilterConfig();
				rfConfig.setRb(rb);
				Long dashboardReportMapping = null;
				ArrayList drms = DashboardReportUtil.getReportMappings(loginId, reportId, true);
				// The filter config is set up from the admin's default mapping only when exactly
				// one exists; otherwise it stays as newly constructed.
				if(drms!=null && drms.size()==1) {
					HashMap hash = (HashMap) drms.get(0);
					dashboardReportMapping = (Long) hash.get("dashboardReportMapping");//NO OUTPUTSTRING
				}			
				if(dashboardReportMapping!=null) {
					rfConfig.initForDashboard(reportId, loginId, dashboardReportMapping);
				}
				// The search bases are the DNs of every domain of the admin login. The excluded-OU
				// and exclude-child tables stay empty, so whole domains are covered.
				ArrayList domains = HDTDomainHandler.getDomainNamesList(loginId);
				if(domains!=null) {
					for(int k=0; k<domains.size(); k++) {
						containerList.add(DomainHandler.getDomainDNName((String)domains.get(k)));
					}						 
				}
				try{
					reportLogger.log(Level.INFO, "Generating Report for all domains. reportId:"+reportId);//NO OUTPUTSTRING
					listener.executeTask(containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
					generationId = listener.getGenerationId();
					reportLogger.log(Level.INFO, "Report generation completed for all domains. reportId:"+reportId);//NO OUTPUTSTRING
					boolean updateDefaultTabOnly  = true;
					// getInstance supplies the enclosing instance that the inner UpdateHDTsReport
					// class needs in this static method. The call is reached only after
					// executeTask succeeds.
					DashboardReportHandler.getInstance().updateHDTsReport(reportId,generationId,updateDefaultTabOnly,listener.getDashboardErrors());
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				// Runs whether executeTask succeeded or failed, because the try above catches
				// every Exception.
				listener.shutDownQueue();
			}
			reportLogger.log(Level.INFO, "Dashboard Report With Column Values Finished.");//NO OUTPUTSTRING

		} catch(Exception e) {
			// Errors outside the per-report try end the whole run and are only printed.
			e.printStackTrace();
		}
	}

}
