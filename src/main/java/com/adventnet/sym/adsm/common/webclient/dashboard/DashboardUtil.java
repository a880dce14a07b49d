/*
 * Builds, repairs and extends per-login dashboard layouts that are stored as persistence rows. A
 * layout has right-hand containers, tabs and chart containers, and each chart holds series whose
 * points carry a report id, an action id and an optional domain. resetDashboardLayout reads the
 * login's ADMPDashboard STATUS and dispatches to one of two kinds of repair. resetLayout copies
 * template layout 0, filtered by the login's permissions, while checkPermission, checkDomain and
 * checkWorkflow prune or add rows in the existing layout and clear STATUS when done. New rows are
 * gathered in one DataObject and stored with a single add, with child rows pointing at ids read
 * from parent rows that are not yet stored. After each change, report mappings or container ids go
 * to DashboardRefreshHandler to refresh counts, and the add-to-dashboard entry points append a
 * series and point with domain, OU and input rows for a report.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.reports.DashboardUtilTask;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutConstants;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUtil implements LayoutConstants, DashboardUtilTask
{
	/**
	 * Column names shared by the chart tables and the report-input tables; they serve both in
	 * Criteria and as keys for Row.get and Row.set, so renaming one changes every query and row
	 * built from it.
	 */
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String REPORT_ID = "REPORT_ID";
	public static final String CHART_ID = "CHART_ID";
	public static final String SERIES_ID = "SERIES_ID";
	public static final String POINT_ID = "POINT_ID";
	public static final String INPUT_ID = "INPUT_ID";
	public static final String HEIGHT = "HEIGHT";
	public static final String WIDTH = "WIDTH";

	/**
	 * Table names for the per-login status row and the chart tree: each chart component belongs to
	 * a container, each series to a chart through CHART_ID, and each point to a series through
	 * SERIES_ID, which is the chain every join in this class follows.
	 */
	public static final String ADMPDASHBOARD = "ADMPDashboard";
	public static final String ADMPCHARTCOMPONENT = "ADMPChartComponent";
	public static final String ADMPCHARTSERIES = "ADMPChartSeries";
	public static final String ADMPCHARTPOINTS = "ADMPChartPoints";
	/**
	 * Column in the report input and domain mapping tables that holds a point's POINT_ID, and also
	 * the Hashtable key under which the add-to-dashboard methods pass that id to
	 * addDashboardReportDetails.
	 */
	public static final String DASHBOARD_REPORT_MAPPING = "DASHBOARD_REPORT_MAPPING";
	public static final String DASHBOARD_REPORT_INPUT_VALS = "DashboardReportInputVals";
	public static final String DASHBOARD_REPORT_INPUT_MULTI_VALS = "DashboardReportInputMultiVals";

	/**
	 * Action ids tested against ADMPAuthObject action lists: the first gates resetDashboardLayout,
	 * the second gates isReportSupported and, per domain, which points checkDomain creates.
	 */
	public static final Long DASHBOARD_ACTION_ID = 1L;
	public static final Long CUSTOMIZATION_ACTION_ID = 70L;

	/**
	 * Template layout whose tabs, right-hand containers and charts resetLayout copies and
	 * checkDomain, checkWorkflow and addDefaultWidgets read from.
	 */
	public static final Long DEFAULT_LAYOUT_ID = 0L;

	static Logger logger = Logger.getLogger("ADSLayoutLogger");

	/**
	 * Report ids that may be added to the dashboard besides custom reports; the values are
	 * Integer, so a lookup must pass an Integer rather than a Long for contains to match.
	 */
	private static final ArrayList<Integer> SUPPORTED_REPORTS = new ArrayList<>(Arrays.asList(15,422,27,28,4,34,30,29,2,17,210,204,216,217,203,208,209,202,601,701,705,706,702,703,12,13,31,32,6,7,37,25,26,111,113,901,902,904,905,211,207,503,506,428,423,405,106,101,102,205,414,415,410,411,504,505,426,427,404,413,430,425,429,403,424,420,421,214,41,103,16,9,19,24,107,39,109,213,201,42,1,212,21,112,903,20,5,14,218,3,206));

	/**
	 * Report ids for which getNewReportMappings adds an isMgmtReport flag; that method is the only
	 * reader.
	 */
	private static final ArrayList<Integer> MGMT_REPORTS = new ArrayList<>(Arrays.asList(1,3,14,5,201,104));

	/**
	 * Custom reports, as decided by CustomReportUtil, are always supported; other ids must be
	 * listed in SUPPORTED_REPORTS, so 15 gives true. A null id gives false without any lookup.
	 */
	public static boolean isReportSupported(Integer reportId)
	{
		if(reportId != null)
		{
			if(CustomReportUtil.isCustomReport(reportId))
			{
				return true;
			}
			return (SUPPORTED_REPORTS.contains(reportId));
		}
		return false;
	}

	/**
	 * Session variant: reads the auth object stored under ADMP_AUTH_OBJECT and answers false
	 * unless its action list holds CUSTOMIZATION_ACTION_ID, then defers to the id check. The
	 * session must already hold that attribute, because its action list is read without a null
	 * test.
	 */
	public static boolean isReportSupported(Integer reportId, HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		if(authObject.getActionList().contains(CUSTOMIZATION_ACTION_ID))
		{
			return isReportSupported(reportId);
		}
		return false;
	}

	/**
	 * Returns the login's ADMPDashboard row, building a layout through resetDashboardLayout and
	 * reading again when none exists. The result can still be null when the reset returns early or
	 * fails, which is why the add-to-dashboard methods test it.
	 */
	public static Row getStatusRow(Long loginId)
	{
		Row statusRow = DashboardReportUtil.getStatusRow(loginId);

		if(statusRow == null)
		{
			resetDashboardLayout(loginId);
			statusRow = DashboardReportUtil.getStatusRow(loginId);
		}

		return statusRow;
	}

	/**
	 * Repairs a login's dashboard according to the STATUS column of its ADMPDashboard row, using a
	 * freshly built ADMPAuthObject for the login. Exceptions are printed and swallowed, so callers
	 * get no failure signal and must re-read the status row to see the outcome.
	 */
	public static void resetDashboardLayout(Long loginId) 
	{
		try
		{
			logger.log(Level.INFO,"Going to reset the Dashboard Layout for loginId: "+loginId);

			ADMPAuthObject authObject = new ADMPAuthObject(loginId, true);
			HashSet<Long> actionList = authObject.getActionList();

			// The method goes on only when the action list holds DASHBOARD_ACTION_ID and
			// HelpdeskUtil.isImpersonated returns true for the login; failing either leaves the
			// layout untouched.
			if(!actionList.contains(DASHBOARD_ACTION_ID) || !HelpdeskUtil.isImpersonated(loginId))
			{
				return;
			}

			String status = "";
			Long layoutId = null;
			Long defaultTabId = null;

			Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId , 0);
			DataObject dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);

			// No dashboard row means no layout yet: status becomes reset with layoutId still null,
			// so resetLayout builds a fresh layout and has nothing old to delete.
			if(dO.isEmpty())
			{
				status = "reset";
			}
			else
			{
				// setDashboardCheck runs before STATUS is read, and the row is fetched again
				// afterwards so the status, layout id and default tab used below are the values
				// after that call.
				DashboardReportUtil.setDashboardCheck(loginId,authObject);
				dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);
				Row row = (Row)dO.getFirstRow(ADMPDASHBOARD);

				// A null STATUS becomes the empty string, which matches no branch below, so the
				// layout is left as it is.
				status = (row.get("STATUS") != null) ? (String)row.get("STATUS") : "";
				layoutId = (Long)row.get("LAYOUT_ID");
				defaultTabId = (Long)row.get("DEFAULT_TAB_ID");
			}

			logger.log(Level.INFO,"Dashboard layout status : "+status);

			// Status values are compared case-insensitively; reset rebuilds everything, while the
			// three check values each start a narrower repair, and checkPermission itself goes on
			// to the domain, default-widget and workflow checks.
			if(status.equalsIgnoreCase("reset"))
			{
				resetLayout(loginId,layoutId,authObject);
			}
			else if(status.equalsIgnoreCase("checkPermission"))
			{
				checkPermission(loginId,layoutId,defaultTabId,authObject);
			}
			else if(status.equalsIgnoreCase("checkDomain"))
			{
				checkDomain(loginId,layoutId,defaultTabId,authObject);
			}
			else if(status.equalsIgnoreCase("checkWorkflow"))
			{
				checkWorkflow(loginId,layoutId,defaultTabId,authObject);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * TAB_NAME is used as a key into the given resource bundle, so the stored name is a message
	 * key rather than display text. An empty string comes back when the tab is missing or any
	 * lookup fails.
	 */
	public static String getTabName(Long tabId, ADSResourceBundle rb)
	{
		try
		{
			SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_NAME"));
			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_ID"));
			tabQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabs","TAB_ID"),tabId,0));
			DataObject tabDO = CommonUtil.getPersistence().get(tabQuery);
			Row row = tabDO.getFirstRow("ADSLayoutTabs");
			if(row == null)
			{
				return "";
			}
			return rb.getString((String)row.get("TAB_NAME"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds a whole new layout by copying template layout DEFAULT_LAYOUT_ID, keeping only what
	 * the auth object allows, then swaps it in for layoutId. All rows go into newLayout, and
	 * children take their foreign keys from parent rows that are not yet stored, so one add writes
	 * the tree. The order at the end matters: store the new layout, delete the old layout and its
	 * ADMPDashboard row, add a new ADMPDashboard row, then refresh counts.
	 */
	public static void resetLayout(Long loginId, Long layoutId, ADMPAuthObject authObject)
	{
		try
		{
			HashSet<Long> actions = authObject.getActionList();
			ArrayList<String> domainNames = authObject.getDomainNameList();
			DataObject newLayout = CommonUtil.getPersistence().constructDataObject();

			Long defaultLayoutId = DEFAULT_LAYOUT_ID;

			Row adslayout = new Row("ADSLayout");
			// The layout name embeds the login id, so login 5 gives Ember_Dashboard_5.
			adslayout.set("LAYOUT_NAME", "Ember_Dashboard_" + loginId);
			adslayout.set("USER_ID", com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserId(loginId));

			newLayout.addRow(adslayout);

			// Right-hand containers of the template in their PRIORITY_ID order; copies get fresh
			// consecutive priorities from tempPriority, so skipped containers leave no gaps. If
			// the second of three is skipped, the other two get 1 and 2.
			SelectQuery rhsContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));

			Column contNameCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME");
			Column contIdCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_ID");
			Column contIconCol = Column.getColumn("ADSLayoutContainers", "ICON_STYLE");


			rhsContQuery.addSelectColumn(contNameCol);
			rhsContQuery.addSelectColumn(contIdCol);
			rhsContQuery.addSelectColumn(contIconCol);
			rhsContQuery.addJoin(new Join("ADSLayoutContainers", "ADSLayoutRHS", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));

			rhsContQuery.addSortColumn(new SortColumn("ADSLayoutRHS", "PRIORITY_ID", true));
			Criteria rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), defaultLayoutId, 0);
			
			rhsContQuery.setCriteria(rhsCri);
			DataObject rhsContDO = CommonUtil.getPersistence().get(rhsContQuery);

			Iterator rhsRows = rhsContDO.getRows("ADSLayoutContainers");
			long tempPriority = 1;

			while(rhsRows.hasNext())
			{
				Row cont = (Row)rhsRows.next();
				String contName = (String)cont.get("CONTAINER_NAME");
				Long contId = (Long)cont.get("CONTAINER_ID");
				// Named containers are special cases matched case-insensitively and reuse the
				// template CONTAINER_ID instead of creating a container. Both banners appear only
				// when LicenseMgr reports an unregistered edition, and risk assessment only with
				// its action.
				if(contName.equalsIgnoreCase("ADSSP_advertisement"))
				{
					boolean registered = LicenseMgr.getInstance().isRegisteredEdition();
					if(!registered)
					{
						Row adssp = new Row("ADSLayoutRHS");
						adssp.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						adssp.set("CONTAINER_ID", contId);
						adssp.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(adssp);
					}
				}
				else if(contName.equalsIgnoreCase("Compliance_banner"))
				{
					boolean registered = LicenseMgr.getInstance().isRegisteredEdition();
					if(!registered)
					{
						Row complianceRow = new Row("ADSLayoutRHS");
						complianceRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						complianceRow.set("CONTAINER_ID", contId);
						complianceRow.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(complianceRow);
					}
				}
				else if((actions.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && (contName.equalsIgnoreCase("Risk_Assessment"))))
				{
					Row riskScoreRow = new Row("ADSLayoutRHS");
					riskScoreRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
					riskScoreRow.set("CONTAINER_ID", contId);
					riskScoreRow.set("PRIORITY_ID", tempPriority++);
					newLayout.addRow(riskScoreRow);
				}
				else if(contName.equalsIgnoreCase("ADMP_advertisement"))
				{
					String licProductName = LicenseMgr.getInstance().getLicenseProperty("LicenseDetails","LicensedProductName");
					if(com.adventnet.sym.adsm.common.server.util.CommonUtil.isADMPLimitedFeatureupdated() || (licProductName != null && licProductName.equalsIgnoreCase("CalvoDex Log360")))
					{
						Row adssp = new Row("ADSLayoutRHS");
						adssp.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						adssp.set("CONTAINER_ID", contId);
						adssp.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(adssp);
					}
				}
				else if(contName.equalsIgnoreCase("admp.home.workflow.awaiting_requests"))
				{
					if(authObject.isReviewer() || authObject.isApprover() || authObject.isCommitter())
					{
						Row workflowSummaryRow = new Row("ADSLayoutRHS");
						workflowSummaryRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						workflowSummaryRow.set("CONTAINER_ID", contId);
						workflowSummaryRow.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(workflowSummaryRow);
					}
				}
				else if(contName.equalsIgnoreCase("admp.home.image_text.inside_admp"))
				{
					if(actions.contains(1273L) || actions.contains(1274L))
					{
						Row resetPassRow = new Row("ADSLayoutRHS");
						resetPassRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						resetPassRow.set("CONTAINER_ID", contId);
						resetPassRow.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(resetPassRow);
					}
				}
				else
				{

					SelectQuery qlQuery = new SelectQueryImpl(Table.getTable("ADMPQuickLinksMapping"));
					qlQuery.addJoin(new Join("ADMPQuickLinksMapping", "ADMPQuickLinks", new String[] {"QUICK_LINK_ID"}, new String[] {"QUICK_LINK_ID"}, 1));

					Column uniqIdCol = Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID");
					Column actionIdCol = Column.getColumn("ADMPQuickLinks", "ACTION_ID");

					qlQuery.addSelectColumn(uniqIdCol);
					qlQuery.addSelectColumn(actionIdCol);
					qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "IS_MORE_LINK"));

					Criteria qlCri = new Criteria(Column.getColumn("ADMPQuickLinksMapping", "CONTAINER_ID"), contId, 0);
					qlQuery.setCriteria(qlCri);
					qlQuery.addSortColumn(new SortColumn("ADMPQuickLinksMapping", "PRIORITY_ID", true));

					DataObject qlDO = CommonUtil.getPersistence().get(qlQuery);
					Row qlContRow = new Row("ADSLayoutContainers");
					// qlPri counts regular links placed so far, starting at 1; more-links are
					// collected separately so they can be placed after them.
					long qlPri = 1;
					ArrayList<Long> moreQuickLinkIds = new ArrayList<Long>();

					Iterator qlItr = qlDO.getRows("ADMPQuickLinks");
					while(qlItr.hasNext())
					{
						Row qlRow = (Row) qlItr.next();
						Long qlActId = (Long)qlRow.get("ACTION_ID");
						Boolean isMoreLink = (Boolean)qlRow.get("IS_MORE_LINK");
						// An authorised more-link is deferred, an authorised regular link is
						// mapped at once with the next priority, and unauthorised links are
						// dropped. Links L1, M1 (a more-link) and L2, all authorised, end as L1=1,
						// L2=2, M1=3. IS_MORE_LINK is unboxed, so it must be set on every link.
						if (actions.contains(qlActId) && isMoreLink){
							moreQuickLinkIds.add((Long)qlRow.get("QUICK_LINK_ID"));
						}else if (actions.contains(qlActId)){
							Row qlMap = new Row("ADMPQuickLinksMapping");
							qlMap.set("CONTAINER_ID", qlContRow.get("CONTAINER_ID"));
							qlMap.set("QUICK_LINK_ID", qlRow.get("QUICK_LINK_ID"));
							qlMap.set("PRIORITY_ID", qlPri++);
							newLayout.addRow(qlMap);
						}
					}
					// Adding more link to the end
					if(qlPri > 1 && moreQuickLinkIds.size() > 0)
					{
						for (int moreQLIndex = 0; moreQLIndex<moreQuickLinkIds.size(); moreQLIndex++)
						{
							Row qlMap = new Row("ADMPQuickLinksMapping");
							qlMap.set("CONTAINER_ID", qlContRow.get("CONTAINER_ID"));
							qlMap.set("QUICK_LINK_ID", moreQuickLinkIds.get(moreQLIndex));
							qlMap.set("PRIORITY_ID", qlPri++);
							newLayout.addRow(qlMap);
						}
					}

					if(qlPri > 1)//Only if atleast one Quick Link is authorised
					{
						// The mapping rows above already read qlContRow's CONTAINER_ID, so this
						// one new row ties the box, its links, its right-hand slot and its
						// component row together; it gets width 4, the template icon, component
						// and module 12 and the menu flags from ids 1 and 2.
						Row qlContMap = new Row("ADSLayoutRHS");
						qlContMap.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						qlContMap.set("CONTAINER_ID", qlContRow.get("CONTAINER_ID"));
						qlContMap.set("PRIORITY_ID", tempPriority++);
						newLayout.addRow(qlContMap);

						qlContRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
						qlContRow.set("CONTAINER_NAME", contName);
						qlContRow.set("WIDTH", 4L);
						qlContRow.set("ICON_STYLE", cont.get("ICON_STYLE"));
						newLayout.addRow(qlContRow);

						Row contVsComp = new Row("ADSContainerVsComponent");
            			contVsComp.set("CONTAINER_ID", qlContRow.get("CONTAINER_ID"));
            			contVsComp.set("COMPONENT_ID", 12L);
            			contVsComp.set("MODULE_ID", 12L);
						newLayout.addRow(contVsComp);

						setMenu(qlContRow,new Long[]{1L,2L},newLayout);
					}
				}
			}

			// Template tabs are copied one by one with fresh priorities from tabPriority; no sort
			// column is set, so which tab comes first follows the order the query returns.
			SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));

			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_NAME"));
			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_ID"));
			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","ICON_STYLE"));
			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","IS_CUSTOMIZABLE"));
			tabQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, 1));
			tabQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutLHS","LAYOUT_ID"),defaultLayoutId,0));

			DataObject tabDO = CommonUtil.getPersistence().get(tabQuery);

			Object defaultTabId = null;

			Iterator tabs = tabDO.getRows("ADSLayoutTabs");

			long tabPriority = 1L;

			while(tabs.hasNext())
			{
				Row tab = (Row)tabs.next();
				String tabName = (String)tab.get("TAB_NAME");
				Long systemDefaultTabId = (Long)tab.get("TAB_ID");

				Row tabRow = new Row("ADSLayoutTabs");
				tabRow.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
				tabRow.set("TAB_NAME", tabName);
				tabRow.set("ICON_STYLE", tab.get("ICON_STYLE"));
				tabRow.set("IS_CUSTOMIZABLE", tab.get("IS_CUSTOMIZABLE"));
				newLayout.addRow(tabRow);

				// Only the first copied tab sets the default tab id that is later stored in
				// ADMPDashboard.
				if(defaultTabId == null)
				{
					defaultTabId = tabRow.get("TAB_ID");
				}

				Row tabMap = new Row("ADSLayoutLHS");
				tabMap.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
				tabMap.set("TAB_ID", tabRow.get("TAB_ID"));
				tabMap.set("PRIORITY_ID", tabPriority++);
				newLayout.addRow(tabMap);

				// Chart containers of the current template tab in ADSTabVsContainer priority
				// order; each gets a per-login copy only if at least one of its charts keeps a
				// series.
				SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
				tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","*"));
				tabContQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));
				tabContQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","PRIORITY_ID"));
				tabContQuery.addSortColumn(new SortColumn("ADSTabVsContainer","PRIORITY_ID",true));

				Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), systemDefaultTabId, 0);

				tabContQuery.setCriteria(tabCri);

				DataObject tabContDO = CommonUtil.getPersistence().get(tabContQuery);

				Iterator tabRows = tabContDO.getRows("ADSLayoutContainers");

				long contPri = 1;

				while(tabRows.hasNext())
				{
					Row cont = (Row)tabRows.next();
					Long contId = (Long)cont.get("CONTAINER_ID");

					SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
					chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {"CHART_ID"}, new String[] {"CHART_ID"}, 1));
					chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {"SERIES_ID"}, new String[] {"SERIES_ID"}, 1));

					chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"*"));
					chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,"*"));
					chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

					Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
					chartQuery.setCriteria(chartCri);
					chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,"SERIES_ID",true));
					chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

					DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

					// newChartCont is created before its charts so their CONTAINER_ID can point at
					// it, but it is added to newLayout only when addChartCont becomes true.
					Row newChartCont = new Row("ADSLayoutContainers");
					boolean addChartCont = false;

					Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
					while(chartItr.hasNext())
					{
						Row chartRow = (Row)chartItr.next();
						Long chartId = (Long)chartRow.get(CHART_ID);

						Row newChart = new Row(ADMPCHARTCOMPONENT);

						long numOfSeries = 0;

						Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

						Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
						while(seriesItr.hasNext())
						{
							Row seriesRow = (Row)seriesItr.next();
							Long seriesId = (Long)seriesRow.get(SERIES_ID);

							Row newSeries = new Row(ADMPCHARTSERIES);

							long pointPri = 0;

							Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
							Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

							while(pointItr.hasNext())
							{
								Row pointRow = (Row)pointItr.next();
								Long actionId = (Long)pointRow.get("ACTION_ID");

								// pointPri rises once per authorised source point, before the
								// domain loop, so all domain copies of one point share a priority:
								// point A allowed in d1 and d2 gives two rows at 1, and the next
								// point B gives 2. A copy, with its report inputs, is made only
								// for domains whose own action list holds the action.
								if(actions.contains(actionId))
								{
									pointPri++;
									for(int dn = 0; dn < domainNames.size(); dn++)
									{
										HashSet<Long> domainActions = authObject.getActionList(domainNames.get(dn));
										if(domainActions.contains(actionId))
										{
											Row newPoint = new Row(ADMPCHARTPOINTS);
											newPoint.set(SERIES_ID,newSeries.get(SERIES_ID));
											newPoint.set("DOMAIN_NAME",domainNames.get(dn));
											newPoint.set("PRIORITY_ID",pointPri);
											newPoint.set(LOGIN_ID,loginId);
											copyColumnValues(newPoint,pointRow,new String[] {REPORT_ID,"POINT_NAME","ACTION_ID"});
											newLayout.addRow(newPoint);
											copyReportInputVals((Long)pointRow.get(POINT_ID),newPoint.get(POINT_ID),newLayout);
										}
									}
								}
							}
							// The series row is kept once any of its points passed the global
							// action test, even when no domain copy was made for them.
							if(pointPri != 0)
							{
								newSeries.set(CHART_ID,newChart.get(CHART_ID));
								newSeries.set("SERIES_NAME",seriesRow.get("SERIES_NAME"));
								newLayout.addRow(newSeries);
								numOfSeries++;
							}
						}

						// A chart is copied when it kept at least one series; REFERENCE_CHART_ID
						// records the template chart, which getDomainReportValues later uses to
						// map template charts to this login's charts.
						if(numOfSeries != 0)
						{
							newChart.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
							newChart.set("REFERENCE_CHART_ID",chartRow.get(CHART_ID));
							copyColumnValues(newChart,chartRow,new String[] {"TITLE","X_TITLE","Y_TITLE","TYPE","STACKING"});
							newLayout.addRow(newChart);
							addChartCont = true;
						}
					}

					if(addChartCont)
					{
						// The container, its tab mapping, component and module 14 and the menu
						// flags from id 2 are created only when some chart survived, so no empty
						// chart container is added.
						newChartCont.set("LAYOUT_ID",adslayout.get("LAYOUT_ID"));
						copyColumnValues(newChartCont,cont,new String[] {"CONTAINER_NAME",WIDTH,HEIGHT});
						newLayout.addRow(newChartCont);

						Row chartContMap = new Row("ADSTabVsContainer");
						chartContMap.set("TAB_ID", tabRow.get("TAB_ID"));
						chartContMap.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
						chartContMap.set("PRIORITY_ID", contPri++);
						newLayout.addRow(chartContMap);

						Row contVsComp = new Row("ADSContainerVsComponent");
            			contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
            			contVsComp.set("COMPONENT_ID", 14L);
            			contVsComp.set("MODULE_ID", 14L);
						newLayout.addRow(contVsComp);

						setMenu(newChartCont,new Long[]{2L},newLayout);
					}
				}

			}
			// The new tree is stored before anything old is removed; the deletes then target only
			// the previous layout id, and a null layoutId skips them.
			CommonUtil.getPersistence().add(newLayout);
			if(layoutId != null)
			{
				Criteria del = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"), layoutId, 0);
				Criteria del2 = new Criteria(Column.getColumn(ADMPDASHBOARD,"LAYOUT_ID"), layoutId, 0);
				
				CommonUtil.getPersistence().delete(del);
				CommonUtil.getPersistence().delete(del2);
			}

			DataObject admpDash = CommonUtil.getPersistence().constructDataObject();

			// The status row is recreated rather than updated because the old one was deleted with
			// the previous layout; STATUS is left unset, so the next resetDashboardLayout call
			// finds nothing to do.
			Row newStatus = new Row(ADMPDASHBOARD);
			newStatus.set(LOGIN_ID, loginId);
			newStatus.set("LAYOUT_ID", adslayout.get("LAYOUT_ID"));
			newStatus.set("DEFAULT_TAB_ID", defaultTabId);

			admpDash.addRow(newStatus);

			CommonUtil.getPersistence().add(admpDash);
			logger.log(Level.INFO,"Dashboard layout reset successfully for loginId: "+loginId);

			// Points of this login that have no COUNT yet, with the extra DOMAIN_NAME condition,
			// are handed to the refresh handler together with the management-report rows.
			ArrayList reportMappings = getNewReportMappings(loginId,true);
			DashboardRefreshHandler.getInstance().updateCountWithMgmtReportRows(loginId,reportMappings);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in resetting dashboard layout for loginId: "+loginId);
		}
	}

	/**
	 * Prunes the existing layout to what the auth object now allows, deleting straight from the
	 * store instead of building a new tree. Right-hand containers are checked first, then every
	 * non-default tab's charts. The default tab is skipped because checkDomain, called afterwards,
	 * rebuilds its points. The method ends with checkDomain, addDefaultWidgets and checkWorkflow,
	 * and checkWorkflow clears STATUS.
	 */
	public static void checkPermission(Long loginId, Long layoutId,  Long defaultTabId, ADMPAuthObject authObject)
	{
		try
		{
			HashSet<Long> actions = authObject.getActionList();
			SelectQuery rhsContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));

			Column contNameCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME");
			Column contIdCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_ID");

			rhsContQuery.addSelectColumn(contNameCol);
			rhsContQuery.addSelectColumn(contIdCol);
			rhsContQuery.addJoin(new Join("ADSLayoutContainers", "ADSLayoutRHS", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));

			Criteria rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
			rhsContQuery.setCriteria(rhsCri);

			DataObject rhsContDO = CommonUtil.getPersistence().get(rhsContQuery);

			Iterator rhsRows = rhsContDO.getRows("ADSLayoutContainers");

			while(rhsRows.hasNext())
			{
				Row cont = (Row)rhsRows.next();
				String contName = (String)cont.get("CONTAINER_NAME");
				Long contId = (Long)cont.get("CONTAINER_ID");
				Criteria del=null;
				// This container leaves the right-hand side only when neither of the two action
				// ids is held, mirroring the test that adds it.
				if(contName.equalsIgnoreCase("admp.home.image_text.inside_admp")){
					if(!actions.contains(1273L) && !actions.contains(1274L))
					{
						del = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
						del = del.and(new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID") , contId, 0));
					}
				}else if(contName.equalsIgnoreCase("ADSSP_advertisement") || contName.equalsIgnoreCase("Compliance_banner") || contName.equalsIgnoreCase("admp.home.workflow.awaiting_requests") || contName.equalsIgnoreCase("Risk_Assessment") )
				{
					//DO Nothing
				}
				else
				{
					SelectQuery qlQuery = new SelectQueryImpl(Table.getTable("ADMPQuickLinksMapping"));
					qlQuery.addJoin(new Join("ADMPQuickLinksMapping", "ADMPQuickLinks", new String[] {"QUICK_LINK_ID"}, new String[] {"QUICK_LINK_ID"}, 1));

					Column uniqIdCol = Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID");
					Column actionIdCol = Column.getColumn("ADMPQuickLinks", "ACTION_ID");

					qlQuery.addSelectColumn(uniqIdCol);
					qlQuery.addSelectColumn(actionIdCol);

					Criteria qlCri = new Criteria(Column.getColumn("ADMPQuickLinksMapping", "CONTAINER_ID"), contId, 0);
					qlQuery.setCriteria(qlCri);
					qlQuery.addSortColumn(new SortColumn("ADMPQuickLinksMapping", "PRIORITY_ID", true));

					DataObject qlDO = CommonUtil.getPersistence().get(qlQuery);
					ArrayList<Long> removeMapIds = new ArrayList<Long>();
					int qlCont = 0;

					Iterator qlItr = qlDO.getRows("ADMPQuickLinks");
					while(qlItr.hasNext())
					{
						qlCont++;
						Row qlRow = (Row) qlItr.next();
						Long qlActId = (Long)qlRow.get("ACTION_ID");
						if(!actions.contains(qlActId))
						{
							removeMapIds.add((Long)qlRow.get("QUICK_LINK_ID"));
						}
					}

					// When every link is unauthorised the container row itself is deleted; with
					// only some unauthorised, just their mappings in this container go. A
					// container with no links satisfies the first test (0 equals 0) and is
					// deleted. Three links with one unauthorised deletes one mapping.
					if(qlCont == removeMapIds.size())
					{
						del = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), contId, 0);
					}
					else if(removeMapIds.size() > 0)
					{
						del = new Criteria(Column.getColumn("ADMPQuickLinksMapping", "QUICK_LINK_ID"), ((Long[])removeMapIds.toArray(new Long[0])),8);
						del = del.and(new Criteria(Column.getColumn("ADMPQuickLinksMapping", "CONTAINER_ID") , contId, 0));
					}
				}

				if(del != null)
				{
					CommonUtil.getPersistence().delete(del);
				}
			}

			SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));

			tabQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_ID"));
			tabQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, 1));
			tabQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutLHS","LAYOUT_ID"),layoutId,0));

			DataObject tabDO = CommonUtil.getPersistence().get(tabQuery);



			Iterator tabs = tabDO.getRows("ADSLayoutTabs");

			while(tabs.hasNext())
			{
				Row tab = (Row)tabs.next();
				Long tabId = (Long)tab.get("TAB_ID");

				boolean isDefaultTab = false;

				// compareTo compares the Long ids by value, so defaultTabId must not be null.
				if(tabId.compareTo(defaultTabId) == 0)
				{
					isDefaultTab = true;
				}

				if(!isDefaultTab)
				{
					SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
					tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"));
					tabContQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));

					Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), tabId, 0);

					tabContQuery.setCriteria(tabCri);

					DataObject tabContDO = CommonUtil.getPersistence().get(tabContQuery);

					Iterator tabRows = tabContDO.getRows("ADSLayoutContainers");

					while(tabRows.hasNext())
					{
						Row cont = (Row)tabRows.next();
						Long contId = (Long)cont.get("CONTAINER_ID");

						SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
						chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
						chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

						chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"*"));
						chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,"*"));
						chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

						Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
						chartQuery.setCriteria(chartCri);
						chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
						chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

						DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

						boolean deleteChartCont = false;

						Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
						while(chartItr.hasNext())
						{
							Row chartRow = (Row)chartItr.next();
							Long chartId = (Long)chartRow.get(CHART_ID);

							ArrayList<Long> seriesIds = new ArrayList<Long>();
							int numOfSeries = 0;

							Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

							Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
							while(seriesItr.hasNext())
							{
								numOfSeries++;
								Row seriesRow = (Row)seriesItr.next();
								Long seriesId = (Long)seriesRow.get(SERIES_ID);

								Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
								ArrayList<Long> pointIds = new ArrayList<Long>();
								int pointCount = 0;

								Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);
								while(pointItr.hasNext())
								{
									pointCount++;
									Row pointRow = (Row)pointItr.next();
									Long reportId = (Long)pointRow.get(REPORT_ID);
									Long actionId = (Long)pointRow.get("ACTION_ID");

									// A point is marked for deletion when its action is no longer
									// in the login's global action list.
									if(!actions.contains(actionId))
									{
										pointIds.add((Long)pointRow.get(POINT_ID));
									}
								}

								// A series whose points are all unauthorised is collected for
								// removal as a whole; otherwise only the unauthorised points are
								// deleted, so 2 of 3 unauthorised deletes those 2 and keeps the
								// series.
								if(pointCount == pointIds.size())
								{
									seriesIds.add(seriesId);
								}
								else if(pointIds.size() > 0)
								{
									Criteria delCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,POINT_ID), (Long[]) pointIds.toArray(new Long[0]), 8);
									delCri = delCri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID) , seriesId, 0));
									CommonUtil.getPersistence().delete(delCri);
								}
							}

							// If every series of the chart was collected the whole container is
							// deleted; otherwise only the collected series of this chart are
							// deleted.
							if(numOfSeries == seriesIds.size())
							{
								Criteria delCri = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), contId, 0);
								CommonUtil.getPersistence().delete(delCri);
							}
							else if(seriesIds.size() > 0)
							{
								Criteria delCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,SERIES_ID), (Long[]) seriesIds.toArray(new Long[0]), 8);
								delCri = delCri.and(new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID) , chartId, 0));
								CommonUtil.getPersistence().delete(delCri);
							}
						}
					}
				}
				// Tabs left without containers after pruning are removed, except the default tab.
				if(!isDefaultTab && TabsHandler.isEmptyTab(tabId))
				{
					TabsHandler.removeTab(layoutId,tabId);
				}
			}

			logger.log(Level.INFO,"Dashboard layout permission checked successfully for loginId: "+loginId);

			// Domain points on the default tab are rebuilt first, then default widgets are added,
			// then the workflow box is checked and STATUS cleared.
			checkDomain(loginId,layoutId,defaultTabId,authObject);
			addDefaultWidgets(loginId,layoutId,defaultTabId,authObject);
			checkWorkflow(loginId,layoutId,defaultTabId,authObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in permission check in dashboard layout for loginId: "+loginId);
		}
	}

	/**
	 * Rebuilds the default tab's points from the system default tab: each domain where the login
	 * holds both the point's action and CUSTOMIZATION_ACTION_ID gets its own point.
	 * getDomainReportValues first saves existing counts, maps template chart ids to the login's
	 * chart ids and deletes the login's series, so the rebuild starts empty but can restore
	 * counts. Existing charts are reused, and new ones go into containers appended to the default
	 * tab.
	 */
	public static void checkDomain(Long loginId, Long layoutId, Long defaultTabId, ADMPAuthObject authObject)
	{
		try
		{
			// The template layout must have at least one tab; the first ADSLayoutLHS row found is
			// taken as the system default tab.
			DataObject sysDefTabDO = CommonUtil.getPersistence().get("ADSLayoutLHS",new Criteria(Column.getColumn("ADSLayoutLHS","LAYOUT_ID"), DEFAULT_LAYOUT_ID,0));
			Long systemDefaultTabId = (Long)sysDefTabDO.getFirstRow("ADSLayoutLHS").get("TAB_ID");

			HashSet<Long> actions = authObject.getActionList();
			ArrayList<String> domainNames = authObject.getDomainNameList();
			// Passing true deletes the login's current series on the default tab, so this call has
			// to come before any new series are added.
			HashMap<String,HashMap> domainReportValues = getDomainReportValues(defaultTabId,true);
			HashMap<Long,Long> chartIdMap = domainReportValues.get("chartIdMap");

			DataObject newLayout = CommonUtil.getPersistence().constructDataObject();

			SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
			tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","*"));
			tabContQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));
			tabContQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","PRIORITY_ID"));
			tabContQuery.addSortColumn(new SortColumn("ADSTabVsContainer","PRIORITY_ID",true));

			Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), systemDefaultTabId, 0);

			tabContQuery.setCriteria(tabCri);

			// New containers are appended after the highest priority already on the login's
			// default tab, so for a maximum of 6 the first new one gets 7.
			Long contPri = ((Long) CustomizationHandler.getMaxPriorityId("ADSTabVsContainer","TAB_ID",defaultTabId.toString())) + 1;

			DataObject tabContDO = CommonUtil.getPersistence().get(tabContQuery);

			Iterator tabRows = tabContDO.getRows("ADSLayoutContainers");

			while(tabRows.hasNext())
			{
				Row cont = (Row)tabRows.next();
				Long contId = (Long)cont.get("CONTAINER_ID");

				SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
				chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
				chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"*"));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,"*"));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

				Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
				chartQuery.setCriteria(chartCri);
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

				DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

				Row newChartCont = new Row("ADSLayoutContainers");
				boolean addChartCont = false;

				Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
				while(chartItr.hasNext())
				{
					Row chartRow = (Row)chartItr.next();
					Long chartId = (Long)chartRow.get(CHART_ID);

					Row newChart = new Row(ADMPCHARTCOMPONENT);
					Object newChartId = newChart.get(CHART_ID);
					boolean addComponent = true;

					// A template chart already copied for this login maps to the login's chart id;
					// its new series attach to that chart and no chart row is created.
					if(chartIdMap.get(chartId) != null)
					{
						addComponent = false;
						newChartId = chartIdMap.get(chartId);
					}

					long numOfSeries = 0;

					Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

					Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
					while(seriesItr.hasNext())
					{
						Row seriesRow = (Row)seriesItr.next();
						Long seriesId = (Long)seriesRow.get(SERIES_ID);

						Row newSeries = new Row(ADMPCHARTSERIES);

						long pointPri = 0;

						Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
						Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

						while(pointItr.hasNext())
						{
							Row pointRow = (Row)pointItr.next();
							Long actionId = (Long)pointRow.get("ACTION_ID");

							// Unlike resetLayout, pointPri rises per domain copy: point A in d1
							// and d2 gives 1 and 2, then point B in d1 gives 3. A domain needs
							// both the point's action and CUSTOMIZATION_ACTION_ID.
							if(actions.contains(actionId))
							{
								for(int dn = 0; dn < domainNames.size(); dn++)
								{
									String domainName = domainNames.get(dn);
									HashSet<Long> domainActions = authObject.getActionList(domainName);
									if(domainActions.contains(actionId) && domainActions.contains(CUSTOMIZATION_ACTION_ID))
									{
										pointPri++;
										Row newPoint = new Row(ADMPCHARTPOINTS);
										newPoint.set(SERIES_ID,newSeries.get(SERIES_ID));
										newPoint.set("DOMAIN_NAME",domainName);
										newPoint.set("PRIORITY_ID",pointPri);
										newPoint.set(LOGIN_ID,loginId);
										// Count and report generation id come from the saved
										// values keyed by domain name, underscore and report id,
										// such as d1_15, so a rebuilt point keeps its last counted
										// value.
										if(domainReportValues.get(domainName+"_"+pointRow.get(REPORT_ID)) != null)
										{
											HashMap countGenIdMap = (HashMap)domainReportValues.get(domainName+"_"+pointRow.get(REPORT_ID));
											newPoint.set("COUNT",countGenIdMap.get("COUNT"));
											newPoint.set("REPORT_GENERATION_ID",countGenIdMap.get("REPORT_GENERATION_ID"));
										}
										copyColumnValues(newPoint,pointRow,new String[] {REPORT_ID,"POINT_NAME","ACTION_ID"});
										newLayout.addRow(newPoint);
										copyReportInputVals((Long)pointRow.get(POINT_ID),newPoint.get(POINT_ID),newLayout);
									}								
								}
							}
						}
						if(pointPri != 0)
						{
							newSeries.set(CHART_ID,newChartId);
							newSeries.set("SERIES_NAME",seriesRow.get("SERIES_NAME"));
							newLayout.addRow(newSeries);
							numOfSeries++;
						}
					}

					// A new chart that got series is added under a new container. An existing
					// chart with no series loses its container, but only where IS_CUSTOMIZABLE is
					// true. An existing chart with series needs no new chart row, and a new chart
					// with no series is not added.
					if(numOfSeries != 0 && addComponent)
					{
						newChart.set("CONTAINER_ID",newChartCont.get("CONTAINER_ID"));
						newChart.set("REFERENCE_CHART_ID",chartRow.get(CHART_ID));
						copyColumnValues(newChart,chartRow,new String[] {"TITLE","X_TITLE","Y_TITLE","TYPE","STACKING"});
						newLayout.addRow(newChart);
						addChartCont = true;
					}
					else if(numOfSeries == 0 && !addComponent)
					{
						DataObject delContDO = CommonUtil.getPersistence().get(ADMPCHARTCOMPONENT,new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,CHART_ID),newChartId,0));
						if(!delContDO.isEmpty()) {
							Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), delContDO.getFirstRow(ADMPCHARTCOMPONENT).get("CONTAINER_ID"), 0);
							c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "IS_CUSTOMIZABLE") , true, 0));
							CommonUtil.getPersistence().delete(c);
						}
					}
				}

				if(addChartCont)
				{
					newChartCont.set("LAYOUT_ID",layoutId);
					copyColumnValues(newChartCont,cont,new String[] {"CONTAINER_NAME","WIDTH","HEIGHT"});
					newLayout.addRow(newChartCont);

					Row chartContMap = new Row("ADSTabVsContainer");
					chartContMap.set("TAB_ID", defaultTabId);
					chartContMap.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
					chartContMap.set("PRIORITY_ID", contPri++);
					newLayout.addRow(chartContMap);

					Row contVsComp = new Row("ADSContainerVsComponent");
            		contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
            		contVsComp.set("COMPONENT_ID", 14L);
            		contVsComp.set("MODULE_ID", 14L);
					newLayout.addRow(contVsComp);

					setMenu(newChartCont,new Long[]{2L},newLayout);
				}
			}
			// The ADMPDashboard row must exist here; STATUS is cleared so the next
			// resetDashboardLayout does nothing until something sets it again.
			CommonUtil.getPersistence().add(newLayout);
			Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId , 0);
			DataObject dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);
			Row row = (Row)dO.getFirstRow(ADMPDASHBOARD);

			row.set("STATUS" , null);
			dO.updateRow(row);
			CommonUtil.getPersistence().update(dO);

			// Widgets are then checked across all domains, with no domain name, against the same
			// auth object before counts are refreshed.
			checkWidget(loginId,layoutId,null,authObject);

			logger.log(Level.INFO,"Dashboard layout domains checked successfully for loginId: "+loginId);
			ArrayList reportMappings = getNewReportMappings(loginId,true);
			DashboardRefreshHandler.getInstance().updateCount(loginId,reportMappings);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in domains check in dashboard layout for loginId: "+loginId);
		}
	}

	/**
	 * Runs the widget check for the session's login and, when that is not the admin login, for the
	 * admin login with a freshly built ADMPAuthObject. getStatusRow may build a layout first; any
	 * failure is printed and swallowed.
	 */
	public static void checkWidget(HttpServletRequest request,String domainName)
	{
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long layoutId = (Long) getStatusRow(loginId).get("LAYOUT_ID");

			checkWidget(loginId,layoutId,domainName,(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT"));

			Long adminLoginId = com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID;
			if(loginId.compareTo(adminLoginId) != 0)
			{
				checkWidget(adminLoginId,(Long)getStatusRow(adminLoginId).get("LAYOUT_ID"),domainName,new ADMPAuthObject(adminLoginId));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Prunes widget charts of one layout against per-domain permissions: each ADMPWidgets row
	 * names a container, and each point stays only if the auth object's action list for the
	 * point's own domain holds its action. The container and series deletions follow the same
	 * pattern as checkPermission.
	 */
	public static void checkWidget(Long loginId, Long layoutId, String domainName, ADMPAuthObject authObject)
	{
		try
		{
			Criteria widCri = new Criteria(Column.getColumn("ADMPWidgets", "LAYOUT_ID"), layoutId, 0);
			DataObject widDO = CommonUtil.getPersistence().get("ADMPWidgets", widCri);
			Iterator widRows = widDO.getRows("ADMPWidgets");

			while (widRows.hasNext())
			{
				Row wid = (Row)widRows.next();
				Long contId = (Long)wid.get("CONTAINER_ID");
				SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
				chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
				chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT, CHART_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES, SERIES_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES, CHART_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS, "*"));

				Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT, "CONTAINER_ID"), contId, 0);
				chartQuery.setCriteria(chartCri);
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

				DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

				boolean deleteChartCont = false;

				Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
				while(chartItr.hasNext())
				{
					Row chartRow = (Row)chartItr.next();
					Long chartId = (Long)chartRow.get(CHART_ID);

					ArrayList<Long> seriesIds = new ArrayList<Long>();
					int numOfSeries = 0;
					int allWidgetSeriesCount = 0;
					int deleteWidgetSeriesCount = 0;

					Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);
					Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
					while(seriesItr.hasNext())
					{
						numOfSeries++;
						Row seriesRow = (Row)seriesItr.next();
						Long seriesId = (Long)seriesRow.get(SERIES_ID);

						Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
						ArrayList<Long> pointIds = new ArrayList<Long>();
						int pointCount = 0;
						int allWidgetPointCount = 0;
						int deleteWidgetPointCount = 0;

						Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);
						while(pointItr.hasNext())
						{
							pointCount++;
							Row pointRow = (Row)pointItr.next();
							Long actionId = (Long)pointRow.get("ACTION_ID");
							String domain = (String)pointRow.get("DOMAIN_NAME");
							// Points without a domain are skipped after being counted in
							// pointCount, so they are never marked and a series holding one is
							// never removed as a whole here.
							if (domain == null) {
								continue;
							}
							allWidgetPointCount++;
							HashSet<Long> domainActions = authObject.getActionList(domain);
							// A domain with no action list counts as unauthorised.
							if (domainActions == null || !(domainActions.contains(actionId))){
								pointIds.add((Long)pointRow.get(POINT_ID));
								deleteWidgetPointCount++;
							}
						}
						// Widget counts cover only series that have domain points; a series whose
						// domain points were all marked raises deleteWidgetSeriesCount.
						if (allWidgetPointCount > 0) {
							allWidgetSeriesCount++;
							if (allWidgetPointCount == deleteWidgetPointCount) {
								deleteWidgetSeriesCount++;
							}
						}
						
						if(pointCount == pointIds.size())
						{
							seriesIds.add(seriesId);
						}
						else if(pointIds.size() > 0)
						{
							Criteria delCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,POINT_ID), (Long[]) pointIds.toArray(new Long[0]), 8);
							delCri = delCri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID) , seriesId, 0));
							CommonUtil.getPersistence().delete(delCri);
						}
					}

					// When every counted series is fully unauthorised the container's ADMPWidgets
					// row is deleted; a chart with no domain points at all leaves both counts at 0
					// and the row is deleted too.
					if (allWidgetSeriesCount == deleteWidgetSeriesCount) {
						Criteria delWidCri = new Criteria(Column.getColumn("ADMPWidgets", "CONTAINER_ID"), contId, 0);
						CommonUtil.getPersistence().delete(delWidCri);
					}

					if(numOfSeries == seriesIds.size())
					{
						Criteria delCri = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), contId, 0);
						CommonUtil.getPersistence().delete(delCri);
					}
					else if(seriesIds.size() > 0)
					{
						Criteria delCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,SERIES_ID), (Long[]) seriesIds.toArray(new Long[0]), 8);
						delCri = delCri.and(new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID) , chartId, 0));
						CommonUtil.getPersistence().delete(delCri);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the workflow awaiting-requests box in step with whether the login is a reviewer,
	 * approver or committer. A box counts as present only if an ADSContainerVsComponent row links
	 * it to module 15. Present boxes are unmapped for logins without those roles, and a missing
	 * box is inserted for logins with them; STATUS is cleared at the end either way.
	 */
	public static void checkWorkflow(Long loginId, Long layoutId,  Long defaultTabId, ADMPAuthObject authObject)
	{
		try
		{
			boolean workflowRAE = authObject.isReviewer() || authObject.isApprover() || authObject.isCommitter();
			boolean componentExist = false;
			Criteria rhsCri;
			DataObject rhsDO;
			SelectQuery rhsContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
			Column contNameCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME");
			Column contIdCol = Column.getColumn("ADSLayoutContainers", "CONTAINER_ID");

			rhsContQuery.addSelectColumn(contNameCol);
			rhsContQuery.addSelectColumn(contIdCol);
			rhsContQuery.addJoin(new Join("ADSLayoutContainers", "ADSLayoutRHS", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));
			rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
			rhsCri = rhsCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "admp.home.workflow.awaiting_requests", 0));
			rhsContQuery.setCriteria(rhsCri);
			rhsDO = CommonUtil.getPersistence().get(rhsContQuery);

			Iterator rhsRows = rhsDO.getRows("ADSLayoutContainers");

			while(rhsRows.hasNext())
			{
				Row cont = (Row)rhsRows.next();
				Long contId = (Long)cont.get("CONTAINER_ID");
				Criteria moduleCri = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"),contId,0);
				moduleCri = moduleCri.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"),Long.valueOf(15),0));
				// Presence is tested per container, so a workflow-named container without a module
				// 15 row does not count as present.
				boolean tempComponentExist = !(CommonUtil.getPersistence().get("ADSContainerVsComponent",moduleCri).isEmpty());
				componentExist = (componentExist || tempComponentExist);	
				if(tempComponentExist && !workflowRAE)
				{
					Criteria del = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
					del = del.and(new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID") , contId, 0));
					CommonUtil.getPersistence().delete(del);
				}
			}
			if(!componentExist && workflowRAE){
				// The template layout must contain both the workflow container and the
				// ADSSP_advertisement container, since both ids are read without a null test.
				Long workflowContId = null;
				Long aDSSPAdContId = null;
				Criteria layoutContCri = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), DEFAULT_LAYOUT_ID, 0);
				layoutContCri = layoutContCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "admp.home.workflow.awaiting_requests", 0));
				DataObject layoutContDO = CommonUtil.getPersistence().get("ADSLayoutContainers",layoutContCri);
				Row cont = layoutContDO.getFirstRow("ADSLayoutContainers");
				workflowContId = ((Long)cont.get("CONTAINER_ID"));

				layoutContCri = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), DEFAULT_LAYOUT_ID, 0);
				layoutContCri = layoutContCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "ADSSP_advertisement", 0));
				layoutContDO = CommonUtil.getPersistence().get("ADSLayoutContainers",layoutContCri);
				cont = layoutContDO.getFirstRow("ADSLayoutContainers");
				aDSSPAdContId = ((Long)cont.get("CONTAINER_ID"));

				rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);					
				rhsDO = CommonUtil.getPersistence().get("ADSLayoutRHS", rhsCri);
				// Rows are sorted so the walk sees priorities in ascending order; lowestAvailable
				// ends just after the advertisement container and later rows move down one to free
				// that slot. With the advert at 1 and others at 2 and 3, lowestAvailable becomes
				// 2, the others move to 3 and 4, and the box takes 2. Without an advert row, every
				// row shifts by one and the box takes 1.
				rhsDO.sortRows("ADSLayoutRHS", new SortColumn[] {new SortColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"),true)});
				Iterator rhsItr = rhsDO.getRows("ADSLayoutRHS");
				long lowestAvailable = 1;
				while (rhsItr.hasNext())
				{
					Row rhsRow = (Row)rhsItr.next();
					Long priId = (Long)rhsRow.get("PRIORITY_ID");
					if(((Long)rhsRow.get("CONTAINER_ID")).compareTo(aDSSPAdContId) == 0){
						if(lowestAvailable > priId)
						{
							continue;
						}
						lowestAvailable = priId+1;
					}else if(priId < lowestAvailable)
					{
						continue;
					}else{
						rhsRow.set("PRIORITY_ID", (priId=priId + 1));
						rhsDO.updateRow(rhsRow);
					}					
				}
				Row workflowSummaryRow = new Row("ADSLayoutRHS");
				workflowSummaryRow.set("LAYOUT_ID", layoutId);
				workflowSummaryRow.set("CONTAINER_ID", workflowContId);
				workflowSummaryRow.set("PRIORITY_ID", lowestAvailable);
				rhsDO.addRow(workflowSummaryRow);
				// One update stores both the shifted priorities and the new mapping row.
				CommonUtil.getPersistence().update(rhsDO);
			}
			Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId , 0);
			DataObject dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);
			Row row = (Row)dO.getFirstRow(ADMPDASHBOARD);
			row.set("STATUS" , null);
			dO.updateRow(row);
			CommonUtil.getPersistence().update(dO);
			logger.log(Level.INFO,"Dashboard layout workflow checked successfully for loginId: "+loginId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in workflow check in dashboard layout for loginId: "+loginId);
		}
	}	

	/**
	 * Adds the template container named admp.home.image_text.inside_admp when the login holds
	 * either of the two listed action ids and no such container in the layout has a module 11 row.
	 * It never removes the container; checkPermission does that.
	 */
	public static void addDefaultWidgets(Long loginId, Long layoutId, Long defaultTabId, ADMPAuthObject authObject)
	{
		try
		{
			boolean hasResetPassPermission = authObject.getActionList().contains(1273L) || authObject.getActionList().contains(1274L);
			if(hasResetPassPermission){
				boolean componentExist = false;
				Criteria rhsCri;
				SelectQuery rhsContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
				rhsContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"));
				rhsContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
				rhsContQuery.addJoin(new Join("ADSLayoutContainers", "ADSLayoutRHS", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));
				rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
				rhsCri = rhsCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "admp.home.image_text.inside_admp", 0));
				rhsContQuery.setCriteria(rhsCri);
				DataObject rhsContDO = CommonUtil.getPersistence().get(rhsContQuery);
				Iterator rhsRows = rhsContDO.getRows("ADSLayoutContainers");
				while(rhsRows.hasNext())
				{
					Row cont = (Row)rhsRows.next();
					Long contId = (Long)cont.get("CONTAINER_ID");
					Criteria moduleCri = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), contId, 0);
					moduleCri = moduleCri.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"), Long.valueOf(11), 0));
					boolean tempComponentExist = !CommonUtil.getPersistence().get("ADSContainerVsComponent", moduleCri).isEmpty();
					componentExist = (componentExist || tempComponentExist);
				}
				if(!componentExist){
					Long aDSSPAdContId = null;
					Long resetPassContId = null;
					Criteria layoutContCri = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), DEFAULT_LAYOUT_ID, 0);
					layoutContCri = layoutContCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "admp.home.image_text.inside_admp", 0));
					DataObject layoutContDO = CommonUtil.getPersistence().get("ADSLayoutContainers",layoutContCri);
					Row cont = layoutContDO.getFirstRow("ADSLayoutContainers");
					resetPassContId = ((Long)cont.get("CONTAINER_ID"));
					layoutContCri = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), DEFAULT_LAYOUT_ID, 0);
					layoutContCri = layoutContCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "ADSSP_advertisement", 0));
					layoutContDO = CommonUtil.getPersistence().get("ADSLayoutContainers",layoutContCri);
					cont = layoutContDO.getFirstRow("ADSLayoutContainers");
					aDSSPAdContId = ((Long)cont.get("CONTAINER_ID"));
					rhsCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);					
					DataObject rhsDO = CommonUtil.getPersistence().get("ADSLayoutRHS", rhsCri);
					rhsDO.sortRows("ADSLayoutRHS", new SortColumn[] {new SortColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"),true)});
					Iterator rhsItr = rhsDO.getRows("ADSLayoutRHS");
					// Same walk as in checkWorkflow: rows up to and including the advert keep
					// their place, later rows move down one, and the new row takes the slot right
					// after the advert.
					long lowestAvailable = 1;
					while (rhsItr.hasNext())
					{
						Row rhsRow = (Row)rhsItr.next();
						Long priId = (Long)rhsRow.get("PRIORITY_ID");
						if(((Long)rhsRow.get("CONTAINER_ID")).compareTo(aDSSPAdContId) == 0){
							if(lowestAvailable > priId)
							{
								continue;
							}
							lowestAvailable = priId+1;
						}else if(priId < lowestAvailable)
						{
							continue;
						}else{
							rhsRow.set("PRIORITY_ID", priId=priId + 1);
							rhsDO.updateRow(rhsRow);
						}					
					}
					Row resetPassRow = new Row("ADSLayoutRHS");
					resetPassRow.set("LAYOUT_ID", layoutId);
					resetPassRow.set("CONTAINER_ID", resetPassContId);
					resetPassRow.set("PRIORITY_ID", lowestAvailable);
					rhsDO.addRow(resetPassRow);
					CommonUtil.getPersistence().update(rhsDO);
				}
			}
			logger.log(Level.INFO,"Default widgets (if not present and HDT has permission) are added in Dashboard layout successfully for loginId: "+loginId);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in addding default widgets in dashboard layout for loginId: "+loginId);
		}
	}

	/**
	 * Collects count details of points on one tab for the given report ids and domain, joining tab
	 * mappings through charts and series to points. The result maps report id to a map of COUNT,
	 * REPORT_GENERATION_ID and POINT_ID. When several points share a report id the one read last
	 * wins, and a failure returns whatever was collected.
	 */
	public static HashMap<Long,HashMap> getDomainMgmtValues(Long tabId,Long[] reportIds,String domainName,boolean hasCount)
	{
		HashMap<Long,HashMap> mgmtValues = new HashMap<Long,HashMap>();
		try
		{		
			SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
			chartQuery.addJoin(new Join("ADSTabVsContainer", ADMPCHARTCOMPONENT, new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, 1));
			chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
			chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,CHART_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,CHART_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,SERIES_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

			chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
			chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

			Criteria cri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"),tabId,0);
			cri = cri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,REPORT_ID),reportIds,8));
			cri = cri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"DOMAIN_NAME"),domainName,0));

			// With hasCount set, two more COUNT conditions are added, one against null and one
			// against zero, both with the same comparator.
			if(hasCount)
			{
				cri = cri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"COUNT"),null,1));
	            cri = cri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"COUNT"), Integer.valueOf(0), 1));
			}

			chartQuery.setCriteria(cri);

			DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

			Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS);
			while(pointItr.hasNext())
			{
				Row pointRow = (Row)pointItr.next();
				HashMap valueMap = new HashMap();
				valueMap.put("COUNT",pointRow.get("COUNT"));
				valueMap.put("REPORT_GENERATION_ID",pointRow.get("REPORT_GENERATION_ID"));
				valueMap.put(POINT_ID,pointRow.get(POINT_ID));
				mgmtValues.put((Long)pointRow.get(REPORT_ID),valueMap);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mgmtValues;
	}

	/**
	 * Saves every point on the tab's charts in a map keyed by DOMAIN_NAME, underscore and
	 * REPORT_ID, each value holding COUNT and REPORT_GENERATION_ID; a point without a domain gives
	 * a key starting with null_. The same map carries, under chartIdMap, each chart's
	 * REFERENCE_CHART_ID mapped to its CHART_ID. With deleteSeries true it then deletes every
	 * series it visited, which lets checkDomain rebuild them.
	 */
	private static HashMap<String,HashMap> getDomainReportValues(Long tabId, boolean deleteSeries)
	{
		HashMap<String,HashMap> domainReportValues = new HashMap<String,HashMap>();
		HashMap<Long,Long> chartIdMap = new HashMap<Long,Long>();
		try
		{
			ArrayList<Long> seriesList = new ArrayList<Long>();

			Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"), tabId, 0);
			DataObject tabContDO = CommonUtil.getPersistence().get("ADSTabVsContainer",tabCri);

			Iterator tabRows = tabContDO.getRows("ADSTabVsContainer");

			while(tabRows.hasNext())
			{
				Row cont = (Row)tabRows.next();
				Long contId = (Long)cont.get("CONTAINER_ID");

				SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
				chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
				chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,CHART_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"REFERENCE_CHART_ID"));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,CHART_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,SERIES_ID));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

				Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
				chartQuery.setCriteria(chartCri);
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

				DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

				Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
				while(chartItr.hasNext())
				{
					Row chartRow = (Row)chartItr.next();
					Long chartId = (Long)chartRow.get(CHART_ID);

					chartIdMap.put((Long)chartRow.get("REFERENCE_CHART_ID"),chartId);

					Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

					Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
					while(seriesItr.hasNext())
					{
						Row seriesRow = (Row)seriesItr.next();
						Long seriesId = (Long)seriesRow.get(SERIES_ID);
						seriesList.add(seriesId);

						Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
						Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

						while(pointItr.hasNext())
						{
							Row pointRow = (Row)pointItr.next();
							HashMap countGenIdMap = new HashMap();
							countGenIdMap.put("COUNT",pointRow.get("COUNT"));
							countGenIdMap.put("REPORT_GENERATION_ID",pointRow.get("REPORT_GENERATION_ID"));
							domainReportValues.put(pointRow.get("DOMAIN_NAME")+"_"+pointRow.get(REPORT_ID),countGenIdMap);
						}
					}
				}
			}

			if(deleteSeries)
			{
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ADMPCHARTSERIES,SERIES_ID), (Long[]) seriesList.toArray(new Long[0]), 8));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// chartIdMap is added even after a failure, so checkDomain can always read it.
		domainReportValues.put("chartIdMap",chartIdMap);
		return domainReportValues;
	}

	/**
	 * Copies one point's DashboardReportInputVals rows to another point id in the caller's
	 * DataObject without storing them; toPointId may be the id of a point row not yet stored.
	 * Inputs flagged IS_MULTIPLE also get their multi-value rows copied under the new input's id.
	 */
	public static void copyReportInputVals(Long fromPointId, Object toPointId, DataObject dObj)
	{
		try
		{
			Criteria inputsCri = new Criteria(Column.getColumn(DASHBOARD_REPORT_INPUT_VALS, "DASHBOARD_REPORT_MAPPING"), fromPointId, 0);
			DataObject inputsDO = CommonUtil.getPersistence().get(DASHBOARD_REPORT_INPUT_VALS, inputsCri);
			
			if(!inputsDO.isEmpty())
			{
				Iterator inputsItr = inputsDO.getRows(DASHBOARD_REPORT_INPUT_VALS);
				while(inputsItr.hasNext())
				{
					Row inputRow = (Row) inputsItr.next();
					Row newInput = new Row(DASHBOARD_REPORT_INPUT_VALS);
					newInput.set("DASHBOARD_REPORT_MAPPING", toPointId);
					newInput.set("PROPERTY", inputRow.get("PROPERTY"));
					newInput.set("VALUE", inputRow.get("VALUE"));
					newInput.set("IS_MULTIPLE", inputRow.get("IS_MULTIPLE"));
					dObj.addRow(newInput);

					// IS_MULTIPLE is read through toString and Boolean.valueOf, so a Boolean true
					// and the text true both count.
					if(inputRow.get("IS_MULTIPLE") != null && Boolean.valueOf(inputRow.get("IS_MULTIPLE").toString()) )
					{
						copyReportMultiInputVals((Long) inputRow.get("INPUT_ID"),newInput.get("INPUT_ID"),dObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the multi-value rows of one input to a new input id in dObj; nothing is stored here.
	 */
	public static void copyReportMultiInputVals(Long fromInputId, Object toInputId, DataObject dObj)
	{
		try
		{
			Criteria multiInputsCri = new Criteria(Column.getColumn(DASHBOARD_REPORT_INPUT_MULTI_VALS, "INPUT_ID"), fromInputId, 0);
			DataObject multiInputsDO = CommonUtil.getPersistence().get(DASHBOARD_REPORT_INPUT_MULTI_VALS, multiInputsCri);
			if(!multiInputsDO.isEmpty())
			{
				Iterator inputsItr = multiInputsDO.getRows(DASHBOARD_REPORT_INPUT_MULTI_VALS);
				while(inputsItr.hasNext())
				{
					Row inputRow = (Row) inputsItr.next();
					Row newInput = new Row(DASHBOARD_REPORT_INPUT_MULTI_VALS);
					newInput.set("INPUT_ID", toInputId);
					newInput.set("CLIENT_VALUE", inputRow.get("CLIENT_VALUE"));
					newInput.set("SERVER_VALUE", inputRow.get("SERVER_VALUE"));
					dObj.addRow(newInput);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Menu ids 1 and 2 are flags, not menu rows: 1 sets IS_DEFAULT to false and 2 sets
	 * IS_CUSTOMIZABLE to true, and every other id becomes an ADSContainerVsMenu row with
	 * priorities counting from 1. For {1, 2} no menu rows are added and the container is
	 * customisable but not default; for {2} it stays default and is customisable. The container
	 * row must already be in dObj, since the flags are applied through updateRow.
	 */
	public static void setMenu(Row containerRow,Long[] menuIds,DataObject dObj)
	{
		try
		{
			Long priorityId = 1L;
			boolean isCustomizable = false;
			boolean isDefault = true;

			for(Long menuId : menuIds)
			{
				// menuId is a Long, so == 1 unboxes it and compares the value.
				if(menuId == 1)
				{
					isDefault = false;
					continue;
				}
				else if(menuId == 2)
				{
					isCustomizable = true;
					continue;	
				}

				Row contVsMenu = new Row("ADSContainerVsMenu");
				contVsMenu.set("CONTAINER_ID",containerRow.get("CONTAINER_ID"));
				contVsMenu.set("MENU_ID",menuId);
				contVsMenu.set("PRIORITY_ID",priorityId++);
				dObj.addRow(contVsMenu);
			}

			containerRow.set("IS_CUSTOMIZABLE",isCustomizable);
			containerRow.set("IS_DEFAULT",isDefault);
			dObj.updateRow(containerRow);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the named columns from one row to another; a failing column stops the copy of the
	 * ones after it and the error is only printed.
	 */
	public static void copyColumnValues(Row to,Row from,String[] cols)
	{
		try
		{
			for(String col:cols)
			{
				to.set(col,from.get(col));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//To check is container belongs to Auto generated Default Tab or not
	public static boolean checkIfDefaultTabContainer(Long loginId, Long containerId)
	{
		// Reads the login's DEFAULT_TAB_ID from its ADMPDashboard row and answers whether that tab
		// maps the container; a missing dashboard row or any other failure ends in false.
		try
		{
			Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId, 0);
			DataObject dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);
			Row row = (Row)dO.getFirstRow(ADMPDASHBOARD);
			Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), (Long)row.get("DEFAULT_TAB_ID"), 0);
			tabCri = tabCri.and(new Criteria(Column.getColumn("ADSTabVsContainer","CONTAINER_ID"), containerId, 0));
			dO = CommonUtil.getPersistence().get("ADSTabVsContainer",tabCri);
			if(dO.isEmpty())
			{
				return false; 
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static ArrayList getContainerActionList(Long containerId)
	{
		// Overload without a domain filter.
		return getContainerActionList(containerId,null);
	}

	/**
	 * Lists the ACTION_ID of every point under every chart and series of the container, optionally
	 * only for points of one domain. Duplicates are kept, and a failure returns what was gathered
	 * so far.
	 */
	public static ArrayList getContainerActionList(Long containerId,String domainName)
	{
		ArrayList<Long> actionList = new ArrayList<Long>();
		try
		{
			SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
			chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
			chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,CHART_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,CHART_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,SERIES_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,POINT_ID));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"ACTION_ID"));

			Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), containerId, 0);

			if(domainName != null)
			{
				chartCri = chartCri.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"DOMAIN_NAME"), domainName, 0));
			}

			chartQuery.setCriteria(chartCri);
			chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));

			DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

			Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
			while(chartItr.hasNext())
			{
				Row chartRow = (Row)chartItr.next();
				Long chartId = (Long)chartRow.get(CHART_ID);

				Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

				Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
				while(seriesItr.hasNext())
				{
					Row seriesRow = (Row)seriesItr.next();
					Long seriesId = (Long)seriesRow.get(SERIES_ID);

					Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
					Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

					while(pointItr.hasNext())
					{
						Row pointRow = (Row)pointItr.next();
						actionList.add((Long)pointRow.get("ACTION_ID"));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return actionList;
	}

	/**
	 * Lists this login's points that have no COUNT yet, each as a map with reportId,
	 * dashboardReportMapping (the POINT_ID), domainName when set and isMgmtReport for ids in
	 * MGMT_REPORTS. With forDefaultTabOnly an extra DOMAIN_NAME condition against null is added.
	 * Unlike most methods here, it lets exceptions reach the caller.
	 */
	public static ArrayList getNewReportMappings(Long loginId, boolean forDefaultTabOnly)
	throws Exception
	{
		ArrayList reportMappings = new ArrayList();
		Criteria c = new Criteria(Column.getColumn(ADMPCHARTPOINTS,LOGIN_ID), loginId,0);
		c = c.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"COUNT"), null,0));
		if(forDefaultTabOnly) {
			c = c.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"DOMAIN_NAME"), null,1));
		}
		DataObject pdO = CommonUtil.getPersistence().get(ADMPCHARTPOINTS,c);
		Iterator pointRows = pdO.getRows(ADMPCHARTPOINTS);
		while(pointRows.hasNext()) {
			Row pointRow = (Row)pointRows.next();
			HashMap hash = new HashMap();
			// reportId is narrowed to int so it autoboxes to Integer and can match MGMT_REPORTS; a
			// Long would never be found in that list.
			int reportId = ((Long)pointRow.get(REPORT_ID)).intValue();
			hash.put("reportId", reportId);
			hash.put("dashboardReportMapping", (Long)pointRow.get(POINT_ID));
			if(pointRow.get("DOMAIN_NAME") != null) {
				hash.put("domainName",(String) pointRow.get("DOMAIN_NAME"));
			}
			if(MGMT_REPORTS.contains(reportId)) {
				hash.put("isMgmtReport",true);
			}
			reportMappings.add(hash);
		}
		return reportMappings;
	}

	public static ArrayList getReportMappings(Long containerId)
	throws Exception
	{
		return getReportMappings(containerId,null);
	}

	/**
	 * Builds the same maps as getNewReportMappings for the first chart of one container,
	 * optionally limited to a domain, but without the COUNT filter or the isMgmtReport flag. The
	 * container must have a chart row, and series and points are each read with their own query.
	 */
	public static ArrayList getReportMappings(Long containerId, String domainName)
	throws Exception
	{
		ArrayList reportMappings = new ArrayList();
		Criteria c = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), containerId,0);
		DataObject dO = CommonUtil.getPersistence().get(ADMPCHARTCOMPONENT,c);
		Row chartRow = dO.getFirstRow(ADMPCHARTCOMPONENT);
		Long chartId = (Long)chartRow.get(CHART_ID);
		Criteria sc = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId,0);
		DataObject sdO = CommonUtil.getPersistence().get(ADMPCHARTSERIES,sc);
		Iterator seriesRows = sdO.getRows(ADMPCHARTSERIES);
		while(seriesRows.hasNext()) {
			Row seriesRow = (Row)seriesRows.next();
			Long seriesId = (Long)seriesRow.get(SERIES_ID);
			Criteria pc = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId,0);
			if(domainName != null) {
				pc = pc.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS,"DOMAIN_NAME"), domainName,0));
			}
			DataObject pdO = CommonUtil.getPersistence().get(ADMPCHARTPOINTS,pc);
			Iterator pointRows = pdO.getRows(ADMPCHARTPOINTS);
			while(pointRows.hasNext()) {
				Row pointRow = (Row)pointRows.next();
				HashMap hash = new HashMap();
				hash.put("reportId", ((Long)pointRow.get(REPORT_ID)).intValue());
				hash.put("dashboardReportMapping", (Long)pointRow.get(POINT_ID));
				if(pointRow.get("DOMAIN_NAME") != null) {
					hash.put("domainName",(String) pointRow.get("DOMAIN_NAME"));
				}
				reportMappings.add(hash);
			}
		}
		return reportMappings;
	}

	/**
	 * Instance entry point for the DashboardUtilTask interface; it only forwards to
	 * addChartPointsForDomain.
	 */
	public void addChartPointsForSyncDomain(Long loginId,String domainName)
	{
		addChartPointsForDomain(loginId,domainName);
	}

	/**
	 * Extends the login's default tab to a new domain by copying, for each series, its first point
	 * with DOMAIN_NAME set to that domain, along with its report inputs; series and charts are
	 * shared, not copied. If nothing was copied, the admin login is marked for a full reset on its
	 * next check and any other login gets checkDomain. Every container on the default tab then
	 * goes to the refresh handler for that domain.
	 */
	public static void addChartPointsForDomain(Long loginId,String domainName)
	{
		try
		{
			boolean pointsAdded = false;

			Row statusRow = getStatusRow(loginId);

			Long tabId = (Long)statusRow.get("DEFAULT_TAB_ID");

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

			Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
			DataObject tabContDO = CommonUtil.getPersistence().get("ADSTabVsContainer",tabCri);

			Iterator tabRows = tabContDO.getRows("ADSTabVsContainer");

			while(tabRows.hasNext())
			{
				Row cont = (Row)tabRows.next();
				Long contId = (Long)cont.get("CONTAINER_ID");

				SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
				chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
				chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"*"));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,"*"));
				chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

				Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
				chartQuery.setCriteria(chartCri);
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
				chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

				DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

				Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
				while(chartItr.hasNext())
				{
					Row chartRow = (Row)chartItr.next();
					Long chartId = (Long)chartRow.get(CHART_ID);

					Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);

					Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
					while(seriesItr.hasNext())
					{
						Row seriesRow = (Row)seriesItr.next();
						Long seriesId = (Long)seriesRow.get(SERIES_ID);

						boolean seriesPointAdded = false;

						Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
						Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

						// The flag ends the loop after the first point, so each series gets at
						// most one new point; a series with points at priorities 1 and 2 gets a
						// copy of the priority 1 point only.
						while(pointItr.hasNext() && !seriesPointAdded)
						{
							Row pointRow = (Row)pointItr.next();
							Row newPoint = new Row(ADMPCHARTPOINTS);
							newPoint.set("DOMAIN_NAME",domainName);
							copyColumnValues(newPoint,pointRow,new String[] {SERIES_ID,REPORT_ID,"ACTION_ID","POINT_NAME","PRIORITY_ID",LOGIN_ID});
							dataObj.addRow(newPoint);
							copyReportInputVals((Long)pointRow.get(POINT_ID),newPoint.get(POINT_ID),dataObj);
							seriesPointAdded = true;
							pointsAdded = true;
						}
					}
				}
			}

			if(pointsAdded)
			{
				CommonUtil.getPersistence().add(dataObj);
			}
			else if(loginId.compareTo(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID) == 0)
			{	
				Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId, 0);
				DataObject dO = CommonUtil.getPersistence().get(ADMPDASHBOARD,statusCri);
				Row row = (Row)dO.getFirstRow(ADMPDASHBOARD);
				row.set("STATUS", "reset");
	            dO.updateRow(row);
	            CommonUtil.getPersistence().update(dO);
			}
			else 
			{
				checkDomain(loginId,(Long)statusRow.get("LAYOUT_ID"),tabId,new ADMPAuthObject(loginId));
			}
			// The tab mappings are read again because the branches above may have added or removed
			// containers.
			tabContDO = CommonUtil.getPersistence().get("ADSTabVsContainer",tabCri);
			tabRows = tabContDO.getRows("ADSTabVsContainer");
			ArrayList<Long> newChartContIds = new ArrayList<Long>();
			while(tabRows.hasNext()) {
				Row cont = (Row)tabRows.next();
				newChartContIds.add((Long)cont.get("CONTAINER_ID"));
			}
			if(newChartContIds.size() > 0) {
				DashboardRefreshHandler.getInstance().updateCountForContainers(loginId, newChartContIds,domainName);	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies every chart of one container, with all series, points and report inputs, into the
	 * caller's DataObject under toContId, linking the copies through ids read from unstored rows.
	 * Points get the given login id, and domainName replaces each point's domain unless it is
	 * null, in which case the source domain is kept. Nothing is stored here.
	 */
	public static void cloneChartComponent(Long fromContId,Object toContId,DataObject dataObj, Long loginId, String domainName)
	{
		try
		{
			SelectQuery chartQuery = new SelectQueryImpl(Table.getTable(ADMPCHARTCOMPONENT));
			chartQuery.addJoin(new Join(ADMPCHARTCOMPONENT, ADMPCHARTSERIES, new String[] {CHART_ID}, new String[] {CHART_ID}, 1));
			chartQuery.addJoin(new Join(ADMPCHARTSERIES, ADMPCHARTPOINTS, new String[] {SERIES_ID}, new String[] {SERIES_ID}, 1));

			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTCOMPONENT,"*"));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTSERIES,"*"));
			chartQuery.addSelectColumn(Column.getColumn(ADMPCHARTPOINTS,"*"));

			Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), fromContId, 0);
			chartQuery.setCriteria(chartCri);
			chartQuery.addSortColumn(new SortColumn(ADMPCHARTSERIES,SERIES_ID,true));
			chartQuery.addSortColumn(new SortColumn(ADMPCHARTPOINTS,"PRIORITY_ID",true));

			DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);

			Iterator chartItr = chartDO.getRows(ADMPCHARTCOMPONENT);
			while(chartItr.hasNext())
			{
				Row chartRow = (Row)chartItr.next();
				Long chartId = (Long)chartRow.get(CHART_ID);

				Row newChart = new Row(ADMPCHARTCOMPONENT);

				Criteria seriesCri = new Criteria(Column.getColumn(ADMPCHARTSERIES,CHART_ID), chartId, 0);
				Iterator seriesItr = chartDO.getRows(ADMPCHARTSERIES,seriesCri);
				while(seriesItr.hasNext())
				{
					Row seriesRow = (Row)seriesItr.next();
					Long seriesId = (Long)seriesRow.get(SERIES_ID);

					Row newSeries = new Row(ADMPCHARTSERIES);

					Criteria pointCri = new Criteria(Column.getColumn(ADMPCHARTPOINTS,SERIES_ID), seriesId, 0);
					Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS,pointCri);

					while(pointItr.hasNext())
					{
						Row pointRow = (Row)pointItr.next();
						Row newPoint = new Row(ADMPCHARTPOINTS);
						newPoint.set(SERIES_ID,newSeries.get(SERIES_ID));
						String pointDomainName = domainName;
						if (pointDomainName == null) {
							pointDomainName = (String) pointRow.get("DOMAIN_NAME");
						}
						newPoint.set("DOMAIN_NAME",pointDomainName);
						newPoint.set(LOGIN_ID,loginId);
						copyColumnValues(newPoint,pointRow,new String[] {REPORT_ID,"ACTION_ID","POINT_NAME","PRIORITY_ID"});
						dataObj.addRow(newPoint);
						copyReportInputVals((Long)pointRow.get(POINT_ID),newPoint.get(POINT_ID),dataObj);
					}

					newSeries.set(CHART_ID,newChart.get(CHART_ID));
					newSeries.set("SERIES_NAME",seriesRow.get("SERIES_NAME"));
					dataObj.addRow(newSeries);
				}

				newChart.set("CONTAINER_ID",toContId);
				newChart.set("REFERENCE_CHART_ID",chartRow.get(CHART_ID));
				copyColumnValues(newChart,chartRow,new String[] {"TITLE","X_TITLE","Y_TITLE","TYPE","STACKING"});
				dataObj.addRow(newChart);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a chart container for the LAYOUT_ID and TAB_ID in containerParams: the container
	 * (width 50 unless WIDTH is given), menu flags from ids 1 and 2, a tab mapping one past the
	 * tab's highest priority, a component row with 14, and an empty chart of type column unless
	 * TYPE is given. It writes CONTAINER_ID, the container Row under newChartContRow and CHART_ID
	 * back into containerParams for the caller.
	 */
	private static void addNewChartContainer(JSONObject containerParams,DataObject dataObj) throws Exception
	{
		Row newChartCont = new Row("ADSLayoutContainers");
		newChartCont.set("LAYOUT_ID", containerParams.getLong("LAYOUT_ID"));
		newChartCont.set("CONTAINER_NAME", containerParams.getString("CONTAINER_NAME"));
		newChartCont.set("WIDTH", containerParams.has("WIDTH") ? containerParams.getLong("WIDTH") : 50L);
		dataObj.addRow(newChartCont);
		setMenu(newChartCont,new Long[]{1L,2L},dataObj);

		Row chartContMap = new Row("ADSTabVsContainer");
		chartContMap.set("TAB_ID", containerParams.getLong("TAB_ID"));
		chartContMap.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
		chartContMap.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSTabVsContainer","TAB_ID",containerParams.get("TAB_ID").toString())+1);
		dataObj.addRow(chartContMap);

		Row contVsComp = new Row("ADSContainerVsComponent");
    	contVsComp.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
    	contVsComp.set("COMPONENT_ID", 14L);
    	contVsComp.set("MODULE_ID", 14L);
		dataObj.addRow(contVsComp);

		Row newChart = new Row(ADMPCHARTCOMPONENT);
		newChart.set("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
		newChart.set("TYPE", containerParams.has("TYPE") ? containerParams.getString("TYPE") : "column");
		dataObj.addRow(newChart);

		containerParams.put("CONTAINER_ID", newChartCont.get("CONTAINER_ID"));
		containerParams.put("newChartContRow", newChartCont);
		containerParams.put(CHART_ID, newChart.get(CHART_ID));
	}

	/**
	 * Adds one series holding one point of priority 1 to a new or existing chart and records the
	 * point's id and Row in containerParams. isNewTab first creates a tab through
	 * TabsHandler.addTab; isNewContainer builds the container and chart, otherwise the first chart
	 * of CONTAINER_ID is used. Any exception yields false and leaves rows already added in
	 * dataObj.
	 */
	private static boolean addChartPoint(JSONObject containerParams,DataObject dataObj)
	{
		boolean chartAdded = false;
		try
		{
			boolean isNewTab = containerParams.optBoolean("isNewTab");
			boolean isNewCont = containerParams.optBoolean("isNewContainer");

			Long tabId = containerParams.has("TAB_ID") ? containerParams.getLong("TAB_ID") : null; 
			Long contId = containerParams.has("CONTAINER_ID") ? containerParams.getLong("CONTAINER_ID") : null;

			Object chartId = null;

			if(isNewTab)
			{
				tabId = TabsHandler.addTab(containerParams.getLong("LAYOUT_ID"),containerParams.getString("TAB_NAME"));
			}

			if(isNewCont)
			{
				containerParams.put("TAB_ID",tabId);
				addNewChartContainer(containerParams,dataObj);
				chartId = containerParams.get(CHART_ID);
			}
			else
			{
				Criteria chartCri = new Criteria(Column.getColumn(ADMPCHARTCOMPONENT,"CONTAINER_ID"), contId, 0);
				DataObject chartDO = CommonUtil.getPersistence().get(ADMPCHARTCOMPONENT,chartCri);
				chartId = chartDO.getFirstRow(ADMPCHARTCOMPONENT).get(CHART_ID);
			}

			Row newSeries = new Row(ADMPCHARTSERIES);
			newSeries.set(CHART_ID,chartId);
			newSeries.set("SERIES_NAME",containerParams.getString("SERIES_NAME"));
			dataObj.addRow(newSeries);

			Row newPoint = new Row(ADMPCHARTPOINTS);
			newPoint.set(SERIES_ID,newSeries.get(SERIES_ID));
			newPoint.set(REPORT_ID,containerParams.getLong(REPORT_ID));
			newPoint.set(LOGIN_ID,containerParams.getLong(LOGIN_ID));
			newPoint.set("ACTION_ID",ClientUtil.getActionId(containerParams.getInt(REPORT_ID)));
			// POINT_NAME falls back to SERIES_NAME; ACTION_ID is derived from the report id
			// through ClientUtil.
			newPoint.set("POINT_NAME",containerParams.optString("POINT_NAME",containerParams.getString("SERIES_NAME")));
			if(containerParams.has("OBJECT_ID")) {
				newPoint.set("OBJECT_ID",containerParams.getInt("OBJECT_ID"));
			}
			newPoint.set("PRIORITY_ID",1L);

			dataObj.addRow(newPoint);
			containerParams.put(POINT_ID,newPoint.get(POINT_ID));
			containerParams.put("newPointRow",newPoint);
			chartAdded = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return chartAdded;
	}

	/**
	 * Adds one report to the login's dashboard and returns a JSON status string with a localised
	 * message. Hashtable keys read here and in addDashboardReportDetails include rb, LOGIN_ID,
	 * REPORT_ID as an Integer, containerParams, session, domainNames, the OU maps and
	 * reportInputs. The point, its domain, OU and input rows and any new container are stored in
	 * one add, then the session flag is set and the new point's count refreshed.
	 */
	public static String addReportToDashboard(Hashtable hash)
	{
		JSONObject result = new JSONObject();
		AdventNetResourceBundle rb = (AdventNetResourceBundle)hash.get("rb");

		try
		{
			Long loginId = (Long)hash.get(LOGIN_ID);

			Row statusRow = getStatusRow(loginId);

			// getStatusRow can return null when no layout could be built, and then the
			// no-dashboard message is returned.
			if(statusRow == null){
			    result.put("status", (String)rb.getString("admp.home.dashboard.no_dashboard"));
			    return result.toString();
			}

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

			JSONObject containerParams = (JSONObject)hash.get("containerParams");
			containerParams.put("LAYOUT_ID",(Long)statusRow.get("LAYOUT_ID"));
			containerParams.put(REPORT_ID,(Integer)hash.get(REPORT_ID));
			containerParams.put(LOGIN_ID,loginId);

			if(addChartPoint(containerParams,dataObj))
			{
				hash.put(DASHBOARD_REPORT_MAPPING,containerParams.get(POINT_ID));
				addDashboardReportDetails(hash,dataObj);

				CommonUtil.getPersistence().add(dataObj);
				result.put("status",rb.getString("admp.home.dashboard.report_to_dashboard_success"));
				HttpSession session = (HttpSession)hash.get("session");
				session.setAttribute("addToDashboardWarningShown",true);

				ArrayList reportMappings = new ArrayList();
				Long pointId = (Long)((Row)containerParams.get("newPointRow")).get(POINT_ID);
				// newChartContRow exists only when addChartPoint created a container; otherwise
				// the caller's CONTAINER_ID is used.
				Long containerId = containerParams.has("newChartContRow") ? ((Long)((Row)containerParams.get("newChartContRow")).get("CONTAINER_ID")).longValue() : containerParams.getLong("CONTAINER_ID");
				HashMap reportHash = new HashMap();
				reportHash.put("reportId", (Integer)hash.get(REPORT_ID));
				reportHash.put("dashboardReportMapping", pointId);
				reportMappings.add(reportHash);
				DashboardRefreshHandler.getInstance().updateCount(loginId,containerId, null, pointId, reportMappings);
			}
			else
			{
				result.put("status",rb.getString("admp.home.dashboard.report_to_dashboard_fail") + rb.getString("admp.home.dashboard.add_chart_fail"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure the status text is built directly as a JSON string from the two messages.
			return "{\"status\":\""+rb.getString("admp.home.dashboard.report_to_dashboard_fail") + rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred")+"\"}";
		}
		return result.toString();
	}

	/**
	 * Adds a custom report as one series per object id from CustomReportUtil, each named after the
	 * given series name plus the localised object class in parentheses. Each object is stored with
	 * its own DataObject and add, and all mappings are passed to the refresh handler once at the
	 * end.
	 */
	public static String addCustomReportToDashboard(Hashtable hash)
	{
		JSONObject result = new JSONObject();
		AdventNetResourceBundle rb = (AdventNetResourceBundle)hash.get("rb");

		try
		{
			Long loginId = (Long)hash.get(LOGIN_ID);

			Row statusRow = getStatusRow(loginId);

			if(statusRow == null){
			    result.put("status", (String)rb.getString("admp.home.dashboard.no_dashboard"));
			    return result.toString();
			}

			Integer reportId = (Integer)hash.get(REPORT_ID);

			JSONObject containerParams = (JSONObject)hash.get("containerParams");
			containerParams.put("LAYOUT_ID",(Long)statusRow.get("LAYOUT_ID"));
			containerParams.put(REPORT_ID,reportId);
			containerParams.put(LOGIN_ID,loginId);

			boolean chartPointsAdded = true;

			ArrayList reportMappings = new ArrayList();

			ArrayList objectIds = CustomReportUtil.getObjectIds(reportId);
			String seriesName = (String)containerParams.get("SERIES_NAME");
			for(int i = 0; i < objectIds.size(); i++) {

				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

				Integer objectId = (Integer)objectIds.get(i);
				String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectDispName();
				containerParams.put("SERIES_NAME",seriesName + " (" + rb.getString(objectClass) +")");
				containerParams.put("OBJECT_ID",objectId);
				chartPointsAdded = addChartPoint(containerParams,dataObj);

				if(chartPointsAdded)
				{
					hash.put(DASHBOARD_REPORT_MAPPING,containerParams.get(POINT_ID));
					addDashboardReportDetails(hash,dataObj);

					CommonUtil.getPersistence().add(dataObj);
					Row newPointRow = (Row)containerParams.get("newPointRow");
					Long pointId = (Long)newPointRow.get(POINT_ID);

					HashMap reportHash = new HashMap();
					reportHash.put("reportId", (Integer)hash.get(REPORT_ID));
					reportHash.put("dashboardReportMapping", pointId);
					reportHash.put("objectId", objectId);
					reportMappings.add(reportHash);

					Long containerId = containerParams.has("newChartContRow") ? ((Long)((Row)containerParams.get("newChartContRow")).get("CONTAINER_ID")).longValue() : containerParams.getLong("CONTAINER_ID");
					// The container id is written back so later iterations add their series to the
					// same container.
					containerParams.put("CONTAINER_ID",containerId);
				}
				// Resetting params after first call
				if(containerParams.has("isNewContainer")) {
					// Clearing the flags lets only the first object create the tab and container;
					// with two object ids, the second series lands in the container made by the
					// first.
					containerParams.remove("isNewContainer");
				}
				if(containerParams.has("isNewTab")) {
					containerParams.remove("isNewTab");
				}
			}
			
			// chartPointsAdded reflects only the last object processed; with no object ids the
			// loop does nothing and this success branch still runs.
			if(chartPointsAdded)
			{
				result.put("status",rb.getString("admp.home.dashboard.report_to_dashboard_success"));
				HttpSession session = (HttpSession)hash.get("session");
				session.setAttribute("addToDashboardWarningShown",true);
				Long containerId = containerParams.has("newChartContRow") ? ((Long)((Row)containerParams.get("newChartContRow")).get("CONTAINER_ID")).longValue() : containerParams.getLong("CONTAINER_ID");
				DashboardRefreshHandler.getInstance().updateCount(loginId,containerId, null, null, reportMappings);
			}
			else
			{
				result.put("status",rb.getString("admp.home.dashboard.report_to_dashboard_fail") + rb.getString("admp.home.dashboard.add_chart_fail"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "{\"status\":\""+rb.getString("admp.home.dashboard.report_to_dashboard_fail") + rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred")+"\"}";
		}
		return result.toString();
	}

	/**
	 * Adds to dataObj the domain scope and input values for the point whose id is under
	 * DASHBOARD_REPORT_MAPPING in hash. The two parts run in separate try blocks, so a failure in
	 * the domain part does not stop the inputs from being added.
	 */
	public static void addDashboardReportDetails(Hashtable hash,DataObject dataObj)
	{
		Object drm = hash.get(DASHBOARD_REPORT_MAPPING);
		Integer reportId = (Integer)hash.get(REPORT_ID);

		try
		{
			String[] domainDNs = (String[])(String[])hash.get("domainNames");
			Hashtable domainOUList = (Hashtable)hash.get("domainOUList");
			Hashtable excludedOUListMap = (Hashtable)hash.get("excludedOUList");
			Hashtable exclChildOUListMap = (Hashtable)hash.get("domainVsExcludeChildOU");

			HashMap domainDetails = new HashMap();
			domainDetails.put(DASHBOARD_REPORT_MAPPING,drm);

			HashMap selectedOUMap = new HashMap();
			domainDetails.put("domainOUList", selectedOUMap);

			HashMap excludedOUMap = new HashMap();
			domainDetails.put("excludedOUList", excludedOUMap);

			HashMap exclChildOUMap = new HashMap();
			domainDetails.put("domainVsExcludeChildOU", exclChildOUMap);

			ArrayList domains = new ArrayList();
			domainDetails.put("domains", domains);

			// domainNames holds domain DNs, each turned into a domain name by DomainUtil. The
			// selected-OU list is looked up by DN, while the excluded and exclude-child lookups
			// use the converted name, and all three maps are filled only for domains that have a
			// selected list.
			for(int i=0; i<domainDNs.length; i++)
			{  
				ArrayList selectedOUList = (ArrayList)domainOUList.get(domainDNs[i]);
				String domainName = DomainUtil.getDomainName(domainDNs[i]);

				domains.add(domainName);

				if(selectedOUList != null)
				{
					selectedOUMap.put(domainName,selectedOUList);
					excludedOUMap.put(domainName,excludedOUListMap.get(domainName));
					exclChildOUMap.put(domainName,exclChildOUListMap.get(domainName));
				}
			}

			addDomainDetails(domainDetails,dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			JSONArray reportInputs = (JSONArray)hash.get("reportInputs");

			// Each input becomes a DashboardReportInputVals row; IS_MULTIPLE inputs take a JSON
			// array of value pairs stored as multi-value rows keyed by this row's INPUT_ID, others
			// store VALUE as text or null.
			for(int k = 0; k < reportInputs.length(); k++)
			{
				JSONObject input = reportInputs.getJSONObject(k);
				Row row = new Row("DashboardReportInputVals");
				row.set("PROPERTY",input.getString("PROPERTY"));
				row.set(DASHBOARD_REPORT_MAPPING,drm);
				if(input.optBoolean("IS_MULTIPLE"))
				{
					row.set("IS_MULTIPLE", true);
					JSONArray multiInputs = input.getJSONArray("VALUE");
					for(int m = 0; m < multiInputs.length(); m++){
						JSONObject multiInput = multiInputs.getJSONObject(m);
						Row multiRow = new Row("DashboardReportInputMultiVals");
						multiRow.set("CLIENT_VALUE",multiInput.getString("CLIENT_VALUE"));
						multiRow.set("SERVER_VALUE",multiInput.getString("SERVER_VALUE"));
						multiRow.set("INPUT_ID",row.get(INPUT_ID));
						dataObj.addRow(multiRow);
					}
				}
				else
				{
					row.set("VALUE",input.optString("VALUE",null));
				}
				
				dataObj.addRow(row);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes one DashboardReportDomainMapping row per domain, an exclude-child row where that flag
	 * exists for the domain, and one row per selected or excluded OU. OU rows get OBJECT_GUID from
	 * ADSMOUDetails matched by distinguished name, and an OU with no match is stored without a
	 * GUID.
	 */
	private static void addDomainDetails(HashMap domainDetails,DataObject dataObj)
	{
		try
		{

			ArrayList domains = (ArrayList)domainDetails.get("domains");
			HashMap domainVsExcludeChildOU = (HashMap)domainDetails.get("domainVsExcludeChildOU");
			Object drm = domainDetails.get(DASHBOARD_REPORT_MAPPING);

			for(int i = 0; i < domains.size(); i++)
			{
				String domain = (String)domains.get(i);

				Row domainRow = new Row("DashboardReportDomainMapping");
				domainRow.set(DASHBOARD_REPORT_MAPPING,drm);
				domainRow.set("DOMAIN_NAME",domain);
				dataObj.addRow(domainRow);

				if(domainVsExcludeChildOU.get(domain) != null)
				{
					Row row = new Row("DashboardReportExclChildMapping");
					row.set(DASHBOARD_REPORT_MAPPING, drm);
					row.set("IS_EXCLUDE_CHILD_OU", (Boolean)domainVsExcludeChildOU.get(domain));
					row.set("DOMAIN_NAME", domain);
					dataObj.addRow(row);
				}
			}

			// The two arrays are parallel: index 0 writes selected OUs to DashboardReportOUMapping
			// and index 1 writes excluded OUs to DashboardReportExcludeOUMapping.
			String[] mappingTable = { "DashboardReportOUMapping", "DashboardReportExcludeOUMapping"};
			String[] mappingInput = { "domainOUList", "excludedOUList"};

			for(int i=0; i<mappingTable.length; i++)
			{
				HashMap hashmap = (HashMap)domainDetails.get(mappingInput[i]);
				Set<String> keys = hashmap.keySet();
				for(String domainName : keys)
				{
					ArrayList ous = (ArrayList)hashmap.get(domainName);
					DataObject guidDO = OUUtil.getGUIDDataObjectFromDNs(ous);
					for(int k = 0; k < ous.size(); k++)
					{
						String ouName = (String)ous.get(k);
						Row row = new Row(mappingTable[i]);
						row.set(DASHBOARD_REPORT_MAPPING, drm);
						row.set("OU_NAME", ouName);
						row.set("DOMAIN_NAME", domainName);
						Row guidRow = guidDO.getRow("ADSMOUDetails",new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),ouName,0));
						if(guidRow != null)
						{
							row.set("OBJECT_GUID",guidRow.get("OBJECT_GUID"));
						}
						dataObj.addRow(row);
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes counts for the given containers; without a login id it takes the one on the
	 * ADMPDashboard row of layoutId, and it does nothing if neither gives one.
	 */
	public static void updateCountForContainers(Long loginId, ArrayList<Long> newChartContIds, Long layoutId) 
	{
		try {
			if(loginId == null && layoutId != null) 
			{
				Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, "LAYOUT_ID"), layoutId, 0);
				DataObject statusDO = CommonUtil.getPersistence().get(ADMPDASHBOARD, statusCri);
				if(!statusDO.isEmpty()) 
				{
					loginId = (Long)statusDO.getFirstRow(ADMPDASHBOARD).get(LOGIN_ID);
				}
			}
			if(loginId != null) 
			{
				DashboardRefreshHandler.getInstance().updateCountForContainers(loginId, newChartContIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Renames the quick link whose QUICK_LINK_ID equals the report id, matching how
	 * addCustomReportQuickLink creates it; reportId is parsed from the value's text, so a JSON
	 * number and a numeric string both work.
	 */
	public static void updateCustomReportQuickLink(JSONObject reportData){
		try{
			Integer reportId = Integer.parseInt(String.valueOf(reportData.get("reportId")));
			UpdateQuery query = new UpdateQueryImpl("ADMPQuickLinks");
			Criteria crit = new Criteria(Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID"),reportId,0);
			query.setCriteria(crit);
			query.setUpdateColumn("DISPLAY_NAME", (String) reportData.get("reportName"));
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)	
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a quick link for a custom report with QUICK_LINK_ID and PRIORITY_ID both equal to
	 * the report id, the report's action and name, and ROUTE_PARAMS holding the id as JSON text,
	 * for example {"reportId":7}.
	 */
	public static void addCustomReportQuickLink(Integer reportId) {
		try {
			Row reportRow = ReportHandler.getReportDetails(reportId).getFirstRow("ADSMReports");
			Row newQLRow = new Row("ADMPQuickLinks");
			newQLRow.set("QUICK_LINK_ID", new Long(reportId));
			newQLRow.set("PRIORITY_ID", reportId);
			newQLRow.set("ACTION_ID", (Long)reportRow.get("ACTION_ID"));
			newQLRow.set("TAB_NAME", "02_ad_reports");
			newQLRow.set("CATEGORY_NAME", "09_custom_reports");
			newQLRow.set("ROUTE_NAME", "reports");
			newQLRow.set("ROUTE_PARAMS", "{\"reportId\":"+reportId+"}");
			newQLRow.set("DISPLAY_NAME", (String)reportRow.get("REPORT_NAME"));

			DataObject newDO = CommonUtil.getPersistence().constructDataObject();
			newDO.addRow(newQLRow);
			CommonUtil.getPersistence().add(newDO);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the link by the exact ROUTE_PARAMS text built the same way as in
	 * addCustomReportQuickLink, so the two formats must stay identical; mappings are deleted
	 * before the link itself.
	 */
	public static void removeCustomReportQuickLink(Integer reportId) {
		try {
			Long quicklinkId = null;
			Criteria cri = new Criteria(Column.getColumn("ADMPQuickLinks", "CATEGORY_NAME"), "09_custom_reports", 0);
			cri = cri.and(new Criteria(Column.getColumn("ADMPQuickLinks", "ROUTE_PARAMS"), "{\"reportId\":"+reportId+"}", 0));
			DataObject dO = CommonUtil.getPersistence().get("ADMPQuickLinks", cri);
			if(!dO.isEmpty()) {
				quicklinkId = (Long)dO.getFirstRow("ADMPQuickLinks").get("QUICK_LINK_ID");
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADMPQuickLinksMapping", "QUICK_LINK_ID"), quicklinkId, 0));
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID"), quicklinkId, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the ADMP_advertisement container of template layout 0 and deletes its ADSLayoutRHS
	 * mappings selected by that container id plus a further LAYOUT_ID condition on 0; nothing
	 * happens if the template has no such container.
	 */
	public static void removeADMPPromotionBox(Long loginId){
		try { 
			Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), "ADMP_advertisement", 0);
			cri = cri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), 0L, 0));
			DataObject contDO = CommonUtil.getPersistence().get("ADSLayoutContainers", cri);
			if(!contDO.isEmpty()){
				Long containerId =	(Long)contDO.getFirstRow("ADSLayoutContainers").get("CONTAINER_ID");
				Criteria delCri = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"),0L, 1);
				delCri = delCri.and(new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"),containerId, 0));
				CommonUtil.getPersistence().delete(delCri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Translates module keys to module names through DashboardModules, skipping keys without a
	 * name; a failure returns the names gathered so far.
	 */
	public static List<String> getEquivalentModuleNames(JSONArray allowedModuleKeys) {
		List<String> allowedModules = new ArrayList<>();
		try {
			for (int x=0; x<allowedModuleKeys.length(); x++) {
				String moduleName = DashboardModules.getModuleNameForModuleKey(allowedModuleKeys.getString(x));
				if (moduleName != null) allowedModules.add(moduleName);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return allowedModules;
	}

	/**
	 * Annotates widgetParams, keyed by component id text, for every chart component joined to a
	 * module: MODULE_KEY comes from the widget's MODULE_NAME, a summary is marked available, and
	 * graph mode depends on the chart type. A component id with no entry makes getJSONObject
	 * throw, which ends the loop through the catch.
	 */
	public static void modifyWidgetParams(JSONObject widgetParams){
		try{
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADMPChartComponent"));
			selectQuery.addJoin(new Join("ADMPChartComponent", "ADSModuleVsComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("ADMPChartComponent", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
			DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Iterator<Row> admpChartRowIterator = dataObject.getRows("ADMPChartComponent");
				while(admpChartRowIterator.hasNext()){
					Row admpChartRow = admpChartRowIterator.next();
					Long componentID = (Long)admpChartRow.get("COMPONENT_ID");
					String graphType = (String) admpChartRow.get("TYPE");
					JSONObject widget = widgetParams.getJSONObject(String.valueOf(componentID));
					String moduleName = widget.getString("MODULE_NAME");
					widget.put("MODULE_KEY",DashboardModules.getUniqueNameForModule(moduleName));
					widget.put("IS_SUMMARY_AVAILABLE",true);
					// Only bar and column charts can be shown in graph mode.
					switch(graphType){
						case "bar":
						case "column": widget.put("IS_GRAPH_ALLOWED",true);
										break;
						default: widget.put("IS_GRAPH_ALLOWED",false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the user names of the distinct logins that have a point for this report, or an empty
	 * list when there are none.
	 */
	public static List<String> getCRDashboardTechs(Integer reportId, AdventNetResourceBundle rb) {
		List<String> techs = new ArrayList<>();
		try {
			ArrayList<Long> loginIds = new ArrayList<>();
			Criteria crit = new Criteria(Column.getColumn(ADMPCHARTPOINTS,REPORT_ID), reportId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get(ADMPCHARTPOINTS, crit);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows(ADMPCHARTPOINTS);
			    while (it.hasNext()) {
			    	Row r = (Row) it.next();
			    	Long loginId = (Long) r.get(LOGIN_ID);
			    	if (!loginIds.contains(loginId)) {
			    		loginIds.add(loginId);
			    	}
			    }
			}
			if (loginIds.size() > 0) {
				techs = HelpdeskUtil.getLoginUserNames(loginIds, rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techs;
	}

	/**
	 * Edits rhsData in place: in every inner array under DATA, a component named Risk_Assessment
	 * is removed unless the request is authorised for the domain and RiskReportUtil reports a risk
	 * assessment licence. A null rhsData is ignored.
	 */
	public static void updateRAComponent(JSONObject rhsData, String domainName, HttpServletRequest request){

		if(rhsData != null){
			JSONArray data =  (JSONArray) rhsData.opt("DATA");
						
			for (int i = 0; i < data.length(); i++) 
			 {
				 JSONArray layoutComponentArray = (JSONArray)data.opt(i);
				 for (int j = 0; j < layoutComponentArray.length(); j++) 
				  {
					JSONObject component = (JSONObject) layoutComponentArray.opt(j);
					if(component.get("NAME").toString().equalsIgnoreCase("Risk_Assessment"))
					{
						boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,domainName,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
						if(isAuthorized){
							boolean isRaLicensed = RiskReportUtil.isRALicensed();
							if(!isRaLicensed){
								layoutComponentArray.remove(j);
							}
						}
						else{
							layoutComponentArray.remove(j);
						}
					}
				}

			 }
		}
    }

}
