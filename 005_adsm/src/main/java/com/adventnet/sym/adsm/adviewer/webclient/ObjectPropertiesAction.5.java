package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action for the AD explorer object view. Each request returns one JSON object;
 * unauthorized callers get only {"isAuthorized": false}.
 */
public class ObjectPropertiesAction extends DispatchAction{
	
	/*
	 * Builds the table properties for the object view tabs (ACLs, objects,
	 * permissions, M365, security ACLs and group membership) and sends them as JSON.
	 */
	public void getObjectViewTabDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();
		String isEntitlementStr = request.getParameter("isEntitlement");
		Boolean isEntitlement = false;
		if (isEntitlementStr != null) {
			isEntitlement = Boolean.parseBoolean(isEntitlementStr);
		}
		// The entitlement view and the plain explorer view are checked against different action
		// ids, so the isEntitlement flag decides which permission gates the whole response. A
		// missing or unparsable flag counts as false and falls back to the explorer permission.
		if ((isEntitlement && !ClientAuthorizationUtil.isAuthorized(request, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID))
				|| (!isEntitlement && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		// Any failure after the authorization check is only printed, and no response body is
		// written. The client then gets an empty reply rather than an error JSON.
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = ((ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT"));
			// The returned bundle is discarded, so this call only matters for its side effects
			// inside ResourceBundleMgr.
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String selectedObjectTab = request.getParameter("selectedObjectTab");
			String domainName = request.getParameter("domainName");
			String isResetTableLayoutStr = request.getParameter("isResetTableLayout");
			String objectClass = request.getParameter("objectClass");
			String guid = request.getParameter("guid");
			String nodeClicked = request.getParameter("nodeClicked");
			// Boolean.parseBoolean yields false for null, so a missing isResetTableLayout
			// parameter means "build only the selected tab".
			Boolean isResetTableLayout = Boolean.parseBoolean(isResetTableLayoutStr);
			String sortColumnName = "";
			// -1 is the "no generation found" sentinel used by getRecentlyGeneratedId below. These
			// stay at -1 when their tab is not built, and fillTabProperties receives them either
			// way.
			Long ntfsCompletedGenId = -1L;
			Long grpMembershipCompletedGenId = -1L;
			Long securityAclsCompletedGenId = -1L;
			// Every tab is sorted ascending by default. Only the sort column changes per tab.
			boolean ascending = true;
			Properties tablePropsData = new Properties();
			Properties tableProps = null;

			ArrayList<Properties> colsList = null;
			boolean hasM365Obj = false;
			boolean hasEntitleMentTab = false;
			// objectClass and selectedObjectTab are dereferenced without null checks. A request
			// missing either one throws, and the catch below swallows it.
			if (objectClass.equalsIgnoreCase("user")) {
				String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
				// The != "" test compares references, not contents. An empty id built at runtime
				// would still set hasM365Obj.
				if (o365ObjectId != null && o365ObjectId != "") {
					hasM365Obj = true;
				}
			}
			// When isResetTableLayout is true, every tab the caller may see is rebuilt in one
			// response, not just the selected one. Each block below follows the same "selected or
			// reset" rule.
			if (selectedObjectTab.equalsIgnoreCase("acls") || isResetTableLayout) {
				sortColumnName = "ACE_TYPE";
				String[] sortColumns = new String[] { "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO" };
				// The widths are percentages and line up with sortColumns by index. They add up to
				// 100 (10 + 25 + 40 + 25).
				String[] colWidth = new String[] { "10", "25", "40", "25" };
				String[] sortDisplayColumns = new String[] { "admp.ad_explorer.view_security.attrib_disp_name.type",
						"admp.ad_explorer.view_security.attrib_disp_name.security_principal",
						"admp.ad_explorer.view_security.attrib_disp_name.permission",
						"admp.ad_explorer.view_security.attrib_disp_name.applies_to" };
				colsList = new ArrayList<>();
				for (int i = 0; i < sortColumns.length; i++) {
					Properties colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(true));
					colProp.put("columnName", sortColumns[i]);
					colProp.put("colWidth", colWidth[i] + "%");
					colProp.put("columnDispName", sortDisplayColumns[i]);
					colsList.add(colProp);
				}
				tableProps = new Properties();
				tableProps.put("columnName", sortColumnName);
				tableProps.put("ascending", ascending);
				tableProps.put("colsList", colsList);
				tablePropsData.put("acls", tableProps);
			}
			if (selectedObjectTab.equalsIgnoreCase("Objects") || isResetTableLayout) {
				sortColumnName = "NAME";
				String[] sortColumns = new String[] { "NAME", "DESCRIPTION", "WHEN_CREATED", "WHEN_CHANGED" };
				String[] sortDisplayColumns = new String[] { "admp.popup.common.header.name",
						"admp.ad_explorer.view_props.common.attrib_disp_name.desc",
						"admp.common.attrib_disp_name.when_created", "admp.common.attrib_disp_name.when_changed" };
				colsList = new ArrayList<>();
				for (int i = 0; i < sortColumns.length; i++) {
					Properties colProp = new Properties();
					// Only NAME is sortable and rendered as an action link. The other three
					// columns are display only.
					colProp.put("IS_SORT", Boolean.valueOf(sortColumns[i].equals("NAME")));
					colProp.put("columnName", sortColumns[i]);
					if (sortColumns[i].equals("NAME"))
						colProp.put("isActionLink", Boolean.valueOf(true));
					colProp.put("columnDispName", sortDisplayColumns[i]);
					colsList.add(colProp);
				}
				tableProps = new Properties();
				tableProps.put("searchText", "");
				tableProps.put("isNavigate", Boolean.valueOf(false));
				tableProps.put("objectId", Integer.valueOf(0));
				tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
						"ADExplorerObjectTabView"));
				tableProps.put("columnName", sortColumnName);
				tableProps.put("ascending", Boolean.valueOf(ascending));
				tableProps.put("colsList", colsList);
				tablePropsData.put("Objects", tableProps);
			}
			// The entitlement tabs need user or group objects (user matched case sensitively,
			// group not), an ACC license, and entitlement rights on the clicked node. Each tab
			// then adds its own per-tab authorization.
			if ((objectClass.equals("user") || objectClass.equalsIgnoreCase("group")) && ACCUtil.isACCLicensed()
					&& HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
							ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID, authObject, false)) {
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("permission") || isResetTableLayout)) {
					sortColumnName = "PATH";
					Hashtable hash = ReportAttributeHandler.getInstance()
							.getADExplorerViewAttributes("fileServerPermission");
					ArrayList colList = new ArrayList();
					// Hashtable key order is unspecified, so the column order here follows hash
					// iteration, not the numeric attribute keys.
					Enumeration e = hash.keys();
					while (e.hasMoreElements()) {
						Integer key = (Integer) e.nextElement();
						colList.addAll((ArrayList) hash.get(key));
					}
					// skipFSMAttribLists filters colList in place before the columns are built.
					ReportAttributeHandler.skipFSMAttribLists(colList);

					// The last argument selects completed (1) or running (0) generations. Both
					// look up the admin login's report, not the caller's. The group membership tab
					// below uses loginId instead.
					ntfsCompletedGenId = ReportHandler.getRecentlyGeneratedId(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID,
							CommonUtil.ADMIN_LOGIN_ID, domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
					Long runningGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID, domainName,
							ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
					tableProps = new Properties();
					boolean showTableData = true;
					boolean isReportRunning = true;
					// With no completed generation the table is shown without data.
					// isReportRunning lets the client show a "generating" state instead.
					if (ntfsCompletedGenId.longValue() == -1L)
						showTableData = false;
					if (runningGenId.longValue() == -1L)
						isReportRunning = false;
					tableProps.put("showTableData", Boolean.valueOf(showTableData));
					tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
					tableProps.put("generationId", ntfsCompletedGenId);
					tableProps.put("runningGenerationId", runningGenId);
					colsList = new ArrayList<>();
					Properties colProp = null;
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						colProp = new Properties();
						boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						// The report stores the folder as INPUT_DN. The UI column is renamed to
						// PATH and forced sortable so that it matches sortColumnName.
						if (columnName.equals("INPUT_DN")) {
							columnName = "PATH";
							isSort = true;
						}
						colProp.put("IS_SORT", Boolean.valueOf(isSort));
						colProp.put("columnName", columnName);
						colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					// A synthetic, non-sortable access hierarchy column is always appended last
					// and is not backed by a report attribute.
					colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(false));
					colProp.put("columnName", "ACCESS_HIERARCHY");
					colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
					colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
					colsList.add(colProp);

					tableProps.put("searchProp", new Properties());
					tableProps.put("isNavigate", Boolean.valueOf(false));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(ascending));
					tableProps.put("colsList", colsList);
					tableProps.put("scrollProps", new Properties());
					tablePropsData.put("permission", tableProps);
					hasEntitleMentTab = true;
				}
				// This tab also requires that the user has a linked M365 object id, found above.
				if (hasM365Obj && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("m365Entitlements") || isResetTableLayout)) {
					sortColumnName = "GROUP_DISPLAY_NAME";
					// Attribute ids listed here are left out of the o365User column list. 17017
					// appears twice, which is harmless for an exclusion list.
					ArrayList skippedAttribList = new ArrayList<>(
							Arrays.asList(new Integer[] { Integer.valueOf(17001), Integer.valueOf(17004),
									Integer.valueOf(17005), Integer.valueOf(17009), Integer.valueOf(17011),
									Integer.valueOf(17017), Integer.valueOf(17350), Integer.valueOf(17017),
									Integer.valueOf(17348), Integer.valueOf(17351), Integer.valueOf(17352),
									Integer.valueOf(17353), Integer.valueOf(17354), Integer.valueOf(17355),
									Integer.valueOf(17356) }));
					ArrayList colList = getColumnList(skippedAttribList, "o365User");
					colsList = new ArrayList<>();
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						Properties colProp = new Properties();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						// Only GROUP_DISPLAY_NAME is sortable, matching the default sort column.
						colProp.put("IS_SORT", Boolean.valueOf(columnName.equalsIgnoreCase("GROUP_DISPLAY_NAME")));
						colProp.put("columnName", columnName);
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					tableProps = new Properties();
					tableProps.put("searchProp", new Properties());
					tableProps.put("searchText", "");
					// This is the only entitlement tab that enables navigation.
					tableProps.put("isNavigate", Boolean.valueOf(true));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(true));
					tableProps.put("colsList", colsList);
					tablePropsData.put("m365Entitlements", tableProps);
					hasEntitleMentTab = true;
				}
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject, false) && (
						selectedObjectTab.equalsIgnoreCase("securityacls") || isResetTableLayout)) {
					sortColumnName = "NAME";
					// Columns are collected in the same way as the permission tab, but with no FSM
					// filtering and no column renaming.
					Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("securityacls");
					ArrayList colList = new ArrayList();
					Enumeration e = hash.keys();
					while (e.hasMoreElements()) {
						Integer key = (Integer) e.nextElement();
						colList.addAll((ArrayList) hash.get(key));
					}
					securityAclsCompletedGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID,
							domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
					Long runningGenId = ReportHandler.getRecentlyGeneratedId(
							ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID, CommonUtil.ADMIN_LOGIN_ID,
							domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
					tableProps = new Properties();
					boolean showTableData = true;
					boolean isReportRunning = true;
					if (securityAclsCompletedGenId.longValue() == -1L)
						showTableData = false;
					if (runningGenId.longValue() == -1L)
						isReportRunning = false;
					tableProps.put("showTableData", Boolean.valueOf(showTableData));
					tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
					tableProps.put("generationId", securityAclsCompletedGenId);
					tableProps.put("runningGenerationId", runningGenId);
					colsList = new ArrayList<>();
					Properties colProp = null;
					for (int i = 0; i < colList.size(); i++) {
						Properties columnProp = (Properties) colList.get(i);
						colProp = new Properties();
						boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
						String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
						colProp.put("IS_SORT", Boolean.valueOf(isSort));
						colProp.put("columnName", columnName);
						colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
						colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
						colsList.add(colProp);
					}
					colProp = new Properties();
					colProp.put("IS_SORT", Boolean.valueOf(false));
					colProp.put("columnName", "ACCESS_HIERARCHY");
					colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
					colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
					colsList.add(colProp);

					tableProps.put("searchProp", new Properties());
					tableProps.put("isNavigate", Boolean.valueOf(false));
					tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
							"ADExplorerObjectTabView"));
					tableProps.put("columnName", sortColumnName);
					tableProps.put("ascending", Boolean.valueOf(ascending));
					tableProps.put("colsList", colsList);
					tableProps.put("scrollProps", new Properties());
					tablePropsData.put("securityacls", tableProps);
					hasEntitleMentTab = true;
				}
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName,
						ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject,false)) {
					if (selectedObjectTab.equalsIgnoreCase("groupMemberShip") || isResetTableLayout) {
						sortColumnName = "GROUP_NAME";
						Hashtable hash = ReportAttributeHandler.getInstance()
								.getADExplorerViewAttributes("groupMemberShip");
						ArrayList colList = new ArrayList();
						Enumeration e = hash.keys();
						while (e.hasMoreElements()) {
							Integer key = (Integer) e.nextElement();
							colList.addAll((ArrayList) hash.get(key));
						}
						// Report id 109 is queried with the caller's loginId, unlike the
						// admin-scoped lookups above.
						grpMembershipCompletedGenId = ReportHandler.getRecentlyGeneratedId(109, loginId, domainName,
								ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
						Long runningGenId = ReportHandler.getRecentlyGeneratedId(109, loginId, domainName,
								ReportHandler.ADEXPLORER_OBJECT_GENERATION, 0L);
						tableProps = new Properties();
						boolean showTableData = true;
						boolean isReportRunning = true;
						if (grpMembershipCompletedGenId.longValue() == -1L)
							showTableData = false;
						if (runningGenId.longValue() == -1L)
							isReportRunning = false;
						tableProps.put("showTableData", Boolean.valueOf(showTableData));
						tableProps.put("isReportRunning", Boolean.valueOf(isReportRunning));
						tableProps.put("generationId", grpMembershipCompletedGenId);
						tableProps.put("runningGenerationId", runningGenId);
						colsList = new ArrayList<>();
						Properties colProp = null;
						for (int i = 0; i < colList.size(); i++) {
							Properties columnProp = (Properties) colList.get(i);
							colProp = new Properties();
							boolean isSort = ((Boolean) columnProp.get("IS_SORT")).booleanValue();
							String columnName = columnProp.get("ATTRIB_COLUMN_NAME").toString();
							// Renaming GROUP_NAME to itself changes nothing. The effect is only to
							// force the column sortable so it matches sortColumnName.
							if (columnName.equals("GROUP_NAME")) {
								columnName = "GROUP_NAME";
								isSort = true;
							}
							colProp.put("IS_SORT", Boolean.valueOf(isSort));
							colProp.put("columnName", columnName);
							colProp.put("SHOW_SEARCH", columnProp.get("SHOW_SEARCH"));
							colProp.put("columnDispName", columnProp.get("ATTRIB_DISP_NAME").toString());
							colsList.add(colProp);
						}
						colProp = new Properties();
						colProp.put("IS_SORT", Boolean.valueOf(false));
						colProp.put("columnName", "ACCESS_HIERARCHY");
						colProp.put("ACCESS_HIERARCHY_COL", Boolean.valueOf(true));
						colProp.put("columnDispName", "admp.adexplorer.fsm.heading.access_hierarchy");
						colsList.add(colProp);

						tableProps.put("searchText", "");
						tableProps.put("isNavigate", Boolean.valueOf(false));
						tableProps.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,
								"ADExplorerObjectTabView"));
						tableProps.put("columnName", sortColumnName);
						tableProps.put("ascending", Boolean.valueOf(ascending));
						tableProps.put("colsList", colsList);
						tablePropsData.put("groupMemberShip", tableProps);
						hasEntitleMentTab = true;
					}
				}
			}
			// tablePropsData holds only the tabs built on this request, keyed by tab name. The
			// client has to handle tabs that are absent.
			responseObj.put("tablePropsData", tablePropsData);
			// hasEntitleMentTab is true only if at least one entitlement tab was actually built on
			// this request. A reset that built none passes false.
			fillTabProperties(request, responseObj, objectClass, loginId, ntfsCompletedGenId, grpMembershipCompletedGenId,
					securityAclsCompletedGenId, hasM365Obj, nodeClicked, authObject, domainName, hasEntitleMentTab);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
