/*
 * Applies group-membership changes to Active Directory users or computers for mobile and API
 * requests. The constructor parses the add, remove, primary-group and remove-from-all-groups
 * parameters into fields, and commitMobileRequest runs addRemoveGroups once per input object with
 * those same fields. For each object, addRemoveGroups resolves its identity, checks delegation and
 * resolves and authorizes the target groups. It then sets the primary group, gathers removals,
 * defers work to the background, removes memberships, adds memberships and writes an audit record
 * with one combined status message. Cross-domain groups, remove-all requests and lists over 10000
 * entries become rows in delayedTaskDO through processDelayedTasks, and addDelayedTask queues them
 * as one background task. checkAuthorization fills domainVsIds, which every later per-action check
 * reads, so it has to run before the commit.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MModifyGroupCommitListener extends MobileCommitListener {
	/**
	 * Groups to add, shared by every input object. Each entry is either a JSON object with
	 * distinguishedName plus groupName or sAMAccountName, or a plain string naming the group,
	 * optionally as name\domain.
	 */
	JSONArray addGroup = new JSONArray();
	JSONArray removeGroup = new JSONArray();
	/**
	 * Holds primaryGroupName and optionally primaryGroupSID. It stays empty when no primary group
	 * was requested or its group type was rejected, and the primary-group step runs only when it
	 * is non-empty.
	 */
	JSONObject primaryGroup = new JSONObject();
	/**
	 * Domain-to-action map from the auth object, filled by checkAuthorization and read by every
	 * ClientUtil.checkAuthorization call in addRemoveGroups; before that it is the empty table set
	 * here.
	 */
	Hashtable domainVsIds = new Hashtable();
	/**
	 * Set by the constructor when the requested primary group's type is outside the accepted set;
	 * commitMobileRequest then appends a cannot-set-primary-group note to every object's result.
	 */
	private boolean isInvalidPrimaryGrp = false;
	Boolean isRemoveFromAllGroup = false;
	/**
	 * Included and excluded group OUs for the add action, reloaded by
	 * populateIncludedAndExcludedGroup for each object that requests any group change and passed
	 * to every isAuthorizedGroup check.
	 */
	public ArrayList groupIncludeList = null;
	public ArrayList groupExcludeList = null;
	/**
	 * Action ids chosen by initVariables for the user or computer variant; modifyGroupAttrs gates
	 * the whole operation and the delegated OU map of the object, while the others gate the
	 * individual steps.
	 */
	Long modifyGroupAttrs;
	Long addToGroupActionId;
	Long primaryGroupActionId;
	Long removeFromGroupActionId;
	Long removeFromAllGroupActionId;
	String unableToModifyText;
	String baseTableName;
	protected static java.util.logging.Logger logger = Logger.getLogger("ADMangLogger");
	protected Long apiId;
	protected String featureName;
	/**
	 * Ids of the steps actually attempted, appended as each step starts and handed to the
	 * orchestration trigger; it is never cleared, so it collects entries from every object of one
	 * request.
	 */
	protected ArrayList actionIdList = new ArrayList();
	/**
	 * Background-task rows for the object being processed, recreated at the start of each
	 * addRemoveGroups call, so after the loop in commitMobileRequest it reflects only the last
	 * object.
	 */
	protected DataObject delayedTaskDO;

	/**
	 * Constructor to accept request as parameter
	 * @param request
	 * @throws Exception
	 */
	public MModifyGroupCommitListener(HttpServletRequest request) throws Exception{
		// The superclass sets up request, rb and the shared input/output state that the rest of
		// the class reads.
		super(request);
		if(request.getParameter("objectType")!=null) {
			setObjectType(request.getParameter("objectType"));
		}
		// A request path containing Computers forces the computer variant even over an explicit
		// objectType parameter; both must be settled before initVariables, which branches on the
		// object type.
		String requestURI = request.getRequestURI();
		if(requestURI.contains("Computers")) {
			setObjectType("computer");
		}
		initVariables();
		try{
			String removeGroupStr = request.getParameter("removeGroup");
			if(removeGroupStr != null && !removeGroupStr.equals("")){
				removeGroup=new JSONArray(removeGroupStr);
			}
			String primaryGroupStr = request.getParameter("primaryGroup");
			// The raw parameter is looked up as a group. An empty or null type, or one of the two
			// listed values, accepts it as JSON; any other type only sets isInvalidPrimaryGrp so
			// the step is skipped. When a JSONException is thrown, the raw text is stored as a
			// plain primaryGroupName.
			if(primaryGroupStr != null && !primaryGroupStr.equals("")){
				try{
					Properties primaryGrpDetails=getGroupDetails(primaryGroupStr);
					String grpType = GroupHandler.getGroupType(primaryGrpDetails.getProperty("DISTINGUISHED_NAME"));
					if(grpType==null || grpType.equals("") || grpType.equals("-2147483646") || grpType.equals("-2147483640")){
						primaryGroup=new JSONObject(primaryGroupStr);
					}else{
						isInvalidPrimaryGrp=true;
					}
				}catch(JSONException ex){
					primaryGroup.put("primaryGroupName",primaryGroupStr);
				}
			}
			String addGroupStr = request.getParameter("addGroup");
			// An empty addGroup parameter leaves the empty default array, so the add loop in
			// addRemoveGroups does nothing.
			if(addGroupStr != null && !addGroupStr.equals("")){
				addGroup=new JSONArray(addGroupStr);
				// The primary group is taken out of the add list so that it is handled only by the
				// primary-group step and not added again as an ordinary membership.
				if(primaryGroupStr != null && !primaryGroupStr.equals("")){
					removePrimaryGroupFromAddGroup();
				}
			}
			// new Boolean yields true only for a case-insensitive "true", and false for a missing
			// parameter. Any failure above is printed and leaves the later fields at their
			// defaults.
			isRemoveFromAllGroup = new Boolean(request.getParameter("isRemoveFromAllGroup"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fills the user values first and overwrites them for computers. apiId and featureName, used
	 * only for license counting after a successful commit, depend on whether the addToGroup
	 * request attribute equals the string true.
	 */
	private void initVariables(){
		reportId = ReportsUtil.MODIFY_GROUP_USER_MGMT_REPORT_ID;
		addToGroupActionId = MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID;
		primaryGroupActionId = MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID;
		removeFromGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID;
		removeFromAllGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID;
		unableToModifyText = rb.getString("admp.mgmt.user_mgmt.grp_attribs.statmsg.Unable_to_modify_user_error");
		baseTableName = "ADSMUserGeneralDetails";
		modifyGroupAttrs = MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES;
		if (isComputerObject()) {
			reportId = ReportsUtil.MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID;
			addToGroupActionId = MgmtActionIdConstants.COMPUTER_ADDTOGROUP_ACTIONID;
			primaryGroupActionId = MgmtActionIdConstants.COMPUTER_PRIMARYGROUP_ACTIONID;
			removeFromGroupActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMGROUP_ACTIONID;
			removeFromAllGroupActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID;
			unableToModifyText = rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error");
			baseTableName = "ADSMComputerGeneralDetails";
			modifyGroupAttrs = MgmtActionIdConstants.MODIFY_COMPUTER_GROUP_ATTRIBUTES;
		}
		String isAddToGroupAPICall = (String) request.getAttribute("addToGroup");
		if (isUserObject()) {
			if(isAddToGroupAPICall != null && isAddToGroupAPICall.equals("true")) {
				apiId = APIRequestsCountHandler.ADD_USERS_TO_GROUP;
				featureName = "admp.mgmt.user_mgmt.mgmtname.add_users_to_group_api";
			} else {
				apiId = APIRequestsCountHandler.REMOVE_USERS_FROM_GROUP;
				featureName = "admp.mgmt.user_mgmt.mgmtname.remove_users_from_group_api";
			}
		} else {
			if(isAddToGroupAPICall != null && isAddToGroupAPICall.equals("true")) {
				apiId = APIRequestsCountHandler.ADD_COMPUTERS_TO_GROUP;
				featureName = "admp.mgmt.comp_mgmt.mgmtname.add_computers_to_group_api";
			} else {
				apiId = APIRequestsCountHandler.REMOVE_COMPUTERS_FROM_GROUP;
				featureName = "admp.mgmt.comp_mgmt.mgmtname.remove_computers_from_group_api";
			}
		}
	}
	/**
	 * Checks the modify-group-attributes right for the request's domain. As a side effect it
	 * stores the auth object's domain action map in domainVsIds for the per-step checks. Any
	 * exception, such as a missing auth object, is printed and yields false.
	 */
	public boolean checkAuthorization(){
		boolean isAuthorized = false;
		try{
			ADMPAuthObject admpAuthObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			domainVsIds = admpAuthObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,modifyGroupAttrs.longValue());
		}catch(Exception e){
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void commitMobileRequest() {
		try {
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			LinkedHashMap<String,String> guidOUName = new LinkedHashMap();
			StringBuffer msg = null;
			JSONObject jsonObj;
			JSONObject singleResultFormat;
			int size = inputFormat.length();
			// Each object is committed independently. Only results with status 1 add their GUID
			// and OU to guidOUName, which feeds the orchestration trigger.
			for(int i=0;i<size;i++){
				jsonObj = inputFormat.getJSONObject(i);
				singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList);
				String status = singleResultFormat.optString("status");
				if(!status.isEmpty() && status.equals("1")){
					String objectGUID = singleResultFormat.optString("objectGUID");
					String ouName = singleResultFormat.optString("ouName");
					guidOUName.put(objectGUID, ouName);
				}
				// isInvalidPrimaryGrp is request-wide, so the same cannot-set note is appended to
				// every object's message.
				if(isInvalidPrimaryGrp){
					// statusMessage may hold a StringBuffer or a String, so its text is copied
					// into a new buffer.
					msg=new StringBuffer(singleResultFormat.optString("statusMessage"));
					msg.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt_add_user_to_group.cannot_set_primary_group"),new Object[]{request.getParameter("primaryGroup")}));
					singleResultFormat.remove("statusMessage");
					singleResultFormat.put("statusMessage", msg);
				}
				outputFormat.put(singleResultFormat);
			}
			// Follow-up actions run only when some object had more operations than failures,
			// because only then does addRemoveGroups put its audit object id in auditObjectIdList.
			// userObjectId is 1 for users and 3 for computers, paired with the matching layout
			// view id.
			if(!auditObjectIdList.isEmpty()){
				Integer userObjectId=1;
				Long viewId= FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				if(isComputerObject()){
					userObjectId=3;
					viewId= FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}
				// Orchestration is skipped when delayedTaskDO holds rows, that is, when the last
				// object processed queued background work; notifications and custom actions still
				// run.
				if(delayedTaskDO == null || delayedTaskDO.isEmpty()){
					sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId+" :: 1004");
					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, actionIdList, domainName, rb);
					orchestrationTrigger.start();
				}
				triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, reportId, viewId, objectOUList);
				triggerCustomAction(auditObjectIdList, userObjectId, null, reportId, objectOUList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList,
			ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
		JSONObject singelResultJsonFormat = new JSONObject();
		// The empty object created just above is replaced by the result of addRemoveGroups.
		singelResultJsonFormat = addRemoveGroups(jsonObj, auditIdList, auditObjectIdList, objectOUList);
		return singelResultJsonFormat;
	}

	/**
	 * Performs every requested membership change for one object and returns its result JSON. The
	 * order is identity lookup, delegation check, audit row creation, API limit check, group
	 * resolution, primary group, remove-all gathering, background deferral, removal, then
	 * addition. noOfOperation and noOfFailure decide the status, the success or partial message,
	 * and whether the object id reaches auditObjectIdList.
	 */
	public JSONObject addRemoveGroups(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList){
		JSONObject singleResultJsonFormat = new JSONObject();
		ArrayList modifiedMemberOfValues = new ArrayList();
		ArrayList modifyMembersList = new ArrayList();
		ArrayList invalidGroups = new ArrayList();
		ArrayList unAuthorizedGroups = new ArrayList();
		try{
			String fullName = "";
			String status = "";
			int errorFlag = 0;
			int removeFailCount = 0;
			// A fresh data object per call, so rows queued for an earlier object are not queued a
			// second time.
			delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			// Every value is replaced by its string form, so the getString calls below also work
			// when the client sent numbers or booleans.
			for(String key : jsonObj.keySet()) {
				Object value = jsonObj.get(key);
				jsonObj.put(key, String.valueOf(value));
			}
			String sAMAccountName;
			String userPrincipalName;
			String sid;
			String userDN;
			String guid;
			// When all four identifiers are supplied, they are used as given, and objectGUID must
			// also be present: getString throws otherwise, and the outer catch returns the
			// unable-to-modify result. Without them, the object is looked up, and a lookup
			// carrying ERROR ends this object with status 0.
			if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("distinguishedName")) {
				sAMAccountName = jsonObj.getString("sAMAccountName");
				userPrincipalName = jsonObj.getString("userPrincipalName");
				sid = jsonObj.getString("objectSID");
				userDN = jsonObj.getString("distinguishedName");
				guid = jsonObj.getString("objectGUID");
				singleResultJsonFormat.put("objectGUID", guid);
			} else {
				if(isUserObject()) {
					Properties userProperties = getUserDetails(jsonObj);
					if(userProperties.get("ERROR")!=null){
						singleResultJsonFormat.put("status", "0");
						singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
						logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
						return singleResultJsonFormat;
					}
					sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
					userPrincipalName = (String) userProperties.get("LOGON_NAME");
					sid = (String) userProperties.get("SID_STRING");
					userDN = (String) userProperties.get("DISTINGUISHED_NAME");
					guid = (String) userProperties.get("OBJECT_GUID");
					singleResultJsonFormat.put("objectGUID", (String) userProperties.get("OBJECT_GUID"));
				} else {
					Properties computerProperties = getComputerDetails(jsonObj);
					if(computerProperties.get("ERROR")!=null){
						singleResultJsonFormat.put("status", "0");
						singleResultJsonFormat.put("statusMessage", computerProperties.get("ERROR"));
						logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
						return singleResultJsonFormat;
					}
					sAMAccountName = (String) computerProperties.get("SAM_ACCOUNT_NAME");
					sid = (String) computerProperties.get("SID_STRING");
					singleResultJsonFormat.put("objectGUID", (String) computerProperties.get("OBJECT_GUID"));
					userDN = (String) computerProperties.get("DISTINGUISHED_NAME");
					guid = (String) computerProperties.get("OBJECT_GUID");
					userPrincipalName = (String) computerProperties.get("COMPUTER_NAME");
				}
			}
			// fullName is the audit display name for users: name if given, else sAMAccountName
			// from the input, else empty.
			if(jsonObj.has("name")){
				fullName = jsonObj.getString("name");
			} else {
				if(jsonObj.has("sAMAccountName")) {
					fullName = jsonObj.getString("sAMAccountName");
				}
			}
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			ADMPAuthObject authObject=(ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			// The delegated OU map for the modify-group action is computed once here and reused by
			// the per-group check in the removal loop.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,this.modifyGroupAttrs,authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(userDN,ouAndExcludeMapForAction);
			if(!isAuthorized){
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Hashtable audit_info = new Hashtable();
			String hostId = request.getRemoteHost();
			// A request without a resolvable remote host is audited with the host Mobile.
			hostId = (hostId == null)? "Mobile" : hostId;
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule();
			String authTokenUsed=null;
			if (authToken != null) {
				// Keeps characters 0-3 and 31-35 with eighteen asterisks between them, so a
				// 36-character token shows its first four and last five characters. A token
				// shorter than 36 characters throws, and the outer catch reports the object as
				// unable to modify.
				authTokenUsed = authToken.substring(0, 4) + "******************" + authToken.substring(31, 36);
			}
			// The audit entry and its object row are built in auditDataObj before any change; the
			// update near the end of this method writes them together with the final status.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,reportId,auditDataObj,rb,moduleUsed);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,guid,domainName,auditDataObj,objectType,Boolean.valueOf(true));
			audit_info.put("object_id", object_id);
			String groupModifyStatusMessage="";
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			String ouName = DirectoryObjectUtil.getOUNameFromDN(userDN);
			// objectOUList collects each OU once across all objects of the request, for
			// notifications and custom actions.
			if(!objectOUList.contains(ouName)){
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);
			// The license limit is checked only after identity and delegation pass, and it stops
			// the object before any directory change.
			if(hasAPILimitExceeded(apiId)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			StringBuffer message=new StringBuffer();
			ArrayList<String> addToGroupList = new ArrayList<String>();
			ArrayList<String> removeGrpDNList = new ArrayList<String>();
			Hashtable sidVsDnMap = new Hashtable();
			Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable();
			Hashtable<String, ArrayList<String>> removeOtherDomainGroups =  new Hashtable();
			ArrayList addToGroupNameList = new ArrayList();
			ArrayList removeFromGroupSidList = new ArrayList();
			ArrayList removeFromGroupNameList = new ArrayList();
			ArrayList removeFromGroupNames = new ArrayList();
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			// The include/exclude group lists are loaded only when some group change is requested;
			// otherwise the fields keep the lists from an earlier object or stay null.
			if(isRemoveFromAllGroup || addGroup.length()>0 || removeGroup.length()>0){
				populateIncludedAndExcludedGroup(domainName, loginId, isOUDelegation, authObject);
			}
			ArrayList<String> dnList = new ArrayList<String>();
			// Each add entry is turned into a group DN. JSON entries carry it directly. Strings
			// are resolved by sAMAccountName, and a name that matches nothing is kept only if it
			// is itself a valid DN. Each DN is then authorized against the include/exclude lists
			// and the add-action delegation of the group's own domain.
			for(int i=0; i< addGroup.length();i++) {
				String groupDN = "";
				String groupName = "";
				Object addGroupObj = addGroup.get(i);
				if(addGroupObj instanceof JSONObject) {
					JSONObject addGroupJSON = (JSONObject) addGroupObj;
					groupDN = (String) addGroupJSON.get("distinguishedName");
					if(addGroupJSON.has("groupName")) {
						groupName = (String) addGroupJSON.get("groupName");
					} else {
						if(addGroupJSON.has("sAMAccountName")) {
							groupName = (String) addGroupJSON.get("sAMAccountName");
						}
					}
				} else {
					if(addGroupObj instanceof String) {
						groupName = addGroupObj.toString();
						String domainNameFromUPN = null;
						// A name such as Sales\corp.local is split into group name Sales and
						// domain corp.local, and the lookup runs in that domain.
						if(groupName.contains("\\"))
						{
							String[] arr = groupName.split("\\\\");
							domainNameFromUPN = arr[1];
							groupName = arr[0];
						}
						Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME",groupName,domainNameFromUPN);
						groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
						if(groupDN == null) {
							if(!StrUtil.isValidDN(groupName)) {
								invalidGroups.add(groupName);
								continue;
							}else {
								groupDN = groupName;
							}
						}
					}
				}
				String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
				boolean isAuthorizedWithGrpDN=HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain,addToGroupActionId,authObject),loginId,groupDN);
				if(!isAuthorizedWithGrpDN){
					unAuthorizedGroups.add(groupName);
					logger.log(Level.INFO,"Not Authorized Group- "+groupDN);
				}else{
					// DNs are lowercased before the batch lookup, and the found keys are matched
					// against this list by exact string.
					dnList.add(groupDN.toLowerCase());
				}
			}
			// The cross-forest lookup returns properties keyed by DN. Each returned key is removed
			// from dnList, so what remains afterwards are authorized DNs that matched no group.
			Hashtable groupProps=GroupHandler.getGroupsPropFromDN(domainName,loginId,dnList,"cross-forest");
			if(!groupProps.isEmpty()){
				Iterator itr = groupProps.keySet().iterator();
				while(itr.hasNext()){
					String groupDN = (String) itr.next();
					dnList.remove(groupDN);
					Properties grpProps=(Properties) groupProps.get(groupDN);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					// A group in another domain goes to addToOtherDomainGroups, grouped by domain,
					// for a background task, unless the lowest bit of its type is set, in which
					// case it is reported as invalid. addToGroupList holds only groups of the
					// object's own domain.
					int groupType=(int)grpProps.get("GROUPTYPE");
					if(!groupDomain.equalsIgnoreCase(domainName)){
						if((groupType & 1) != 1){
							ArrayList tempList = addToOtherDomainGroups.get(groupDomain);
							if(tempList == null){
								tempList = new ArrayList();
								addToOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(grpProps);
						}else{
							invalidGroups.add(groupDN);
						}
						continue;
					}
					addToGroupList.add(groupDN);
					// Display form for the audit is GROUP_NAME[OU_NAME], for example Sales[Users].
					String groupName = grpProps.getProperty("GROUP_NAME") +"["+ grpProps.getProperty("OU_NAME")+"]";
					addToGroupNameList.add(groupName);
				}
			}
			// With no group found at all, the leftovers are reported as not found; when some were
			// found, they are reported as unauthorized. For example, of three DNs with one found,
			// the other two go to unAuthorizedGroups.
			if(!dnList.isEmpty()){
				if(groupProps.isEmpty()){
					for(String groupDN : dnList){
						invalidGroups.add(StrUtil.getNameFromDN(groupDN));
					}
				}else{
					for(String groupDN : dnList){
						unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
					}
				}
			}
			// Each remove entry yields a SID and DN. JSON entries carry the SID and are looked up
			// by groupName or sAMAccountName for the DN. Strings are looked up by sAMAccountName,
			// and when no SID comes back they are kept only if the string is a valid DN.
			for(int i=0; i< removeGroup.length();i++) {
				String groupSID = "";
				String groupName = "";
				String groupDN = "";
				Object removeGroupObj = removeGroup.get(i);
				if(removeGroupObj instanceof JSONObject) {
					JSONObject removeGroupJSON = (JSONObject) removeGroupObj;
					groupSID = (String) removeGroupJSON.get("SID");
					if(removeGroupJSON.has("groupName")) {
						groupName = (String) removeGroupJSON.get("groupName");
						Properties groupProp = getGroupDetails("GROUP_NAME",groupName);
						groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
					} else {
						if(removeGroupJSON.has("sAMAccountName")) {
							groupName = (String) removeGroupJSON.get("sAMAccountName");
							Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME",groupName);
							groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
						}
					}
				} else {
					if(removeGroupObj instanceof String) {
						groupName = removeGroupObj.toString();
						Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME",groupName);
						groupSID = (String) groupProp.get("SID_STRING");
						groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
						if(groupSID == null) {
							if(!StrUtil.isValidDN(groupName)) {
								invalidGroups.add(groupName);
								continue;
							}else {
								groupDN = groupName;
							}
						}
					}
				}
				removeGrpDNList.add(groupDN.toLowerCase());
			}
			// Same-domain groups contribute their SID, their Name[OU] display form and their plain
			// name. Other-domain groups are deferred per domain using the stored
			// DISTINGUISHED_NAME rather than the lowercased key.
			Hashtable remGrpProps=GroupHandler.getGroupsPropFromDN(domainName,loginId,removeGrpDNList,"cross-forest");
			if(!remGrpProps.isEmpty()){
				Iterator itr = remGrpProps.keySet().iterator();
				while(itr.hasNext()){
					String groupDN = (String) itr.next();
					removeGrpDNList.remove(groupDN);
					Properties grpProps=(Properties) remGrpProps.get(groupDN);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					String groupName = grpProps.getProperty("GROUP_NAME");
					String grpSid = grpProps.getProperty("SID_STRING");
					groupDN = grpProps.getProperty("DISTINGUISHED_NAME");
					int groupType=(int)grpProps.get("GROUPTYPE");
					if(!groupDomain.equalsIgnoreCase(domainName)){
						ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
						if(tempList == null) {
							tempList = new ArrayList<String>();
							removeOtherDomainGroups.put(groupDomain, tempList);
						}
						tempList.add(groupDN);
						continue;
					}
					removeFromGroupSidList.add(grpSid);
					removeFromGroupNameList.add(groupName+"["+grpProps.getProperty("OU_NAME")+"]");
					removeFromGroupNames.add(groupName);
				}
			}
			// Requested DNs that got no properties back are reported as unauthorized, not as
			// missing.
			if(!removeGrpDNList.isEmpty()) {
				for(String groupDN : removeGrpDNList){
					unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
				}
			}
			// noOfOperation counts attempted steps and noOfFailure counts failed ones. For
			// example, a primary-group change that succeeds plus an add that throws give 2
			// operations and 1 failure: status 0, a partially-modified prefix, and the object id
			// still reaches auditObjectIdList.
			int noOfFailure = 0;
			int noOfOperation = 0;
			ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
			// Setting the primary group needs both the action right in domainVsIds and OU
			// delegation over the object for that action.
			if (primaryGroup.length() != 0) {
				Boolean isSetAsPrimaryGroupAuthorized = false;
				isSetAsPrimaryGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,primaryGroupActionId.longValue());
				if(HelpdeskUtil.isAuthorizedObject(userDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,primaryGroupActionId,authObject)) && isSetAsPrimaryGroupAuthorized){
					noOfOperation++;
					handleErrorList = new ArrayList<Hashtable>();
					ArrayList removeGroupUserPropList = new ArrayList();
					Properties prop1 = new Properties();
					prop1.put("ATTRIB_VALUE", userDN);
					prop1.put("ATTRIB_VALUE_COUNT", new Long(1));
					prop1.put("DATA_HANDLER_TYPE", new Long(1));
					prop1.put("ATTRIB_LDAP_NAME", "member");
					prop1.put("DW_CONTROL_CODE", new Long(3));
					removeGroupUserPropList.add(prop1);
					String primaryGroupSID = "";
					String primaryGroupName = "";
					String groupDN = "";
					actionIdList.add(primaryGroupActionId.toString());
					// The name is looked up by GROUP_NAME for its DN; when no SID was supplied,
					// the same lookup also provides the SID and DN.
					if (primaryGroup.has("primaryGroupName")) {
						primaryGroupName = (String) primaryGroup.get("primaryGroupName");
						Properties groupProp = getGroupDetails("GROUP_NAME",primaryGroupName);
						groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
					}
					if (primaryGroup.has("primaryGroupSID")) {
						primaryGroupSID = (String) primaryGroup.get("primaryGroupSID");
					}else{
						Properties groupProp = getGroupDetails("GROUP_NAME",primaryGroupName);
						primaryGroupSID = (String) groupProp.get("SID_STRING");
						groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
					}
					String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
					// A missing SID, or a group outside the delegated OUs for this action in its
					// own domain, puts the name among the invalid groups.
					if(primaryGroupSID!=null && HelpdeskUtil.isAuthorizedObject(groupDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain,primaryGroupActionId,authObject))) {
						try{
							// A failure of this modifyGroup call is recorded in handleErrorList
							// and status, but it is not counted as a failure and does not stop the
							// primaryGroupID update below.
							ADHandlerForMgmt.modifyGroup(domainName,loginId,primaryGroupSID,userDN,removeGroupUserPropList,null,true);
						}catch (LocalizedException le) {
							addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
							status = le.getMsgFromDetails(rb);
						} catch (Exception e) {
							message.append(e.getMessage());
							status = e.getMessage();
						}
						fillAttribs(removeGroupUserPropList, "memberOf", primaryGroupName);
						ArrayList setAttributeList = new ArrayList();
						String groupSID = primaryGroupSID;
						// primaryGroupID takes the last SID component; for example,
						// S-1-5-21-1-2-3-1105 gives 1105.
						groupSID = groupSID.substring(groupSID.lastIndexOf("-") + 1);
						Properties prop3 = new Properties();
						prop3.put("ATTRIB_LDAP_NAME", "primaryGroupID");
						prop3.put("ATTRIB_VALUE", groupSID);
						prop3.put("ATTRIB_VALUE_COUNT", new Long(1));
						prop3.put("DATA_HANDLER_TYPE", new Long(3));
						setAttributeList.add(prop3);
						String successMsg = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_success");
						try {
							ADHandlerForMgmt.modifyUser(domainName, loginId, sid, userDN, setAttributeList, new ArrayList(), null, null);
						}catch (LocalizedException le) {
							Hashtable primaryGroupErrorDetails = new Hashtable();
							String errMsg = le.getMessage(rb);
							// errorCode is the text from two characters past the first colon up to
							// the last two characters, and the native message is the text ending
							// two characters before the first hyphen, so the message must contain
							// both a colon and a hyphen.
							String errorCode = errMsg.substring(errMsg.indexOf(":") + 2,errMsg.length() - 2);
							primaryGroupErrorDetails.put("ERROR_MESSAGE",rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_failed"));
							primaryGroupErrorDetails.put("NATIVE_ERROR_MESSAGE",errMsg.substring(0, errMsg.indexOf("-") - 2));
							primaryGroupErrorDetails.put("ERROR_CODE", errorCode);
							handleErrorList.add(primaryGroupErrorDetails);
							status = le.getMsgFromDetails(rb);
							successMsg = "";
							noOfFailure++;
						} catch (Exception e) {
							message.append(e.getMessage());
							status = e.getMessage();
							successMsg = "";
							noOfFailure++;
						}
						// The status message comes from handleErrorList and successMsg; successMsg
						// is emptied on failure so that the error text is shown instead.
						groupModifyStatusMessage =GroupErrorHandler.setPrimaryGroupStatusMessage(handleErrorList, successMsg, rb);
						message.append(groupModifyStatusMessage);
						if(primaryGroupName!=null) {
							modifiedMemberOfValues.add("<B>"+rb.getString("admp.common.attrib_disp_name.primary_group")+"</B> : <br/>"+primaryGroupName);
						}
						logger.log(Level.INFO,"User Mgmt - Primary Group Message "+groupModifyStatusMessage);
					}else{
						invalidGroups.add(primaryGroupName);
					}
				}else{
					message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.set_as_primary_grp")));
					noOfFailure++;
				}
			}
			boolean isRemoveFromAllGroupAuthorized = false;
			isRemoveFromAllGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,removeFromAllGroupActionId.longValue());
			// Remove-all needs the action right in domainVsIds and OU delegation over the object;
			// otherwise a not-authorized note is added as one failure.
			if (isRemoveFromAllGroup) {
				if(HelpdeskUtil.isAuthorizedObject(userDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,removeFromAllGroupActionId,authObject)) && isRemoveFromAllGroupAuthorized){
					// memberOf is read together with the domains returned by getTrustedDomainList,
					// so the memberships can span several domains.
					ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(this.domainName, this.loginId, 2);
					// Explicitly requested removals are discarded here; only the memberships
					// currently read from the directory are removed.
					removeFromGroupSidList = new ArrayList();
					removeFromGroupNameList = new ArrayList();
					removeFromGroupNames = new ArrayList();
					ArrayList ldapNamesArray = new ArrayList();
					ldapNamesArray.add("memberOf");
					Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(this.domainName, this.loginId, userDN, ldapNamesArray, true, domainList);
					actionIdList.add(removeFromAllGroupActionId.toString());
					if (!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
						ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");
						if (groupDNList != null) {
							groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList, "cross-forest");
							if(!groupProps.isEmpty()){
								Iterator itr = groupProps.keySet().iterator();
								while(itr.hasNext()) {
									String key = (String) itr.next();
									Properties prop = (Properties) groupProps.get(key);
									String groupDN = (String) prop.get("DISTINGUISHED_NAME");
									String groupDomainName = (String) prop.get("DOMAIN_NAME");
									// Memberships in other domains are deferred to a background
									// task grouped by domain, as in the plain removal path.
									if(!groupDomainName.equalsIgnoreCase(domainName)) {
										ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
										if(tempList == null) {
											tempList = new ArrayList<String>();
											removeOtherDomainGroups.put(groupDomainName, tempList);
										}
										tempList.add(groupDN);
										continue;
									}
									// Same-domain DNs are added to removeGrpDNList and mapped from
									// SID to DN, so the filter after processDelayedTasks can drop
									// any SID whose DN was moved into a background task.
									removeGrpDNList.add(groupDN);
									String groupSID = (String) prop.get("SID_STRING");
									String groupName = (String) prop.get("GROUP_NAME");
									sidVsDnMap.put(groupSID, groupDN);
									removeFromGroupSidList.add(groupSID);
									removeFromGroupNameList.add(groupName + "[" + prop.getProperty("OU_NAME") + "]");
									removeFromGroupNames.add(groupName);
								}
							}
						}
						// If nothing could be gathered in any domain although the object has
						// memberships, the request counts as one unauthorized failure.
						if(removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()){
							if(message.length()!=0)
							{
								message.append(". ");
							}
							if(!groupDNList.isEmpty()){
								message.append(new StringBuilder(rb.getString("groupmanagement.messages.not_authorized_remove_group")));
								noOfFailure++;
							}
						}
					} else {
						message.append(new StringBuilder(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary")));
						noOfFailure++;
					}
				}else{
					message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups")));
					noOfFailure++;
				}
			}
			// Runs before the direct remove and add steps because it may move entries out of
			// addToGroupList and removeGrpDNList into background rows. Any row created counts as
			// one more operation.
			processDelayedTasks(addToGroupList, removeGrpDNList, addToOtherDomainGroups, removeOtherDomainGroups, userDN, sAMAccountName, sid);
			if(!delayedTaskDO.isEmpty()) {
				noOfOperation++;
			}
			// Only remove-all fills sidVsDnMap. A SID whose DN processDelayedTasks took out of
			// removeGrpDNList is dropped here, so it is not also removed directly.
			Enumeration e = sidVsDnMap.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) sidVsDnMap.get(key);
				if(!removeGrpDNList.contains(value)) {
					removeFromGroupSidList.remove(key);
				}
			}
			// Direct removal needs the remove right in domainVsIds and OU delegation over the
			// object; otherwise a not-authorized note is added as one failure.
			if (!removeFromGroupSidList.isEmpty()) {
				Boolean isRemoveFromGroupAuthorized = false;
				isRemoveFromGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,removeFromGroupActionId.longValue());
				if(HelpdeskUtil.isAuthorizedObject(userDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,removeFromGroupActionId,authObject)) && isRemoveFromGroupAuthorized){
					noOfOperation++;
					String userPrimaryGroup="";
					handleErrorList = new ArrayList<Hashtable>();
					ArrayList removeGroupUserPropList = new ArrayList();
					Properties prop = new Properties();
					prop.put("ATTRIB_VALUE", userDN);
					prop.put("ATTRIB_VALUE_COUNT", new Long(1));
					prop.put("DATA_HANDLER_TYPE", new Long(3));
					prop.put("ATTRIB_LDAP_NAME", "member");
					prop.put("DW_CONTROL_CODE", new Long(4));
					removeGroupUserPropList.add(prop);
					boolean flag = false;
					String groupSID;
					// With remove-all, its own action id was already recorded, so the plain remove
					// id is not added as well.
					if(!isRemoveFromAllGroup) {
						actionIdList.add(removeFromGroupActionId.toString());
					}
					for (int index = 0; index < removeFromGroupSidList.size(); index++) {
						groupSID = (String) removeFromGroupSidList.get(index);
						String groupDN = SidTableUtil.getDNFromSid(groupSID, domainName);
						String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
						// Each group must pass the include/exclude lists, checked with the
						// object's modify-action OU map, and the remove-action delegation of the
						// group's own domain; a group that fails either is reported and skipped.
						boolean isIncludeExcludeGroupAuthorized=HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMapForAction,loginId,groupDN);
						if(!HelpdeskUtil.isAuthorizedObject(groupDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain,removeFromGroupActionId,authObject)) || !isIncludeExcludeGroupAuthorized){
							unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
							continue;
						}
						try {
							ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index),userDN, removeGroupUserPropList, null, true);
						} catch (LocalizedException le) {
							addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
							status = le.getMsgFromDetails(rb);
							flag = true;
							removeFailCount++;
						} catch (Exception ex) {
							message.append(ex.getMessage());
							status = ex.getMessage();
							flag = true;
							removeFailCount++;
						}
					}
					// However many groups failed, the removal step adds one failure. The stored
					// PRIMARY_GROUP_ID of the object, read from the base table, goes to
					// handleModifyGroupError together with removeFailCount.
					if (flag) {
						noOfFailure++;
						DataObject dataObj = CommonUtil.getPersistence().get(baseTableName, new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), userDN, 0));
						Iterator rows = dataObj.getRows(baseTableName);
						while (rows.hasNext()) {
							Row r = (Row) rows.next();
							userPrimaryGroup = (String) r.get("PRIMARY_GROUP_ID");
						}
					}
					groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, removeFromGroupSidList.size(), rb, removeFromGroupNames, userPrimaryGroup, "remove", removeFailCount);
					message.append(groupModifyStatusMessage);
					logger.log(Level.INFO,"User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
					fillAttribs(removeGroupUserPropList, "memberOf",removeFromGroupNameList);
					// The audit line lists the removed groups joined by comma, or "-" when the
					// name list is empty.
					StringBuilder removeGroupStr = new StringBuilder();
					if(removeFromGroupNameList != null && !removeFromGroupNameList.isEmpty()) {
						for(String removedGroup : (ArrayList<String>) removeFromGroupNameList) {
							if(removeGroupStr.length() > 0) {
								removeGroupStr.append(", ");
							}
							removeGroupStr.append(removedGroup);
						}
					} else {
						removeGroupStr.append("-");
					}
					modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.removed")+"</B> : <br/>"+removeGroupStr);
				}else{
					message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp")));
					noOfFailure++;
				}
			}
			// Addition needs the add right in domainVsIds and OU delegation over the object;
			// otherwise a not-authorized note is added as one failure.
			if (!addToGroupList.isEmpty()) {
				Boolean isAddToGroupAuthorized = false;
				isAddToGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,addToGroupActionId.longValue());
				if(HelpdeskUtil.isAuthorizedObject(userDN,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,addToGroupActionId,authObject)) && isAddToGroupAuthorized){
					ArrayList list = new ArrayList();
					Properties p = new Properties();
					p.put("ATTRIB_VALUE", addToGroupList);
					p.put("ATTRIB_VALUE_COUNT", new Long(addToGroupList.size()));
					p.put("DATA_HANDLER_TYPE", new Long(1));
					p.put("ATTRIB_LDAP_NAME", "member");
					p.put("DW_CONTROL_CODE", new Long(3));
					list.add(p);
					noOfOperation++;
					actionIdList.add(addToGroupActionId.toString());
					try {
						// One modifyGroup call adds the object, identified by its SID, to every
						// listed group. The returned NativeError gives a severity per group DN,
						// and each WARNING counts in errorFlag and adds its details to
						// handleErrorList.
						NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, userDN, null, addToGroupList, true);
						for (int index = 0; index < addToGroupList.size(); index++) {
							String errorSeverity = errHdlr.getSeverityLevel(addToGroupList.get(index));
							if (errorSeverity != null) {
								if (errorSeverity.equals("WARNING")) {
									Hashtable errorDetails = errHdlr.getErrorDetails(addToGroupList.get(index));
									if (errorDetails != null) {
										handleErrorList.add(errorDetails);
									}
									errorFlag++;
								}
							}
						}
					} catch (LocalizedException le) {
						addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
						noOfFailure++;
						status = le.getMsgFromDetails(rb);
					} catch (Exception ex) {
						message.append(ex.getMessage());
						noOfFailure++;
						status = ex.getMessage();
					}
					// When every group warned, for example three warnings for three groups, the
					// add step counts as failed even though the call returned normally.
					if(addToGroupList.size()==errorFlag) {
						noOfFailure++;
					}
					groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, addToGroupList.size(), rb, removeFromGroupSidList, "primaryGroupSid", "add", errorFlag, unAuthorizedGroups);
					message.append(groupModifyStatusMessage);
					fillAttribs(list, "memberOf",addToGroupNameList);
					StringBuilder addedGroupsStr = new StringBuilder();
					if(addToGroupNameList != null && !addToGroupNameList.isEmpty()) {
						for(String addedGroup : (ArrayList<String>) addToGroupNameList) {
							if(addedGroupsStr.length() > 0) {
								addedGroupsStr.append(", ");
							}
							addedGroupsStr.append(addedGroup);
						}
					} else {
						addedGroupsStr.append("-");
					}
					modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B> : <br/>"+addedGroupsStr);
					logger.log(Level.INFO,"User Mgmt - Add To Group Message "+groupModifyStatusMessage);
				}else{
					message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group")));
					noOfFailure++;
				}
			}
			// Unauthorized groups from any step add one failure in total, plus one audit line and
			// one message part listing them.
			if(unAuthorizedGroups.size()>0){
				noOfFailure++;
				StringBuilder invalidGroupsStr = new StringBuilder();
				for(String invalidGroup : (ArrayList<String>) unAuthorizedGroups) {
					if(invalidGroupsStr.length() > 0) {
						invalidGroupsStr.append(", ");
					}
					invalidGroupsStr.append(invalidGroup);
				}
				modifiedMemberOfValues.add("<B>"+rb.getString("groupmanagement.messages.not_authorized_remove_group")+"</B> : <br/>"+invalidGroupsStr.toString());
				message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group")+": "+invalidGroupsStr.toString()+" . ");
			}
			// Groups not found add one failure and suppress both the success replacement and the
			// partial prefix below.
			if(invalidGroups.size()>0){
				noOfFailure++;
				StringBuilder invalidGroupsStr = new StringBuilder();
				for(String invalidGroup : (ArrayList<String>) invalidGroups) {
					if(invalidGroupsStr.length() > 0) {
						invalidGroupsStr.append(", ");
					}
					invalidGroupsStr.append(invalidGroup);
				}
				modifiedMemberOfValues.add("<B>"+rb.getString("admp.api.mgmt.cannot_find_matching_groups")+"</B> : <br/>"+invalidGroupsStr.toString());
				message.append(rb.getString("admp.api.mgmt.cannot_find_matching_groups")+": "+invalidGroupsStr.toString());
			}else {
				// With no invalid groups, a failure-free run replaces all accumulated text with
				// the success message, and a run with fewer failures than operations gets a
				// partially-modified prefix. When failures equal or exceed operations, the text
				// stays as built.
				if(noOfFailure==0) {
					message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
				} else if (noOfFailure < noOfOperation) {
					message.insert(0, rb.getString("admp.mgmt.common.statmsg.partially_modified")+". ");
				}
			}
			// When background work was queued, the status gets the delayed-task note, with an
			// empty status first becoming the success text. The memberOf audit attribute is then
			// not recorded, since the changes happen later.
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
				if(status != null  && status.length() == 0) {
					status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
				}
				status = status + rb.getString("admp.mgmt.delayed_task.audit_msg");
				message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
			} else {
				Properties auditProps = new Properties();
				auditProps.put("ATTRIB_VALUE", modifiedMemberOfValues);
				auditProps.put("ATTRIB_VALUE_COUNT", new Long(modifiedMemberOfValues.size()));
				auditProps.put("DATA_HANDLER_TYPE", new Long(3));
				auditProps.put("ATTRIB_LDAP_NAME", "memberOf");
				auditProps.put("DW_CONTROL_CODE", new Long(4));
				modifyMembersList.add(auditProps);
			}
			// Status 1 requires zero failures; any failure, even beside successes, gives status 0.
			if(noOfFailure==0) {
				singleResultJsonFormat.put("status", "1");
			} else {
				singleResultJsonFormat.put("status", "0");
			}
			// The object reaches follow-up actions only when at least one operation did not fail;
			// an object with no operations at all is left out.
			if(noOfFailure < noOfOperation) {
				auditObjectIdList.add(object_id);
			}
			singleResultJsonFormat.put("statusMessage", message);
			audit_info.put("error_msg", message.toString());
			String addToGroup = (String) request.getAttribute("addToGroup");
			// && binds tighter than ||, so mobile authentication alone selects the add-to-group
			// user audit, even for computers and removals. Computer audits pass the message rather
			// than the status.
			if(addToGroup != null && (addToGroup.equals("true")) && isUserObject() || ADMPAPIUtil.isMobileAuthentication(request)) {
				TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), fullName,domainName, modifyMembersList, new ArrayList(), new ArrayList(), status, (Long) audit_info.get("object_id"),auditDataObj,rb);
			} else {
				if(isUserObject()) {
					TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), fullName,domainName, modifyMembersList, new ArrayList(), new ArrayList(), status, (Long) audit_info.get("object_id"),auditDataObj,rb);
				} else {
					if(addToGroup != null && ((String)request.getAttribute("addToGroup")).equals("true") && isComputerObject()) {
						TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), userPrincipalName, domainName, modifyMembersList, new ArrayList<String>(), new ArrayList<String>(), message.toString(), (Long) audit_info.get("object_id"),auditDataObj,rb);
					} else {
						if(isComputerObject()) {
							TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), userPrincipalName, domainName, modifyMembersList, new ArrayList<String>(), new ArrayList<String>(), message.toString(), (Long) audit_info.get("object_id"),auditDataObj,rb);
						}
					}
				}
			}
			// The background task is queued after the audit so that its queue rows can carry this
			// audit object id.
			addDelayedTask((Long) audit_info.get("object_id"));
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
			CommonUtil.getPersistence().update(auditDataObj);
			AuthTokenUtil.fillAuthtokenAuditDetails(authToken,rb.getString("admp.auth_token.text.scope_modify_group"),moduleUsed,message.toString(),request.getRemoteHost(),domainName);
			// The API usage and feature counts rise by one only when some operation succeeded, and
			// only for license-restricted APIs.
			if((noOfFailure == 0 || noOfFailure < noOfOperation) && isAPIRestrictedByLicense(apiId)) {
				APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount(featureName, METrackerConstantsUtil.OBJECTS_COUNT, 1L,loginId, false, false);
			}
		}catch (Exception e) {
			try {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", unableToModifyText);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	/**
	 * Builds an Access Denied result with status 0 for every input object, copying whichever
	 * identifiers it carries, without touching the directory.
	 */
	public void fillResultFormat(){
		try {
			JSONObject jsonObj;
			int size = inputFormat.length();
			for(int i=0;i<size;i++){
				JSONObject singleResultJsonFormat = new JSONObject();
				jsonObj = inputFormat.getJSONObject(i);
				if(jsonObj.has("objectSID")){
					singleResultJsonFormat.put("objectSID", jsonObj.getString("objectSID"));
				}
				if(jsonObj.has("userPrincipalName")){
					singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
				}
				if(jsonObj.has("sAMAccountName")) {
					singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
				}
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", "Access Denied");
				outputFormat.put(singleResultJsonFormat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each Hashtable of the exception's native error list in order; a null or empty list
	 * adds nothing.
	 */
	private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
		if ((nativeErrorMsgList != null) && (!nativeErrorMsgList.isEmpty())) {
			for (int count = 0; count < nativeErrorMsgList.size(); count++) {
				handlerErrorMsgList.add((Hashtable) nativeErrorMsgList.get(count));
			}
		}
	}

	/**
	 * Rewrites the first Properties of the list in place, so the list must hold at least one
	 * entry. A String becomes the value directly; an ArrayList becomes the value with a fixed
	 * count of 2; any other type changes only the attribute name.
	 */
	public void fillAttribs(ArrayList list, String attribName, Object attribValue) {
		Properties prop = (Properties) list.get(0);
		prop.put("ATTRIB_LDAP_NAME", attribName);
		if(attribValue instanceof String) {
			prop.put("ATTRIB_VALUE", attribValue.toString());
		} else {
			if(attribValue instanceof ArrayList){
				prop.put("ATTRIB_LDAP_NAME", attribName);
				prop.put("ATTRIB_VALUE_COUNT", 2L);
				prop.put("ATTRIB_VALUE", attribValue);
			}
		}
	}

	/**
	 * Loads the include/exclude lists for the add action and stores them in the shared fields read
	 * by every isAuthorizedGroup call.
	 */
	public void populateIncludedAndExcludedGroup(String domainName, Long loginId, Boolean isOUDelegation, ADMPAuthObject authObject){
		Hashtable includeExcludeGroupOUMap=HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName,addToGroupActionId,isOUDelegation,authObject);
		groupIncludeList=(ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList=(ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}

	/**
	 * Writes background-task rows into delayedTaskDO and removes from the caller's lists whatever
	 * it defers. Task 1 takes same-domain adds and removes when either list exceeds 10000 entries.
	 * Task 2 takes other-domain adds, other-domain removals and remove-all. Each task gets a queue
	 * row, object identity rows, and an input row per list with one multi-value row per DN.
	 */
	private boolean processDelayedTasks(ArrayList<String> groupList, ArrayList<String> removeList, Hashtable<String, ArrayList<Properties>> otherDomainGroups, Hashtable<String, ArrayList<String>> toBeRemovedGroups, String objectDN, String samName, String objectSid){
		boolean hasDelayedTask = Boolean.FALSE;
		boolean isRemoveAll = Boolean.FALSE;
		try{
			String sourceAction = getModuleNoLocale();
			// The threshold applies to each list separately; for example, 10001 adds with 5
			// removals moves both lists to task 1, while 10000 adds stay direct.
			if(groupList.size() > 10000 || (removeList != null && removeList.size() > 10000)) {
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION", sourceAction);
				r.set("ACTION_NAME","admp.mgmt.user_mgmt.mgmtname.group_attribs");
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", Integer.valueOf(1));
				delayedTaskDO.addRow(r);
				// Generated values are filled right after adding the row, because its
				// TASK_QUEUE_ID is needed as the foreign key of the input rows.
				DataAccess.fillGeneratedValues(delayedTaskDO);
				Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
				fillDelayedTaskInputDetails(delayedTaskId, objectDN, samName, objectSid);
				if(!groupList.isEmpty()) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_GROUPS");
					r.set("VALUE", "");
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					// The list is cloned so that entries can be removed from groupList while the
					// loop walks the copy.
					ArrayList tempList = (ArrayList) groupList.clone();
					for(Object obj : tempList) {
						String dn = (String) obj;
						r = new Row("BackgroundTaskMultiInputDetails");
						r.set("TASK_INPUT_ID", taskInputId);
						r.set("VALUE", dn);
						groupList.remove(dn);
						delayedTaskDO.addRow(r);
					}
				}
				if(removeList != null && !removeList.isEmpty()) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_GROUPS");
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					ArrayList tempList = (ArrayList) removeList.clone();
					for(Object obj : tempList) {
						String dn = (String) obj;
						String groupDomain = DomainUtil.getDomainNamefromDN(dn);
						// Other-domain DNs stay in removeList here; the entry true sets
						// isRemoveAll and ends the loop, leaving the remaining DNs in the list.
						if(!groupDomain.equalsIgnoreCase(this.domainName)) {
							continue;
						}
						if(dn.equalsIgnoreCase("true")) {
							isRemoveAll = Boolean.TRUE;
							break;
						}
						r = new Row("BackgroundTaskMultiInputDetails");
						r.set("TASK_INPUT_ID", taskInputId);
						r.set("VALUE", dn);
						removeList.remove(dn);
						delayedTaskDO.addRow(r);
					}
				}
			}
			// A second queue row is created whenever there is cross-domain work or remove-all,
			// independently of the first.
			if(!otherDomainGroups.isEmpty() || !toBeRemovedGroups.isEmpty() || isRemoveAll) {
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION", sourceAction);
				r.set("ACTION_NAME","admp.mgmt.user_mgmt.mgmtname.group_attribs");
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", Integer.valueOf(2));
				delayedTaskDO.addRow(r);
				DataAccess.fillGeneratedValues(delayedTaskDO);
				Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
				fillDelayedTaskInputDetails(delayedTaskId, objectDN, samName, objectSid);
				if(!otherDomainGroups.isEmpty()) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_GROUPS");
					r.set("VALUE", "");
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					ArrayList<String> addDomains = new ArrayList();
					Enumeration<String> k = otherDomainGroups.keys();
					while(k.hasMoreElements()) {
						String domName = k.nextElement();
						if(!addDomains.contains(domName)) {
							addDomains.add(domName);
						}
						ArrayList<Properties> propList = otherDomainGroups.get(domName);
						for(Properties prop : propList) {
							String dn = prop.getProperty("DISTINGUISHED_NAME");
							r = new Row("BackgroundTaskMultiInputDetails");
							r.set("TASK_INPUT_ID", taskInputId);
							r.set("VALUE", dn);
							delayedTaskDO.addRow(r);
						}
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_DOMAINS");
					// ArrayList.toString gives [a, b], and stripping the brackets stores a, b.
					String domainStr = addDomains.toString();
					r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
					r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
					delayedTaskDO.addRow(r);
					otherDomainGroups.clear();
				}
				if(!toBeRemovedGroups.isEmpty() || isRemoveAll) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_GROUPS");
					// The VALUE of REMOVE_GROUPS is the number of domains with pending removals,
					// not a DN.
					r.set("VALUE", toBeRemovedGroups.size());
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					ArrayList<String> removeDomains = new ArrayList();
					// Remove-all stores an isRemoveAll flag and lists every domain from
					// getTrustedDomainList as a removal domain, writing no per-group rows.
					if(isRemoveAll) {
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID", delayedTaskId);
						r.set("ATTRIB_NAME", "isRemoveAll");
						r.set("VALUE", "true");
						delayedTaskDO.addRow(r);
						ArrayList<Properties> trustedDomainList = DomainUtil.getTrustedDomainList(this.domainName,this.loginId,2);
						for(Properties domainProp : trustedDomainList){
							String trustedDomain = domainProp.getProperty("DOMAIN_NAME");
							removeDomains.add(trustedDomain);
						}
					} else {
						Enumeration<String> k = toBeRemovedGroups.keys();
						while(k.hasMoreElements()) {
							String domName = k.nextElement();
							if(!removeDomains.contains(domName)) {
								removeDomains.add(domName);
							}
							ArrayList<String> tempList = toBeRemovedGroups.get(domName);
							for(String grpDN : tempList) {
								r = new Row("BackgroundTaskMultiInputDetails");
								r.set("TASK_INPUT_ID", taskInputId);
								r.set("VALUE", grpDN);
								// Each deferred DN is also removed from removeList, so the
								// caller's SID filter drops it from direct removal.
								removeList.remove(grpDN);
								delayedTaskDO.addRow(r);
							}
						}
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
					String domainStr = removeDomains.toString();
					r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
					r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
					delayedTaskDO.addRow(r);
					toBeRemovedGroups.clear();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hasDelayedTask;
	}

	/**
	 * Adds identity rows for whichever of sAMAccountName, objectSID and DN are non-empty, then an
	 * OBJECT_NAME row. The name is the sAMAccountName, else the name looked up from the SID, else
	 * the name taken from the DN, else empty.
	 */
	private void fillDelayedTaskInputDetails(Long delayedTaskId, String objectDN, String samName, String objectSid) throws Exception{
		Row r;
		String objectName = "";
		r = new Row("BackgroundTaskInputDetails");
		if(samName != null && !samName.isEmpty()){
			objectName = samName;
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "sAMAccountName");
			r.set("VALUE", samName);
			delayedTaskDO.addRow(r);
		}
		if(objectSid != null && !objectSid.isEmpty()) {
			if(objectName.isEmpty()){
				objectName = CommonUtil.getNameFromID(objectSid, this.domainName, Boolean.TRUE);
			}
			r = new Row("BackgroundTaskInputDetails");
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "objectSID");
			r.set("VALUE", objectSid);
			delayedTaskDO.addRow(r);
		}
		if(objectDN != null && !objectDN.isEmpty()){
			if(objectName.isEmpty()) {
				objectName = StrUtil.getNameFromDN(objectDN);
			}
			r = new Row("BackgroundTaskInputDetails");
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "distinguishedName");
			r.set("VALUE", objectDN);
			delayedTaskDO.addRow(r);
		}
		r = new Row("BackgroundTaskInputDetails");
		r.set("TASK_QUEUE_ID", delayedTaskId);
		r.set("ATTRIB_NAME", "OBJECT_NAME");
		r.set("VALUE", objectName);
		delayedTaskDO.addRow(r);
	}

	/**
	 * Stamps every queue row with the audit object id and the current time, then queues all rows
	 * as one MemberOfTask; an empty data object queues nothing.
	 */
	private void addDelayedTask(Long object_id){
		try{
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
				Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					r.set("OBJECT_ID", object_id);
					r.set("QUEUED_TIME", System.currentTimeMillis());
				}
				DelayedTask task = new MemberOfTask(delayedTaskDO);
				BGTaskUtil.addToQueue(task);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each add entry is compared by its groupName when it is JSON, otherwise by its plain text.
	 * Only the first match is removed, and primaryGroup must carry primaryGroupName, or getString
	 * throws into the constructor's catch.
	 */
	private void removePrimaryGroupFromAddGroup() {
		for(int i = 0; i< addGroup.length(); i++) {
			String groupName = addGroup.get(i).toString();
			try{
				JSONObject groupObj = new JSONObject(groupName);
				groupName = groupObj.getString("groupName");
			}catch(JSONException e){
				// plain group name, not a JSON object
			}
			if(groupName.equals(primaryGroup.getString("primaryGroupName"))) {
				addGroup.remove(i);
				break;
			}
		}
	}
}
