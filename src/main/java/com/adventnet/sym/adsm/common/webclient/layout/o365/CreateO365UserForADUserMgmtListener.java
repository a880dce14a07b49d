/*
 * Creates Office 365 users from Active Directory users in bulk, either from users picked in the
 * directory view or from rows of a prepared CSV user-creation list. doBulkMgmtAction records the
 * request on the instance and runs preMgmtActions to load the form's attribute, license and group
 * lists. It then queries the chosen identifiers, registers a status updater under a new generation
 * id and starts a CreateAction or CreateCSVAction thread. That thread reads each user's directory
 * attributes, adds form values and a password, and calls createO365User. It then runs
 * performPostCreationTasks and writes audit, status and result rows. The response goes back at
 * once, so the client polls progress through the generation id, while the threads share this
 * object's fields, such as tenantId, isAuthorised, passwordStr and auditList.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.CreateO365UserForADUserMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.formats.UserModificationFormatUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtStatusUpdator;
import com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateO365UserForADUserMgmtListener extends O365AppsUserCreationListener {

	/**
	 * Request JSON from the client, kept so later steps of the same call can read it.
	 */
	JSONObject  inputJson = null;
	String hostId = null;
	/**
	 * Set in doBulkMgmtAction before a worker thread starts; createO365User reads it and, when
	 * false, reports access denied instead of calling Office 365.
	 */
	boolean isAuthorised= false;
	/**
	 * License limit on objects as text: either a number or "unlimited"; the constructor fills it.
	 */
	protected String noOfObjects =null;
	/**
	 * Parsed numeric limit; it stays 0 when noOfObjects is "unlimited", but both worker loops test
	 * for "unlimited" before comparing against it.
	 */
	protected  int licensedCount;
	/**
	 * Report id used for the generation id, the audit entries, the delegated-action lookup and the
	 * help link.
	 */
	public static final Integer O365_CRT_USER_REPORT_ID = 8055;
	/**
	 * Tenant read from the domain's Office 365 configuration in doBulkMgmtAction; it is used for
	 * creation, group membership, delayed mailbox tasks and the authorization check.
	 */
	String tenantId = new String(); 
	String tenantPwd = new String();
	
	private static Logger logg = Logger.getLogger("ADMangLogger");
	/**
	 * Replaced in doBulkMgmtAction by the IS_DIR_SYNC_ENABLED value from the domain's Office 365
	 * properties; CreateAction uses it to decide whether to send an ImmutableId.
	 */
	Boolean isDirSyncEnabled = Boolean.FALSE;
	
	/**
	 * Password policy loaded in preMgmtActions and passed to the generator when random passwords
	 * are turned on.
	 */
	PasswordPolicy pwdPolicy = new PasswordPolicy();

	/**
	 * Reads the object limit from the license once per listener; a missing property falls back to
	 * "100", so at most 100 users are handled per run.
	 */
	public CreateO365UserForADUserMgmtListener(){

	noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
	if (noOfObjects == null)
		noOfObjects = "100";

	// Parsing is skipped for "unlimited" because Integer.parseInt would throw on that text.
	if (!noOfObjects.equalsIgnoreCase("unlimited"))
		licensedCount = Integer.parseInt(noOfObjects);

	}


	/**
	 * Collects the target users and starts a background creation thread, then returns at once with
	 * the result-view config, so the client can poll. Views 0 and 1 select directory users by GUID
	 * or by OU, and any other view selects rows of a CSV creation list by USER_INDEX and starts
	 * CreateCSVAction. Any exception is printed and the JSON built so far is returned, which may
	 * be empty.
	 */
	@Override
	public JSONObject doBulkMgmtAction(String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId,
			JSONObject inputJson, String hostId, HttpServletRequest request) {

		JSONObject rvcJsonObject = new JSONObject();
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		this.inputJson = inputJson;
		this.hostId = hostId;
		// The fields above must be set before preMgmtActions, because it reads this.fromClientData
		// to fill the attribute lists.
		this.nativeStatusProperties = new Properties();
		Properties o365ConfigProp = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
	        // Resets and refills every per-run list before tenantId and the dir-sync flag are
	        // read, so nothing carries over from an earlier run on this instance.
	        preMgmtActions(o365ConfigProp);
	        tenantId = o365ConfigProp.getProperty("O365_TENANT");
                isDirSyncEnabled = (Boolean) o365ConfigProp.get("IS_DIR_SYNC_ENABLED");
		try {
			HttpSession session = request.getSession();
			Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"),
					RVCConstants.O365_CRT_USER_RESULT_RVC_ID, QueryConstants.EQUAL);

			DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
			Row rvcDataRow = rvcDataObject.getRow("ADSMRVCDataConfiguration");

			// The generation id ties this run's status updater, the result rows and the client's
			// polling together.
			long generationId = WAADBulkMgmtUtil.getNewGenerationId(O365_CRT_USER_REPORT_ID, loginId);

			String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
			// The status updater class is named by the CLASS_NAME column of the result-view config
			// and built by reflection. The worker threads cast it to WAADBulkMgmtStatusUpdator, so
			// the configured class must be of that type.
			StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
			WAADBulkMgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);

			// selectedObjectsView chooses the source: 0 or 1 means directory users keyed by
			// OBJECT_GUID, and anything else means CSV rows keyed by USER_INDEX.
			Integer selectedObjectsView = Integer.parseInt(inputJson.getString("selectedObjectsView"));
			JSONArray selectedUsersList = inputJson.getJSONArray("selectedObjectIds");
			JSONArray deSelectedUsersList = inputJson.getJSONArray("deSelectedObjectIds");
			Boolean checkAll = inputJson.getBoolean("checkAll");
			Boolean excludeChildOU = inputJson.getBoolean("excludeChildOU");

			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			this.authObject = authObject;

			ArrayList authOUList = null;

			Criteria crit = null;
			String tableName = "ADSMUserGeneralDetails";
			String colName = "OBJECT_GUID";

			// Without an auth object in the session, authOUList stays null and no delegated OU
			// list is handed on.
			if (authObject != null) {
				// With OU-based delegation the OU list is resolved for this report's action;
				// otherwise it is the OU list mapped to the domain in the auth object.
				if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) // Checking if OU Based_Delegation is enabled
                {
                    authOUList = HelpdeskUtil.getDelegatedOUListForAction( domainName, ClientUtil.getActionId(O365_CRT_USER_REPORT_ID) , authObject); 
                }
                else
                {
                    authOUList = (ArrayList) authObject.getDomainOUsMap().get(domainName);
                }
			}
			
			// Loads the attribute list for this report id before the worker thread starts.
			initAttributeList(O365_CRT_USER_REPORT_ID);
			
			if ((selectedObjectsView.intValue() == 0) || (selectedObjectsView.intValue() == 1)) {
				// With "check all", users are chosen by OU: the selected OUs minus the unselected
				// ones, limited to the authorized OUs and, by the flag, without child OUs. When
				// that helper returns null, crit stays null.
				if (checkAll) {
					JSONArray selectedOUArr = inputJson.getJSONArray("selectedOUs");
					JSONArray unSelectedOUArr = null;
					if (inputJson.has("unSelectedOUs")) {
						unSelectedOUArr = inputJson.getJSONArray("unSelectedOUs");
					}
					Criteria ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUArr, unSelectedOUArr,
							authOUList, excludeChildOU);
					if (ouCrit != null) {
						crit = ouCrit;
					}
				} else {
					// Explicit selection: an IN filter over the chosen GUIDs.
					String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedUsersList);
					crit = new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, QueryConstants.IN);
				}
			} else {
				// CSV view: rows of the creation list are matched by USER_INDEX rather than by
				// GUID.
				tableName = "ADSMAUNamingAttributes";
				colName = "USER_INDEX";
				// "Check all" in the CSV view means every row except the deselected ones, hence
				// NOT_IN.
				if (checkAll) {
					String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedUsersList);
					crit = new Criteria(Column.getColumn(tableName, colName), deSelectedObjectIdsArr,
							QueryConstants.NOT_IN);
				} else {
					String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedUsersList);
					crit = new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, QueryConstants.IN);
				}
			}

			JSONArray waadUserDetList = new JSONArray();
			Long userCreationID = null;
			JSONArray headerJsonArray = null;
			
			// Selects only the key column, plus UNIQUE_ID for the directory table, and the loop
			// below keeps only the key column as text.
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, colName));
			
			if(tableName.equals("ADSMUserGeneralDetails")) {
				query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			}

			if (selectedObjectsView.equals("0") || selectedObjectsView.equals("1")) {
				if (crit != null) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 0, QueryConstants.NOT_EQUAL));
				} else {
					crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"), 0, QueryConstants.NOT_EQUAL);
				}
			}
			query.setCriteria(crit);
			// An empty result leaves waadUserDetList empty, so the thread still starts but has no
			// users to process.
			DataObject dataobj = CommonUtil.getPersistence().get(query);

			if (!dataobj.isEmpty()) {
				Iterator rows = dataobj.getRows(tableName);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					waadUserDetList.put(row.get(colName).toString());
				}
			}
			
			// The IAM-app authorization is checked once per request and stored for the thread to
			// read.
			isAuthorised = isAuthorized(request);

			// Only views 0 and 1 go to CreateAction; the auth OU list goes with it to limit the
			// per-user attribute lookup.
			if (selectedObjectsView.intValue() < 2) {

				CreateAction action = new CreateAction(generationId, waadUserDetList, hostId);
				action.authOUList = new JSONArray(authOUList);
				action.start();
			}else {
				// The CSV branch needs userCreationID and headerJsonArray in the request; a
				// missing key throws and ends in the catch below.
				userCreationID = Long.parseLong(inputJson.get("userCreationID").toString());
				headerJsonArray = new JSONArray(inputJson.get("headerJsonArray").toString());
				// The test runs on the whole header JSON text in lower case, so any header
				// containing "password" counts. If there is none, a "Password" column is appended
				// so generated passwords appear in the output.
				if (!headerJsonArray.toString().toLowerCase().contains("password")) {
					headerJsonArray.put("Password");
				}
				CreateCSVAction action = new CreateCSVAction(generationId, waadUserDetList, headerJsonArray, true,
						userCreationID, hostId, new JSONArray(authOUList));
				action.start();
			}

			// The response marks the report as running and carries the generation id, which the
			// client uses to poll the status updater registered above.
			rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(Integer.valueOf(0),
					RVCConstants.O365_CRT_USER_RESULT_RVC_ID, null, rvcDataObject, rb, CommonUtil.ADMIN_LOGIN_ID);
			rvcJsonObject.put("isReportRunning", true);
			rvcJsonObject.put("generationId", generationId);
			
			JSONObject json = new JSONObject();
			//Check if normal bulk management or generating users in a CSV file method
			if (selectedObjectsView.intValue() < 2) {
				json.put("isCsvMgmt", false);
			} else {
				json.put("isCsvMgmt", true);
				json.put("userCreationID", userCreationID);
				json.put("headerJsonArray", headerJsonArray);
				json.put("userIndexes", waadUserDetList);
			}
			// customParams tells the client whether this was a CSV run and, if so, which creation
			// list, headers and row indexes it covered.
			rvcJsonObject.put("customParams", json.toString());

		} catch (Exception ex) {
			// A failure here is only printed, so the caller gets whatever rvcJsonObject holds at
			// that moment.
			ex.printStackTrace();
		}

		return rvcJsonObject;
	}

	/**
	 * Starts each run with empty lists for attributes, licenses, mail and security groups, audit
	 * entries and passwords. It then fills them from the client form through the handler, sets the
	 * source action name shown in audits, and loads the IAM values and the password policy. The
	 * order matters: the form values must be written before initAttributeIAMValues reads them.
	 */
	public void preMgmtActions(Properties o365ConfigProp) {
		
		this.exchangeAttribToNative = new ArrayList<>();
	        this.attribListToNative = new ArrayList<>();
	        this.attributeList = new ArrayList();
	        this.licenseList = new ArrayList();
	        this.mailGroupList = new ArrayList();
	        this.securityGroupList = new ArrayList();
	        this.auditList = new ArrayList();
	        this.isBulkUserMgmt = true;
	        this.passwordList = new Properties();
	        
	        CreateO365UserForADUserMgmtHandler.getInstance().updateFieldsAttributes(this.fromClientData);
                CreateO365UserForADUserMgmtHandler.getInstance().updateFieldValuesToAttributes(this.fromClientData);
	        
	        //Set source action name
	        this.setSourceAction(this.rb.getString("admp.mgmt.office365.mgmtname.create_user"));
	        
		initAttributeIAMValues(o365ConfigProp, true);
		pwdPolicy.setPolicyDetails();
	}
	
	
	/**
	 * Worker thread for view 0 and 1 runs: it creates one Office 365 user per selected AD object
	 * GUID, in list order, until the list ends, the license limit is hit or the status updater
	 * reports a stop.
	 */
	protected class CreateAction extends Thread {
		long generationId;
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;
		JSONArray authOUList;
		int reportId;

		/**
		 * connectToOffice365 is always set to true here.
		 */
		public CreateAction(long generationId, JSONArray selectedUsersList, String hostId) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.connectToOffice365 = true;
			this.hostId = hostId;
			this.reportId = O365_CRT_USER_REPORT_ID;
		}

		/**
		 * For each GUID it reads the AD attributes and appends the shared form attributes and any
		 * random password. It derives naming-format values, strips the SAM and DN entries, and
		 * adds an ImmutableId when needed. It then creates the user, writes audit, status and a
		 * WAADCreateUserResult row, and fires notifications once the loop ends.
		 */
		public void run() {
			try {
				StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);

				String objectIdArr[] = StrUtil.getStringArray(selectedUsersList);
				objectIdArr = null;
				// Registers for queue updates of the object list and attributes before any user is
				// created.
				queueRegID = QueueHandler.getInstance()
						.registerForUpdate(getObjIdList(), attributeListHash);

				// One audit data object collects the header and every per-user entry, and is saved
				// in a single update after the loop.
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, this.hostId, Integer.valueOf(this.reportId),
						auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");

				boolean isAllObjectsSucceeded = true;
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				Hashtable nameVsDetails = new Hashtable();

				Properties pwdProp = null;

				// isStopped is checked before each user, so a stop request lets the current user
				// finish and then ends the loop.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator) statusUpdater).isStopped()
						&& i < selectedUsersList.length(); i++) {

					// Stops at the license limit: with licensedCount 100, index 100, the 101st
					// user, gives 101 > 100 and breaks.
					if (noOfObjects.equalsIgnoreCase("unlimited") == false && i + 1 > licensedCount) {
						break;
					}
					
					// Holds only this user's password; it is stored under the logon name in
					// nameVsDetails when creation succeeds, for the notifications.
					Hashtable<String,String> pwdStringForNotification = new Hashtable<String,String>();

					String objectGuid = selectedUsersList.getString(i);
					String distinguishedName = null;
					HashMap ouAndExcludeMap = null;
					if (authObject != null && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
						ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId(this.reportId), authObject);
					}
					// The result is keyed by the lower-cased identifier, so the GUID is
					// lower-cased for the lookup. The auth OU list and delegation map restrict
					// which users return attributes.
					ArrayList<Properties> attribListFromDb = getO365UserDetailsForCreation(
							new String[] { objectGuid }, "OBJECT_GUID", this.authOUList, false, ouAndExcludeMap).get(objectGuid.toLowerCase());
					attribListFromDb.addAll(attribListToNative);
					
					//Creating a random password while performing O365 Bulk Creation and adding this to the attributes of the audit list 
					if (isRandomPassword) {
						// A new password is made per user from the loaded policy and sent as a
						// Password attribute with the "S:" prefix the other values use.
						passwordStr  = PasswordGenerator.generatePassword(pwdPolicy, rb);

						Properties attribProp = new Properties();
						attribProp.put("PARAMETER", "Password");
						attribProp.put("VALUE", "S:" + passwordStr);
						attribListFromDb.add(attribProp);

						// The previous user's password audit entry is removed first, so auditList
						// holds only the current user's password.
						if (pwdProp != null) {
							auditList.remove(pwdProp);
						}

						pwdProp = getAuditProps(rb.getString("admp.common.attrib_disp_name.password"), passwordStr);
						auditList.add(pwdProp);
					}
					
                    pwdStringForNotification.put("password", passwordStr);

					String objName = "";
					Hashtable audit_info = new Hashtable();
					Long object_id = null;

					// Defaults to a FAIL status with "-" names; on success it is replaced
					// wholesale in the parse block below.
					Properties updateProp = new Properties();
					updateProp.put("STATUS", "FAIL");
					updateProp.put("LOGON_NAME", "-");
					updateProp.put("SAM_ACCOUNT_NAME", "-");
					
					String samAccountName = "";
					
					Properties namingFormatProps = new Properties();
					// The loop removes entries while it walks, so it decrements index after each
					// removal to avoid skipping the next element.
					for (int index = 0; index < attribListFromDb.size(); index++) {
						
						// Every PARAMETER entry is copied into namingFormatProps without its
						// two-character type prefix, for Alias and ArchiveName formatting. For
						// example "S:abc" becomes "abc"; for userprincipalname the last character
						// is dropped too, so "S:abcd" becomes "abc".
						if (attribListFromDb.get(index).getProperty("PARAMETER") != null) {
							String value = attribListFromDb.get(index).getProperty("VALUE");
							String attrName =  attribListFromDb.get(index).getProperty("PARAMETER").toLowerCase();
							// substring(2) requires every VALUE to have at least two characters; a
							// shorter one throws and ends the whole run in the outer catch.
							value = attrName.equalsIgnoreCase("userprincipalname") ? value.substring(2, (value.length() - 1)) : value.substring(2);
							namingFormatProps.put(attrName, value);
						}
						
						// The logon-name entry gets upnSuffix appended to its VALUE in place, and
						// the bare logon name becomes objName for the audit and the notification
						// map.
						if (attribListFromDb.get(index).getProperty("LOGON_NAME") != null) {
							objName = attribListFromDb.get(index).getProperty("LOGON_NAME");
							String value = attribListFromDb.get(index).getProperty("VALUE");
							value += upnSuffix;
							attribListFromDb.get(index).put("VALUE", value);
							updateProp.put("LOGON_NAME", objName);
						} 
						else if (attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME") != null) {
							// The SAM account name is kept for status and naming formats but is
							// not sent to Office 365, so its entry is removed.
							samAccountName = attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME");
							updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
							namingFormatProps.put("samaccountname", samAccountName);
							// Removing and then decrementing index lets the loop re-read the entry
							// that shifted into this slot.
							attribListFromDb.remove(index--);
						}
						else if (attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME") != null) {
							// The distinguished name feeds the OU list for notifications and the
							// source-anchor lookup; like SAM it is not sent to Office 365.
							distinguishedName = attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME");
							String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
							if (!objectOUList.contains(ouName)) {
								objectOUList.add(ouName);
							}
							attribListFromDb.remove(index--);
						}
					}
					
					//Fetch the sourceAnchor value as ImmutableId when DirSync is enabled
					String sourceAnchorEmptyMessage = "";
					                                        
					// The ImmutableId is filled only when a DN was found, dir sync is on and the
					// creation type is 1.
					if((distinguishedName != null) && (isDirSyncEnabled) && (o365UserCreationType.intValue() == 1)) {
					    String searchString = "(&(objectClass=user)(objectCategory=user))";
					    logg.log(Level.INFO, "Fetching sourceAnchor with DN: "+distinguishedName);
					    
					    String sourceAnchor = getSourceAnchor(tenantId);
					    
					    if(sourceAnchor != null) {
					        String sourceAnchorValue = null;
					        // For ms-DS-ConsistencyGuid the helper is called with a filter on this
					        // exact DN; other anchors use the generic user filter with the DN
					        // passed separately.
					        if(sourceAnchor.equals("ms-DS-ConsistencyGuid")) {
					            String adOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
					            searchString = "(&(objectClass=user)(objectCategory=user)(distinguishedName="+distinguishedName+"))";
					            sourceAnchorValue = ADHandler.setConsistencyGuid(domainName, loginId, adOUName, searchString);
					        } else {
					            sourceAnchorValue = O365MgmtUtil.getADUserObjectSourceAnchorValue(domainName, loginId, distinguishedName, searchString, sourceAnchor);
					        }
					        if(sourceAnchorValue != null && sourceAnchorValue.length() > 0) {
					            Properties attribProp = new Properties();
							    // GUID-type anchors are sent with the "I:" prefix and any other
							    // anchor with "S:", matching the prefix rule used for other
							    // attribute values.
							    if(sourceAnchor.equals("objectGUID") || sourceAnchor.equals("ms-DS-ConsistencyGuid")) {
							        attribProp.put("PARAMETER", "ImmutableId");
							        attribProp.put("VALUE", "I:" + sourceAnchorValue);
							        attribListFromDb.add(attribProp);
							    } else {
							        attribProp.put("PARAMETER", "ImmutableId");
							        attribProp.put("VALUE", "S:" + sourceAnchorValue);
							        attribListFromDb.add(attribProp);
							    }
					        } else {
					            // An empty anchor does not stop creation: the user is still
					            // created, and the warning is added to the success message later.
					            sourceAnchorEmptyMessage = MessageFormat.format(rb.getString("admp.mgmt.o365.error.source_anchor_empty"), sourceAnchor);
					        }
					        logg.log(Level.INFO, "O365 ImmutableId is : "+sourceAnchorValue);
					    }
					}

					// The audit object entry is made before creation so createO365User can record
					// against its id.
					object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, domainName, auditDataObj);
					audit_info.put("object_id", object_id);

					// createO365User returns the service's JSON on success and a localized error
					// string otherwise, so the JSON parse below is also the success test.
					String message = createO365User(objectGuid, "ObjectGuid", audit_info, auditDataObj,
							attribListFromDb);
					
					String objectId = "";
					String upn = "";
					String displayName = "";

					// If message is not JSON or lacks ObjectId, UserPrincipalName or DisplayName,
					// the catch marks the run as partly failed and keeps the FAIL properties and
					// the error text.
					try {
						JSONObject json = new JSONObject(message);
						objectId = json.getString("ObjectId");
						upn = json.getString("UserPrincipalName");
						displayName = json.getString("DisplayName");
						// A fresh Properties object replaces the FAIL defaults, so LOGON_NAME is
						// no longer present on success.
						updateProp = new Properties();
						updateProp.put("USER_PRINCIPAL_NAME", upn);
						updateProp.put("DISPLAY_NAME", displayName);
						updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
						updateProp.put("STATUS", "SUCCESS");
						updateProp.put("PASSWORD", passwordStr);

						auditObjectIdList.add(object_id);

						message = rb.getString("admp.mgmt.common.statmsg.successfully_created");
						message += performPostCreationTasks(objectId, upn, namingFormatProps);
						if(!sourceAnchorEmptyMessage.isEmpty()) {
						    message += " " + sourceAnchorEmptyMessage;
						}
						
						// Only users created here are added to nameVsDetails, keyed by logon name,
						// so notifications carry their passwords.
						nameVsDetails.put(objName, pwdStringForNotification);
					} catch (Exception e) {
						isAllObjectsSucceeded = false;
					}

					audit_info.put("error_msg", rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

					// HTML tags are removed for the status view with a non-greedy match: "done <a
					// href=x>view</a>" becomes "done view".
					Properties resProp = updateStatus(updateProp, message.replaceAll("\\<.*?>", ""));
					statusUpdater.updateStatus(resProp, null, null);

					// A result row is saved per user, success or failure, under this generation
					// id; on failure the ids, UPN and display name stay empty.
					Row row = new Row("WAADCreateUserResult");
					row.set("OBJECT_GUID", objectGuid);
					row.set("OBJECT_ID", objectId);
					row.set("PASSWORD", passwordStr);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("USER_PRINCIPAL_NAME", upn);
					row.set("DISPLAY_NAME", displayName);
					row.set("MESSAGE", message);

					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);

				}

				// The audit data object is saved only after every user has been handled.
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);

				// Notifications and custom actions run only when at least one user was created,
				// and only for those users' audit ids.
				if (auditObjectIdList.size() > 0) {
					Integer objectId = 6;

					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails,
							loginId, this.reportId, domainName, rb, null, objectOUList);
					new CustomActionTrigger(auditObjectIdList, objectId, nameVsDetails, loginId,
							this.reportId, domainName, rb, objectOUList).start();
				}

				// The completion flags are set last, so the client sees the run finished only
				// after results, audit and notifications are done.
				isCompleted = true;
				((WAADBulkMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if (!isAllObjectsSucceeded) {
					((WAADBulkMgmtStatusUpdator) statusUpdater)
							.setHelpLink(O365MgmtHandler.getHelpLink(this.reportId));
				}
				statusUpdater.setIsCompleted(true);

			} catch (Exception e) {
				e.printStackTrace();
				StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
				if (statusUpdater != null) {
					isCompleted = true;
					((WAADBulkMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(false);
					statusUpdater.setIsCompleted(true);
				}
			}
		}
	}
	
	/**
	 * Worker thread for CSV runs: it reads rows of a creation list, finds one identifying value
	 * per row from the headers, and creates an Office 365 user for each row. It writes the outcome
	 * back to the creation list and to the CSV status view.
	 */
	protected class CreateCSVAction extends Thread {
		long generationId;
		JSONArray selectedUsersList;
		JSONArray headerJsonArray;
		boolean connectToOffice365 = false;
		Long userCreationID;
		String hostId;
		JSONArray authOUList;
		int reportId = O365_CRT_USER_REPORT_ID;
		
		/**
		 * The connectToOffice365 argument is ignored and the field is always set to true; reportId
		 * keeps its field default.
		 */
		public CreateCSVAction(long generationId, JSONArray selectedUsersList, JSONArray headerJsonArray, boolean connectToOffice365, Long userCreationID, String hostId, JSONArray authOUList) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.headerJsonArray = headerJsonArray;
			this.connectToOffice365 = true;
			this.userCreationID = userCreationID;
			this.authOUList = authOUList;
			this.hostId = hostId;
		}
		
		/**
		 * Has an empty body and is not called by the code in this class.
		 */
		public void setActionDetails()
		{
		}

		public void run() {
			try {
				StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);

				((WAADBulkMgmtStatusUpdator) statusUpdater).setCsvMgmt(true);

				// selectedUsersList holds the USER_INDEX values picked in doBulkMgmtAction.
				String[] userIndexes = StrUtil.getStringArray(selectedUsersList);

				// Restricts the row fetch below to those USER_INDEX values.
				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, QueryConstants.IN);

				String uniqueValueParamName = new String();
				
				//Traverse through the headers list and divide each header into parameters for the csv
				ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				
				// Ranks the headers that can identify a user; a lower number wins. The order is
				// UserPrincipalName 0, DistinguishedName 1, ObjectGuid 2 and SamAccountName 3, and
				// a value of 4 means none has been seen.
				int priority = 4;
				
				// Each header becomes an attribute description, in header order. For example,
				// headers [SamAccountName, ObjectGuid] set priority 3 and then 2, so OBJECT_GUID
				// is the identifier.
				for(int i = 0;i < headerJsonArray.length();i++) {
					String attr = headerJsonArray.getString(i);
					Hashtable attributesdetails = null;
					// Once a better identifier has been chosen, a matching header no longer meets
					// its priority test and falls to the generic lookup by LDAP name.
					if(attr.equalsIgnoreCase("UserPrincipalName") && priority>0)
					{
						uniqueValueParamName = "LOGON_NAME";
						ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1005"}, "ATTRIB_ID", null);
						attributesdetails= l.get(0);
						priority = 0;
					}
					else if(attr.equalsIgnoreCase("ObjectGuid") && priority>2){
						uniqueValueParamName = "OBJECT_GUID";
						ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1145"}, "ATTRIB_ID", null);
						attributesdetails= l.get(0);
						priority = 2;
					}
					else if(attr.equalsIgnoreCase("SamAccountName") && priority>3){
						uniqueValueParamName = "SAM_ACCOUNT_NAME";
						ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1006"}, "ATTRIB_ID", null);
						attributesdetails= l.get(0);
						priority = 3;
					}
					else if(attr.equalsIgnoreCase("DistinguishedName") && priority>1){
						uniqueValueParamName = "DISTINGUISHED_NAME";
						ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1004"}, "ATTRIB_ID", null);
						attributesdetails= l.get(0);
						priority = 1;
					}else {
						// Any other header is looked up by its LDAP name.
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",attr);
					}
					attributeList.add(attributesdetails);
				}
				
				// Returns one Hashtable per row, holding USER_INDEX and a USER_VALUES list of
				// attribute name and value pairs. The selectedUsers array below follows the same
				// order.
				ArrayList user = AddUserHandler.getInstance().getUserDetailsList(userCreationID,
						attributeList, -1, 0, null, crit, this.reportId);

				String[] selectedUsers = new String[user.size()];
				
				// For each row the value of the chosen identifier column is copied; a row without
				// it leaves null at that index.
				for (int index = 0; index < user.size(); index++) {
					Hashtable hashtab = (Hashtable) user.get(index);
					ArrayList<Hashtable> hashtab1 = (ArrayList) hashtab.get("USER_VALUES");
					for(int i=0;i<hashtab1.size();i++) {
						Hashtable temp = hashtab1.get(i);
						if(uniqueValueParamName.equalsIgnoreCase((String)temp.get("ATTRIB_COLUMN_NAME"))) {
							selectedUsers[index] = (String)temp.get("ATTRIB_VALUE");
							break;
						}
					}
					// A GUID without braces is wrapped, so "abc" becomes "{abc}"; empty, null and
					// already-braced values are left as they are.
					if(uniqueValueParamName.equalsIgnoreCase("OBJECT_GUID")) {
						if(selectedUsers[index] != null && !selectedUsers[index].isEmpty() && selectedUsers[index].charAt(0)!= '{') {
							selectedUsers[index] = "{".concat(selectedUsers[index]);
							selectedUsers[index] = selectedUsers[index].concat("}");
						}
					}
				}
				// Registers for queue updates before any user is created, as in CreateAction.
				queueRegID = QueueHandler.getInstance()
						.registerForUpdate(getObjIdList(), attributeListHash);

				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(this.reportId),
						auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");

				boolean isAllObjectsSucceeded = true;
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				Hashtable nameVsDetails = new Hashtable();
				
				// Collects the USER_INDEX of every row handled, for the password clean-up after
				// the loop.
				ArrayList<Long> userIndexIds = new ArrayList<>();
				

				Properties pwdProp = null;

				// The loop follows selectedUsers, whose length equals the row count, so
				// user.get(i) lines up with selectedUsers[i].
				for(int i = 0; !((WAADBulkMgmtStatusUpdator) statusUpdater).isStopped()
					&& i<selectedUsers.length; i++){
					String message = new String();

					// The same license limit as CreateAction: with licensedCount 100, the 101st
					// row ends the loop.
					if (noOfObjects.equalsIgnoreCase("unlimited") == false && i + 1 > licensedCount) {
					break;
					}
					
					Hashtable<String,String> pwdStringForNotification = new Hashtable<String,String>();
					
					// USER_INDEX and USER_VALUES are read before creation so the status can be
					// written back to this row whatever the outcome.
					Hashtable hashtable = (Hashtable) user.get(i);
					Long userIndex = (Long) hashtable.get("USER_INDEX");
					userIndexIds.add(userIndex);
					ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
					// The identifier value doubles as the audit object name for this row.
					String uniqueValue = selectedUsers[i];

					Hashtable audit_info = new Hashtable();
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, uniqueValue, domainName, auditDataObj);
					audit_info.put("object_id", object_id);
					
					try {

						// Unlike CreateAction, the delegation map is fetched without checking
						// authObject first.
						HashMap ouAndExcludeMap = null;
						if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) 
						{
							ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId(reportId), authObject); 
						}
						// A row whose identifier returns no attributes gives null, and addAll then
						// throws. The NullPointerException catch below turns that into a per-row
						// "cannot retrieve" message, and the loop goes on to the next row.
						ArrayList<Properties> attribListFromDb = getO365UserDetailsForCreation(new String[] { uniqueValue },
								uniqueValueParamName, authOUList, true, ouAndExcludeMap).get(uniqueValue.toLowerCase());
						attribListFromDb.addAll(attribListToNative);
										
						if (isRandomPassword) {
							// One password per row; the previous row's password audit entry is
							// swapped out, as in CreateAction.
							passwordStr  = PasswordGenerator.generatePassword(pwdPolicy, rb);

							Properties attribProp = new Properties();
							attribProp.put("PARAMETER", "Password");
							attribProp.put("VALUE", "S:" + passwordStr);
							attribListFromDb.add(attribProp);

							if (pwdProp != null) {
								auditList.remove(pwdProp);
							}

							pwdProp = getAuditProps(rb.getString("admp.common.attrib_disp_name.password"), passwordStr);
							auditList.add(pwdProp);
						}
							
		                pwdStringForNotification.put("password", passwordStr);

						Properties namingFormatProps = new Properties();

						// Same naming-format pass as CreateAction: strip the prefixes, append
						// upnSuffix to the logon name, and remove the SAM and DN entries with an
						// index step-back.
						for (int index = 0; index < attribListFromDb.size(); index++) {
							
							if (attribListFromDb.get(index).getProperty("PARAMETER") != null) {
								String value = attribListFromDb.get(index).getProperty("VALUE");
								String attrName =  attribListFromDb.get(index).getProperty("PARAMETER").toLowerCase();
								value = attrName.equalsIgnoreCase("userprincipalname") ? value.substring(2, (value.length() - 1)) : value.substring(2);
								namingFormatProps.put(attrName, value);
							}
							
							// The logon name is not taken as an object name here; the audit entry
							// already uses the CSV identifier.
							if (attribListFromDb.get(index).getProperty("LOGON_NAME") != null) {
								String value = attribListFromDb.get(index).getProperty("VALUE");
								value += upnSuffix;
								attribListFromDb.get(index).put("VALUE", value);
							} 
							else if (attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME") != null) {
								String value = attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME");
								namingFormatProps.put("samaccountname", value);
								attribListFromDb.remove(index--);
							}
							else if (attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME") != null) {
								String distinguishedName = attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME");
								String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
								if (!objectOUList.contains(ouName)) {
									objectOUList.add(ouName);
								}
								attribListFromDb.remove(index--);
							}
						}

						// The native parameter name is fixed as "ObjectGuid" whatever identifier
						// column was chosen.
						message = createO365User(uniqueValue, "ObjectGuid", audit_info, auditDataObj,
								attribListFromDb);
						// A successful result is JSON carrying ObjectId and UserPrincipalName; an
						// error string fails the parse and takes the failure branch.
						try {

							JSONObject json = new JSONObject(message);
							String objectId = json.getString("ObjectId");
							String upn = json.getString("UserPrincipalName");

							message = rb.getString("admp.mgmt.common.statmsg.successfully_created");


							auditObjectIdList.add(object_id);
							message += performPostCreationTasks(objectId, upn, namingFormatProps);
							nameVsDetails.put(uniqueValue, pwdStringForNotification);
							
						} catch (Exception e) {
							// On failure the error text is looked up again as a resource key, and
							// a troubleshooting-link text is appended.
							message = rb.getString(message)+ rb.getString("admp.mgmt.o365.create_user_troubleshoot_link");
							isAllObjectsSucceeded = false;
						}

					}
					 
					catch(NullPointerException e) {
						// Reached when a row's attributes could not be found, so only this row
						// fails.
						e.printStackTrace();
						message = rb.getString("admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied");
					}

					// The outcome, message and any password are written back to the creation-list
					// row identified by USER_INDEX.
					Properties prop = new Properties();
					prop.setProperty("CREATION_STATUS", "WARNING");
					prop.setProperty("CREATION_MESSAGE", message);
					if (passwordStr != null) {
						prop.setProperty("PASSWORD", passwordStr);
					}
					prop.put("USER_INDEX", userIndex);

					AddUserHandler.getInstance().updateCreationStatus(rb, prop);      
					
					// The audit keeps the message without the "exchange later, click to view"
					// text, while the CSV status view still shows it.
					String auditMessage = message;
					
					if(auditMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view")))
					auditMessage = auditMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), "");
					
					audit_info.put("error_msg", rb.getString(auditMessage));
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

					((WAADBulkMgmtStatusUpdator) statusUpdater).updateCsvStatus(valuesList, message);

				}
				
				// If passwords are not to be kept, the handled rows are first copied into a
				// temporary layout table and then the passwords are cleared for the whole creation
				// list; the copy has to come first.
				boolean savePassword = PasswordUtil.getSavePasswordValue();
				
				if(!savePassword) {
					String tempTableName = AddUserHandler.getInstance().createBulkUserLayoutTempTable(userCreationID);
					AddUserHandler.getInstance().copyIntoBulkUserLayoutTempTable(userCreationID, userIndexIds, tempTableName);
					AddUserHandler.getInstance().clearPwdForBUM(userCreationID);
				}
				
				// The audit is saved and notifications are sent once after all rows, as in
				// CreateAction.
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);

				if (auditObjectIdList.size() > 0) {
					Integer objectId = 6;

					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails,
							loginId, this.reportId, domainName, rb, null, objectOUList);
					new CustomActionTrigger(auditObjectIdList, objectId, nameVsDetails, loginId,
							this.reportId, domainName, rb, objectOUList).start();
				}

				// Marks the run complete only after the write-back, audit and notifications have
				// finished.
				isCompleted = true;
				((WAADBulkMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if (!isAllObjectsSucceeded) {
					((WAADBulkMgmtStatusUpdator) statusUpdater)
							.setHelpLink(O365MgmtHandler.getHelpLink(this.reportId));
				}
				statusUpdater.setIsCompleted(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads a fixed set of AD user attributes for the given identifiers through the handler util,
	 * limited by the auth OU list and the delegation map. Callers look up the returned table by
	 * the lower-cased identifier, one list of PARAMETER/VALUE style Properties per user, and
	 * isCsvMgmt is not used.
	 */
	private Hashtable<String, ArrayList<Properties>> getO365UserDetailsForCreation(String[] objectIdArr,
			String uniqueValueParamName, JSONArray authOUList, boolean isCsvMgmt,HashMap ouAndExcludeMap) {
		
		ArrayList attribToSelect = new ArrayList();
		
		attribToSelect.add("OBJECT_GUID");
		
		attribToSelect.add("CITY");
		attribToSelect.add("COUNTRY");
		attribToSelect.add("DEPARTMENT");
		attribToSelect.add("FAX");
		attribToSelect.add("FIRST_NAME");
		attribToSelect.add("LAST_NAME");
		attribToSelect.add("MOBILE");
		attribToSelect.add("ZIP_POSTAL_CODE");
		attribToSelect.add("OFFICE");
		attribToSelect.add("STATE_PROVINCE");
		attribToSelect.add("STREET_ADDRESS");
		attribToSelect.add("TITLE");
		attribToSelect.add("LOGON_NAME");
		attribToSelect.add("DISPLAY_NAME");
		attribToSelect.add("SAM_ACCOUNT_NAME");
		attribToSelect.add("DISTINGUISHED_NAME");
		// The empty string argument is passed through to the handler util unchanged.
		return O365MgmtHandlerUtil.getWAADADSMUserDetails(attribToSelect, objectIdArr, "", domainName,
				uniqueValueParamName, authOUList, ouAndExcludeMap);
	}
	
	/**
	 * Creates one user on the tenant with the prepared attributes and license list, and records
	 * the outcome in the audit. On success it returns the service's raw JSON, which callers parse.
	 * Otherwise it returns a space followed by the localized error text, and if an exception
	 * occurs it returns the generic error resource key instead.
	 */
	protected String createO365User(String uniqueValue, String uniqueValueNativeParamName,
			Hashtable audit_info, DataObject auditDataObj, ArrayList attribListFromDb) {

		// This default key is what comes back if anything throws before result is replaced.
		String result = "admp.mgmt.gpo_mgmt_some_err_occ";
		try {

			// Falls back to the identifier when the audit data object yields no object name.
			String objName = CommonUtil.objNameFromDataObj(auditDataObj);
			objName = objName.equals("") ? uniqueValue : objName;
			
			// When isAuthorised is false no call is made and the access-denied key is used.
			if (isAuthorised) {
				
				// The reply is JSON whose statusMsg field is empty on success and holds a resource
				// key otherwise.
				result = O365MgmtUtil.createNewO365User(tenantId, attribListFromDb, null, licenseList, rb);
				JSONObject json = new JSONObject(result);
				if (json.get("statusMsg").equals(""))
				{
					TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtname.create_user"),
							objName, domainName, auditList, new ArrayList(), new ArrayList(),
							rb.getString("admp.mgmt.common.statmsg.successfully_created"), (Long) audit_info.get("object_id"), auditDataObj, rb);
					return result;
				}
				// On failure statusMsg is used as the key that is looked up below.
				result = (String) json.get("statusMsg");
			} else {
				result = "client.reports.ReportMgmtHandler.access_denied";
			}

			// The leading space lets callers append the text after other messages.
			result = " " + rb.getString(result);

			TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtname.create_user"),
							objName, domainName,
							auditList, new ArrayList(), new ArrayList(), result , (Long)audit_info.get("object_id"), auditDataObj, rb);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Runs the follow-up steps for a newly created user and returns their messages, each with a
	 * leading space, for the caller to add after the success text. It adds the user to the
	 * selected security groups and schedules a delayed Exchange Online task for formatted mailbox
	 * attributes and mail groups. An empty string comes back when there is nothing to do.
	 */
	protected String performPostCreationTasks(String objectId, String upn, Properties namingFormatProps) {
		
		//Add user to O365 security group
		String message = new String();
		// A non-empty reply from the group call is the error text; an empty or null reply means
		// success.
		if(this.securityGroupList != null && this.securityGroupList.size() > 0) {
			String returnMsg = O365RestAPIExecutor.addUserToO365SecurityGroups(this.tenantId, objectId, this.securityGroupList, this.rb);
			if(returnMsg != null && returnMsg.length() != 0) {
				message= message+" "+returnMsg;
			} else {
				message= message+" "+rb.getString("admp.mgmt.o365.sec_grp_mem_success");
			}
		}
		
		ArrayList<Properties> exchangeAttribWithNamingFormats = new ArrayList<Properties>();
		
		//Call Modify Online Mailbox Using Naming Format attribute
		if(this.exchangeAttribToNative != null && this.exchangeAttribToNative.size() > 0) {
			exchangeAttribWithNamingFormats = applyNamingFormats(this.exchangeAttribToNative, namingFormatProps);
		}
		
		// The && checks bind before the ||, so a delayed task is scheduled if either formatted
		// Exchange attributes or mail groups exist.
		if(exchangeAttribWithNamingFormats != null && exchangeAttribWithNamingFormats.size() > 0 || (this.mailGroupList != null && this.mailGroupList.size() > 0)) {
		    // Mailbox changes are scheduled for later rather than made now; a non-empty reply is
		    // shown as is, and otherwise the "view later" message is added.
		    String statusMessage = DelayedSchedulerUtil.createNewDelayedTaskSchedule(tenantId, objectId, upn, exchangeAttribWithNamingFormats, this.mailGroupList, rb, loginId, getSourceAction(), O365MgmtUtil.modifyExchOnlineMailboxTaskTypeId);
		    if(statusMessage != null && statusMessage.length() > 0) {
		        message= message+" "+statusMessage;
		    } else {
		        message= message+" "+rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view");
		    }
		}
		
		return message;
	}

	/**
	 * Maps a user's outcome to the numeric keys the status updater expects. Success sends SAM
	 * name, UPN, display name, password and message. Failure sends the SAM name, the logon name in
	 * place of the UPN, "-" for display name, the message and no password.
	 */
	protected Properties updateStatus(Properties userProp, String statusMessage) {

		Properties resProp = new Properties();
		// STATUS must be present; CreateAction always sets it to FAIL or SUCCESS.
		if (userProp.getProperty("STATUS").equalsIgnoreCase("SUCCESS")) {
			resProp.put(302, userProp.getProperty("SAM_ACCOUNT_NAME"));
			resProp.put(701, userProp.getProperty("USER_PRINCIPAL_NAME"));
			resProp.put(703, userProp.getProperty("DISPLAY_NAME"));
			resProp.put(709, userProp.getProperty("PASSWORD"));
			resProp.put(708, statusMessage);

		} else {
			// On failure the logon name goes under the UPN key, because no UPN exists yet.
			resProp.put(302, userProp.getProperty("SAM_ACCOUNT_NAME"));
			resProp.put(701, userProp.getProperty("LOGON_NAME"));
			resProp.put(703, "-");
			resProp.put(708, statusMessage);
		}
		return resProp;
	}
	
	/**
	 * Checks that the request may perform this IAM-app action on the domains linked to the tenant.
	 */
	private boolean isAuthorized(HttpServletRequest request) {
		Long actionId = 41013L;
		ArrayList<String> linkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(tenantId, 3);

		return ClientAuthorizationUtil.isAuthorizedForIamAppAction(request, linkedDomainNames, actionId);
	}
	
	/**
	 * Returns copies of the Exchange attributes with Alias and ArchiveName filled from this user's
	 * naming-format values. Other attributes are copied unchanged, and the input list and its
	 * Properties are left untouched.
	 */
	private ArrayList<Properties> applyNamingFormats(ArrayList<Properties> exchangeAttribToNative, Properties namingFormatProps) {
		ArrayList<Properties> propList = new ArrayList<Properties>();
		
		for(int i = 0; i < exchangeAttribToNative.size(); i++) {
			Properties tempProp = new Properties();
			Properties exchProp = exchangeAttribToNative.get(i);
			String attribName =  (String) exchProp.get("PARAMETER");
			tempProp.put("PARAMETER",attribName);
			String attribVal =  (String) exchProp.get("VALUE");
			tempProp.put("VALUE",attribVal);
			
			// Each formatted value is also added to auditList, so these entries build up across
			// users in one run, unlike the password entry.
			if(attribName.equalsIgnoreCase("Alias") || attribName.equalsIgnoreCase("ArchiveName")) {
				String formattedValue = UserModificationFormatUtil.getFormatValue(attribVal, namingFormatProps, null, "o365UserForAD");
				tempProp.put("VALUE",formattedValue);
				auditList.add(getAuditProps(attribName, formattedValue));
			}
			
			propList.add(tempProp);
		}
		
		return propList;
		
	}
	
}
