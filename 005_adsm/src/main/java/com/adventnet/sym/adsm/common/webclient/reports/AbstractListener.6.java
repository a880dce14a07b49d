package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractListener implements NativeListener, ReportTask, RiskReportInterface 
{
	public static AdventNetResourceBundle rb = null;
	//Logger
	protected static Logger reportLogger = Logger.getLogger("ReportLogger");
	protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	String className = AbstractListener.class.getName();

	// variables related to the update operations.
	protected Integer reportId = null;
	protected Long generationId = null;
	/**
	 * Defaults to 1 when the caller does not set a login.
	 */
	protected Long loginId = 1L;
	protected Long actionId = null;

	protected PrintWriter out = null;
	protected boolean continueAction = true; 
	protected StatusUpdater statusController = null;
	protected DBQueue queue = null;
	protected ObjectClass objClass  = null;
	
	protected String baseTableName = null;
	
	public String domainName = null;
	public ArrayList guidList = null;
	
	protected boolean updateResult = true;
	protected String tableKey = "OBJECT_GUID";
	// column ids: [0] distinguished name, [2] domain name, [6] OU name used for orchestration
	protected int[] mgmtIds = {1004, 1144, 1143, 1023,
			1006, 1145, 1149};
	protected Long mgmtGenerationId = null;

	protected String mgmtResultTableName = null; 
	
	protected HashMap<String, HashMap> guidVsPolicyStatusMap = new HashMap<String, HashMap>();
	
	public ADMPAuthObject authObject = null;
	
	/**
	 * Runs one management action over a list of result rows on its own thread. It audits each
	 * object, records its status, then triggers sync, orchestration and notification.
	 */
	protected class NewModifyAction extends Thread{
		private ArrayList list = null;
		Hashtable params = null;
		private ArrayList attributeList = null;
		private ArrayList messageList = null;
		private int modifyCount = 0;
		private ADMPAuthObject authObject = null;
		private String hostId = "";
		private int[] mgmtIds = null;
		private Integer objectId = null;
		private Integer reportIdForNotification = null;
		private Integer mgmtReportId = null;
		private List<String> actionList = new ArrayList<>();
		
		public NewModifyAction(String hostId, ADMPAuthObject authObject, Hashtable params, ArrayList list, ArrayList attrib, int[] mgmtIds, Integer mgmtReportId){
			this.params = params;
			this.list = list;
			
			this.messageList = new ArrayList();
			this.attributeList = attrib;
			this.modifyCount = 0;
			this.hostId = hostId;
			this.authObject = authObject;
			this.mgmtIds = mgmtIds;
			this.mgmtReportId = mgmtReportId;
		}

		private void updatePreviousList(){
			// Writes the buffered messages to out in order, flushing after each, then empties the
			// buffer so nothing is sent twice.
			if(messageList.size()>0){
				for(int i=0;i<messageList.size();i++){
					out.write((String)messageList.get(i));
					out.flush();
				}
				messageList.clear();
			}
		}

		/**
		 * The same message goes both to the live status and to the management result table row of
		 * this guid.
		 */
		private void updateMessage(String guid, String message){
			Properties mgmtStatus = new Properties();
			mgmtStatus.put("message", message);
			
			statusController.updateStatus(mgmtStatus, "", guid);
			ReportHandler.updateSIDMessage(mgmtResultTableName, mgmtGenerationId, guid, message);
		}
		
		public void updateCompletionInStatusUpdator(){
		}
		public void run(){ 
			Hashtable dnDomainNameMap = (Hashtable)params.get("dnDomainNameMap");
			Long menuId = (Long)params.get("menuId");
			AdmpInput admpInput = (AdmpInput) params.get("mgmtActionInput");
			Hashtable tableProps = new Hashtable();
			tableProps.put("baseTableName", baseTableName);
			tableProps.put("resultTableName", mgmtResultTableName);
			tableProps.put("generationId", mgmtGenerationId);
			tableProps.put("resultHandling", "addOrUpdate");
			ArrayList<String> objectOUList = new ArrayList<>();
			List<String> actionIdList = null;
			try{
				DataObject auditDataObj		= CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,(Integer)params.get("mgmtReportId"), auditDataObj, rb);
				DataObject obj = ReportHandler.getReportDetails((Integer)params.get("mgmtReportId")); 
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String)r.get("CLASS_NAME");
				Class classToInvoke = Class.forName(className.trim());
				ModifyUserListener listener = (ModifyUserListener)classToInvoke.newInstance();
				listener.init(r);
				// updateResult stays false from here until the loop, sync and completedAction all
				// finish. An exception leaves it false.
				updateResult = false;
				Hashtable resultList = new Hashtable<>();
				ArrayList guidList = new ArrayList<>();
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				LinkedHashMap<String, String> guidOUName = new LinkedHashMap<>();
				Properties customData = new Properties();
				// GPO management actions: collect the delegated GPOs of each domain
				if((int)(long)menuId >= 23 && (int)(long)menuId <= 27){
					Properties domainVsDelegatedGPOs = new  Properties();
					Properties domainVsGPOs = new Properties();
					Hashtable menuProps = CategoryHandler.getMenuProps(menuId);
					Long actionId = (Long)menuProps.get("ACTION_ID");
					HashSet uniqueDomains = new HashSet();
					// continueAction is checked on each step, so clearing it stops the scan
					// between objects.
					for(int i=0; i<list.size() && continueAction; i++){
						Hashtable result = (Hashtable)list.get(i);
						String curDomainName = (String)result.get(mgmtIds[2]);
						uniqueDomains.add(curDomainName);
						ArrayList<String> gpoList = (ArrayList<String>)domainVsGPOs.get(curDomainName);
						if(gpoList == null){
							gpoList = new ArrayList<>();
							domainVsGPOs.put(curDomainName, gpoList);
						}
						gpoList.add(((String)result.get("OBJECT_GUID")));
					}
					Iterator iter = uniqueDomains.iterator();
					while(iter.hasNext()){
						String curDomainName = (String)iter.next();
						ArrayList<String> ouList = HelpdeskUtil.getOUList(curDomainName, loginId);
						// Domains where the login has no OUs get no entry in
						// domainVsDelegatedGPOs.
						if(ouList != null && ouList.size() > 0){
							ArrayList<Properties> delegatedGPOs = GPOMgmtHandler.getDelegatedGPOs(curDomainName, loginId, actionId, new ArrayList(), 
									true, (ArrayList)domainVsGPOs.get(curDomainName), false, authObject, null);
							ArrayList delegatedGPOsList = new ArrayList();
							for (Properties p : delegatedGPOs) {
								delegatedGPOsList.add(p.get("OBJECT_GUID"));
							}
							domainVsDelegatedGPOs.put(curDomainName, delegatedGPOsList);
						}
					
					}
					customData.put("domainVsDelegatedGPOs", domainVsDelegatedGPOs);
				}
				
				if(ReportMgmtHandler.REMOVE_ACE_MENU_ID.equals(menuId)) {
					GPOPermissionsListener l = (GPOPermissionsListener) params.get("listener");
					l.checkSelectedObjs(list);
				}
				ArrayList domainList = new ArrayList();
				for(int i=0;i<list.size();i++){
					Hashtable result = (Hashtable)list.get(i);
					String guid = (String)result.get("OBJECT_GUID");
					guidList.add(guid);
				}
				List gpoMgmtActions = ReportMgmtHandler.SKIP_POST_SYNC_ACTIONS_LIST;
				// subList returns a view that skips the first four entries of
				// SKIP_POST_SYNC_ACTIONS_LIST. Menus in those four entries still query manager
				// DNs. Only menus in the remaining entries get an empty manager table.
				gpoMgmtActions = gpoMgmtActions.subList(4,gpoMgmtActions.size());
				Hashtable managerHash = gpoMgmtActions.contains(menuId) ? new Hashtable() : WFAssigneeMacroUtil.getGuidVsManagerDN(guidList, baseTableName); // check to avoid unnecessary manager querying for GPO management actions.
				
				for(int i=0;i<list.size() && continueAction ;i++){

					Hashtable result = (Hashtable)list.get(i);
					reportLogger.log(Level.INFO,"domain id : "+mgmtIds[2]+" : domain name : "+result.get(Integer.valueOf(mgmtIds[2])));
					// Result rows are keyed by Integer column ids, so mgmtIds values are autoboxed
					// to match.
					domainName = (String)result.get(mgmtIds[2]);
					String dnValue = (String)result.get(mgmtIds[0]);
					//In case of report which doesn't have domainName in it, we are fetching domainName using the objectDN  
					if(StringUtils.isEmpty(domainName)){
						domainName =  DomainUtil.getDomainNamefromDN(dnValue);
					}
					tableProps.put("domainName", domainName);
					// domainList holds each domain once, in first-seen order, and drives
					// initiateSync.
					if(!domainList.contains(domainName)){
						domainList.add(domainName);
					}
					// audit details of the object
					Hashtable audit_info = new Hashtable();
					String objectName = listener.getObjectName(result);
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, (String)result.getOrDefault("OBJECT_GUID", null), domainName,auditDataObj, objClass.getObjectClass());
					audit_info.put("object_id", object_id);
					queue.registerForUpdation(baseTableName, generationId, tableProps);
					reportLogger.log(Level.INFO,"The result Values is : "+result);
					String key = tableKey;
					// A missing key yields an empty guid, so status updates and policy lookups use
					// "".
					String guid = result.getOrDefault(key, "").toString();
					String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
					String manager = (String)managerHash.get(guid);
					// resultList is keyed by object name, so two objects with the same name keep
					// only the later audit_info.
					if(manager != null){
						audit_info.put("manager",manager);
						resultList.put(objectName, audit_info);
					}
					String ouNameForOrchestration = ouName;
					// When column 1149 is present, its value replaces the OU parsed from the DN,
					// but only for orchestration. objectOUList still uses the parsed OU.
					if(result.containsKey(1149)) {
						ouNameForOrchestration = (String) result.get(1149);
					}
					if(!objectOUList.contains(ouName)){
						objectOUList.add(ouName);
					}
					String message = ReportMgmtHandler.mgmtAction(menuId, authObject, result, attributeList, domainName, loginId, (NativeListener)params.get("listener"), mgmtIds,audit_info,auditDataObj, rb, admpInput, guidVsPolicyStatusMap, customData);
					// below method is used to add a List<String> for the orchestration which is based on ACTION ID
					addActionsList(menuId);
					StringBuilder auditMessage = new StringBuilder();
					auditMessage.append(message);
					Map<String, String> policyStatusMap = guidVsPolicyStatusMap.get(guid);
					// Policy status text is appended to the UI and audit message only, not to the
					// message checked for success.
					if(policyStatusMap != null ){ 		// To add the each Policy Status into the message
						auditMessage.append(policyStatusMap.get("auditMessage")); 
					}
					// An object is also added when the action set a password, even without a
					// manager.
					if(audit_info.get("password") != null) {
						resultList.put(objectName, audit_info);
					}
					updateMessage(guid, auditMessage.toString()); // HDT UI Messages
					// The message is trimmed only after it has been stored, so the stored text
					// keeps its whitespace.
					message = message.trim();
					// Success is detected by matching localized status texts from rb inside the
					// returned message. Only matching objects reach orchestration and
					// notification. A message with other wording counts as not successful.
					if( message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_disabled")) 
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user"))
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_enabled"))
						|| message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success"))	// Add users to group
						|| message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"))	// Remove users from group
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.remove_partial_successful_object_not_belong_to_specified_group"))	// Remove users from group
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified"))
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_user"))
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_deleted"))
						) { 
						auditObjectIdList.add(object_id);
						guidOUName.put(guid, ouNameForOrchestration);
					}
					audit_info.put("error_msg", auditMessage.toString());
					// objectId and reportIdForNotification come from the first processed object
					// only, and default to 1 when that object's audit_info lacks them.
					if(objectId == null) {
						objectId = audit_info.get("objectIdForNotification") != null ? (Integer) audit_info.get("objectIdForNotification") : 1;
					}
					if(reportIdForNotification == null) {
						reportIdForNotification = audit_info.get("reportIdForNotification") != null ? (Integer) audit_info.get("reportIdForNotification") : 1;
					} 
					// When several objects report an actionIdList, the last one wins.
					if(audit_info.containsKey("actionIdList")) {
						actionIdList = (List<String>) audit_info.get("actionIdList");
					}
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
				}
				// Link and ACE deletions collected in customData during the loop are applied here
				// in one step.
				if(menuId.equals(31L)){
					GPOMgmtHandler.updateDeleledLinks(customData);
				}
				else if(ReportMgmtHandler.REMOVE_ACE_MENU_ID.equals(menuId)) {
					GPOPermissionsListener l = (GPOPermissionsListener) params.get("listener");
					l.updateDeletedACEs(customData);
				}
				// The post-action sync runs once after the loop. For restore, only domainName is
				// refreshed, and it holds the domain of the last processed object.
				if(ReportMgmtHandler.IS_POST_MGMT_ACTION_SYNC_NEEDED){
					if(menuId.equals(ReportMgmtHandler.RESTORE_USER_MENU_ID)){
						DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"User"});
					} else {
						initiateSync(domainList, attributeList, getModifiedMgmtAttributeList(mgmtReportId), Boolean.TRUE);
					}
				}
				completedAction();
				
				updateResult = true;
				messageList.clear();
				// Audit rows are persisted once, after every object is processed. This happens
				// before orchestration and notification start, because both are given the same
				// auditDataObj.
				CommonUtil.getPersistence().update(auditDataObj);		// To update Audit Details
				if(auditObjectIdList.size()>0){
					sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+mgmtReportId+" :: 1015 ");
					OrchestrationTrigger orchestrationTrigger = null;
					// An empty actionList means the menu has no entry in addActionsList. The
					// trigger is then built without an action list.
					if(actionList.isEmpty()) {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName, objectId, resultList, loginId,(Integer) params.get("mgmtReportId"), domainName, rb);
					} else {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName, objectId, resultList, loginId,(Integer) params.get("mgmtReportId"), actionList, domainName, rb);
					}
					orchestrationTrigger.start();
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					// The notification overload depends on whether any object supplied an
					// actionIdList.
					if(actionIdList != null){
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportIdForNotification,actionIdList,domainName,rb,null,null,objectOUList, null);
					}else{
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportIdForNotification, domainName,rb,null,objectOUList);
					} 
				} 
			}
			catch (Exception ex) {
				ex.printStackTrace();
			} 
		}	
		/**
		 * Maps menu ids 2, 3, 5, 6 and 7 to orchestration action ids. Other menus add nothing.
		 */
		public void addActionsList(Long menuId){
			switch ((int)(long)menuId) {
			case 2:
				actionList.add("Enable_1208");						// Enable Actions
				break;
			case 3:
				actionList.add("Disable_1208");						// Disable Actions
				break;
			case 5:
				actionList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());		// Password Settings
				break;
			case 6:
				actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());		// Password Settings
				break;
			case 7:
				actionList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());			// Account Expires
				break;
			default:
				break;
			}
		}
	} 

	/**
	 * Collects the LDAP names of all attributes across the report's tables, once each, in
	 * first-seen order.
	 */
	public ArrayList getReportAttributeList(){
		ArrayList attributeList = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
		for(int i=0;i<tableNames.size();i++){
			ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
			for(int j=0;j<l.size();j++){
				Properties p = (Properties)l.get(j);
				String ldap =(String)p.get("ATTRIB_LDAP_NAME");
				if(!attributeList.contains(ldap)){
					attributeList.add(ldap);
				}
			}
		}
		return attributeList;
		
	}
	public ArrayList getModifiedColumns(Integer reportId){
		return ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
	}	
	/**
	 * Same as getReportAttributeList but limited to the modified columns of the report, without
	 * duplicates.
	 */
	public ArrayList getModifiedReportAttributeList(){
		ArrayList attributeList = new ArrayList();
		ArrayList l = ReportAttributeHandler.getInstance().getModifiedColumns(reportId, new String[]{"ATTRIB_LDAP_NAME"}, null);
		for(int j=0;j<l.size();j++){
			Properties p = (Properties)l.get(j);
			String ldap =(String)p.get("ATTRIB_LDAP_NAME");
			if(!attributeList.contains(ldap)){
				attributeList.add(ldap);
			}
		}
		return attributeList;
	}
}
