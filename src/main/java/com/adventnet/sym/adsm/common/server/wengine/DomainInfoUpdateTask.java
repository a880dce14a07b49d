/*
 * Scheduled task that refreshes per-domain directory data and then runs a series of follow-up
 * maintenance steps in a fixed order. executeTask first clears mailbox rows for forests that link
 * several domains. It then updates each configured domain's other objects, repairs the SID table
 * and layout tables, and refreshes stored DNs. It also empties the mobile login token cache and
 * mails reminders about auth tokens that are close to expiry. Finally it runs a technician DB sync
 * when the shared ADMPGroupAuthenticator map has entries. The mail path runs
 * sendNotificationForAuthtoken, then sendMailToAdmin and sendMailToTechnicians, and both mails
 * build their HTML through getAuthtokenListAsTable.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator;
import com.adventnet.sym.adsm.common.server.admin.authentication.MobileLoginAuthCache;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.adsync.PostADSyncHandler;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationUtil;
import com.adventnet.sym.adsm.common.server.util.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.mail.MailHandler;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainInfoUpdateTask implements Task {
	/**
	 * Shared "DomainLogger" used by every method here for progress and mail-trigger messages.
	 */
	private static Logger logger = Logger.getLogger("DomainLogger");

	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {
		logger.log(Level.INFO,
				"Scheduling the Domain Other Objects Updating Task.....");
		try {
			Hashtable domains = DomainUtil.getConfiguredDomains();
			// Runs before the per-domain loop, so forests with several linked domains have their
			// mailbox rows removed before updateOtherObjects is called for each domain.
			clearMailboxIfParentChildDomainConfigured();
			Enumeration e = domains.keys();
			while (e.hasMoreElements()) {
				// Each domain has its own try, so an exception for one domain is printed and the
				// loop continues with the next key.
				try {
					String dn = (String) e.nextElement();
					Properties p = (Properties) domains.get(dn);
					String domainName = p.getProperty("DOMAIN_NAME");
					DomainHandler.updateOtherObjects(domainName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			logger.log(Level.INFO,
					"Scheduling the Domain Other Objects Updating Task completes.....");

			ADSyncUtil.updateOUObjectClass();

			// The second pass gets a fresh enumeration because the first one was used up by the
			// loop above.
			Enumeration domainKeys = domains.keys();
			while (domainKeys.hasMoreElements()) {
				String dn = (String) domainKeys.nextElement();
				Properties p = (Properties) domains.get(dn);
				String domainName = p.getProperty("DOMAIN_NAME");
				boolean isSIDUpdated = SidTableUtil.isSidTableUpdated(
						domainName, -1);
				// The repair runs only when isSidTableUpdated reports false for the domain: the
				// SID table is modified, then the domain's ADSMADObjectsCount rows with REPORT_ID
				// -1 are deleted.
				if (!isSIDUpdated) {
					SidTableUtil.modifySIDTable(domainName);
					Criteria c = new Criteria(Column.getColumn(
							"ADSMADObjectsCount", "DOMAIN_NAME"), domainName,
							0);
					c = c.and(new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), -1, 0));
					CommonUtil.getPersistence().delete(c);
				}
				// Runs for every domain on every execution, whether or not the SID table needed
				// repair, and clears the three FcMemberOf layout value tables tied to
				// ADSMGroupGeneralDetails.
				PostADSyncHandler.deleteFromLayoutValsTables(new String[] { "FcMemberOfVals", "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals" },
						"ADSMGroupGeneralDetails", domainName);
			}
			boolean isLayoutValsUpdated = ADSyncUtil
					.updateGUIDandDNForLayout();
			// When updateGUIDandDNForLayout returns false, three layout updates run and any
			// ADSMADObjectsCount rows with REPORT_ID 6001 are removed. The delete is attempted
			// only if the lookup finds rows.
			if (!isLayoutValsUpdated) {
				PostADSyncHandler.updateLayoutvalsTable();
				PostADSyncHandler.updateDNForMemberOfVals();
				PostADSyncHandler.updateObjectGUIDForManagerandContainerBulkVals();
				
				// A failure here is printed and does not stop the DN updates that follow.
				try {
					Criteria criteria = new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), 6001, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", criteria);
					if (!dataObject.isEmpty()) {
						CommonUtil.getPersistence().delete(criteria);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			PostADSyncHandler.updateDNsInLayoutTables();
			PostADSyncHandler.updateDNForDelegatedOUs();
			
			////Clearing the mobile login auth token cache (on all cluster nodes when clustering is enabled)
			if(ClusterUtil.isClusteringEnabled())
			{
				JSONObject clusterData = new JSONObject();
				clusterData.put("operation", "REMOVE_ALL_TOKEN");
				ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
			}
			MobileLoginAuthCache.getInstance().clearAuthCache();
			
			////Sending Mail - Reminder to the Tech for the Nearest Expiry Authtokens
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String authNotif = ADSMPersUtil.getSyMParameter("AuthTokenNotification");
			// A missing parameter enables the reminder. Otherwise Boolean.valueOf is true only for
			// "true" in any letter case, so any other stored value, such as "yes", turns it off.
			Boolean authNotifBool = authNotif == null ? true : Boolean.valueOf(authNotif);
			if(authNotifBool) {
				sendNotificationForAuthtoken(rb);
			}
			
			////Running DB Sync for Technicians
			if (!ADMPGroupAuthenticator.loginIDVsDBSyncType.isEmpty()) {
				logger.log(Level.INFO,
						"Running DB Sync for Technician.....");
				DBSyncHandler
						.runDBSyncForTechnician(ADMPGroupAuthenticator.loginIDVsDBSyncType);
				logger.log(Level.INFO,
						"DB Sync for Technician Completes.....");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Collects every user technician with tokens expiring soon, then sends one summary mail to the
	 * admin and one mail per technician. Technicians with no matching tokens are left out of both.
	 */
	public void sendNotificationForAuthtoken(AdventNetResourceBundle rb) {
		try {
			ArrayList techniciansWithAuthtokensDetails = new ArrayList();
			// Filter for getAvailableTechnicianDetails: no search text, user-type technicians
			// only, all domains, sorted by FULL_NAME ascending.
			JSONObject json = new JSONObject();
			json.put("searchText", "");
			json.put("isNavigate", false);
			json.put("sortColumn", "FULL_NAME");
			json.put("ascending", true);
			json.put("viewType", "listView");
			json.put("typeFilters", "User");
			json.put("domainFilters", "");
			ArrayList technicianDetails = TechnicianHandler.getAvailableTechnicianDetails(json,null,rb);
			ArrayList<Long> loginIds = new ArrayList<>();
			for(int i = 0; i < technicianDetails.size(); i++) {
				Hashtable technicianHashTable = (Hashtable)technicianDetails.get(i);
				String loginID = (String)technicianHashTable.get("LOGIN_ID");
				String domainname = (String)technicianHashTable.get("DOMAINNAME");
				String techName = (String)technicianHashTable.get("NAME");
				String techFullName = (String)technicianHashTable.get("FULL_NAME");
				// LOGIN_ID arrives as a String and is parsed, so a non-numeric value throws and
				// ends the whole notification run through the outer catch.
				Long techloginId = Long.parseLong(loginID);
				Long currentTime = Long.valueOf(System.currentTimeMillis());
				// The offset is 5*24*60*60*1000 = 432,000,000 ms, which fits in an int, added to
				// the value from getCurrentDateInMillis.
				Long fiveDaysTime = DateTimeUtil.getCurrentDateInMillis() + (5*24*60*60*1000);
				// Tokens whose validity ends after now and before five days from today
				Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "ValidDate"), fiveDaysTime , 7);
				criteria = criteria.and(new Criteria(Column.getColumn("AdmpMobileAuthTokens", "ValidDate"), currentTime , 5));
				DataObject dataObj = ADMPAuthUtil.getAllAuthTicketRows(criteria,techloginId,"UNIQUE_ID",true);
				JSONArray authTokenList = new JSONArray();
				if(dataObj != null && !dataObj.isEmpty())
				{
					HashMap technicianMailingDetails = new HashMap();
					Iterator rowIterator = dataObj.getRows("AdmpMobileAuthTokens");
					while (rowIterator.hasNext()) {
						Row row = (Row) rowIterator.next();
						JSONObject authTokenObj = new JSONObject();
						// The class is looked up by name and fillResultObject is invoked with a
						// null target, so it must be a public static method. It fills authTokenObj
						// from the row for this technician.
						Class<?> objPropsClassName = Class.forName("com.adventnet.sym.adsm.security.webclient.ManageAuthTokens");
						Method getObjPropsMethod = objPropsClassName.getMethod("fillResultObject",JSONObject.class,Row.class,Long.class,AdventNetResourceBundle.class);
						getObjPropsMethod.invoke(null, authTokenObj,row,techloginId,rb);
						authTokenList.put(authTokenObj);
					}
					// Each entry holds DOMAINNAME, authTokenList, NAME, FULL_NAME and loginId,
					// which are the keys that sendMailToAdmin and sendMailToTechnicians read back.
					technicianMailingDetails.put("DOMAINNAME", domainname);
					technicianMailingDetails.put("authTokenList", authTokenList);
					technicianMailingDetails.put("NAME", techName);
					technicianMailingDetails.put("FULL_NAME", techFullName);
					technicianMailingDetails.put("loginId", techloginId);
					loginIds.add(techloginId);
					techniciansWithAuthtokensDetails.add(technicianMailingDetails);
				}
			}
			// Email addresses are fetched in one batch for the technicians that have expiring
			// tokens.
			Hashtable<Long,String> loginIdVsEmailId = HelpdeskUtil.getEmailIdsOfTechnicians(loginIds);
			// No mail is sent when no technician has tokens in the window.
			if(techniciansWithAuthtokensDetails.size() > 0) {
				sendMailToAdmin(techniciansWithAuthtokensDetails,rb);
				sendMailToTechnicians(techniciansWithAuthtokensDetails,loginIdVsEmailId,rb);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendMailToTechnicians(ArrayList<HashMap> techniciansWithAuthtokensDetails,Hashtable<Long,String> loginIdVsEmailId, AdventNetResourceBundle rb) {
		try {
			List<Long> failedLoginIds = new ArrayList();
			String subject = rb.getString("admp.admin.authtoken_expiry_notification.subject_technician");
			for(int ite = 0; ite < techniciansWithAuthtokensDetails.size(); ite++)
			{
				HashMap tech = techniciansWithAuthtokensDetails.get(ite);
				String domainName = (String)tech.get("DOMAINNAME");
				String techFullName = (String)tech.get("FULL_NAME");
				String techName = (String)tech.get("NAME");
				Long loginId = (Long)tech.get("loginId");
				// A technician with no address, a blank address or "-" is not mailed. The skip is
				// recorded as a not-triggered email notification and the login ID is added to
				// failedLoginIds.
				if(!loginIdVsEmailId.containsKey(loginId) || loginIdVsEmailId.get(loginId).trim().isEmpty() || loginIdVsEmailId.get(loginId).trim().equals("-")) {
					failedLoginIds.add(loginId);
					NotificationHistoryAuditUtil.auditNotificationNotTriggered("admp.admin.authtoken_expiry_notification.template_name_technician",NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,"admp.tab.ad_delegation",com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil.ADMIN_LOGIN_ID,DomainUtil.getDomainNameFromFlatName(domainName),"admp.deleg.hdt_authtokens.heading.technician_authtokens");
				}
				else {
					String techMailId = loginIdVsEmailId.get(loginId);
					String salutationName = loginId != com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil.ADMIN_LOGIN_ID ? "admp.mail.authtoken_expiry.salutation_name_admin" : "ads.mail.license.salutation_name";
					String message = MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.tech_message_body_1") , techFullName) + "<br><br>";
					// The "\\" literal is a single backslash, so the header reads domain\name.
					message = message + "<b>" + rb.getString("admp.admin.authtoken_expiry_notification.message_body_tech_header") + " - " + domainName + "\\" + techName +":</b><br>";
					JSONArray authtokenList = (JSONArray)tech.get("authTokenList");
					// The body is the greeting, the header, the token table, and then the closing
					// text filled with the resolved salutation.
					message = message + getAuthtokenListAsTable(authtokenList, rb) + MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.message_body_2") , rb.getString(salutationName));
					logger.log(Level.INFO, "Send Authtoken Expiry Mail triggered for technician");
					ADMPNotificationUtil.sendNotificationMail(domainName, "admp.admin.authtoken_expiry_notification.template_name_technician", subject, message, techMailId, "admp.tab.ad_delegation", "admp.deleg.hdt_authtokens.heading.technician_authtokens", rb);
				}
			}
			// Logged after the loop even when the list is empty, in which case it prints [].
			logger.log(Level.INFO, "Send Authtoken Expiry Mail Failed for the below techs (Login Ids) due to missing mailids : "+ failedLoginIds);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds a two-column HTML table of token name and expiry date, with one row per array
	 * element. An empty array yields only the header row followed by </table><br>.
	 */
	public String getAuthtokenListAsTable(JSONArray authtokenList,AdventNetResourceBundle rb) {
		String authtokenTable = "<table border=\"1\" cellpadding=\"5\" cellspacing=\"5\" style=\"width:30%; border-collapse: collapse; font-size: 8pt; font-family: Verdana, arial, Helvetica, sans-serif;\"><tr><th align=\"center\">"+rb.getString("admp.auth_token.text.token_name")+"</th><th align=\"center\">" + rb.getString("admp.auth_token.table.column_name.expiry_date") +"</th></tr>";
		for(int i = 0 ; i < authtokenList.length() ; i++) {
			JSONObject authtokenDetails = authtokenList.getJSONObject(i);
			authtokenTable = authtokenTable + "<tr>";
			if(authtokenDetails.optString("AUTHTOKEN_NAME") != null)
			{
				// The token name is HTML-escaped before it goes into the cell. ValidDate is
				// written as optString returns it.
				authtokenTable = authtokenTable + "<td align=\"center\">"+EscapeUtil.htmlEscape(authtokenDetails.optString("AUTHTOKEN_NAME")) +"</td>";
			}
			else
			{
				authtokenTable = authtokenTable + "<td align=\"center\">"+ authtokenDetails.optString("AuthToken") + "</td>";
			}
			authtokenTable = authtokenTable + "<td align=\"center\">"+ authtokenDetails.optString("ValidDate") +"</td>";
			authtokenTable = authtokenTable +"</tr>";
		}
		authtokenTable = authtokenTable + "</table><br>";
		return authtokenTable;
	}
	
	/**
	 * Sends a single mail to the ADMIN_MAIL_ID from the mail settings, with a header and a token
	 * table for each technician in list order. A missing setting gives an empty address.
	 */
	public void sendMailToAdmin(ArrayList<HashMap> techniciansWithAuthtokensDetails,AdventNetResourceBundle rb) {
		try {
			JSONObject mailSettings = MailHandler.getMailSettings();
			String subject = rb.getString("admp.admin.authtoken_expiry_notification.subject_admin");
			String message = rb.getString("admp.admin.authtoken_expiry_notification.admin_message_body_1") + "<br><br>";
			for(int ite = 0; ite < techniciansWithAuthtokensDetails.size(); ite++)
			{
				HashMap tech = techniciansWithAuthtokensDetails.get(ite);
				String domainName = (String)tech.get("DOMAINNAME");
				String techName = (String)tech.get("NAME");
				message = message + "<b>" + rb.getString("admp.admin.authtoken_expiry_notification.message_body_tech_header") + " - "+ domainName + "\\"+ techName +":</b><br>";
				JSONArray authtokenList = (JSONArray)tech.get("authTokenList");
				message = message + getAuthtokenListAsTable(authtokenList,rb);
			}
			// The closing text always uses the standard license salutation key.
			message = message + MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.message_body_2"), rb.getString("ads.mail.license.salutation_name"));
			logger.log(Level.INFO, "Send Authtoken Expiry Mail triggered for Admin");
			ADMPNotificationUtil.sendNotificationMail(rb.getString("admp.login.domain_name_admp_authentication"),"admp.admin.authtoken_expiry_notification.template_name_admin", subject, message, mailSettings.optString("ADMIN_MAIL_ID", ""), "admp.tab.ad_delegation", "admp.deleg.hdt_authtokens.heading.technician_authtokens", rb);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty, so the engine cannot interrupt a running executeTask.
	 */
	public void stopTask() throws TaskExecutionException {
	}

	@Override
	public String toString() {
		return "DomainInfoUpdateTask";
	}

	/**
	 * Removes mailbox objects for every forest whose cached linked-domain list has more than one
	 * domain. Single-domain forests are left untouched.
	 */
	public void clearMailboxIfParentChildDomainConfigured() {
		try {
			Hashtable<Long,ArrayList<String>> getAllForestLinkedDomains = DomainInfoCache.getInstance().getAllForestLinkedDomains();
			// A null cache result triggers reinitForestDetails and a second read. If the cache is
			// still null, the NullPointerException is caught and printed below.
			if (getAllForestLinkedDomains == null) {
				DomainInfoCache.getInstance().reinitForestDetails();
				getAllForestLinkedDomains = DomainInfoCache.getInstance().getAllForestLinkedDomains();
			}
			Enumeration forestIds = getAllForestLinkedDomains.keys();
			while (forestIds.hasMoreElements()) {
				Long forestID = (Long) forestIds.nextElement();
				ArrayList<String> linkedDomains = getAllForestLinkedDomains.get(forestID);
				if (linkedDomains.size() > 1) {
					logger.log(Level.INFO,"Removing All MailBox Objects for Forest ID : "+ forestID + " - Forest Domains : " + linkedDomains);
					Column column = Column.getColumn("ADSMMailBoxObjects","DOMAIN_NAME");
					// One delete per qualifying forest, with the criteria built from the forest's
					// whole domain list as an array.
					Criteria criteria = new Criteria(column,linkedDomains.toArray(), 8);
					CommonUtil.getPersistence ( ).delete ( criteria );
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
