/*
 * Runs bulk user jobs against a cloud tenant directory (modify, create, remote) on worker threads,
 * and reports each user's outcome back to the job's status tracker. Each inner thread follows the
 * same path. It fetches the StatusUpdater for its generation id and loads per-user details. It
 * registers a QueueHandler queue built from getObjIdList and attributeListHash. Then it calls the
 * subclass's modifyUser and updateStatus for each user in turn, records audit and result rows, and
 * ends with completedAction and the final status flags. The threads share the outer instance's
 * fields: they read attribDetails and attributeListHash, which initAttributeList fills, and they
 * write queueRegID, tenantPwd, isCsvMgmt and isCompleted. The constructor reads the licence cap,
 * which bounds how many users any loop processes.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract NativeListener base for bulk tenant user management; subclasses supply modifyUser and
 * updateStatus and set tenantId, loginId, baseTableName and the resource bundle before starting a
 * thread.
 */
@SuppressWarnings("unchecked")
public abstract class O365AbstractListener implements NativeListener {

	/**
	 * Set to true by every thread when it finishes, returns early on a connection error, or fails,
	 * so isCompleted() lets a poller see that the run is over.
	 */
	protected boolean isCompleted;
	protected String objectClass;
	/**
	 * Resolved from baseTableName inside getObjIdList; addRow reads its id to find the queue, so
	 * addRow depends on getObjIdList having run first.
	 */
	protected ObjectClass objClass;
	/**
	 * Properties built from the ADSMAttributeDetails rows in initAttributeList; addRow hands them
	 * to DBStringTransformerUtil to shape each row for the queue.
	 */
	protected ArrayList attributeProps;
	protected AdventNetResourceBundle rb;
	/**
	 * Null while no queue is registered. Each thread sets it from registerForUpdate, and endQueue
	 * sets it back to null; failedAction checks for null so it never posts or deregisters an id
	 * that was never obtained.
	 */
	protected Long queueRegID = null;
	/**
	 * Base table of the managed object; getObjIdList maps it to the ObjectClass whose id keys the
	 * queue.
	 */
	protected String baseTableName;
	/**
	 * Stored by initAttributeList and read for audit details, help links, action ids and
	 * notifications.
	 */
	protected Integer reportId;
	/**
	 * Read only by ModifyAction's notification switch, where values 1 to 4 select an action id and
	 * any other value keeps it at 0.
	 */
	protected int operationId;
	protected String tableKey;
	protected Long loginId;
	protected String tenantId;
	/**
	 * Overwritten by each thread from the first credential row that matches the tenant before any
	 * service connection is made.
	 */
	protected String tenantPwd;
	/**
	 * LDAP names of the report's attributes, each kept once even when several report tables list
	 * it.
	 */
	protected ArrayList attributeList;
	/**
	 * Every attribute Properties of the report, duplicates kept; ModifyAction uses it to map JSON
	 * keys from modifyUser back to column names.
	 */
	protected ArrayList attribDetails;
	/**
	 * Maps each table name to the list of its column names, and is passed to
	 * QueueHandler.registerForUpdate.
	 */
	protected Hashtable attributeListHash;
	/**
	 * Written by every thread constructor: true for the CSV threads and false for the others;
	 * because it is a shared field, the most recently constructed thread decides its value.
	 */
	protected boolean isCsvMgmt;
	/**
	 * Messages that, when modifyUser returns one instead of JSON in ModifyAction, still leave the
	 * run counted as all succeeded; subclasses fill the list.
	 */
	protected ArrayList<String> informationStrings = new ArrayList<String>();
	/**
	 * Licence property text, or "100" when the property is absent; "unlimited" in any letter case
	 * turns the per-run cap off.
	 */
	protected String noOfObjects = null;
	/**
	 * Parsed cap on users per run. It stays 0 when the licence is unlimited, but the loops test
	 * for "unlimited" before reading it.
	 */
	protected int licensedCount;
	/**
	 * When non-null and OU-based delegation is switched on, it scopes the OU checks in
	 * checkAuthorization and in RemoteCSVAction.
	 */
	protected ADMPAuthObject authObject;
	/**
	 * IAMAPP_ID value that, together with the tenant id, selects the credential row in the
	 * ADSMWAADDomainConfiguration table.
	 */
	private static final Integer OFFICE_365_APPID = 3;

	/**
	 * The NativeListener hooks from here to the constructor do nothing: child-OU exclusion is
	 * always false and a set value is ignored, native errors are dropped, and no result row is
	 * treated as a duplicate.
	 */
	public boolean isExcludeChildOU() {return false;}
	@Override
	public void setIsExcludeChildOU(final Boolean isExcludeChildOU){}

	 public void setNativeError(final String domainName,final Hashtable errorHash) {}

	 public void setNativeError(final String domainName, final String dCName,final Hashtable errorHash) {}

	 public boolean isDuplicateResultRow(final Properties prop) {return false;}

	/**
	 * Reads the licence once per listener. For example, a property of "500" gives licensedCount
	 * 500, so each loop handles at most the first 500 users; a missing property gives "100" and
	 * 100; "Unlimited" skips the parse.
	 */
	public O365AbstractListener(){
		noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
		if(noOfObjects==null){
			noOfObjects="100";
		}
		if (!noOfObjects.equalsIgnoreCase("unlimited")) {
			licensedCount=Integer.parseInt(noOfObjects);
		}
	}

	/**
	 * Turns one native result row into the table-string map that DBStringTransformerUtil builds,
	 * then pushes it into the queue registered under queueRegID for objClass's id; uiProps and
	 * extraProps are scratch outputs that are not read afterwards.
	 */
	@Override
	public void addRow(final Properties prop) {

		final Properties uiProps=new Properties();
		final Properties extraProps  = new Properties();
		final Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop,attributeProps,"",uiProps,extraProps,rb);
		QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID,tableStringMap);
	}

	/**
	 * Also assigns objClass as a side effect. The threads call this inside registerForUpdate, so
	 * objClass is set before any addRow arrives for that queue. The list always holds exactly one
	 * id.
	 */
	protected ArrayList getObjIdList() {

		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		final ArrayList objectIds = new ArrayList();
		objectIds.add(objClass.getId());
		return objectIds;
	}
	
	/**
	 * Ends the current queue; every thread calls this after its user loop and before it persists
	 * the audit data object.
	 */
	public void completedAction() {
		this.endQueue();
	}

	/**
	 * Ends a run that stopped on an exception: a queue still registered is posted and released,
	 * and the run's status is marked completed and failed.
	 */
	private void failedAction(final long generationId) {
		// The queue is ended only if one was registered, so a failure before registerForUpdate
		// skips straight to the status update.
		try {
			if(this.queueRegID != null){
				completedAction();
			}
		} finally {
			// The finally block marks the run failed and completed even if ending the queue
			// throws. If the controller no longer holds a status updater for this generation id,
			// only the listener's own flag is set.
			final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
			if(statusUpdater != null){
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(false);
				statusUpdater.setIsCompleted(true);
			}
			this.isCompleted = true;
		}
	}
	
	/**
	 * Posting comes before deregistering, so the collected native data is flushed while the
	 * registration still exists. Clearing queueRegID afterwards keeps a later failedAction from
	 * ending the same queue twice.
	 */
	public void endQueue(){
		this.postNativeData();
		this.deRegister();
		this.queueRegID = null;
	}

	private void postNativeData(){
		QueueHandler.getInstance().postNativeData(queueRegID);
	}

	private void deRegister(){
		QueueHandler.getInstance().deRegister(queueRegID);	
	}

	@Override
	public boolean isCompleted() {
		return this.isCompleted;
	}

	public void setIsCompleted(final boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(final String objectClass) {
		this.objectClass = objectClass;
	}

	public ArrayList getAttributeProps() {
		return attributeProps;
	}

	public void setAttributeProps(final ArrayList attributeProps) {
		this.attributeProps = attributeProps;
	}

	public void setResourceBundle(final AdventNetResourceBundle rb){
		this.rb=rb;
	}

	/**
	 * Builds attributeList and attribDetails from every table of the report, then loads
	 * ADSMAttributeDetails rows for the chosen attribute ids to fill attributeProps and
	 * attributeListHash. Exceptions are only printed: fields assigned before the failing step keep
	 * their new values, and later ones keep whatever they held before.
	 */
	protected void initAttributeList(final int reportId){

		this.reportId = reportId;
		final ArrayList attribIdList = new ArrayList();
		this.attributeList = new ArrayList();
		try {
			this.attribDetails = new ArrayList();
			final ArrayList tableNames=ReportAttributeHandler.getInstance().getTableNames(reportId);
			for(int i=0; i<tableNames.size(); i++) {
				final ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
				for(int j=0;j<l.size();j++) {
					final Properties p = (Properties)l.get(j);
						// Duplicates are judged by LDAP name. If two tables list the same LDAP
						// name, only the first ATTRIB_ID is fetched, while both Properties still
						// go into attribDetails.
						if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
							attribIdList.add(p.get("ATTRIB_ID"));
							this.attributeList.add(p.get("ATTRIB_LDAP_NAME"));
						}
					this.attribDetails.add(p);
				}
			}
			
			// Fetches the detail rows whose ATTRIB_ID is in the whole collected id array with one
			// query instead of one query per attribute.
			final DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails",new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),attribIdList.toArray(),8));
			Row r;
			final Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			// attributeProps and attributeListHash are replaced only after the query succeeds, so
			// a failed query leaves the previous values in place.
			this.attributeProps=new ArrayList();
			this.attributeListHash=new Hashtable();
			while(it.hasNext()){
				r=(Row)it.next();
				attributeProps.add(MultiDCUtil.getProps(r));
				final String tableName = (String) r.get("TABLE_NAME");
				final String columnName = (String) r.get("ATTRIB_COLUMN_NAME");
				final String ldapName = (String) r.get("ATTRIB_LDAP_NAME");
				// Groups column names by table. For example, rows (T1, COL_A), (T1, COL_B) and
				// (T2, COL_C) give T1 mapped to [COL_A, COL_B] and T2 mapped to [COL_C].
				ArrayList columns = (ArrayList)this.attributeListHash.get(tableName);
				if(columns == null) {
					columns = new ArrayList();
					this.attributeListHash.put(tableName, columns);
				}
				columns.add(columnName);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set by subclasses; only the notification step of ModifyAction reads operationId.
	 */
	protected void setOperationId(final int operationId) {
		this.operationId = operationId;
	}
	/**
	 * The threads pass an identifier, its type ("ObjectId", "ObjectGuid" or a CSV identifier
	 * column name), the audit map and audit data object, and a payload: Properties for
	 * ModifyAction, a parameter list for the create threads, and server details for the remote
	 * threads. Modify and create threads treat parseable JSON as success; remote threads treat an
	 * empty string as success; other text is used as a resource key.
	 */
	public abstract String modifyUser(String userId, String idType,Hashtable custom_attribs,DataObject auditDataObj,final Object userlist);
	/**
	 * Builds the status row passed to StatusUpdater.updateStatus in the non-CSV threads, from
	 * per-user properties and a resource key.
	 */
	public abstract Properties updateStatus(final Properties statusProps,final String message);

	/**
	 * This Class is a Thread which performs the actual Modify action.
	 */
	protected class ModifyAction extends Thread {
		/**
		 * Keys the StatusUpdater lookup and the REPORT_GENERATION_ID of every result row this
		 * thread writes.
		 */
		long generationId;
		/**
		 * Object ids of the selected users; index i here matches index i of the userDetailsList
		 * built in run.
		 */
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;

		/**
		 * Also clears the shared isCsvMgmt flag, so the status updater and subclasses see a
		 * non-CSV run.
		 */
		public ModifyAction(final long generationId, final JSONArray selectedUsersList, final boolean connectToOffice365, final String hostId) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;	
			this.connectToOffice365 = connectToOffice365;
			this.hostId = hostId;
			O365AbstractListener.this.isCsvMgmt = false;
		}

		/**
		 * Loads user details, credentials and authorization marks, optionally connects to the
		 * service, registers the queue, then modifies each user up to the licence cap, recording
		 * audit, status and one result row per user. It ends by releasing the queue, saving the
		 * audit data and firing notifications. Any exception that escapes ends the whole run
		 * through failedAction.
		 */
		@Override
		public void run() {
			try {

				final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(this.generationId);
				String[] objectIdArr = StrUtil.getStringArray(this.selectedUsersList);
				// Maps each object id to the stored user's Properties; the loop reads
				// USER_PRINCIPAL_NAME from it for the audit object name.
				Hashtable<String,Properties> userDetails = O365MgmtHandlerUtil.getWAADUserDetails(O365AbstractListener.this.attribDetails,null, objectIdArr, "OBJECT_ID");
				objectIdArr = null;

				Criteria domainCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), O365AbstractListener.this.tenantId, 0);
				domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),OFFICE_365_APPID,0));
				// An empty credential list makes get(0) throw, and the outer catch turns that into
				// a failed run.
				ArrayList<Properties> credentials = O365MgmtHandler.getO365Credentials(domainCrit);
				O365AbstractListener.this.tenantPwd = credentials.get(0).getProperty("WAAD_TENANT_PASSWD");

				// Builds the structure checkAuthorization expects: one Hashtable per selected
				// user, whose USER_VALUES list holds one entry with ATTRIB_COLUMN_NAME OBJECT_ID,
				// so the object id becomes the match column.
				final ArrayList userDetailsList = new ArrayList();
				final ArrayList selectedList = FcJSONUtility.getJsonArrayAsList(this.selectedUsersList);
				for(int i=0; i<selectedList.size(); i++){
					Hashtable uservalMap = new Hashtable();
					ArrayList list = new ArrayList();
					Hashtable userDetailsMap = new Hashtable();
					userDetailsMap.put("OBJECT_ID",selectedList.get(i));
					userDetailsMap.put("ATTRIB_COLUMN_NAME","OBJECT_ID");
					userDetailsMap.put("ATTRIB_VALUE",this.selectedUsersList.getString(i));
					list.add(userDetailsMap);
					uservalMap.put("USER_VALUES",list);
					userDetailsList.add(uservalMap);
				}
				// Writes IS_AUTHORIZED into those entries. When neither an OU restriction nor
				// delegated domains apply, it writes nothing, and the loop below then treats every
				// user as authorized.
				checkAuthorization(userDetailsList,tenantId);					
				// A non-blank connection message ends the run before any queue is registered, so
				// there is nothing to release; the status shows the message as returned.
				if(this.connectToOffice365){
					final String connectionMsg = ADHandler.connectPowershellService(O365AbstractListener.this.tenantId, O365AbstractListener.this.tenantPwd);
					if(connectionMsg != null && connectionMsg.trim().length() > 0){
						((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(false);
						((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
						((WAADBulkMgmtStatusUpdator)statusUpdater).setCommonErrorMessage(connectionMsg);
						statusUpdater.setIsCompleted(true);
						O365AbstractListener.this.isCompleted = true;
						return;
					}
				}
				/*
				 * This predefined method registers the listener for the changes
				 * to be updated for the specified Object and the properties
				 * specified during report generation. This also starts the
				 * queue that collects all the attribute values of the object to
				 * be updated and inserts them into the database table
				 */
				O365AbstractListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), O365AbstractListener.this.attributeListHash);
				// Collects the audit rows for the whole loop; it is persisted once, after
				// completedAction.
				final DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				final Long audit_id = HDTAuditUtil.fillAuditDetails(O365AbstractListener.this.loginId,this.hostId,reportId,auditDataObj,null,rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"),(long)0,null,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				// Starts true and is cleared by any failing user, unless that user's message is
				// listed in informationStrings.
				boolean isAllObjectsSucceeded = true;
				final ArrayList<Long> auditObjectIdList=new ArrayList();

				// The loop stops on a stop request, at the end of the list, or at the licence cap.
				// For example, with licensedCount 100 and 150 users, i runs 0 to 99; at i = 100
				// the test 101 <= 100 fails, and the other 50 get no result row.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator)statusUpdater).isStopped() && i < this.selectedUsersList.length() && (O365AbstractListener.this.noOfObjects.equalsIgnoreCase("unlimited") || ((i + 1) <= O365AbstractListener.this.licensedCount)); i++) {
					// get the object id
					final String objectId = this.selectedUsersList.getString(i);
					// If the id has no entry in userDetails, getProperty throws a
					// NullPointerException, which reaches the outer catch and ends the whole run
					// as failed.
					final Properties userProp = userDetails.get(objectId);
					final String objName = userProp.getProperty("USER_PRINCIPAL_NAME");
					Properties resProp = new Properties();
					final Hashtable audit_info=new Hashtable();
					// Creates the per-object audit row under audit_id, named by user principal
					// name within the tenant; its id travels in audit_info to modifyUser and the
					// status step.
					final Long object_id =HDTAuditUtil.fillAuditObjDetails(audit_id,objName,tenantId,auditDataObj);
					audit_info.put("object_id",object_id);

					final Hashtable hashtable = (Hashtable)userDetailsList.get(i);
					final Long userIndex = (Long) hashtable.get("USER_INDEX");
					final ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
					// Every entry must be authorized; an entry without an IS_AUTHORIZED key does
					// not veto the user.
					boolean isAuthorized = true;
					for(Hashtable hashtable1:valuesList){
						if(hashtable1.containsKey("IS_AUTHORIZED"))
							isAuthorized = isAuthorized && (Boolean)hashtable1.get("IS_AUTHORIZED");
					}
					String message = "";
					if(!isAuthorized){
						// An unauthorized user is not sent to modifyUser; this key is not JSON, so
						// the catch below reports it as a failure.
						message = "admp.mgmt.o365.error.csv_user_not_authorized";// Not authorized to modify
					}else{
						message = modifyUser(objectId, "ObjectId",audit_info,auditDataObj,userProp);
					}
					try {
						// Parseable JSON means success. Each attribute whose LDAP name is a JSON
						// key is copied under its column name; for example, {"Department":"Sales"}
						// with the detail (Department, DEPARTMENT) gives DEPARTMENT=Sales.
						final JSONObject json = new JSONObject(message);
						Properties updateProp = new Properties();
						for (final Properties p : (ArrayList<Properties>) O365AbstractListener.this.attribDetails) {
							final String colName = (String) p.get("ATTRIB_COLUMN_NAME");
							final String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
							if(json.has(ldapName)) {
								updateProp.put(colName, json.get(ldapName).toString());
							}
						}
						message = "admp.mgmt.common.statmsg.successfully_modified";
						// Only succeeded objects go into auditObjectIdList, which decides whether
						// notifications fire.
						auditObjectIdList.add(object_id);

						resProp = updateStatus(updateProp, message);
					} catch (final Exception e) {
						// Non-JSON text is treated as a resource key. Quotes are stripped before
						// it is used as the key and the result message, and the status row is
						// built from the stored user properties rather than from updateProp.
						if(!O365AbstractListener.this.informationStrings.contains(message)){
							isAllObjectsSucceeded = false;
						}
						message = message.replaceAll("\"", "");
						message = message.replaceAll("'", "");
						resProp = updateStatus(userProp, message);
					}
					// By now message is a resource key for either success or the error, resolved
					// through rb for the audit entry.
					audit_info.put("error_msg",rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					statusUpdater.updateStatus(resProp, null, null);
					// One ADSMModifyUserResult row per processed user is added at once, so rows
					// for earlier users stay even if a later user ends the run.
					final Row row = new Row("ADSMModifyUserResult");
					row.set("OBJECT_GUID", objectId);
					row.set("REPORT_GENERATION_ID", this.generationId);
					row.set("MESSAGE", message);
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
				}
				// Releases the queue before the audit data is saved, so a failure while saving
				// still finds queueRegID null in failedAction.
				completedAction();// deregister from queue and postNativeData();
				CommonUtil.getPersistence().update(auditDataObj);
				// Notifications and custom actions fire only when at least one user succeeded.
				// Operation ids 1 to 4 choose an action id that goes to the longer
				// triggerNotification overload and to CustomActionTrigger.setActionId; otherwise
				// the overloads without an action id are used. Custom actions run on their own
				// thread through start.
				if(auditObjectIdList.size()>0){// notification trigger
					final Integer objectId = 6;
					Long actionId=0l;
					switch(O365AbstractListener.this.operationId){
					case 1:actionId=41102L;break;
					case 2:actionId=41103L;break;
					case 3:actionId=41104L;break;
					case 4:actionId=41105L;break;
					default:break;
					}
					final MgmtNotificationListener notifyListener=new MgmtNotificationListener();
					if(actionId.longValue()==0) {
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,new Hashtable(),O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null);
						new CustomActionTrigger(auditObjectIdList,objectId,null,O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null).start();
					} else {
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,new Hashtable(),O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,actionId,O365AbstractListener.this.tenantId,rb,null,null,null,null);
						final CustomActionTrigger customTrig = new CustomActionTrigger(auditObjectIdList,objectId,null,O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null);
						customTrig.setActionId(actionId);
						customTrig.start();
					}
				}

				// The success flag and help link are set before setIsCompleted, which is called
				// last; the help link is added only when some user failed.
				O365AbstractListener.this.isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
				}
				statusUpdater.setIsCompleted(true);
			} catch (final Exception e) {
				e.printStackTrace();
				failedAction(this.generationId);
			}
		}
	}

	/******************************************************************************/

	/**
	 * This Class is a Thread which performs the actual Create action.
	 */
	protected class CreateAction extends Thread {
		/**
		 * Keys the status updater and the REPORT_GENERATION_ID of WAADCreateUserResult rows.
		 */
		long generationId;
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;
		/**
		 * Sent to modifyUser for every user as a Password parameter whose value is prefixed with
		 * "S:".
		 */
		String newPassword;
		/**
		 * Null or "-" means no UsageLocation parameter is sent.
		 */
		String usageLoc;
		String o365SelectedDomain;
		String adDomain;

		/**
		 * Also clears the shared isCsvMgmt flag for a non-CSV run.
		 */
		public CreateAction(final long generationId, final JSONArray selectedUsersList, final boolean connectToOffice365, final String hostId,final String newPassword, final String usageLoc,final String o365SelectedDomain,final String adDomain) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;	
			this.connectToOffice365 = connectToOffice365;
			this.hostId = hostId;
			this.newPassword = newPassword;
			this.usageLoc = usageLoc;
			this.o365SelectedDomain = o365SelectedDomain;
			this.adDomain = adDomain;
			O365AbstractListener.this.isCsvMgmt = false;
		}

		/**
		 * Creates tenant users from directory user records selected by object GUID. It loads each
		 * user's attributes as a parameter list, adds the password and usage location, calls
		 * modifyUser, and records audit, status and a result row with the new object id. There is
		 * no authorization pass here, unlike ModifyAction.
		 */
		@Override
		public void run() {
			try {

				final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(this.generationId);
				// The directory columns fetched for each user; each comes back as an element of
				// that user's parameter list.
				final ArrayList attribToSelect = new ArrayList();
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

				String[] objectIdArr = StrUtil.getStringArray(this.selectedUsersList);
				// Maps each GUID to a list of Properties elements; the loop looks users up by the
				// lower-cased GUID.
				Hashtable<String,ArrayList<Properties>> userDetails = O365MgmtHandlerUtil.getWAADADSMUserDetails(attribToSelect,objectIdArr, this.o365SelectedDomain, this.adDomain,"OBJECT_GUID",null);
				objectIdArr = null;

				Criteria domainCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), O365AbstractListener.this.tenantId, 0);
				domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),OFFICE_365_APPID,0));
				// Credentials must also be linked to the chosen AD domain, which is a narrower
				// match than ModifyAction uses.
				domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"),this.adDomain,0));
				ArrayList<Properties> credentials = O365MgmtHandler.getO365Credentials(domainCrit);
				O365AbstractListener.this.tenantPwd = credentials.get(0).getProperty("WAAD_TENANT_PASSWD");

				// On a connection error, the returned text is resolved through rb before it is
				// shown, and the run ends before any queue is registered.
				if(this.connectToOffice365){
					final String connectionMsg = ADHandler.connectPowershellService(O365AbstractListener.this.tenantId, O365AbstractListener.this.tenantPwd);
					if(connectionMsg != null && connectionMsg.trim().length() > 0){
						((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(false);
						((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
						((WAADBulkMgmtStatusUpdator)statusUpdater).setCommonErrorMessage(rb.getString(connectionMsg));
						statusUpdater.setIsCompleted(true);
						O365AbstractListener.this.isCompleted = true;
						return;
					}
				}
				/*
				 * This predefined method registers the listener for the changes
				 * to be updated for the specified Object and the properties
				 * specified during report generation. This also starts the
				 * queue that collects all the attribute values of the object to
				 * be updated and inserts them into the database table
				 */
				O365AbstractListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), O365AbstractListener.this.attributeListHash);
				final DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				// Opens the audit record for the run; per-user audit rows hang off audit_id.
				final Long audit_id = HDTAuditUtil.fillAuditDetails(O365AbstractListener.this.loginId,this.hostId,reportId,auditDataObj,rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				boolean isAllObjectsSucceeded = true;
				final ArrayList<Long> auditObjectIdList=new ArrayList();

				// Same stop, end-of-list and licence-cap tests as in ModifyAction.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator)statusUpdater).isStopped() && i < this.selectedUsersList.length() && (O365AbstractListener.this.noOfObjects.equalsIgnoreCase("unlimited") || ((i + 1) <= O365AbstractListener.this.licensedCount)); i++) {
					// get the object guid
					final String objectGuid = this.selectedUsersList.getString(i);
					// A GUID with no entry gives null here, and the add below throws into the
					// outer catch, failing the whole run.
					final ArrayList<Properties> userProp = userDetails.get(objectGuid.toLowerCase());
					String objName = "";
					final Hashtable audit_info=new Hashtable();
					Properties extraProp  = new Properties();
					// The password is appended to each user's parameter list as a PARAMETER/VALUE
					// pair.
					extraProp.put("PARAMETER","Password");
					extraProp.put("VALUE","S:"+this.newPassword);
					userProp.add(extraProp);
					if(this.usageLoc != null && !this.usageLoc.equalsIgnoreCase("-")) {
						extraProp  = new Properties();
						extraProp.put("PARAMETER","UsageLocation");
						extraProp.put("VALUE","S:"+this.usageLoc);
						userProp.add(extraProp);
					}
					// Default status row, reported unchanged when modifyUser does not return JSON.
					Properties updateProp = new Properties();
					updateProp.put("STATUS", "FAIL");
					updateProp.put("LOGON_NAME", "-");
					updateProp.put("SAM_ACCOUNT_NAME", "-");
					String samAccountName = "";
					// A LOGON_NAME element names the audit object and the status row; a
					// SAM_ACCOUNT_NAME element is recorded for the status row and removed so it is
					// not sent to modifyUser.
					for(int index=0;index<userProp.size();index++){
						if(userProp.get(index).getProperty("LOGON_NAME")!=null){
							objName = userProp.get(index).getProperty("LOGON_NAME");
							updateProp.put("LOGON_NAME", objName);
						}else if(userProp.get(index).getProperty("SAM_ACCOUNT_NAME")!=null){
							samAccountName = userProp.get(index).getProperty("SAM_ACCOUNT_NAME");
							updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
							userProp.remove(index);
						}
					}

					// The audit object is named by logon name within the AD domain, and the name
					// stays empty if no LOGON_NAME element was found.
					final Long object_id =HDTAuditUtil.fillAuditObjDetails(audit_id,objName,this.adDomain,auditDataObj);
					audit_info.put("object_id",object_id);

					String message = modifyUser(objectGuid, "ObjectGuid",audit_info,auditDataObj,userProp);
					String objectId = "";
					// Success needs JSON with ObjectId, UserPrincipalName and DisplayName; a
					// missing key throws and counts as a failure. The new ObjectId goes into the
					// result row, and it stays empty on failure.
					try {
						final JSONObject json = new JSONObject(message);
						objectId = json.getString("ObjectId");
						updateProp = new Properties();
						updateProp.put("USER_PRINCIPAL_NAME",json.getString("UserPrincipalName"));
						updateProp.put("DISPLAY_NAME",json.getString("DisplayName"));
						updateProp.put("SAM_ACCOUNT_NAME",samAccountName);
						updateProp.put("STATUS", "SUCCESS");
						message = "admp.mgmt.common.statmsg.successfully_created";
						auditObjectIdList.add(object_id);
					} catch (final Exception e) {
						isAllObjectsSucceeded = false;
					}
					// On failure, message is still modifyUser's text and is resolved as a resource
					// key for the audit entry and the status row.
					audit_info.put("error_msg",rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					final Properties resProp = updateStatus(updateProp, message);
					statusUpdater.updateStatus(resProp, null, null);
					// One WAADCreateUserResult row per processed user links the source GUID to the
					// created object id for this generation.
					final Row row = new Row("WAADCreateUserResult");
					row.set("OBJECT_GUID", objectGuid);
					row.set("OBJECT_ID", objectId);
					row.set("REPORT_GENERATION_ID", this.generationId);
					row.set("MESSAGE", message);
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
				}
				// Releases the queue before the audit data is saved; notifications and custom
				// actions then fire without an action id when any user was created.
				completedAction();// deregister from queue and postNativeData()
				CommonUtil.getPersistence().update(auditDataObj);
				if(auditObjectIdList.size()>0){// notification trigger
					final Integer objectId = 6;
					final MgmtNotificationListener notifyListener=new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,new Hashtable(),O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null);
					new CustomActionTrigger(auditObjectIdList,objectId,null,O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null).start();
				}

				// Final flags are set in the same order as in ModifyAction, with setIsCompleted
				// last.
				O365AbstractListener.this.isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
				}
				statusUpdater.setIsCompleted(true);
			} catch (final Exception e) {
				e.printStackTrace();
				failedAction(this.generationId);
			}
		}
	}
	/******************************************************************************/
	protected class CreateCSVAction extends Thread {

		/**
		 * Keys the status updater for this CSV run.
		 */
		long generationId;
		/**
		 * USER_INDEX values of the imported CSV rows to process, not object ids.
		 */
		JSONArray selectedUsersList;
		/**
		 * CSV column headers; each one becomes one attribute detail for the row lookup.
		 */
		JSONArray headerJsonArray;
		boolean connectToOffice365 = false;
		/**
		 * Identifies the imported CSV batch that AddUserHandler.getUserDetailsList reads.
		 */
		Long userCreationID;
		String hostId;
		String newPassword;
		String usageLoc;
		String o365SelectedDomain;
		String adDomain;
		/**
		 * Passed to the user-details lookup to limit which directory users can match.
		 */
		JSONArray authOUList;


		/**
		 * Sets the shared isCsvMgmt flag to true for this run.
		 */
		public CreateCSVAction(final long generationId, final JSONArray selectedUsersList,final JSONArray headerJsonArray, final boolean connectToOffice365, final Long userCreationID, final String hostId,final String newPassword, final String usageLoc,final String o365SelectedDomain,final String adDomain,final JSONArray authOUList) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;	
			this.headerJsonArray = headerJsonArray;
			this.connectToOffice365 = connectToOffice365;
			this.userCreationID = userCreationID;
			this.hostId = hostId;
			this.newPassword = newPassword;
			this.usageLoc = usageLoc;
			this.o365SelectedDomain = o365SelectedDomain;
			this.adDomain = adDomain;	
			this.authOUList = authOUList;
			O365AbstractListener.this.isCsvMgmt = true;
		}

		/**
		 * Does nothing.
		 */
		public void setActionDetails(){};

		/**
		 * Reads the CSV rows, picks one identifier column from the headers, resolves each row's
		 * identifier value, and loads directory details by that column. It then optionally
		 * connects, and creates one user per row up to the licence cap. Each row's outcome goes to
		 * the CSV creation status, the audit data and the status updater's CSV view.
		 */
		@Override
		public void run() {
			try {
				final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(this.generationId);
				((WAADBulkMgmtStatusUpdator)statusUpdater).setCsvMgmt(true);//Using CSV management logic in status updator
				final String[] userIndexes=StrUtil.getStringArray(this.selectedUsersList);
				// Limits the naming-attribute rows to the selected USER_INDEX values.
				final Criteria crit=new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"),userIndexes,8);
				String uniqueValueParamName = new String();
				final ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				// Chooses the identifier header by rank: UserPrincipalName ranks first, then
				// DistinguishedName, ObjectGuid and SamAccountName. For example, for headers
				// [SamAccountName, ObjectGuid, DisplayName], SamAccountName sets rank 3,
				// ObjectGuid beats it with rank 2, and the result is OBJECT_GUID. A lower-ranked
				// identifier seen after a better one falls through to the other-headers branch.
				int priority = 4;
				for(int i=0;i<this.headerJsonArray.length();i++){
					final String attr=this.headerJsonArray.getString(i);
					Hashtable attributesdetails = null;
					
					if(attr.equalsIgnoreCase("UserPrincipalName") && priority > 0){//UserId
						uniqueValueParamName = "LOGON_NAME";
						// Identifier headers take their attribute details from a fixed attribute
						// id rather than from an LDAP name lookup.
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1005"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 0;
					}else if(attr.equalsIgnoreCase("ObjectGuid") && priority > 2){//ObjectGuid
						uniqueValueParamName = "OBJECT_GUID"; 
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1145"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 2;
					}else if(attr.equalsIgnoreCase("SamAccountName") && priority > 3){//SamAccountName
						uniqueValueParamName = "SAM_ACCOUNT_NAME";
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1006"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 3;
					}else if(attr.equalsIgnoreCase("DistinguishedName") && priority > 1){//DistinguishedName
						uniqueValueParamName = "DISTINGUISHED_NAME";
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1004"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 1;
					}else{//Other headers
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
					}
					attributeList.add(attributesdetails);
				}
				// Returns one Hashtable per CSV row, holding USER_INDEX and a USER_VALUES list of
				// entries with ATTRIB_COLUMN_NAME and ATTRIB_VALUE.
				final ArrayList user = AddUserHandler.getInstance().getUserDetailsList(this.userCreationID,attributeList,-1,0,null,crit,O365AbstractListener.this.reportId);
				// selectedUsers[i] holds row i's identifier value, so index i refers to the same
				// CSV row here, in user, and in the loop below.
				final String[] selectedUsers = new String[user.size()];
				for(int index=0;index<user.size();index++){
					final Hashtable hashtab = (Hashtable) user.get(index);
					final ArrayList<Hashtable> hashtab1 = (ArrayList)hashtab.get("USER_VALUES");
					for(int i=0;i<hashtab1.size();i++){
						final Hashtable temp = hashtab1.get(i);
						if(uniqueValueParamName.equalsIgnoreCase((String)temp.get("ATTRIB_COLUMN_NAME"))){		
							selectedUsers[index] = (String)temp.get("ATTRIB_VALUE");
							break;
						}
					}
					// GUID values are wrapped in braces when they lack them: abc becomes {abc},
					// and {abc} is left as it is.
					if(uniqueValueParamName.equalsIgnoreCase("OBJECT_GUID") && selectedUsers[index].charAt(0)!='{'){
						selectedUsers[index] = "{"+selectedUsers[index].concat("}");
					}
				}

				// The same columns as CreateAction, plus DISTINGUISHED_NAME.
				final ArrayList attribToSelect = new ArrayList();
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

				// Looks users up by the chosen identifier column within authOUList; the loop below
				// uses lower-cased identifier values as keys.
				Hashtable<String,ArrayList<Properties>> userDetails = O365MgmtHandlerUtil.getWAADADSMUserDetails(attribToSelect,selectedUsers, this.o365SelectedDomain, this.adDomain,uniqueValueParamName,this.authOUList);
				// Credentials are loaded only when a connection is requested, unlike the non-CSV
				// threads.
				if(this.connectToOffice365){
					Criteria domainCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), O365AbstractListener.this.tenantId, 0);
					domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),OFFICE_365_APPID,0));
					domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"),this.adDomain,0));
					ArrayList<Properties> credentials = O365MgmtHandler.getO365Credentials(domainCrit);
					O365AbstractListener.this.tenantPwd = credentials.get(0).getProperty("WAAD_TENANT_PASSWD");
					final String connectionMsg = ADHandler.connectPowershellService(O365AbstractListener.this.tenantId, O365AbstractListener.this.tenantPwd);
					if(connectionMsg != null && connectionMsg.trim().length() > 0){
						((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(false);
						((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
						((WAADBulkMgmtStatusUpdator)statusUpdater).setCommonErrorMessage(rb.getString(connectionMsg));
						statusUpdater.setIsCompleted(true);
						O365AbstractListener.this.isCompleted = true;
						return;
					}
				}
				/*
				 * This predefined method registers the listener for the changes
				 * to be updated for the specified Object and the properties
				 * specified during report generation. This also starts the
				 * queue that collects all the attribute values of the object to
				 * be updated and inserts them into the database table
				 */
				O365AbstractListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), O365AbstractListener.this.attributeListHash);
				final DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				final Long audit_id = HDTAuditUtil.fillAuditDetails(O365AbstractListener.this.loginId,this.hostId,reportId,auditDataObj,rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				boolean isAllObjectsSucceeded = true;
				final ArrayList<Long> auditObjectIdList=new ArrayList();

				// The licence cap is checked inside the loop, which breaks on it. For example,
				// with licensedCount 2 and three rows, rows 0 and 1 are processed and at row 2 the
				// test 3 <= 2 fails.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator)statusUpdater).isStopped() && i < selectedUsers.length;i++) {// get the object/user objectId/nickame

					String message = new String();
					if(O365AbstractListener.this.noOfObjects.equalsIgnoreCase("unlimited") || ((i + 1) <= O365AbstractListener.this.licensedCount)){
						final Hashtable hashtable = (Hashtable) user.get(i);
						final Long userIndex = (Long) hashtable.get("USER_INDEX");
						final ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
						final String uniqueValue = selectedUsers[i];
						final Hashtable audit_info=new Hashtable();
						// The audit object is named by the identifier value within the AD domain.
						final Long object_id =HDTAuditUtil.fillAuditObjDetails(audit_id,uniqueValue,this.adDomain,auditDataObj);
						audit_info.put("object_id",object_id);

						Properties prop = null;
						try{
							// A value that matched no directory user gives null, and the first use
							// throws a NullPointerException, which the catch below reports as
							// "cannot retrieve". A NullPointerException thrown from modifyUser
							// lands there too.
							final ArrayList<Properties> userProp = userDetails.get(uniqueValue.toLowerCase());// handle null values
							// The password is sent only when it is non-empty, whereas CreateAction
							// adds it in every case.
							if(this.newPassword != null && this.newPassword.length() != 0){
								Properties extraProp  = new Properties();
								extraProp.put("PARAMETER","Password");
								extraProp.put("VALUE","S:"+this.newPassword);
								userProp.add(extraProp);
							}
							if(this.usageLoc != null && !this.usageLoc.equalsIgnoreCase("-")) {
								Properties extraProp  = new Properties();
								extraProp.put("PARAMETER","UsageLocation");
								extraProp.put("VALUE","S:"+this.usageLoc);
								userProp.add(extraProp);
							}
							// Removes the first SAM_ACCOUNT_NAME element so it is not sent to
							// modifyUser.
							for(int index=0;index<userProp.size();index++){
								if(userProp.get(index).getProperty("SAM_ACCOUNT_NAME")!=null){
									userProp.remove(index);
									break;
								}
							}
							message = modifyUser(uniqueValue, uniqueValueParamName,audit_info,auditDataObj,userProp);
							// Any parseable JSON counts as success; otherwise message stays as
							// modifyUser's text and is used as a resource key.
							try{
								new JSONObject(message);
								message = "admp.mgmt.common.statmsg.successfully_created";
								auditObjectIdList.add(object_id);
							}catch(final Exception e){
								isAllObjectsSucceeded = false;
							}
						}catch(final NullPointerException e){
							message = "admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied";
							isAllObjectsSucceeded = false;
						}
						// Writes the resolved message against the CSV row identified by
						// USER_INDEX; CREATION_STATUS is set to WARNING for every outcome.
						prop = new Properties();
						prop.setProperty("CREATION_STATUS","WARNING");
						prop.setProperty("CREATION_MESSAGE",rb.getString(message));
						prop.put("USER_INDEX",userIndex);
						AddUserHandler.getInstance().updateCreationStatus(rb,prop);
						audit_info.put("error_msg",rb.getString(message));
						HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);

						((WAADBulkMgmtStatusUpdator)statusUpdater).updateCsvStatus(valuesList, rb.getString(message));
					}else{
						break;
					}
				}
				// Releases the queue, saves the audit data, then fires notifications and custom
				// actions without an action id when any user was created.
				completedAction();// deregister from queue and postNativeData()
				CommonUtil.getPersistence().update(auditDataObj);
				if(auditObjectIdList.size()>0){// notification trigger
					final Integer objectId = 6;
					final MgmtNotificationListener notifyListener=new MgmtNotificationListener();
					notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,new Hashtable(),O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null);
					new CustomActionTrigger(auditObjectIdList,objectId,null,O365AbstractListener.this.loginId,O365AbstractListener.this.reportId,O365AbstractListener.this.tenantId,rb,null).start();
				}

				// Final flags are set as in the other threads, with setIsCompleted last.
				O365AbstractListener.this.isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
				}
				statusUpdater.setIsCompleted(true);

			} catch (final Exception e) {
				e.printStackTrace();
				failedAction(this.generationId);
			}
		}
	}

	/******************************************************************************/

/******************************************************************************/

	/**
	 * This Class is a Thread which performs the actual Remote action.
	 */
	protected class RemoteAction extends Thread {
		/**
		 * Keys the status updater and the result rows.
		 */
		long generationId;
		JSONArray selectedUsersList;
		String hostId;
		String adDomain;
		String o365SelectedDomain;
		/**
		 * When true, each successful user's ADSMMailBoxObjects row with the matching GUID and a
		 * fixed RECIPIENT_TYPE is updated to RECIPIENT_TYPE -1.
		 */
		boolean update = false;

		/**
		 * Also clears the shared isCsvMgmt flag for a non-CSV run.
		 */
		public RemoteAction(final long generationId, final JSONArray selectedUsersList, final String hostId,final String o365SelectedDomain,final String adDomain, final boolean update) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;	
			this.hostId = hostId;
			this.adDomain = adDomain;
			this.o365SelectedDomain = o365SelectedDomain;
			O365AbstractListener.this.isCsvMgmt = false;
			this.update = update;
		}

		/**
		 * Runs the remote action for users selected by GUID. It makes no service connection and
		 * uses no credentials; the server details from ExchangeUtil for the AD domain are the
		 * modifyUser payload. An empty return from modifyUser means success, and no notifications
		 * follow.
		 */
		@Override
		public void run() {
			try {
				final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(this.generationId);
				final ArrayList attribToSelect = new ArrayList();
				attribToSelect.add("OBJECT_GUID");
				attribToSelect.add("LOGON_NAME");
				attribToSelect.add("FOLDER");
				attribToSelect.add("SAM_ACCOUNT_NAME");
				attribToSelect.add("DISTINGUISHED_NAME");

				final String[] objectIdArr = StrUtil.getStringArray(this.selectedUsersList);
				// Maps each GUID, as given without lower-casing, to the user's logon name, account
				// name, folder and distinguished name.
				final Hashtable<String,Properties> userDetails = O365MgmtHandlerUtil.getWAADRemoteUserDetails(attribToSelect,null, objectIdArr);
				// Fetched once for the run and passed unchanged to modifyUser for every user.
				final Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(this.adDomain,null,O365AbstractListener.this.loginId);

				/*
				 * This predefined method registers the listener for the changes
				 * to be updated for the specified Object and the properties
				 * specified during report generation. This also starts the
				 * queue that collects all the attribute values of the object to
				 * be updated and inserts them into the database table
				 */
				O365AbstractListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), O365AbstractListener.this.attributeListHash);
				final DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				final Long audit_id = HDTAuditUtil.fillAuditDetails(O365AbstractListener.this.loginId,this.hostId,reportId,auditDataObj,rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				boolean isAllObjectsSucceeded = true;

				// Same stop, end-of-list and licence-cap tests as in ModifyAction.
				for (int i = 0; !((WAADBulkMgmtStatusUpdator)statusUpdater).isStopped() && i < this.selectedUsersList.length() && (O365AbstractListener.this.noOfObjects.equalsIgnoreCase("unlimited") || ((i + 1) <= O365AbstractListener.this.licensedCount)); i++) {// get the object/user objectId/nickame
					final String objectGuid = this.selectedUsersList.getString(i);
					final Properties userProp = userDetails.get(objectGuid);
					// Default row with "-" placeholders; it is replaced only when modifyUser
					// returns without throwing, and each known value overwrites its placeholder.
					Properties updateProp = new Properties();
					updateProp.put("STATUS", "FAIL");
					updateProp.put("LOGON_NAME", "-");
					updateProp.put("SAM_ACCOUNT_NAME", "-");
					updateProp.put("FOLDER", "-");
					String samAccountName = "";
					String ouName = "";

					String objName =  "";
					if(userProp.getProperty("LOGON_NAME")!=null){
						objName = userProp.getProperty("LOGON_NAME");
						updateProp.put("LOGON_NAME", objName);
					}
					if(userProp.getProperty("SAM_ACCOUNT_NAME")!=null){
						samAccountName = userProp.getProperty("SAM_ACCOUNT_NAME");
						updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
					}
					if(userProp.getProperty("FOLDER")!=null){
						ouName = userProp.getProperty("FOLDER");
						updateProp.put("FOLDER", ouName);
					}

					final Hashtable audit_info=new Hashtable();
					final Long object_id =HDTAuditUtil.fillAuditObjDetails(audit_id,objName,this.adDomain,auditDataObj);
					audit_info.put("object_id",object_id);
					// The distinguished name rides in audit_info so modifyUser and the audit step
					// can use it.
					if(userProp.getProperty("DISTINGUISHED_NAME")!=null) {
						audit_info.put("DISTINGUISHED_NAME",userProp.getProperty("DISTINGUISHED_NAME"));
					}
					String message = "";
					String objectId = "";
					try {

						message = modifyUser(objectGuid, "ObjectGuid",audit_info,auditDataObj,exchangeServerDetails);
						// An empty string means success; any other text is a resource key for the
						// failure.
						if(message.length() == 0){
							message = "admp.mgmt.common.statmsg.successfully_modified";
							// The mailbox row is changed only after a successful call; a failing
							// update throws into the catch below and counts as a failure.
							if(this.update) {
								final UpdateQuery uq = new UpdateQueryImpl("ADSMMailBoxObjects");
								Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"),"2147483648",0);
								crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"),objectGuid,0));
								uq.setCriteria(crit);
								uq.setUpdateColumn("RECIPIENT_TYPE","-1");
								CommonUtil.getPersistence().update(uq);
							}
						}else{
							isAllObjectsSucceeded = false;
						}

						// The status row is rebuilt whenever modifyUser returns without throwing.
						// STATUS is SUCCESS only when modifyUser returned an empty message.
						updateProp = new Properties();
						updateProp.put("LOGON_NAME", objName);
						updateProp.put("SAM_ACCOUNT_NAME", samAccountName);
						updateProp.put("FOLDER", ouName);
						updateProp.put("STATUS", "admp.mgmt.common.statmsg.successfully_modified".equals(message) ? "SUCCESS" : "FAIL");
					} catch(final Exception e) {
						e.printStackTrace();
						isAllObjectsSucceeded = false;
					}
					audit_info.put("error_msg",rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);

					final Properties resProp = updateStatus(updateProp, message);
					statusUpdater.updateStatus(resProp, null, null);
					// Writes one WAADCreateUserResult row per processed user for this generation,
					// keyed by GUID.
					final Row row = new Row("WAADCreateUserResult");
					row.set("OBJECT_GUID", objectGuid);
					row.set("OBJECT_ID", objectId);
					row.set("REPORT_GENERATION_ID", this.generationId);
					row.set("MESSAGE", message);
					final DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
				}
				// Releases the queue and saves the audit data; unlike the create and modify
				// threads, no notifications or custom actions fire.
				completedAction();// deregister from queue and postNativeData()
				CommonUtil.getPersistence().update(auditDataObj);
				O365AbstractListener.this.isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
				}
				statusUpdater.setIsCompleted(true);
			} catch (final Exception e) {
				e.printStackTrace();
				failedAction(this.generationId);
			}
		}
	}

	/******************************************************************************/
	protected class RemoteCSVAction extends Thread {

		/**
		 * Keys the status updater for this CSV run.
		 */
		long generationId;
		/**
		 * USER_INDEX values of the imported CSV rows.
		 */
		JSONArray selectedUsersList;
		JSONArray headerJsonArray;
		Long userCreationID;
		String hostId;
		String o365SelectedDomain;
		String adDomain;
		JSONArray authOUList;
		/**
		 * When true, a successful user's ADSMMailBoxObjects row, matched by the identifier column
		 * and a fixed RECIPIENT_TYPE, is updated to RECIPIENT_TYPE -1.
		 */
		boolean update = false;


		/**
		 * Sets the shared isCsvMgmt flag to true for this run.
		 */
		public RemoteCSVAction(final long generationId, final JSONArray selectedUsersList,final JSONArray headerJsonArray, final Long userCreationID, final String hostId,final String o365SelectedDomain,final String adDomain,final JSONArray authOUList, final boolean update) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;	
			this.headerJsonArray = headerJsonArray;
			this.userCreationID = userCreationID;
			this.hostId = hostId;
			this.o365SelectedDomain = o365SelectedDomain;
			this.adDomain = adDomain;	
			this.authOUList = authOUList;
			O365AbstractListener.this.isCsvMgmt = true;
			this.update = update;
		}

		/**
		 * Does nothing.
		 */
		public void setActionDetails(){};

		/**
		 * The CSV counterpart of RemoteAction. It chooses an identifier header by the same ranking
		 * as CreateCSVAction, using a different set of fixed attribute ids, then resolves
		 * identifier values and looks users up, narrowed by OU delegation when it is on. It calls
		 * modifyUser with the server details and writes the CSV status and audit entries for each
		 * row up to the licence cap.
		 */
		@Override
		public void run() {
			try {
				final StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(this.generationId);
				((WAADBulkMgmtStatusUpdator)statusUpdater).setCsvMgmt(true);//Using CSV management logic in status updator
				final String[] userIndexes=StrUtil.getStringArray(this.selectedUsersList);
				final Criteria crit=new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"),userIndexes,8);
				String uniqueValueParamName = new String();
				final ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				int priority = 4;
				for(int i=0;i<this.headerJsonArray.length();i++){
					final String attr=this.headerJsonArray.getString(i);
					Hashtable attributesdetails = null;

					// The ranking matches CreateCSVAction: UserPrincipalName first, then
					// DistinguishedName, ObjectGuid and SamAccountName; a later, lower-ranked
					// identifier is looked up as an ordinary header.
					if(attr.equalsIgnoreCase("UserPrincipalName") && priority > 0){//UserId
						uniqueValueParamName = "LOGON_NAME";
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4012"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 0;
					}else if(attr.equalsIgnoreCase("ObjectGuid") && priority > 2){//ObjectGuid
						uniqueValueParamName = "OBJECT_GUID"; 
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4011"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 2;
					}else if(attr.equalsIgnoreCase("SamAccountName") && priority > 3){//SamAccountName
						uniqueValueParamName = "SAM_ACCOUNT_NAME";
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4014"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 3;
					}else if(attr.equalsIgnoreCase("DistinguishedName") && priority > 1){//DistinguishedName
						uniqueValueParamName = "DISTINGUISHED_NAME";
						final ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4013"}, "ATTRIB_ID", null);
						attributesdetails = l.get(0);
						priority = 1;
					}else{//Other headers
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
					}
					attributeList.add(attributesdetails);
				}
				// Uses the overload with an extra flag; it returns the same per-row USER_INDEX and
				// USER_VALUES structure read below.
				final ArrayList user = AddUserHandler.getInstance().getUserDetailsList(this.userCreationID,attributeList,-1,0,null,crit,true,O365AbstractListener.this.reportId);
				final Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(this.adDomain,null,O365AbstractListener.this.loginId);
				// selectedUsers[i] holds row i's identifier value, with GUIDs wrapped in braces
				// when they lack them.
				final String[] selectedUsers = new String[user.size()];
				for(int index=0;index<user.size();index++){
					final Hashtable hashtab = (Hashtable) user.get(index);
					final ArrayList<Hashtable> hashtab1 = (ArrayList)hashtab.get("USER_VALUES");
					for(int i=0;i<hashtab1.size();i++){
						final Hashtable temp = hashtab1.get(i);
						if(uniqueValueParamName.equalsIgnoreCase((String)temp.get("ATTRIB_COLUMN_NAME"))){		
							selectedUsers[index] = (String)temp.get("ATTRIB_VALUE");
							break;
						}
					}
					if(uniqueValueParamName.equalsIgnoreCase("OBJECT_GUID") && selectedUsers[index].charAt(0)!='{'){
						selectedUsers[index] = "{"+selectedUsers[index].concat("}");
					}
				}

				final ArrayList attribToSelect = new ArrayList();
				attribToSelect.add("OBJECT_GUID");
				attribToSelect.add("LOGON_NAME");
				attribToSelect.add("SAM_ACCOUNT_NAME");
				attribToSelect.add("DISTINGUISHED_NAME");
				attribToSelect.add("FOLDER");

				// The delegated OU map is built only when the OU_BASED_DELEGATION parameter parses
				// as true and authObject is set; otherwise null is passed and the lookup is
				// limited by authOUList alone.
				HashMap ouAndExcludeMap =null;
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && authObject!= null) {
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.adDomain,ClientUtil.getActionId(reportId),authObject);
				}
				// Looked up with the lower-cased identifier value; a missing entry leads to the
				// NullPointerException handled below.
				final Hashtable<String,Properties> userDetails = O365MgmtHandlerUtil.getWAADADSMRemoteUserDetails(attribToSelect,selectedUsers, this.o365SelectedDomain, this.adDomain,uniqueValueParamName,this.authOUList,ouAndExcludeMap);
				/*
				 * This predefined method registers the listener for the changes
				 * to be updated for the specified Object and the properties
				 * specified during report generation. This also starts the
				 * queue that collects all the attribute values of the object to
				 * be updated and inserts them into the database table
				 */
				O365AbstractListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(), O365AbstractListener.this.attributeListHash);
				final DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
				final Long audit_id = HDTAuditUtil.fillAuditDetails(O365AbstractListener.this.loginId,this.hostId,reportId,auditDataObj,rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				boolean isAllObjectsSucceeded = true;

				for (int i = 0; !((WAADBulkMgmtStatusUpdator)statusUpdater).isStopped() && i < selectedUsers.length;i++) {// get the object/user objectId/nickame

					String message = new String();
					// Rows past the licence cap end the loop through the break below.
					if(O365AbstractListener.this.noOfObjects.equalsIgnoreCase("unlimited") || ((i + 1) <= O365AbstractListener.this.licensedCount)){
						final Hashtable hashtable = (Hashtable) user.get(i);
						final Long userIndex = (Long) hashtable.get("USER_INDEX");
						final ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
						final String uniqueValue = selectedUsers[i];
						final Hashtable audit_info=new Hashtable();
						final Long object_id =HDTAuditUtil.fillAuditObjDetails(audit_id,uniqueValue,this.adDomain,auditDataObj);
						audit_info.put("object_id",object_id);

						Properties prop = null;
						try{
							final Properties userProp = userDetails.get(uniqueValue.toLowerCase());

							if(userProp.getProperty("DISTINGUISHED_NAME")!=null) {
								audit_info.put("DISTINGUISHED_NAME",userProp.getProperty("DISTINGUISHED_NAME"));
							}
							try{	
								// A NullPointerException from this call is caught by the inner
								// catch, because that catch handles every exception.
								message = modifyUser(uniqueValue, uniqueValueParamName,audit_info,auditDataObj, exchangeServerDetails);
								if(message.length() == 0){
									message = "admp.mgmt.common.statmsg.successfully_modified";
									if(this.update) {
										final UpdateQuery uq = new UpdateQueryImpl("ADSMMailBoxObjects");
										Criteria critt = new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"),"2147483648",0);
										// Matches ADSMMailBoxObjects on a column named by the
										// chosen identifier, such as OBJECT_GUID or LOGON_NAME, so
										// that column name must exist in that table.
										critt = critt.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", uniqueValueParamName),uniqueValue,0));
										uq.setCriteria(critt);
										uq.setUpdateColumn("RECIPIENT_TYPE","-1");
										CommonUtil.getPersistence().update(uq);
									}
								}else {
									isAllObjectsSucceeded = false;
								}
							}catch(final Exception e){
								e.printStackTrace();
								isAllObjectsSucceeded = false;
							}
						}catch(final NullPointerException e){
							message = "admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied";
							isAllObjectsSucceeded = false;
						}
						// Writes the resolved message against the CSV row by USER_INDEX, with
						// CREATION_STATUS set to WARNING for every outcome.
						prop = new Properties();
						prop.setProperty("CREATION_STATUS","WARNING");
						prop.setProperty("CREATION_MESSAGE",rb.getString(message));
						prop.put("USER_INDEX",userIndex);
						AddUserHandler.getInstance().updateCreationStatus(rb,prop);
						audit_info.put("error_msg",rb.getString(message));
						HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);

						((WAADBulkMgmtStatusUpdator)statusUpdater).updateCsvStatus(valuesList, rb.getString(message));
					}else{
						break;
					}
				}
				// Releases the queue and saves the audit data; no notifications fire for remote
				// runs.
				completedAction();// deregister from queue and postNativeData()
				CommonUtil.getPersistence().update(auditDataObj);
				O365AbstractListener.this.isCompleted = true;
				((WAADBulkMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((WAADBulkMgmtStatusUpdator)statusUpdater).setHelpLink(O365MgmtHandler.getHelpLink(reportId));
				}
				statusUpdater.setIsCompleted(true);

			} catch (final Exception e) {
				e.printStackTrace();
				failedAction(this.generationId);
			}
		}
	}
	
	////////////////////Authorization///////////////////////////////////////
		private void checkAuthorization(final ArrayList userDetailsList,final String o365AccountName){
			// Passed as is to getAuthentictedOUCriteria as the criteria to extend.
			Criteria dataCriteria = null;
			// Marks each user's match-column entry with IS_AUTHORIZED, true only when a single
			// O365Users query finds that value within the allowed OUs and delegated domains. When
			// neither an OU restriction nor delegated domains apply, or the list is empty, nothing
			// is marked. Any exception marks every entry false.
			try{
				final boolean applyOURestriction = O365DelegationUtil.getApplyOURestriction(this.loginId, o365AccountName,"User");
				final ArrayList delegatedO365Domains = O365DelegationUtil.getDelegatedIamAppDomains(this.loginId, o365AccountName);
				if((applyOURestriction || delegatedO365Domains.size()>0) && userDetailsList.size() > 0){// if applyOURestriction true then get list
					final Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365AccountName);
					// Runs before the query below reads O365Users.
					O365DelegationUtil.updateO365ObjectsOUDetails(waadDomainId, "User");
					// The match column comes from the first user's entries: OBJECT_ID wins at
					// once, USER_PRINCIPAL_NAME replaces EMAIL_ADDRESS, and EMAIL_ADDRESS is used
					// only when nothing else was chosen. For example, [EMAIL_ADDRESS,
					// USER_PRINCIPAL_NAME] gives USER_PRINCIPAL_NAME. Every user is assumed to
					// carry the same columns.
					final Hashtable userDetails = (Hashtable) userDetailsList.get(0);
					final ArrayList detailsList = (ArrayList) userDetails.get("USER_VALUES");
					String columnName = "";
					for(final Hashtable details : (ArrayList<Hashtable>) detailsList){
						final String column = (String) details.get("ATTRIB_COLUMN_NAME");
						if(column.equalsIgnoreCase("OBJECT_ID")){
							columnName = column;
							break;
						}else if(column.equalsIgnoreCase("USER_PRINCIPAL_NAME")){
							columnName = column;
						}else if(column.equalsIgnoreCase("EMAIL_ADDRESS") && columnName.equalsIgnoreCase("")){
							columnName = column;
						}
					}
					// Gathers every user's non-null value in the match column for a single query.
					final ArrayList columnValuesList = new ArrayList();
					for(final Hashtable userDetailsHash : (ArrayList<Hashtable>) userDetailsList){
						final ArrayList userDetsList = (ArrayList) userDetailsHash.get("USER_VALUES");
						for(final Hashtable details : (ArrayList<Hashtable>) userDetsList){
							final String column = (String) details.get("ATTRIB_COLUMN_NAME");
							if(!column.equalsIgnoreCase(columnName))
								continue;
							final String value = (String) details.get("ATTRIB_VALUE");
							if(value != null){
								columnValuesList.add(value);
							}
						}
					}
					final String tableName = "O365Users";
					final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
					// Selects the match column and adds OBJECT_ID and USER_PRINCIPAL_NAME when
					// they are not already selected.
					selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
					if(!columnName.equalsIgnoreCase("OBJECT_ID")){
						selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
					}
					if(!columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME")){
						selectQuery.addSelectColumn(Column.getColumn(tableName, "USER_PRINCIPAL_NAME"));
					}
					// Matches the column against the whole collected value array.
					Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValuesList.toArray(new String[columnValuesList.size()]), 8);
					// With OU-based delegation on, a non-zero action id and authObject set, the
					// authorized OU maps of every linked AD domain are merged, and later domains
					// replace equal keys. Otherwise the tenant's authorized OU list is used. The
					// join maps IMMUTABLE_ID to the domain's immutable-id column so the OU
					// criteria on ADSMUserGeneralDetails apply.
					if(applyOURestriction){
						final HashMap ouMap = new HashMap();
						if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && ClientUtil.getActionId(reportId) != 0 && authObject!= null) {
							final JSONArray domainList = O365DelegationUtil.getLinkedADDomains(authObject,o365AccountName);
							for(int i=0;i<domainList.length();i++){
								HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(this.loginId,ClientUtil.getActionId(reportId),domainList.getString(i),authObject);
								ouMap.putAll(ouAndExcludeMap);
							}
							criteria = criteria.and(O365MgmtHandler.getAuthentictedOUCriteria(null,dataCriteria,ouMap,"ADSMUserGeneralDetails"));
						}else{
							final ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(this.loginId, o365AccountName);
							criteria = criteria.and(O365MgmtHandler.getAuthentictedOUCriteria(null,dataCriteria,authOUList,false));
						}
						final HashMap keyProps = O365MgmtHandlerUtil.getImmutableIdDetails(waadDomainId,"user");
						final String mapKey = (String)keyProps.get("COLUMN_NAME");
						final Join join = new Join(Table.getTable("O365Users"),Table.getTable("ADSMUserGeneralDetails"),new String[]{"IMMUTABLE_ID"},new String[]{mapKey}, 2);
						selectQuery.addJoin(join);
					}
					// Each delegated domain adds a USER_PRINCIPAL_NAME criterion against "@" plus
					// the domain. The criteria are OR-ed together and then AND-ed with the rest;
					// for example, [a.com, b.com] gives (@a.com) OR (@b.com).
					Criteria domainsCrit = null;
					for(final String domain : (ArrayList<String>)delegatedO365Domains){
						final Criteria crit = new Criteria(Column.getColumn(tableName, "USER_PRINCIPAL_NAME"), "@"+domain, 11);
						domainsCrit = domainsCrit == null ? crit : domainsCrit.or(crit);
					}
					if(domainsCrit != null){
						criteria = criteria.and(domainsCrit);
					}
					selectQuery.setCriteria(criteria);
					final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
					
					// A value is authorized only if the fetched rows contain an exact match for
					// it. Entries in other columns get no IS_AUTHORIZED key, so they never veto a
					// user in ModifyAction.
					for(final Hashtable userDetailsHash : (ArrayList<Hashtable>) userDetailsList){
						final ArrayList userDetsList = (ArrayList) userDetailsHash.get("USER_VALUES");
						for(final Hashtable details : (ArrayList<Hashtable>) userDetsList){
							final String column = (String) details.get("ATTRIB_COLUMN_NAME");
							if(!column.equalsIgnoreCase(columnName))
								continue;
							final String value = (String) details.get("ATTRIB_VALUE");
							boolean isAuthorized = false;
							if(value != null && dataObject != null){
								criteria = new Criteria(Column.getColumn(tableName, columnName),value,0);
								final Iterator userRows = dataObject.getRows(tableName, criteria);
								if(userRows != null && userRows.hasNext()){
									isAuthorized = true;
								}
							}
							details.put("IS_AUTHORIZED", isAuthorized);
						}
					}
				}							
			}catch(final Exception ex){
				// On any failure, every entry of every user is marked not authorized, so
				// ModifyAction skips them all.
				ex.printStackTrace();
				for(final Hashtable userDetailsHash : (ArrayList<Hashtable>) userDetailsList){
					final ArrayList userDetsList = (ArrayList) userDetailsHash.get("USER_VALUES");
					for(final Hashtable details : (ArrayList<Hashtable>) userDetsList){
						details.put("IS_AUTHORIZED", false);
					}
				}
			}
		}

}
