package com.calvodex.rmp.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Technicians of the product: the domain users and groups they are chosen from are kept in the
 * directory sync.
 */
public class RMPTechnicianHandler {

	/**
	 * These types are both enabled for sync and synchronized, so a type added here is handled in
	 * both places.
	 */
	private static final String[] TECHNICIAN_OBJECT_TYPES = { "user", "group" };

	/** Turns on the sync of the domain's users and groups over the whole domain (its naming context). */
	public static void addTechnicianSyncObjects(Long domainId) {
		String namingContext = (String) RMPDomainHandler.getDomainDetailsById(domainId).get("DEFAULT_NAMING_CONTEXT");
		for (String objectType : TECHNICIAN_OBJECT_TYPES) {
			ADSyncUtil.enableSync(domainId, objectType, namingContext);
		}
	}

	/** Synchronizes the domain's users and groups, so the technicians' details are current. */
	public static void refreshTechnicians(Properties domainDetails) {
		ADSyncUtil.synchronizeDomain((String) domainDetails.get("DOMAIN_NAME"), Boolean.TRUE, TECHNICIAN_OBJECT_TYPES);
	}

	/**
	 * Domain of the technician's login (AaaLogin.DOMAINNAME): the login with the id, or, when loginId
	 * is 0, the login with the name; null when there is none.
	 */
	public static String getTechnicianDomainName(long loginId, String loginName) {
		try {
			// A loginId of 0 switches the lookup to loginName. With several logins of that name,
			// the first row's domain is returned.
			Criteria criteria = loginId != 0 ? new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
					: new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			if (!dataObject.isEmpty()) {
				return (String) dataObject.getFirstRow("AaaLogin").get("DOMAINNAME");
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RMPTechnicianHandler.getTechnicianDomainName : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** AaaLogin.USER_ID of the login; null when there is no such login. */
	private static Long getUserId(Long loginId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("AaaLogin").get("USER_ID");
	}

	/** AaaLogin.USER_ID of each login, in the order of the login ids; logins that do not exist are left out. */
	public static ArrayList<Long> getUserIdsWithLoginIds(ArrayList<Long> loginIds) throws Exception {
		ArrayList<Long> userIds = new ArrayList<Long>();
		// Logins with no row are skipped, so the result can be shorter and positions need not line
		// up with loginIds.
		for (Long loginId : loginIds) {
			Long userId = getUserId(loginId);
			if (userId != null) {
				userIds.add(userId);
			}
		}
		return userIds;
	}

	/**
	 * The actions the technician's roles (session attribute userRoles) allow, as ACTION_NAME to
	 * true; empty when the session has no roles.
	 */
	public static JSONObject getActions(HttpSession session, HttpServletRequest request, HttpServletResponse response) {
		JSONObject actions = new JSONObject();
		try {
			ArrayList<Long> userRoles = (ArrayList<Long>) session.getAttribute("userRoles");
			if (userRoles != null && !userRoles.isEmpty()) {
				DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
				for (Iterator<?> rows = dataObject.getRows("ADSActions"); rows.hasNext();) {
					// Actions allowed by several roles collapse to one key.
					actions.put(String.valueOf(((Row) rows.next()).get("ACTION_NAME")), true);
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RMPTechnicianHandler.getActions : " + LogWriter.getStackTrace(e));
		}
		return actions;
	}

	/**
	 * Id of the role the technician holds in the domain (session attribute domainVsRoles, domain
	 * name to role id); 0 when the technician has no role there.
	 */
	public static Long getRoleIdByDomainName(String domainName, HttpServletRequest request) {
		JSONObject domainVsRoles = (JSONObject) request.getSession().getAttribute("domainVsRoles");
		// request.getSession() creates a session when there is none. Such a session has no
		// domainVsRoles, so the result is 0.
		return domainVsRoles == null ? 0L : domainVsRoles.optLong(domainName, 0L);
	}

	/** Layout group of this product's dashboard in the host product, and its default layout. */
	private static final long RMP_LAYOUT_GROUP_ID = 10L;
	private static final String RMP_DEFAULT_LAYOUT = "rmp_default_layout";

	/**
	 * Gives the host product's new technicians (their LOGIN_ID) this product's dashboard layout
	 * when they get roles: a copy of the default layout with its tabs, unless they have one.
	 */
	public static void addRMPDashboardLayoutForADMPHDT(ArrayList hdtRoleIds, ArrayList<Properties> hdtList, String domainName) throws Exception {
		// Only whether role ids were given matters here; their values are not read. With none,
		// nobody gets a layout.
		if (hdtRoleIds == null || hdtRoleIds.isEmpty()) {
			return;
		}
		for (Properties hdt : hdtList) {
			Object loginId = hdt.get("LOGIN_ID");
			// LOGIN_ID is read through its string form. Entries without one are skipped, and a
			// non-numeric one throws NumberFormatException and stops the loop.
			if (loginId != null) {
				Long userId = getUserId(Long.valueOf(loginId.toString()));
				if (userId != null) {
					addRMPDashboardLayout(userId);
				}
			}
		}
	}

	/**
	 * After the technician's (login id) roles changed: a technician left without roles loses this
	 * product's dashboard layout, any other gets it when it has none.
	 */
	public static void updateRMPDashboardLayoutForADMPHDT(Long hdtID, Hashtable domainVsRoleId) throws Exception {
		Long userId = getUserId(hdtID);
		if (userId == null) {
			return;
		}
		if (domainVsRoleId == null || domainVsRoleId.isEmpty()) {
			// Null or empty roles remove the user's rmp_ layouts of this layout group.
			CommonUtil.getPersistence().delete(getRMPLayoutCriteria(userId));
		} else {
			addRMPDashboardLayout(userId);
		}
	}

	/** The user's layouts (ADSLayout) of this product's layout group. */
	private static Criteria getRMPLayoutCriteria(Long userId) {
		return new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), RMP_LAYOUT_GROUP_ID, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "rmp_*", QueryConstants.LIKE));
	}

	/** Copies the default layout of this product (ADSLayout and its ADSLayoutTabs) to the user, unless the user has one. */
	private static void addRMPDashboardLayout(Long userId) throws Exception {
		if (!CommonUtil.getPersistence().get("ADSLayout", getRMPLayoutCriteria(userId)).isEmpty()) {
			return;
		}
		// The default is looked up without a user, and if several rows match, the first is copied.
		Criteria defaultCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), RMP_DEFAULT_LAYOUT, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), RMP_LAYOUT_GROUP_ID, QueryConstants.EQUAL));
		DataObject defaultLayout = CommonUtil.getPersistence().get("ADSLayout", defaultCriteria);
		if (defaultLayout.isEmpty()) {
			LogWriter.general.info("RMPTechnicianHandler: no default dashboard layout to copy for user " + userId);
			return;
		}
		Row defaultLayoutRow = defaultLayout.getFirstRow("ADSLayout");
		DataObject layoutObject = CommonUtil.getPersistence().constructDataObject();
		Row layoutRow = CustomizationHandler.copyRow(defaultLayoutRow, "ADSLayout", new String[] { "LAYOUT_ID" });
		layoutRow.set("USER_ID", userId);
		layoutObject.addRow(layoutRow);
		DataObject tabs = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), defaultLayoutRow.get("LAYOUT_ID"), QueryConstants.EQUAL));
		for (Iterator<?> rows = tabs.getRows("ADSLayoutTabs"); rows.hasNext();) {
			Row tabRow = CustomizationHandler.copyRow((Row) rows.next(), "ADSLayoutTabs", new String[] { "TAB_ID" });
			// Tabs point at the new layout row's id, not the default's. They go into the same
			// DataObject, so one add stores the layout and its tabs.
			tabRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
			layoutObject.addRow(tabRow);
		}
		CommonUtil.getPersistence().add(layoutObject);
	}
}
