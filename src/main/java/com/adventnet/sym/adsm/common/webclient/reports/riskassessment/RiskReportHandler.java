package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskCategory;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskSubCategory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

/**
 * Runs the risk assessment reports and answers the questions their filters and views ask.
 */
public class RiskReportHandler {

	private static Logger logger = Logger.getLogger("ADMangLogger");

	private static final String SCHEDULER_KEY = "Scheduler";
	private static final String M365_TAB = "microsoft_365";

	/** Table-name prefix of the generated privileged member tables. */
	private static final String PRIVILEGE_MEMBERS_TABLE_PREFIX = RiskAssessmentConstants.HIGH_PRIVILEGE_MEMBERS_TABLE;

	/** BACKLINK_OBJECT_TYPE_ID of a privileged member (RiskAssessmentConstants.PRIVILEGE_TYPE_IDS). */
	private static final int USER_TYPE_ID = 1;
	private static final int GROUP_TYPE_ID = 2;
	private static final int COMPUTER_TYPE_ID = 3;
	private static final int OTHER_TYPE_ID = 4;

	/** Runs in progress: "<domain>_<loginId>" of a run started from the page, "Scheduler" of the daily run. */
	private static final ConcurrentHashMap<String, Thread> riskAssessmentHash = new ConcurrentHashMap<String, Thread>();

	/**
	 * Progress of each run, by the same key: the sub-category being generated
	 * ("subCategoryName"), the names of the sub-categories in progress ("processingSubCategoryList")
	 * and whether Microsoft 365 risks are generated ("isM365RiskReportGeneration").
	 */
	private static final ConcurrentHashMap<String, HashMap> riskCategoryThreadStatusHash = new ConcurrentHashMap<String, HashMap>();

	/**
	 * volatile is required for the double-checked locking in getInstance to publish a fully built
	 * instance.
	 */
	private static volatile RiskReportHandler instance = null;

	public RiskReportHandler() {
	}

	public static RiskReportHandler getInstance() {
		if (instance == null) {
			synchronized (RiskReportHandler.class) {
				if (instance == null) {
					instance = new RiskReportHandler();
				}
			}
		}
		return instance;
	}

	public static ConcurrentHashMap<String, Thread> getRiskAssessmentHash() {
		return riskAssessmentHash;
	}

	public static ConcurrentHashMap<String, HashMap> getRiskCategoryThreadStatusHash() {
		return riskCategoryThreadStatusHash;
	}

	/**
	 * Progress of the run with the key: "subCategoryGenerationStatus" (the display name of the
	 * sub-category being generated, "" when none), "processingSubCategoryList",
	 * "isM365RiskReportGeneration" (null when the key has no run) and "isDashboardRunning".
	 */
	public static HashMap getRiskReportGenerationStatus(String runningRiskThreadKey, AdventNetResourceBundle rb) {
		HashMap generationStatus = new HashMap();
		HashMap status = riskCategoryThreadStatusHash.get(runningRiskThreadKey);
		String subCategoryName = status == null ? null : (String) status.get("subCategoryName");
		generationStatus.put("subCategoryGenerationStatus", subCategoryName == null ? "" : rb.getString(subCategoryName));
		// A new JSONArray, so the caller's copy does not share the stored list.
		generationStatus.put("processingSubCategoryList", status == null ? new JSONArray() : new JSONArray(((JSONArray) status.get("processingSubCategoryList")).toList()));
		generationStatus.put("isM365RiskReportGeneration", status == null ? null : status.get("isM365RiskReportGeneration"));
		generationStatus.put("isDashboardRunning", riskAssessmentHash.containsKey(runningRiskThreadKey));
		return generationStatus;
	}

	/**
	 * Replaces the whole status entry, so the processing list always holds only the current
	 * sub-category.
	 */
	private static void setGenerationStatus(String runningRiskThreadKey, RiskSubCategory riskSubCategory, boolean isM365) {
		HashMap status = new HashMap();
		JSONArray processingSubCategoryList = new JSONArray();
		processingSubCategoryList.put(riskSubCategory.getCategoryName());
		status.put("subCategoryName", riskSubCategory.getCategoryName());
		status.put("processingSubCategoryList", processingSubCategoryList);
		status.put("isM365RiskReportGeneration", isM365);
		riskCategoryThreadStatusHash.put(runningRiskThreadKey, status);
	}

	/**
	 * Whether the login may run and view the risk assessment of the domain: the risk assessment
	 * action must be delegated to the login in the domain; on the Microsoft 365 tab the domain is
	 * the tenant, which the login must also manage.
	 */
	public static boolean isAuthorizedRiskAction(HttpServletRequest request, String domainName, String selectedTab, Long loginId) {
		try {
			if (M365_TAB.equalsIgnoreCase(selectedTab)) {
				return ClientAuthorizationUtil.isAuthorizedForIamAppAction(request, new ArrayList<String>(Arrays.asList(domainName)), DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)
						&& O365MgmtHandler.checkM365TenantAuthorized(domainName, loginId);
			}
			ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
			return authObject != null && ClientAuthorizationUtil.isAuthorized(authObject.getDomainActionMap(), domainName, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checking the risk assessment authorization", e);
			return false;
		}
	}

	/**
	 * Runs, in a thread of its own, every risk of the categories for the domain of the request
	 * ("domainName"; the tenant on the Microsoft 365 tab) as the login of the session, stores the
	 * results of that login and its risk score history. A run already going for the domain and
	 * login is not started again.
	 */
	public void startRiskAssessment(final ArrayList<RiskCategory> categoryDetails, HttpServletRequest request) {
		HttpSession session = request.getSession();
		final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		final ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		final String domainName = request.getParameter("domainName");
		final boolean isM365 = M365_TAB.equalsIgnoreCase(request.getParameter("selectedTab"));
		final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		// One run per domain and login: a different login can run the same domain at the same
		// time.
		final String runningRiskThreadKey = domainName + "_" + loginId;
		// The thread is only created here. It starts only if putIfAbsent below stores it, so a
		// thread that loses the race never runs, and its finally block can never remove the entry
		// of the run that is already going.
		Thread riskThread = new Thread("RiskAssessment_" + runningRiskThreadKey) {
			public void run() {
				try {
					for (RiskCategory riskCategory : categoryDetails) {
						for (RiskSubCategory riskSubCategory : riskCategory.getRiskSubCategories()) {
							setGenerationStatus(runningRiskThreadKey, riskSubCategory, isM365);
							ArrayList<RiskReport> riskReports = new ArrayList<RiskReport>();
							for (RiskReport risk : getRiskReportList(riskSubCategory)) {
								riskReports.add(RiskReportUtil.getRiskReport(risk.getRiskId(), domainName, loginId));
							}
							if (isM365) {
								executeO365RiskReports(domainName, riskReports, loginId, authObject, rb);
								// Microsoft 365 risks skip runRisk, and executeO365RiskReports
								// stores their results itself.
								continue;
							}
							// A new set for each sub-category, so each data source is prepared at
							// most once per sub-category.
							HashSet<String> preparedData = new HashSet<String>();
							for (RiskReport riskReport : riskReports) {
								runRisk(riskReport, domainName, loginId, authObject, rb, preparedData);
								// Results are stored only for the login that started the run.
								RiskReportUtil.updateRiskResults(riskReport, new HashSet<Long>(Arrays.asList(loginId)));
							}
						}
					}
					// Reached only when every category finished without an exception.
					RiskReportUtil.setRiskScoreHistoryForLoginId(loginId, domainName, isM365 ? FcLayoutConstants.OFFICE_365_APPID : FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception in the risk assessment of " + runningRiskThreadKey, e);
				} finally {
					// Both entries are cleared even on failure, so the same domain and login can
					// start again.
					riskCategoryThreadStatusHash.remove(runningRiskThreadKey);
					riskAssessmentHash.remove(runningRiskThreadKey);
				}
			}
		};
		if (riskAssessmentHash.putIfAbsent(runningRiskThreadKey, riskThread) != null) {
			logger.log(Level.INFO, "Risk assessment already running for " + runningRiskThreadKey);
			return;
		}
		riskThread.start();
	}

	/**
	 * The daily run: every Active Directory sub-category that is due is generated for every
	 * configured domain, once for each set of logins (the admin and the technicians the risk
	 * assessment is delegated to in that domain) sharing the same risk inputs, and stored for
	 * those logins; then the Microsoft 365 categories for every tenant. Ends with the risk score
	 * history of the admin and of the technicians.
	 */
	public void runDailySchedule() {
		// Uses the calling thread as the run's marker and runs synchronously. A second call made
		// while the first is running returns at once.
		if (riskAssessmentHash.putIfAbsent(SCHEDULER_KEY, Thread.currentThread()) != null) {
			logger.log(Level.INFO, "Scheduled risk assessment already running");
			return;
		}
		try {
			Long adminLoginId = CommonUtil.ADMIN_LOGIN_ID;
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(adminLoginId);
			HashMap<String, ArrayList> domainVsEnabledHDTs = RiskReportUtil.getRiskEnabledHdts(true);
			ArrayList<String> domainNames = DomainUtil.getConfiguredDomainNamesList();
			HashMap<String, ArrayList> domainVsLoginIds = new HashMap<String, ArrayList>();
			for (String domainName : domainNames) {
				HashSet<Long> loginIds = new HashSet<Long>();
				loginIds.add(adminLoginId);
				addAll(loginIds, domainVsEnabledHDTs.get(domainName));
				// Technicians delegated for "All Domains" are added to every domain's login set.
				// The HashSet removes duplicates.
				addAll(loginIds, domainVsEnabledHDTs.get("All Domains"));
				domainVsLoginIds.put(domainName, new ArrayList<Long>(loginIds));
			}
			for (RiskCategory riskCategory : RiskReportUtil.getRiskCategoryList(FcLayoutConstants.ACTIVE_DIRECTORY_APPID)) {
				for (RiskSubCategory riskSubCategory : riskCategory.getRiskSubCategories()) {
					if (!riskSubCategory.isAvailableForSchedule(riskSubCategory)) {
						continue;
					}
					setGenerationStatus(SCHEDULER_KEY, riskSubCategory, false);
					// Called only to initialise the sub-category's report list, which the next
					// line reads directly.
					getRiskReportList(riskSubCategory);
					List<Long> riskIds = riskSubCategory.getRiskReportList().stream().map(RiskReport::getRiskId).collect(Collectors.toList());
					HashMap<String, HashMap<Long, HashMap<RiskReport, HashSet<Long>>>> domainVsRiskInputs = RiskReportUtil.getDomainvsSameRiskInputs(riskIds, domainNames, domainVsLoginIds, riskSubCategory);
					for (String domainName : domainNames) {
						HashMap<Long, HashMap<RiskReport, HashSet<Long>>> riskIdVsInputs = domainVsRiskInputs.get(domainName);
						if (riskIdVsInputs == null) {
							continue;
						}
						HashSet<String> preparedData = new HashSet<String>();
						for (Long riskId : riskIds) {
							HashMap<RiskReport, HashSet<Long>> inputsVsLoginIds = riskIdVsInputs.get(riskId);
							if (inputsVsLoginIds == null) {
								continue;
							}
							for (Map.Entry<RiskReport, HashSet<Long>> entry : inputsVsLoginIds.entrySet()) {
								HashSet<Long> loginIds = entry.getValue();
								// Narrows the login set in place to the logins of this domain. A
								// set left empty means no login of this domain shares these
								// inputs, so nothing is run.
								loginIds.retainAll(domainVsLoginIds.get(domainName));
								if (loginIds.isEmpty()) {
									continue;
								}
								// Runs as the admin when the admin shares these inputs, otherwise
								// as any one login of the set. The results are then stored for
								// every login in the set.
								Long runLoginId = loginIds.contains(adminLoginId) ? adminLoginId : loginIds.iterator().next();
								RiskReport riskReport = entry.getKey();
								runRisk(riskReport, domainName, runLoginId, null, rb, preparedData);
								RiskReportUtil.updateRiskResults(riskReport, loginIds);
							}
						}
					}
					// runRisk catches its own failures, so the generated time is updated even when
					// some risks of the sub-category failed.
					RiskReportUtil.updateLastGeneratedTime(riskSubCategory.getSubcategoryId(), System.currentTimeMillis());
				}
			}
			ArrayList<String> tenants = O365MgmtHandler.getO365WaadTenantIdList(new ADMPAuthObject(adminLoginId));
			for (RiskCategory riskCategory : RiskReportUtil.getRiskCategoryList(FcLayoutConstants.OFFICE_365_APPID)) {
				for (RiskSubCategory riskSubCategory : riskCategory.getRiskSubCategories()) {
					if (!riskSubCategory.isAvailableForSchedule(riskSubCategory)) {
						continue;
					}
					setGenerationStatus(SCHEDULER_KEY, riskSubCategory, true);
					for (String tenant : tenants) {
						ArrayList<RiskReport> riskReports = new ArrayList<RiskReport>();
						for (RiskReport risk : getRiskReportList(riskSubCategory)) {
							riskReports.add(RiskReportUtil.getRiskReport(risk.getRiskId(), tenant, adminLoginId));
						}
						executeO365RiskReports(tenant, riskReports, adminLoginId, null, rb);
					}
					RiskReportUtil.updateLastGeneratedTime(riskSubCategory.getSubcategoryId(), System.currentTimeMillis());
				}
			}
			for (String domainName : domainNames) {
				RiskReportUtil.setRiskScoreHistoryForLoginId(adminLoginId, domainName, FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
			}
			RiskReportUtil.setRiskScoreForHDTsInDelegatedDomains(domainVsEnabledHDTs);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in the scheduled risk assessment", e);
		} finally {
			riskCategoryThreadStatusHash.remove(SCHEDULER_KEY);
			riskAssessmentHash.remove(SCHEDULER_KEY);
		}
	}

	private static void addAll(HashSet<Long> loginIds, ArrayList hdts) {
		if (hdts != null) {
			for (Object hdt : hdts) {
				// Each element must be a Long; any other type throws ClassCastException.
				loginIds.add((Long) hdt);
			}
		}
	}

	private static List<RiskReport> getRiskReportList(RiskSubCategory riskSubCategory) {
		if (riskSubCategory.getRiskReportList() == null) {
			riskSubCategory.initReportList();
		}
		return riskSubCategory.getRiskReportList();
	}

	/**
	 * Generates one Active Directory risk of the domain as the login: first the source data the
	 * risk needs (privileged members, group member counts, a GPO or computer sync, sync based
	 * data), each once per run as listed in preparedData, then the report and its counts. A risk
	 * that fails is marked failed to run for the domain.
	 */
	private void runRisk(RiskReport riskReport, String domainName, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb, HashSet<String> preparedData) {
		Long riskId = riskReport.getRiskId();
		Long subCategoryId = riskReport.getRiskSubCategoryId();
		try {
			// The privileged member table is rebuilt for every risk matching this branch, because
			// it is not guarded by preparedData. The branches below run only the first time their
			// preparedData key is added.
			if (subCategoryId.equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)
					|| subCategoryId.equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)
					|| subCategoryId.equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)
					|| riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)
					|| riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID)) {
				generatePrivilegedMembers(null, domainName, riskReport);
			} else if ((riskId.equals(RiskAssessmentConstants.EMPTY_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.GROUPS_WITH_SINGLE_MEMBER_RISK_ID)) && preparedData.add("GROUP_MEMBERS")) {
				generateGroupCategoryMembersCountReports(new ArrayList<String>(Arrays.asList(domainName)));
			} else if (subCategoryId.equals(RiskAssessmentConstants.GPO_RISK_SUB_CATAGORY_ID) && preparedData.add("GPO_SYNC")) {
				triggerSync(domainName, RiskAssessmentConstants.GPO_RISK_CATAGORY_ID);
			} else if (riskId.equals(RiskAssessmentConstants.INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID) && preparedData.add("COMPUTER_SYNC")) {
				triggerSync(domainName, RiskAssessmentConstants.COMPUTER_RISK_CATAGORY_ID);
			}
			// The sync based data is always refreshed as the admin login, whatever login the risk
			// runs as.
			if ((riskId.equals(RiskAssessmentConstants.PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID) || riskId.equals(RiskAssessmentConstants.NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID)) && preparedData.add("SYNC_BASED_DATA")) {
				DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"SyncBasedData"});
			}
			if (subCategoryId.equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)) {
				generateSecurityRiskIndicatorsReports(null, domainName, loginId, authObject, rb, riskReport);
			} else {
				generateCustomReport(riskReport.getReportId(), loginId, riskReport);
				// The generation id is read after the run, so the count covers the rows this run
				// produced.
				riskReport.processReportResult(riskReport, riskReport.getListener().getGenerationId(), getRiskObjectsCount(loginId, riskReport), loginId, authObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Risk " + riskId + " failed to run for " + domainName, e);
			riskReport.setFailtoRunStatus(domainName, true);
		}
	}

	/**
	 * Runs the report of the risk for the risk's domain as the login, through the risk's
	 * listener; an error the listener reports becomes the risk's error message.
	 */
	public void generateCustomReport(Integer reportId, Long loginId, RiskReport riskReport) throws Exception {
		RiskReportInterface listener = riskReport.getListener();
		listener.start(reportId, loginId, riskReport.getSelectedDomain(), riskReport);
		String errorMessage = listener.getErrorMessage();
		// An empty message is ignored, and any message already set on the risk stays.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			riskReport.setErrorMessage(errorMessage);
		}
	}

	/**
	 * Runs a security indicator risk (a permissions report over the domain's permissions index)
	 * and sets its counts. privilegedTrusteesDetails, when given, replaces the domain's cached
	 * privileged objects (SID_LIST / GUID_LIST) for the run.
	 */
	public static void generateSecurityRiskIndicatorsReports(HashMap<String, ArrayList> privilegedTrusteesDetails, String domainName, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb, RiskReport riskReport) throws Exception {
		if (privilegedTrusteesDetails != null) {
			// Put into the cache before the report runs so the report reads these objects.
			// generatePrivilegedMembers removes this entry.
			RiskReportUtil.domainVsPrivilegedObjectDetailsCache.put(domainName, privilegedTrusteesDetails);
		}
		getInstance().generateCustomReport(riskReport.getReportId(), loginId, riskReport);
		riskReport.processReportResult(riskReport, riskReport.getListener().getGenerationId(), getRiskObjectsCount(loginId, riskReport), loginId, authObject);
	}

	/**
	 * Number of risky objects the last run of the risk found: the rows of its generation in the
	 * result table of the generation (or of the listener). Security indicator and RDH_ tables hold
	 * one generation and are counted whole.
	 */
	public static Integer getRiskObjectsCount(Long loginId, RiskReport riskReport) {
		try {
			Long generationId = riskReport.getListener().getGenerationId();
			Integer reportId = riskReport.getReportId();
			String resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if (resultTableName == null) {
				resultTableName = riskReport.getListener().getResultTableName();
			}
			if (resultTableName == null || !DynamicTableUtil.isTableExists(resultTableName)) {
				return 0;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
			// Counts one generation, except for security indicator reports and RDH_ tables, which
			// are counted whole. Report 54 counts by generation even on an RDH_ table, while any
			// other report on an RDH_ table counts all its rows.
			if (!Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId) && (!resultTableName.startsWith("RDH_") || reportId.equals(54))) {
				query.addSelectColumn(Column.getColumn(resultTableName, "REPORT_GENERATION_ID").count());
				query.setCriteria(new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
			} else {
				query.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID").count());
			}
			Integer count = DBUtil.getCount(query);
			return count == null ? 0 : count;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in counting the risky objects of risk " + riskReport.getRiskId(), e);
			// A counting failure counts as zero and does not mark the risk as failed.
			return 0;
		}
	}

	/**
	 * Runs Microsoft 365 risks of the tenant: each risk's risky and total objects are counted in
	 * the tenant's collected data and stored.
	 */
	public void executeO365RiskReports(String domainName, ArrayList<RiskReport> riskReports, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
		Long waadDomainId = O365MgmtHandler.getWaadDomainId(domainName);
		for (RiskReport riskReport : riskReports) {
			try {
				riskReport.setWAADomainId(waadDomainId);
				Integer riskyCount = O365RiskReportUtil.getO365ObjectsCount(riskReport.getReportId(), waadDomainId, Boolean.TRUE, null);
				riskReport.processO365ReportResult(riskReport, riskyCount, loginId, authObject);
			} catch (Exception e) {
				logger.log(Level.INFO, "Microsoft 365 risk " + riskReport.getRiskId() + " failed to run for " + domainName, e);
				// A failed risk keeps its error message, and its results are still stored below.
				riskReport.setErrorMessage(rb.getString("admp.risk.reports.fail_to_run"));
			}
			RiskReportUtil.updateO365RiskResults(riskReport, loginId);
		}
	}

	/** Syncs the group memberships of the domains, so the group member counts are current. */
	public static void generateGroupCategoryMembersCountReports(ArrayList<String> domainNames) {
		for (String domainName : domainNames) {
			ADSyncUtil.runSyncAndWaitForCompletion(domainName, "GROUP_REPORTS", new ArrayList<String>(Arrays.asList("member")), true);
		}
	}

	/** Syncs the domain's objects of the risk category (GPOs or computers) and waits for it. */
	public static void triggerSync(String domainName, Long riskCategoryId) {
		// Any category other than GPO syncs computers.
		String reportType = riskCategoryId.equals(RiskAssessmentConstants.GPO_RISK_CATAGORY_ID) ? "GroupPolicyContainer" : "COMPUTER_REPORTS";
		ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, new ArrayList<String>(), true);
	}

	/**
	 * Builds the privileged member table of the risk for the domain: the members, direct and
	 * nested, of the domain's built-in privileged groups (well-known builtin SIDs and the domain
	 * SID with the privileged RIDs), one row per membership link (FRONTLINK_OBJECT_ID the group,
	 * BACKLINK_OBJECT_ID the member, BACKLINK_OBJECT_TYPE_ID user 1, group 2, computer 3, other 4).
	 * The table (tempTableName, or a new one when null) is recorded as the risk's
	 * PRIVILEGE_MEMBER_TEMP_TABLE_NAME input for the domain, replacing the former one, and the
	 * domain's cached privileged objects are dropped.
	 */
	public static void generatePrivilegedMembers(String tempTableName, String domainName, RiskReport riskReport) throws Exception {
		Long riskId = riskReport.getRiskId();
		// The old table name is read before a new one is chosen, so it can be dropped afterwards.
		String oldTableName = RiskReportUtil.getRiskTempTableName(riskId, domainName, RiskAssessmentConstants.PRIVILEGE_MEMBER_TEMP_TABLE_NAME);
		String tableName = tempTableName != null ? tempTableName : RiskReportUtil.getTempTableNme(PRIVILEGE_MEMBERS_TABLE_PREFIX);
		if (!DynamicTableUtil.isTableExists(tableName)) {
			createPrivilegedMembersTable(tableName);
		}

		Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), RiskAssessmentConstants.WELL_KNOWN_BUILT_IN_PRIVILEGE_GROUPS_SIDS, QueryConstants.IN);
		for (String rid : RiskAssessmentConstants.BUILT_IN_PRIVILEGE_GROUPS_SIDS_EXTENSIONS) {
			// LIKE "*-<rid>" matches SIDs ending in that RID, such as "...-512" for rid 512.
			groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), "*-" + rid, QueryConstants.LIKE));
		}
		// The domain condition is ANDed around the whole OR so that it applies to every SID
		// alternative.
		groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL).and(groupCriteria);
		HashSet<Long> groupIds = getUniqueIds("ADSMGroupGeneralDetails", groupCriteria);

		DataObject dataObject = new WritableDataObject();
		// Seeded with the root groups so that cyclic or repeated nesting ends: each group is
		// expanded at most once, even when it is reached through several parents.
		HashSet<Long> visitedGroups = new HashSet<Long>(groupIds);
		HashSet<Long> frontier = new HashSet<Long>(groupIds);
		// Row ids are numbered from 1 in the order the links are found.
		long uniqueId = 1;
		while (!frontier.isEmpty()) {
			SelectQuery linkQuery = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
			linkQuery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "*"));
			linkQuery.setCriteria(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), frontier.toArray(new Long[0]), QueryConstants.IN));
			DataObject links = CommonUtil.getPersistence().get(linkQuery);
			ArrayList<Long[]> edges = new ArrayList<Long[]>();
			HashSet<Long> memberIds = new HashSet<Long>();
			Iterator it = links.getRows("ADSMLinkedAttrMemberDetails");
			while (it.hasNext()) {
				Row link = (Row) it.next();
				Long memberId = (Long) link.get("BACKLINK_OBJECT_ID");
				edges.add(new Long[]{(Long) link.get("FRONTLINK_OBJECT_ID"), memberId});
				memberIds.add(memberId);
			}
			// An empty IN list is never queried, so the type sets stay empty.
			HashSet<Long> memberGroups = memberIds.isEmpty() ? new HashSet<Long>() : getUniqueIds("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"), memberIds.toArray(new Long[0]), QueryConstants.IN));
			HashSet<Long> memberUsers = memberIds.isEmpty() ? new HashSet<Long>() : getUniqueIds("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"), memberIds.toArray(new Long[0]), QueryConstants.IN));
			HashSet<Long> memberComputers = memberIds.isEmpty() ? new HashSet<Long>() : getUniqueIds("ADSMComputerGeneralDetails", new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"), memberIds.toArray(new Long[0]), QueryConstants.IN));
			frontier = new HashSet<Long>();
			for (Long[] edge : edges) {
				Row row = new Row(tableName);
				row.set("UNIQUE_ID", uniqueId++);
				row.set("FRONTLINK_OBJECT_ID", edge[0]);
				row.set("BACKLINK_OBJECT_ID", edge[1]);
				// A member found in several tables is typed in the order group, user, computer.
				row.set("BACKLINK_OBJECT_TYPE_ID", memberGroups.contains(edge[1]) ? GROUP_TYPE_ID : memberUsers.contains(edge[1]) ? USER_TYPE_ID : memberComputers.contains(edge[1]) ? COMPUTER_TYPE_ID : OTHER_TYPE_ID);
				dataObject.addRow(row);
				// A link to a group that was already visited still gets its own row, but it does
				// not put the group back into the frontier.
				if (memberGroups.contains(edge[1]) && visitedGroups.add(edge[1])) {
					frontier.add(edge[1]);
				}
			}
		}
		// Nothing is written until the whole membership closure has been built.
		CommonUtil.getPersistence().add(dataObject);

		if (!tableName.equals(oldTableName)) {
			setRiskTempTableName(riskId, domainName, RiskAssessmentConstants.PRIVILEGE_MEMBER_TEMP_TABLE_NAME, tableName);
			// The old table is dropped only after the input points at the new one, so the recorded
			// input never names a dropped table. When tempTableName equals the old name, the table
			// is kept.
			if (oldTableName != null && DynamicTableUtil.isTableExists(oldTableName)) {
				DynamicTableUtil.dropDynamicTable(oldTableName);
			}
		}
		// Dropped so the domain's cached privileged objects from the former table are not reused.
		RiskReportUtil.domainVsPrivilegedObjectDetailsCache.remove(domainName);
	}

	private static HashSet<Long> getUniqueIds(String tableName, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		HashSet<Long> uniqueIds = new HashSet<Long>();
		Iterator it = dataObject.getRows(tableName);
		while (it.hasNext()) {
			uniqueIds.add((Long) ((Row) it.next()).get("UNIQUE_ID"));
		}
		return uniqueIds;
	}

	private static void createPrivilegedMembersTable(String tableName) throws Exception {
		TableDefinition tableDef = new TableDefinition();
		tableDef.setTableName(tableName);
		for (String columnName : RiskAssessmentConstants.PRIVILEGE_TEMP_COLUMN_ORDER.split(",")) {
			ColumnDefinition coldef = new ColumnDefinition();
			coldef.setColumnName(columnName);
			// BACKLINK_OBJECT_TYPE_ID is the only INTEGER column and the only nullable one; every
			// other column is a required BIGINT.
			coldef.setDataType(columnName.equals("BACKLINK_OBJECT_TYPE_ID") ? "INTEGER" : "BIGINT");
			coldef.setNullable(columnName.equals("BACKLINK_OBJECT_TYPE_ID"));
			tableDef.addColumnDefinition(coldef);
		}
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(tableName + "_PK");
		pkDef.addColumnName("UNIQUE_ID");
		pkDef.setTableName(tableName);
		tableDef.setPrimaryKey(pkDef);
		DynamicTableUtil.createDynamicTable(tableDef);
	}

	/** Records the table as the risk's input of the property for the domain (admin mapping), replacing the former value. */
	private static void setRiskTempTableName(Long riskId, String domainName, String inputProperty, String tableName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRiskReportInputMapping"));
		query.addJoin(new Join("ADSMRiskReportInputMapping", "ADSMRiskReportInputs", new String[]{"RISK_REPORT_INPUT_ID"}, new String[]{"REPORT_INPUT_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ADSMRiskReportInputMapping", "*"));
		query.addSelectColumn(Column.getColumn("ADSMRiskReportInputs", "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMRiskReportInputMapping", "RISK_ID"), riskId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADSMRiskReportInputMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("ADSMRiskReportInputs", "INPUT_PROPERTIES"), inputProperty, QueryConstants.EQUAL));
		query.setCriteria(crit);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		// An existing input is updated on its first row, whatever login its mapping belongs to.
		if (!dataObject.isEmpty()) {
			Row inputRow = dataObject.getFirstRow("ADSMRiskReportInputs");
			inputRow.set("INPUT_VALUE", tableName);
			dataObject.updateRow(inputRow);
			CommonUtil.getPersistence().update(dataObject);
			return;
		}
		dataObject = CommonUtil.getPersistence().constructDataObject();
		Row mappingRow = new Row("ADSMRiskReportInputMapping");
		mappingRow.set("RISK_ID", riskId);
		mappingRow.set("DOMAIN_NAME", domainName);
		mappingRow.set("IS_DEFAULT", false);
		mappingRow.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		dataObject.addRow(mappingRow);
		Row inputRow = new Row("ADSMRiskReportInputs");
		inputRow.set("INPUT_PROPERTIES", inputProperty);
		inputRow.set("INPUT_VALUE", tableName);
		// Links the input row to its mapping row through RISK_REPORT_INPUT_ID.
		inputRow.set("REPORT_INPUT_ID", mappingRow.get("RISK_REPORT_INPUT_ID"));
		dataObject.addRow(inputRow);
		CommonUtil.getPersistence().add(dataObject);
	}

	/**
	 * GUIDs of the shadow admins in the domain's permissions index: trustees holding rights on the
	 * privileged objects, found round by round. Computed from the index on every call, whether or
	 * not a report generation run asks.
	 */
	public static ArrayList getShadowAdminObjsGUIDList(Long riskId, String domainName, String indexName, HashMap<String, ArrayList> privilegedTrusteesDetails, boolean isReportGeneration) {
		return RiskReportUtil.getShadowAdmin(indexName, privilegedTrusteesDetails);
	}

	/**
	 * DNs of the domain's objects whose permissions are inherited, from the domain's permissions
	 * index; computed on every call.
	 */
	public static ArrayList getInheritanceEnabledObjsDN(Long riskId, String domainName, String indexName, boolean isReportGeneration) {
		return SecurityRiskIndicatorListener.getInheritanceEnabledObjsDN(indexName);
	}

	/**
	 * Whether the technician of the request may view the risk report of this generation: the
	 * action must be delegated to him in every domain the generation covers. A generation with no
	 * recorded domain is not shown.
	 */
	public static boolean checkRiskGenerationIdAuthorization(Long generationId, HttpServletRequest request, Long actionId) {
		ArrayList domainNames = RiskReportUtil.getRiskDomainNamesByGenerationId(generationId);
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		// A generation with no recorded domain, or a request with no auth object, is denied.
		if (domainNames.isEmpty() || authObject == null) {
			return false;
		}
		// The action must be authorised in every domain; one domain without it denies the whole
		// generation.
		for (Object domainName : domainNames) {
			if (!ClientAuthorizationUtil.isAuthorized(authObject.getDomainActionMap(), (String) domainName, actionId)) {
				return false;
			}
		}
		return true;
	}
}
