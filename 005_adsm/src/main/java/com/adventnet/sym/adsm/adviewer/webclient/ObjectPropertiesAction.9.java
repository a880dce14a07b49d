package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportAction;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportController;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction {
	static Logger reportLogger = Logger.getLogger("ReportLogger");

	private void fillTabProperties(HttpServletRequest request, JSONObject responseObj, String objectClass, Long loginId, Long ntfsGenerationId, Long grpMembershipGenId,
			Long securityAclsCompletedGenId, boolean hasM365Object, String nodeClicked, ADMPAuthObject authObject, String domainName, boolean hasEntitleMentTab) {
		ArrayList tabDisplayNames = new ArrayList();
		ArrayList tabDisplayIds = new ArrayList();
		ArrayList tabImages = new ArrayList();

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		tabDisplayNames.add(rb.getString("admp.ad_explorer.view_props.heading.properties"));
		tabDisplayNames.add(rb.getString("admp.ad_explorer.view_props.heading.security"));
		tabDisplayIds.add("properties");
		tabDisplayIds.add("acls");
		tabImages.add("/images/properties_icon.gif");
		tabImages.add("/images/security_icon.gif");

		boolean isOu = false;

		// An OU, container, builtinDomain or lostAndFound gets an "Objects" tab; any other class
		// gets an "Entitlements" tab, and only when hasEntitleMentTab is set. The
		// organizationalUnit check is case-sensitive, unlike the other three.
		if (!(objectClass.equals("organizationalUnit") || objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain") || objectClass
				.equalsIgnoreCase("lostAndFound"))) {
			if (hasEntitleMentTab) {
				tabDisplayNames.add(rb.getString("admp.adexplorer.heading_entitlements"));
				tabDisplayIds.add("Entitlements");
				tabImages.add("/images/security_icon.gif");
			}
		} else {
			tabDisplayNames.add(rb.getString("admp.workflow.viewrequest.objects"));
			tabDisplayIds.add("Objects");
			tabImages.add("/images/security_icon.gif");
			isOu = true;
		}
		// The isOu result from the branch above is passed into the history-tab check, so the two
		// steps must stay in this order.
		if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.HISTORY_TAB_ACTION_ID, authObject, isOu)) {
			tabDisplayNames.add(rb.getString("admp.auto.mgmt_profile.mgmt_profile.history"));
			tabDisplayIds.add("history");
			tabImages.add("/images/security_icon.gif");
		}

		ArrayList<Properties> tabList = new ArrayList<Properties>();
		Hashtable childTabHash = new Hashtable();
		ArrayList<Properties> childTabList = null;

		// The three parallel lists must keep the same length and order, since index i links each
		// display name to its id and image.
		for (int i = 0; i < tabDisplayNames.size(); i++) {
			Properties p = new Properties();
			childTabList = new ArrayList<Properties>();
			p.setProperty("displayName", (String) tabDisplayNames.get(i));
			p.setProperty("objectClass", objectClass);
			// Child tabs under Entitlements are each added only if their own action id is
			// authorised, so the list may be empty. The M365 child tab also needs hasM365Object.
			if (((String) tabDisplayIds.get(i)).equals("Entitlements")) {
				Properties childProp = null;
				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.GRP_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					String genTime1 = "";

					childProp.put("DISPLAY_NAME", rb.getString("admp.common.attrib_disp_name.group_selection"));
					childProp.put("TAB_ID", "groupMemberShip");
					childProp.put("hasTitleDescription", true);

					if (objectClass.equalsIgnoreCase("user")) {
						childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_user_membership"));
					} else if (objectClass.equalsIgnoreCase("group")) {
						childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_group_membership"));
					}

					// A generation id of -1 means no report has been generated, and generatedTime
					// is left as an empty string. Any other id must resolve to a row with
					// CREATION_TIME, or this throws.
					if (!grpMembershipGenId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(grpMembershipGenId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime1 = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime1);

					childTabList.add(childProp);
				}

				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.NTFS_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.subreports.heading.fsm"));
					childProp.put("TAB_ID", "permission");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));

					String genTime = "";
					if (!ntfsGenerationId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(ntfsGenerationId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime);

					childTabList.add(childProp);
				}

				if (HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.AD_SECURITY_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.ad_explorer.view_props.common.heading.ad_object_permission"));
					childProp.put("TAB_ID", "securityacls");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_security"));

					String genTime = "";
					if (!securityAclsCompletedGenId.equals(-1L)) {
						Row row = ReportHandler.getGeneratedReportDetails(securityAclsCompletedGenId, loginId);
						Long time = (Long) row.get("CREATION_TIME");
						genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
					}
					childProp.put("generatedTime", genTime);

					childTabList.add(childProp);
				}
				if (hasM365Object && HelpdeskUtil.isAuthorizedObject(nodeClicked, domainName, ADExplorerConstants.M365_ENTITILEMENT_TAB_ACTION_ID, authObject, false)) {
					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.adexplorer.tab_heading.m365_entitlements"));
					childProp.put("TAB_ID", "m365Entitlements");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);
				}
			}
			// Users get two child tabs under Properties, Active Directory and the "o365" tab.
			// Every other tab, and every other object class, maps to an empty child list.
			if (objectClass.equalsIgnoreCase("user")) {
				if (tabDisplayIds.get(i).toString().equalsIgnoreCase("properties")) {
					Properties childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.mgmt.fc_layout.common.active_directory"));
					childProp.put("TAB_ID", "activeDirectory");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);

					childProp = new Properties();
					childProp.put("DISPLAY_NAME", rb.getString("admp.mgmt.fc_layout_title.text_o365"));
					childProp.put("TAB_ID", "o365");
					childProp.put("hasTitleDescription", true);
					childProp.put("description", rb.getString("admp.adexplorer.fsm.heading.description_for_ntfs"));
					childTabList.add(childProp);
				}
			}
			p.setProperty("displayID", (String) tabDisplayIds.get(i));
			// Every tab except "properties" gets the extra padding classes.
			if (!((String) tabDisplayIds.get(i)).equals("properties")) {
				p.setProperty("helperClass", "admp-pl-10 admp-pr-10");
			}
			p.setProperty("image", (String) tabImages.get(i));
			// The child lists are keyed by tab id, so a client looks up a tab's children by its
			// displayID.
			childTabHash.put(tabDisplayIds.get(i), childTabList);
			tabList.add(p);
		}
		responseObj.put("objectTabList", tabList);
		responseObj.put("childTabHash", childTabHash);
	}

	public void generateReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		String domainName = request.getParameter("domainName");
		// Unauthorised callers get only isAuthorized=false and no report is started.
		if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

			// A missing or non-numeric reportId throws here; the catch below only prints it, so no
			// JSON response is written.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Row row = ReportHandler.getReportDetailsRow(reportId);
			String className = (String) row.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());

			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.setRb(rb);
			listener.init(row);
			listener.setReportModuleName("ADExplorer");
			listener.setOnClickText("");
			ArrayList containerList = new ArrayList();
			containerList.add(DomainHandler.getDomainDNName(domainName));

			Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(CommonUtil.ADMIN_LOGIN_ID);
			Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

			reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId);
			ReportFilterConfig rfconfig = new ReportFilterConfig();
			// Report 109 alone gets the login id and the group-membership filter set up; every
			// other report keeps a default filter config apart from the generation type set below.
			if (reportId.intValue() == 109) {
				rfconfig.setLoginId(loginId);
				rfconfig.initForAdExplorer("groupMemberShip");
			}
			rfconfig.setGenerationType(ReportHandler.ADEXPLORER_OBJECT_GENERATION);
			// Report 957 discards the config built above, so executeTask receives a null filter
			// config for it; this check must stay after the generation type is set or the null
			// would be dereferenced.
			if (reportId.intValue() == 957) {
				rfconfig = null;
			}
			// Runs the report over the single domain DN gathered above, with the DN-to-domain map
			// taken from the admin login's view of domains and OUs. The returned id is what the
			// client later passes to getReportStatus.
			Long generationId = ReportController.getInstance().executeTask(containerList, dnDomainNameMap, null, null, rfconfig, listener);

			responseObj.put("generationId", generationId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getReportStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String domainName = request.getParameter("domainName");
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			// A missing or malformed generationId is caught and printed, and no response body is
			// written.
			Long generationId = Long.parseLong(request.getParameter("generationId"));
			AbstractListener listener = ReportController.getInstance().getListener(generationId);
			// Defaults to completed, so a generation id with no registered listener is reported as
			// finished; only a live listener can report it as still running.
			responseObj.put("IS_COMPLETED", true);
			if (listener != null) {
				responseObj.put("IS_COMPLETED", listener.isCompleted());

			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fillAuditObjectProperties(String guid, Long loginId, AdventNetResourceBundle rb, JSONObject responseObj, String domainName) {
		Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
		String dateFormat = (String) dateTimeFormat.get("dateFormat");
		Format dateFormatter = new SimpleDateFormat(dateFormat);
		String timeFormat = (String) dateTimeFormat.get("timeFormat");
		Format timeFormatter = new SimpleDateFormat(timeFormat);
		// A LinkedHashMap keeps insertion order, but the output order is rebuilt below by date and
		// then by timeInLong, so this order does not reach the response.
		HashMap historyMap = new LinkedHashMap();
		HDTAuditReportAction.getCertificationHistory(historyMap, guid, loginId, rb, timeFormatter, domainName);
		ArrayList<String> archiveTimeList = HDTAuditUtil.getAuditArchiveTimeDetails();
		// Live audit data is read first with a null archive time, then each archive in turn, all
		// into the same map. An entry whose time key already exists is overwritten by a later
		// call.
		HDTAuditReportAction.getauditProperties(historyMap, guid, loginId, rb, timeFormatter, domainName, null);
		if (archiveTimeList.size() > 0) {
			for (String archiveTime : archiveTimeList) {
				HDTAuditReportAction.getauditProperties(historyMap, guid, loginId, rb, timeFormatter, domainName, archiveTime);
			}
		}

		Iterator iterator = historyMap.keySet().iterator();
		Map<String, JSONArray> availableDates = new TreeMap<String, JSONArray>();
		while (iterator.hasNext()) {
			String time = (String) iterator.next();
			// History keys are epoch milliseconds held as strings; each one is grouped under its
			// formatted date, so all events on the same calendar day share one array.
			String date = dateFormatter.format(new Date(Long.parseLong(time)));
			if (availableDates.get(date) == null) {
				availableDates.put(date, new JSONArray());
			}
			JSONArray dateArray = availableDates.get(date);
			dateArray.put(historyMap.get(time));
		}

		JSONArray returnArr = new JSONArray();
		Set<String> keys = availableDates.keySet();
		List<String> keyList = new ArrayList<String>(keys);
		// TreeMap keys are sorted as strings, and walking them backwards gives the newest date
		// first only when the user's date pattern sorts chronologically as text. With a pattern
		// such as dd/MM/yyyy, "02/01/2024" sorts before "15/12/2023" whatever the year.
		for (int j = keyList.size() - 1; j >= 0; j--) {
			String date = keyList.get(j);
			JSONObject returnObj = new JSONObject();
			returnObj.put("date", date);
			JSONArray dataArray = new JSONArray();
			JSONArray dateArray = availableDates.get(date);

			// Orders the entries within one day by their "timeInLong" value, oldest first. Every
			// entry must carry that key as a long or getLong throws.
			dateArray = new JSONArray(IntStream.range(0, dateArray.length()).mapToObj(dateArray::getJSONObject).sorted(Comparator.comparingLong(obj -> obj.getLong("timeInLong")))
					.collect(Collectors.toList()));

			for (int i = 0; i < dateArray.length(); i++) {
				JSONObject temp = (JSONObject) dateArray.get(i);
				// The index is the position after sorting, so it restarts at 0 for each date.
				temp.put("index", i);
				JSONObject tableLayout = new JSONObject();
				tableLayout.put("enableScrollbar", true);
				tableLayout.put("applyfloatThead", true);
				tableLayout.put("reflowTHead", false);
				tableLayout.put("tableMaxHeight", 275);
				tableLayout.put("showToolbar", false);
				tableLayout.put("hasNavigate", false);
				tableLayout.put("isSingleOrMultiple", 0);
				temp.put("tableLayout", tableLayout);
				dataArray.put(temp);
			}
			returnObj.put("data", dataArray);
			returnArr.put(returnObj);
		}
		responseObj.put("history", returnArr);
	}

	private void getRelationalValuesForAdExplorerO365(JSONObject resultData, Hashtable<String, ArrayList<Properties>> o365LinkedAttributes, String o365ObjectId) {

		Enumeration<String> attrEnum = o365LinkedAttributes.keys();
		while (attrEnum.hasMoreElements()) {
			String ldapKey = attrEnum.nextElement();
			// Only the first Properties entry for each attribute is used to obtain the ATTRIB_ID.
			// An attribute with an empty list throws here.
			Properties attrib = o365LinkedAttributes.get(ldapKey).get(0);
			if (ldapKey.equalsIgnoreCase("o365MemberOf")) {
				resultData.put(attrib.get("ATTRIB_ID").toString(), getO365MemberOf(o365ObjectId));
			} else if (ldapKey.equalsIgnoreCase("roles")) {
				resultData.put(attrib.get("ATTRIB_ID").toString(), getO365Roles(o365ObjectId));
			}
		}
	}

	/**
	 * Joins the member's admin role names with ", ". Returns null when there are no roles or the
	 * query fails.
	 */
	private String getO365Roles(String o365ObjectId) {
		String result = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365AdminRoles"));
			query.addSelectColumn(Column.getColumn("O365AdminRoles", "HASH_ID"));
			query.addSelectColumn(Column.getColumn("O365AdminRoles", "ROLE_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("O365AdminRoles", "MEMBER_OBJECT_ID"), o365ObjectId, 0));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("O365AdminRoles");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					if (stringBuilder.length() == 0) {
						stringBuilder.append(r.get("ROLE_NAME"));
					} else {
						stringBuilder.append(", " + r.get("ROLE_NAME"));
					}
				}
			}
			if (stringBuilder.length() > 0) {
				result = stringBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins the display names of non-deleted groups the object belongs to with "; ". Returns "-"
	 * when there are none or the query fails, unlike getO365Roles, which returns null.
	 */
	private String getO365MemberOf(String o365ObjectId) {
		String result = "-";
		try {
			StringBuilder stringBuilder = new StringBuilder();
			Criteria crit = null;
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365Groups"));
			query.addJoin(new Join(Table.getTable("O365Groups"), Table.getTable("O365GroupMembers"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
			query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
			crit = new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), o365ObjectId, 0);
			crit = crit.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("O365Groups");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					if (stringBuilder.length() == 0) {
						stringBuilder.append(r.get("DISPLAY_NAME"));
					} else {
						stringBuilder.append("; " + r.get("DISPLAY_NAME"));
					}
				}
			}
			if (stringBuilder.length() > 0) {
				result = stringBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects view attributes from every key of the handler's table and then prunes them through
	 * skipO365AttribLists. Hashtable enumeration order is unspecified, so column order is not
	 * guaranteed. On failure, whatever was gathered before the exception is returned.
	 */
	private ArrayList<Properties> getColumnList(ArrayList skippedAttribList, String objectClass) {
		ArrayList<Properties> colList = new ArrayList<Properties>();
		try {
			Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(objectClass);
			Enumeration e = hash.keys();
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				colList.addAll((ArrayList) hash.get(key));
			}
			ReportAttributeHandler.skipO365AttribLists(skippedAttribList, colList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return colList;
	}
}
