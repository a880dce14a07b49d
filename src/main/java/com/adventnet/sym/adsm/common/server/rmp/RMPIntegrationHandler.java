/*
 * Bridges the helpdesk with the backup module through one lazily created instance and static
 * helpers. enableBackup reads a JSON request, checks the session's action list with isAuthorized,
 * and checks the domain and license state. It then switches backup on or off for the domain
 * through DomainSettingsAction and records an audit entry through updateHDDAudit, which uses
 * getActionProps to map the activity id to an action. Finally it writes a JSON result. The other
 * helpers load audit rows for the notification listener, build a role list, return Elasticsearch
 * clients once index recovery is done, and pass dashboard layout changes to RMPTechnicianHandler.
 */
package com.adventnet.sym.adsm.common.server.rmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dashboard.QuickBackupNow;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPIntegrationHandler extends HttpServlet {

	/**
	 * Volatile so that a thread reading the field without the lock never sees a partly built
	 * instance.
	 */
	private static volatile RMPIntegrationHandler instance = null;

	private RMPIntegrationHandler() {
		super();
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each creating an instance.
	 */
	public static RMPIntegrationHandler getInstance() {
		if(instance == null) {
			synchronized(RMPIntegrationHandler.class) {
				if(instance == null) {
					instance = new RMPIntegrationHandler();
				}
			}
		}
		return  instance;
	}



	/**
	 * The reply is written directly to the response and always carries isSuccess and errorId.
	 * Every exception is printed and swallowed, so a failure at any step still produces a reply,
	 * with isSuccess false and errorId at whatever value it last held, -3 by default.
	 */
	public String enableBackup(HttpServletRequest request, HttpServletResponse response )  throws Exception{
		JSONObject jsonObject = new JSONObject();
		boolean isSuccess = false;
		int errorId = -3;
		try{
			// The session's auth object must list action 100030; otherwise the thrown exception is
			// caught below and the default failure reply is sent.
			if(!isAuthorized(request, 100030L)){
				throw new Exception("admp.common.authorization_message.access_denied");
			}
			HttpSession session =request.getSession();
			// The req parameter must be JSON with domainId and toSet, and domainId must parse as a
			// long; a missing key or bad number ends in the outer catch.
			JSONObject req = new JSONObject(request.getParameter("req"));		
			String domainId = req.get("domainId").toString();
			String toSet = req.get("toSet").toString();

			// Activity id 3 is used for enabling and 4 for disabling; updateHDDAudit later maps it
			// to an action through getActionProps.
			Long actionId = -1L;
			if(toSet.equalsIgnoreCase("true")) {
				actionId = 3L;
			} else {
				actionId = 4L;
			}


			String loginName="";
			boolean noDomainEnabled = false;
			loginName  = (String) session.getAttribute("username");
			// True when disabling, or when enabling while no domain is enabled yet. The license
			// branch below needs it to be false, so these two cases pass the license check on any
			// edition.
			if((toSet.equalsIgnoreCase("true") && DomainSettings.getEnabledDomainsCount() == 0) || (toSet.equalsIgnoreCase("false"))) {
				noDomainEnabled = true;
			}


			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(Long.parseLong(domainId));			
			String dnName = domainDetails.getProperty("DOMAIN_NAME");
			Properties domainProp = DomainUtil.getDomainDetails(dnName);
			// The domain name from the backup module's record must also resolve through
			// DomainUtil, otherwise errorId becomes -5 and nothing is changed.
			if(domainProp.isEmpty()){
				errorId = -5;
			}else if((LicenseMgr.getInstance().isFreeEdition() && !noDomainEnabled) || (LicenseMgr.getInstance().isRegisteredEdition() && !LicenseMgr.getInstance().isRMPModuleLicensed() && !noDomainEnabled)){
				errorId = -1;
			}

			else{
				// Falls back to the request's principal when the session has no username, so the
				// audit entry and first backup still have a technician name.
				if (loginName == null) {
					loginName = request.getUserPrincipal().getName();
				}	
				JSONObject obj = new JSONObject();
				obj.put("domain",domainDetails.getProperty("DOMAIN_NAME"));
				if(toSet.equalsIgnoreCase("false")) {
					obj.put("toSet","false");
				}
				else {
					obj.put("toSet","true");
				}



				// Result mapping: 0 gives errorId -3, -1 gives -2, and any other value counts as
				// success. The license state is refreshed after every call to enableDomain,
				// whatever it returns.
				int tempError = DomainSettingsAction.enableDomain(obj);
				LicenseMgr.getInstance().setRMPLicense();
				if(tempError==0){
					errorId= -3;
				} else if(tempError==-1){
					errorId=-2;
				} else {
					if(toSet.equalsIgnoreCase("true")) {
						boolean firstTime = QuickBackupNow.enableDomainAdmp(domainDetails.getProperty("DOMAIN_NAME") ,loginName);
						// Enabling sets errorId to 100 only when QuickBackupNow reports that this
						// is the domain's first enablement; otherwise errorId stays -3 alongside
						// success.
						if(firstTime) {
							errorId = 100;
						}
					}
					isSuccess =true;

				}
			}	

			// Runs for every outcome that gets past the branches above, including -5 and -1, and
			// records the result as Success or Failed; an audit failure is printed and does not
			// change the reply.
			try {
				JSONObject auditObject = new JSONObject();
				auditObject.put("ACTION_ID",actionId);
				auditObject.put("TECHNICIAN_NAME",loginName);
				// Category 1 makes updateHDDAudit store the Settings category name with "-" as the
				// object name.
				auditObject.put("CATEGORY_ID",1L);
				auditObject.put("ACTIVITY_OBJECT", domainDetails.getProperty("DOMAIN_NAME"));
				auditObject.put("EXTENDED_PROPERTIES",new JSONArray());
				auditObject.put("STATUS",isSuccess ? "Success" : "Failed");

				updateHDDAudit(auditObject);
			}catch(Exception e) {
				e.printStackTrace();
			}
		
			
		}catch (Exception e) {e.printStackTrace();}
		jsonObject.put("isSuccess",isSuccess);
		jsonObject.put("errorId",errorId);
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(jsonObject.toString());
		return null;
	}

	/**
	 * Builds the whole audit record in one new DataObject: the action, the technician's login id,
	 * the category, the audited object, its extra properties and the status. It then stores the
	 * record with a single update, so an exception before that point stores nothing and returns
	 * -1. Category 1 maps to Settings with object name "-", and category 3 maps to Recovery with
	 * OBJECT_NAME from the input; any other category leaves both empty.
	 */
	public static Long updateHDDAudit(JSONObject auditDetails) {
		try {

		
			Long audit_id = (long) -1;
			Properties actionProp = getActionProps(auditDetails.getLong("ACTION_ID"));

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();

			String techName = auditDetails.getString("TECHNICIAN_NAME");

			Properties userProps = CommonUtil.getUserDetails(techName);
			Long loginId = (Long) userProps.get("LOGIN_ID");


			Long categoryId = auditDetails.getLong("CATEGORY_ID");
			String categoryName = "";
			String objName = "";

			if (categoryId.compareTo((long) 1) == 0) {
				categoryName = "admp.deleg.hdt_deleg.rmp.Settings";
				objName = "-";
			}
			else if (categoryId.compareTo((long) 3) == 0) {
				categoryName = "admp.deleg.hdt_deleg.rmp.Recovery";
				objName = auditDetails.getString("OBJECT_NAME");
			}

			// When getActionProps finds no mapping, actionProp is empty and both action values
			// passed here are null.
			audit_id = HDTAuditUtil.fillAuditDetails(loginId, null, (Long) actionProp.get("ACTION_ID"),
					(String) actionProp.get("ACTION_NAME"), categoryName, null, auditDataObj,
					rb, "admp.deleg.hdt_deleg.rmp_mgmt");

			Hashtable audit_info =  new Hashtable();
		

			JSONArray extendedProperties = auditDetails.getJSONArray("EXTENDED_PROPERTIES");
			ArrayList propsList = new ArrayList();
			// Each EXTENDED_PROPERTIES entry must be a JSON object with KEY and VALUE strings,
			// which are stored as ATTRIB_LDAP_NAME and ATTRIB_VALUE.
			for (int i = 0; i<extendedProperties.length(); i++) {
				JSONObject json = (JSONObject) extendedProperties.get(i);
				Properties property = new Properties();
					property.put("ATTRIB_LDAP_NAME", json.getString("KEY"));
					property.put("ATTRIB_VALUE", json.getString("VALUE"));
					propsList.add(property);	
			}

			String statusMsg = auditDetails.getString("STATUS");
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, auditDetails.getString("ACTIVITY_OBJECT"), auditDataObj);
			audit_info.put("object_id", object_id);

			HDTAuditUtil.fillAuditObjectProperties(object_id, propsList, auditDataObj);
			audit_info.put("error_msg", statusMsg);
			// Status counts as success when the message contains, ignoring case, any one of three
			// localized texts; any other message is stored as FAILURE. The raw message is kept in
			// error_msg in both cases.
			if(statusMsg.toLowerCase().contains(rb.getString("admp.common.text.success").toLowerCase())
					|| statusMsg.toLowerCase().contains(rb.getString("admp.deleg.hdt_deleg.hdd_reports.modified").toLowerCase())
					|| statusMsg.toLowerCase().contains(rb.getString("ads.admin.logon_settings.ntlm_status_configured").toLowerCase())) {
				audit_info.put("status_code", HDTAuditUtil.SUCCESS);
			}
			else {
				audit_info.put("status_code", HDTAuditUtil.FAILURE);
			}

			
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);

			return audit_id;
		}
		catch(Exception e) {e.printStackTrace();}
		return (long) -1;
	}
	
	/**
	 * Joins ADMPActionDetails to RMPActionsMappingTable on ACTION_ID to ADMP_ACTION_ID and filters
	 * on RMP_ACTIVITY_ID using actionId. When several rows match, only the first ADMPActionDetails
	 * row is read; when none match, the Properties returned is empty.
	 */
	public static Properties getActionProps(Long actionId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new  Join("ADMPActionDetails", "RMPActionsMappingTable", new String[] {"ACTION_ID"}, new String[] {"ADMP_ACTION_ID"}, 2));		
		Criteria criteria= new Criteria(Column.getColumn("RMPActionsMappingTable", "RMP_ACTIVITY_ID"), actionId, 0);					
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Properties actionProp = new Properties();
		if(!dataObject.isEmpty()) {
			Row row = dataObject.getRow("ADMPActionDetails");
			actionProp.put("ACTION_ID", (Long) row.get("ACTION_ID"));
			actionProp.put("ACTION_NAME", (String) row.get("ACTION_NAME"));			

		}
		return actionProp;
	}
	
	/**
	 * Queries twice: the first query reads USER_INDEX and TEMPLATE_CATEGORY_ID from the first
	 * audit object row, which picks the extra table to join for the second query. Errors are
	 * printed, not thrown, so on a failure no notification is sent.
	 */
	public static void getNotificationDetails(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId , 
			Hashtable nameVsDetails,Long loginId, Integer reportId,String domainName,ArrayList viewColumnList,Long requestId, ArrayList objectOUList){

		try {
			Locale locale = I18NUtil.getDefultLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			MgmtNotificationListener notifyListener =new MgmtNotificationListener();
			Integer userObjectId = 1;

			viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, 2);			

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));				
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new  Join("ADSMAuditDetails", "ADSMAuditObjs", new String[] {"AUDIT_ID"}, new String[] {"AUDIT_ID"}, 2));
			// Restricts both queries to the audit ids in auditIdList; the second query reuses this
			// same query object with one more join added.
			query.setCriteria(new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"),auditIdList.toArray(new Long[auditIdList.size()]), 8));

			DataObject dataObj=CommonUtil.getPersistence().get(query);

			Long userIndex=null;
			Long templateCategId=null;
			if(!dataObj.isEmpty()) {
				Row firstRow = dataObj.getFirstRow("ADSMAuditObjs");
				userIndex = (Long) firstRow.get("USER_INDEX");
				templateCategId = (Long) firstRow.get("TEMPLATE_CATEGORY_ID");
			}
			// Only the first row decides the join for every row: a user index with a template
			// category joins FcBulkUserSingleVals, a user index without one joins
			// ADSMAUNamingAttributes, and no user index joins ADSMAuditObjProps.
			if(userIndex!=null) {
				if(templateCategId!=null) {
					query.addJoin(new Join("ADSMAuditObjs","FcBulkUserSingleVals",new String[] {"USER_INDEX"}, new String[] {"OBJECT_INDEX_ID"}, 1));
				}else {
					query.addJoin(new Join("ADSMAuditObjs","ADSMAUNamingAttributes",new String[] {"USER_INDEX"}, new String[] {"USER_INDEX"}, 1));
				}
			}else {
				query.addJoin(new Join("ADSMAuditObjs","ADSMAuditObjProps",new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 1));
			}
			dataObj= CommonUtil.getPersistence().get(query);
			auditObjectIdList = new ArrayList<Long>();
			// Collects the OBJECT_ID of each audit object row from the second query for the
			// notification call, which passes fixed values 1 and 100020 along with the caller's
			// arguments.
			Iterator rows = dataObj.getRows("ADSMAuditObjs");
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				auditObjectIdList.add(row.getLong("OBJECT_ID"));
			}
			//  Notification Call
			notifyListener.triggerNotification(dataObj,auditObjectIdList,userObjectId,nameVsDetails,loginId,null,Long.valueOf(100020L),domainName,rb,viewColumnList,requestId,objectOUList,null);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes role ids 100002 and 100010 to be skipped, plus fixed arguments, to HelpDeskRoleUtil;
	 * on any exception it returns an empty list.
	 */
	public static ArrayList gettingRMPNotificationRoleList(DataObject obj) {
		try {
			ArrayList<Long> skipRoleIdList = new ArrayList<Long>();
			skipRoleIdList.add(Long.valueOf(100002));
			skipRoleIdList.add(Long.valueOf(100010));

			return  HelpDeskRoleUtil.gettingRoleList(obj, Long.valueOf(100000), 0, 4, 1,skipRoleIdList);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Long>();
	}

	/**
	 * Needs an ADMP_AUTH_OBJECT in the session; without one, calling getActionList on null throws
	 * NullPointerException.
	 */
	public static Boolean isAuthorized(HttpServletRequest request,Long id)
	{
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		return authObject.getActionList().contains(id);
	}

	/**
	 * Each of the three client getters blocks until ESRecoveryHandler reports that recovery is
	 * done. If the wait is interrupted, the getter prints the error and still returns a client.
	 */
	public static RestClient getRestClient(){
		try {
			ESRecoveryHandler.waitForESRecovery();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ESHandler.getLowLevelRestClient();

	}

	public static RestHighLevelClient getRestHighLevelClient() {
		try {
			ESRecoveryHandler.waitForESRecovery();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ESHandler.getRestClient();

	}

	public static RestHighLevelClient getRestHighLevelClientForRetry(Integer timeout) {
		try {
			ESRecoveryHandler.waitForESRecovery();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ESHandler.getRestClientForRetry(timeout);

	}

	/**
	 * Both dashboard methods log on entry and exit and pass the call to RMPTechnicianHandler; an
	 * exception there is logged as severe and not rethrown.
	 */
	public void addRMPDashboardLayoutForADMPHDT(ArrayList hdtRoleIds, ArrayList<Properties> hdtList, String domainName) {
		LogWriter.general.info(
				"Entering RMPIntegrationHandler.addRMPDashboardLayoutForADMPHDT()");
		try {
			RMPTechnicianHandler.addRMPDashboardLayoutForADMPHDT(hdtRoleIds, hdtList, domainName);
		} catch (Exception ex) {
			LogWriter.general.severe(
					"Exception caught at RMPIntegrationHandler.updateRMPDashboardLayoutForADMPHDT(): "
							+ LogWriter.getStackTrace(ex));
		}
		LogWriter.general.info(
				"Exiting RMPIntegrationHandler.addRMPDashboardLayoutForADMPHDT()");
	}

	public void updateRMPDashboardLayoutForADMPHDT(Long hdtID, Hashtable domainVsRoleId) {
		LogWriter.general.info(
				"Entering RMPIntegrationHandler.updateRMPDashboardLayoutForADMPHDT()");
		try {
			RMPTechnicianHandler.updateRMPDashboardLayoutForADMPHDT(hdtID, domainVsRoleId);
		} catch (Exception ex) {
			LogWriter.general.severe(
					"Exception caught at RMPIntegrationHandler.updateRMPDashboardLayoutForADMPHDT(): "
							+ LogWriter.getStackTrace(ex));
		}
		LogWriter.general.info(
				"Exiting RMPIntegrationHandler.updateRMPDashboardLayoutForADMPHDT()");
	}
}
