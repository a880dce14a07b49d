package com.calvodex.rmp.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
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
		return domainVsRoles == null ? 0L : domainVsRoles.optLong(domainName, 0L);
	}
}
