/*
 * Base class for listeners that bulk-modify directory users, or computers on report 6058, in
 * background threads, sending result rows through a queue and writing audit records. Subclasses
 * supply modifyUser and the two-argument updateStatus and may override modifyComputer.
 * ModifyCSVAction works from CSV user indexes and ModifyAction works from object GUIDs. Each
 * thread registers with the queue using attributeListHash from initAttributeList, processes every
 * object while the status updater is not stopped, records status and audit data, then calls
 * completedAction. It then saves the audit object and starts the trigger threads when at least one
 * object succeeded. Both threads write the shared fields queueRegID, isCompleted and isCsvMgmt.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AutoReplyAbstractListener implements NativeListener{

	/**
	 * Set to true by either thread after the loop has finished and the audit data has been saved;
	 * callers poll it through isCompleted().
	 */
	protected boolean isCompleted;
	protected String objectClass;
	protected ObjectClass objClass;
	protected ArrayList attributeProps;
	protected AdventNetResourceBundle rb;
	/**
	 * Queue registration handle: the thread run methods set it, addRow and endQueue use it, and
	 * endQueue resets it to null, so it is only valid during one run.
	 */
	protected  Long queueRegID = null;
	protected String baseTableName;
	protected Integer reportId;
	protected String tableKey;
	protected Long loginId;
	protected String tenantId;
	protected String tenantPwd;
	protected ArrayList attributeList;
	/**
	 * Maps each table name to the list of column names taken from the report's attributes; built
	 * by initAttributeList and passed to QueueHandler.registerForUpdate, so it must be filled
	 * before a thread starts.
	 */
	protected Hashtable attributeListHash; 
	protected boolean isCsvMgmt;
	/**
	 * Messages returned by modifyUser or modifyComputer that are found in this list do not clear
	 * the all-succeeded flag, though the object still isn't counted as modified for the triggers.
	 */
	protected ArrayList<String> informationStrings = new ArrayList<String>();
	protected String noOfObjects = null;
	/**
	 * Left at 0 when the license says "unlimited"; otherwise it holds the parsed object limit.
	 */
	protected int licensedCount;
	public static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * No-op hooks from NativeListener; this class ignores child-OU exclusion and always reports
	 * false.
	 */
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }
    public boolean isExcludeChildOU() {
        return false;
    }
	
	/**
	 * Native errors are ignored by default; subclasses may override either overload.
	 */
	public void setNativeError(String domainName , Hashtable errorHash){
		
	}
	public void setNativeError(String domainName , String dCName , Hashtable errorHash){
		
	}

	/**
	 *Constructor for the abstract class
	 */
	public AutoReplyAbstractListener()
	{
		// Reads the object limit from the license; a missing value falls back to "100", so
		// licensedCount becomes 100. A value other than "unlimited" that is not an integer makes
		// Integer.parseInt throw and the constructor fail.
		noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports","NumberOfObjects");
		if(noOfObjects == null){
			noOfObjects = "100";
		}
		if(!noOfObjects.equalsIgnoreCase("unlimited"))
		{
			licensedCount = Integer.parseInt(noOfObjects);
		}
	}

	/**
	 *
	 *@param prop :the report row values as properties
	 */
	public void addRow(Properties prop)
	{
		// Converts the row through DBStringTransformerUtil using attributeProps and rb, then
		// pushes it to the queue of objClass under queueRegID. getObjIdList must have set objClass
		// and the queue must be registered before this is called.
		Properties uiProps = new Properties();
		Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop, attributeProps, "", uiProps, new Properties(), rb);
		QueueHandler.getInstance().getQueue(this.objClass.getId()).updateData(queueRegID, tableStringMap);
	}

	/**
	 *This method is used to get ObjId List
	 *
	 *@return object list
	 */
	protected ArrayList getObjIdList(){
		// Side effect: this assignment sets objClass, which addRow relies on. The returned list
		// always holds exactly this one class id.
		this.objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails");
		ArrayList objectIds = new ArrayList();
		objectIds.add(this.objClass.getId());
		return objectIds;
	}

	/**
	 *This method is used to execute the action on completion of the listener
	 */
	public void completedAction(){
		// Runs after the object loop in both threads; subclasses can override it to add work but
		// should still end the queue.
		this.endQueue();
	}

	/**
	 *This method posts the data and deregisters from the queue
	 */
	public void endQueue(){
		// Posting must come before deregistering so the collected data is sent while the
		// registration is still valid; clearing queueRegID afterwards marks the listener as having
		// no active registration.
		this.postNativeData();
		this.deRegister();
		queueRegID = null;
	}

	/**
	 *This method is to post data to the frontend
	 */
	private void postNativeData(){
		QueueHandler.getInstance().postNativeData(queueRegID);
	}

	/**
	 *This method deregisters from the queue
	 */
	private void deRegister(){
		QueueHandler.getInstance().deRegister(queueRegID);
	}

	/**
	 * True only after a thread's run loop and audit save have completed without an exception.
	 */
	public boolean isCompleted(){
		return this.isCompleted;
	}

	public void setIsCompleted(boolean isCompleted){
		this.isCompleted = isCompleted;
	}

	public String getObjectClass()
	{
		return this.objectClass;
	}

	public void setObjectClass(String objectClass)
	{
		this.objectClass = objectClass;
	}

	public ArrayList getAttributeProps()
	{
		return this.attributeProps;
	}

	public void setAttributeProps(ArrayList attributeProps)
	{
		this.attributeProps = attributeProps;
	}

	/**
	 *Sets the resource bundle
	 *
	 *@param :ResourceBundle Object to get the Strings
	 */
	public void setResourceBundle(AdventNetResourceBundle rb)
	{
		this.rb = rb;
	}


	/**
	 *This method is used to set the attributeList
	 *
	 *@param :add user report ID to get the attributes
	 */
	protected void initAttributeList(int reportId)
	{
		// Also stores reportId for later use; attributeList and attributeProps are rebuilt on
		// every call, not appended to.
		this.reportId = reportId;
		ArrayList attribIdList = new ArrayList();
		attributeList = new ArrayList();
		try {
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(Integer.valueOf(reportId));
			for(int i=0; i< tableNames.size(); i++){
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i),Integer.valueOf(reportId));
				for(int j=0; j<l.size(); j++)
				{
					Properties p = (Properties)l.get(j);
					// Attributes are de-duplicated by LDAP name across all tables, so when two
					// tables offer the same name, only the first table's attribute id is kept.
					if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))){
						attribIdList.add(p.get("ATTRIB_ID"));
						attributeList.add(p.get("ATTRIB_LDAP_NAME"));
					}
				}
			}

			// Loads the ADSMAttributeDetails rows for the collected ids. If nothing was collected
			// or the lookup fails, the catch below leaves attributeProps and attributeListHash
			// unset or partly filled.
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIdList.toArray(), 8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			attributeProps = new ArrayList();
			attributeListHash = new Hashtable();
			while(it.hasNext()){
				Row r = (Row)it.next();
				attributeProps.add(MultiDCUtil.getProps(r));

				String tableName = (String)r.get("TABLE_NAME");
				String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
				// Groups column names by table; for example, two rows from table T with columns A
				// and B give T -> [A, B].
				ArrayList columns = (ArrayList)attributeListHash.get(tableName);
				if(columns == null){
					columns = new ArrayList();
					attributeListHash.put(tableName,columns);
				}
				columns.add(columnName);

			}
		} catch (Exception e) {		
			// Errors are only printed, so callers get no signal that the attribute lists are
			// incomplete.
			e.printStackTrace();
		}		
	}

	/**
	 * Fixed descriptor appended to the modified-columns list in both threads so
	 * DBObjectUtil.getObjects also returns the SID_STRING column.
	 */
	public Properties getSIDProps(){
		Properties sidProps = new Properties();
		sidProps.put("ATTRIB_ID", new Integer(1144));
		sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
		sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
		sidProps.put("RELATIONAL_TYPE", new Integer(0));
		return sidProps;
	}

	/**
	 * Descriptor for the DISTINGUISHED_NAME column with key 1004; both threads read the DN back
	 * from the result hashtable under that key. It uses baseTableName as it is at call time.
	 */
	public Properties addUserDNProps(){
		Properties sidProps = new Properties();
		sidProps.put("ATTRIB_ID", new Integer(1004));
		sidProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
		sidProps.put("TABLE_NAME", this.baseTableName);
		sidProps.put("RELATIONAL_TYPE", new Integer(0));
		return sidProps;
	}

	/**
	 * Returns "" when the report has no help link or when any exception occurs, including when no
	 * report row is found.
	 */
	public static String getHelpLink(Integer reportId){
		String helpLink = "";
		try{
			DataObject reportObj = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			Row reportRow = reportObj.getFirstRow("ADSMReports");
			String hlpLink =  (String)reportRow.get("HELP_LINK");
			if(hlpLink != null && hlpLink.length() > 0){
				helpLink = hlpLink;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return helpLink;
	}

	/**
	 * This method is to update the currently executing status
	 */
	public void updateStatus(Properties prop, String statusMessage, com.adventnet.sym.adsm.common.server.reports.StatusUpdater statusUpdater){
		// Only columns that the status updater displays and that have a non-null value in prop are
		// copied; STATUS_MESSAGE is always added. Exceptions are printed and swallowed.
		try{
			org.json.JSONArray columnList = statusUpdater.getDisplayAttributes();
			Properties resProp = new Properties();
			if(columnList != null){
				for(int i=0; i< columnList.length(); i++){
					org.json.JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					if(prop.getProperty(columnName) != null){
						resProp.put(columnName, prop.getProperty(columnName));
					}
				}
			}
			resProp.put("STATUS_MESSAGE", statusMessage);
			statusUpdater.updateStatus(resProp, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to modify the user properties
	 */
	public abstract String modifyUser(String uniqueValue,String objName,Hashtable audit_info, DataObject auditDataObj,Object objectDetails, Properties exchangeServerDetails, ArrayList setAttributeList, Hashtable details);

	/**
	 * Default computer handler returns "", which the thread loops treat as success; subclasses
	 * that handle report 6058 override it.
	 */
	public String modifyComputer(String uniqueValue, Properties prop, Hashtable audit_info , DataObject auditDataObj, ArrayList setAttributeList, Hashtable details){
		return "";
	}


	/**
	 * Subclass hook for status rows; the threads in this class call the three-argument
	 * updateStatus instead.
	 */
	public abstract Properties updateStatus(Properties prop, String statusMessage);

	/**
	 * Thread that modifies users or computers listed by index in an uploaded CSV, identifying each
	 * row by the first non-empty mandatory attribute.
	 */
	protected class ModifyCSVAction extends Thread {

		long generationId;
		JSONArray selectedUsersList;
		JSONArray headerJsonArray;
		boolean connectToOffice365 = false;
		Long userCreationID;
		String hostId;
		Integer reportId;
		Long loginId;
		AdventNetResourceBundle rb;
		String domainName;
		String[] mandatoryLdapAttrNames;
		String[] nativeParamNames;

		/**
		 * Also sets the outer isCsvMgmt flag to true; ModifyAction sets it back to false, so the
		 * last constructed action decides its value.
		 */
		public ModifyCSVAction(long generationId, JSONArray selectedUsersList, JSONArray headerJsonArray, Long userCreationID,Long loginId, Integer reportId, String domainName, String hostId, AdventNetResourceBundle rb, String[] mandatoryLdapAttrNames, String[] nativeParamNames,  String threadName) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.headerJsonArray = headerJsonArray;
			this.connectToOffice365 = connectToOffice365;
			this.userCreationID = userCreationID;
			this.hostId = hostId;
			this.loginId = loginId;
			this.reportId = reportId;
			isCsvMgmt = true;
			this.rb = rb;
			this.domainName = domainName;
			this.mandatoryLdapAttrNames = mandatoryLdapAttrNames;
			this.nativeParamNames = nativeParamNames;
			super.setName(threadName);
		}

		/**
		 * Joins the mailbox and user tables on DISTINGUISHED_NAME and filters the user column
		 * colName equal to uname. From the first match it returns the mailbox server and HOME_MDB.
		 * With no match it returns an array of two nulls, and on any exception it returns null.
		 */
		public String[] getMailDetails(String colName, String uname){
			DataSet dataSet = null;
			Connection connection = null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				String[] value = new String[2];
				SelectQuery sq=new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
				Criteria c=new Criteria(new Column("ADSMUserGeneralDetails", colName), uname, 0);
				Join join=new Join("ADSMMailBoxObjects","ADSMUserGeneralDetails",new String[] {"DISTINGUISHED_NAME"},new String[] {"DISTINGUISHED_NAME"},2);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn(null, "*"));
				sq.setCriteria(c);
				dataSet = relationalAPI.executeQuery(sq, connection);
				long countVal = 0L;		
				if(dataSet.next()){
					String home_mdb = (String) dataSet.getValue("HOME_MDB");
					String domainname = (String) dataSet.getValue("DOMAIN_NAME");
					value[0] = ExchangeUtil.getMailboxServer(home_mdb,domainname);
					value[1] = home_mdb;
				}

				return value;
			}catch(Exception e){
				return null;
			}finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}

		public void run(){
			try{
				// The updater for this generation must be an AutoReplyMgmtStatusUpdator, or the
				// cast throws and the catch ends the run.
				StatusUpdater statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
				AutoReplyMgmtStatusUpdator autorepStatusUpdator = (AutoReplyMgmtStatusUpdator)statusUpdater;
				autorepStatusUpdator.setCsvMgmt(true);
				String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
				// Selects the naming-attribute rows of the chosen CSV user indexes; it is passed
				// to getUserDetailsList as its filter.
				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"), userIndexes, 8);
				ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
			
				// Maps each CSV header to attribute details. UserPrincipalName and ObjectId use
				// fixed attribute ids; other headers are looked up by LDAP name in the computer
				// handler for report 6058 and in the user handler otherwise.
				for(int i=0; i< headerJsonArray.length(); i++){
					String attr = headerJsonArray.getString(i);
					Hashtable attributesdetails = null;
					if(attr.equalsIgnoreCase("UserPrincipalName")){
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1005"} , "ATTRIB_ID", null);
						attributesdetails = l.get(0);
					}else if(attr.equalsIgnoreCase("ObjectId")){
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4011"} , "ATTRIB_ID", null);
						attributesdetails = l.get(0);
					}else{
						if(reportId.intValue() == 6058){
							attributesdetails = ComputerUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
						}else{
							attributesdetails =AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
						}
					}
					attributeList.add(attributesdetails);
				}
				
				// Each returned entry holds USER_INDEX and USER_VALUES, the list of LDAP
				// name/value hashtables for that CSV row.
				ArrayList userDetails = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList, -1, 0, null, crit, false,reportId );
				queueRegID =  QueueHandler.getInstance().registerForUpdate(getObjIdList(), attributeListHash);
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id =  HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb);
				boolean isAllObjectsSucceeded = true;

				// Columns fetched for each object: the report's modified columns plus the SID and
				// DN descriptors added below.
				ArrayList attributeListnaming = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
				attributeListnaming.add(getSIDProps());
				attributeListnaming.add(addUserDNProps());

				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();

				// The stop flag is checked before each object, so a stop request takes effect
				// after the current object, including its sleep, has finished.
				for(int i=0; !autorepStatusUpdator.isStopped() && i< userDetails.size(); i++){
					Hashtable hashtable = (Hashtable) userDetails.get(i);
					Long userIndex = (Long) hashtable.get("USER_INDEX");
					ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
					
					String mandatoryAttrVal = "";
					String nativeParamName = "";
					boolean foundReqVal = false;
					// Tries the mandatory attributes in order and takes the first one with a
					// non-empty value; nativeParamNames is parallel to it. For example, with
					// mandatory [A, B] and a row where A is empty and B is "x", the value is "x"
					// and the column is nativeParamNames[1]. If none match, both stay "".
					for(int m=0;m < mandatoryLdapAttrNames.length && !foundReqVal;m++){
						String reqLdapName = mandatoryLdapAttrNames[m];
						for(Hashtable hashtable1 : valuesList){
							String ldapName = (String) hashtable1.get("ATTRIB_LDAP_NAME");
							String ldapVal = (String) hashtable1.get("ATTRIB_VALUE");
							if(reqLdapName.equalsIgnoreCase(ldapName) && ldapVal != null && ldapVal.length() > 0){
								mandatoryAttrVal = ldapVal;
								nativeParamName = nativeParamNames[m];
								foundReqVal = true;
								break;
							}
						}
					}
					
					
					Hashtable audit_info = new Hashtable();
					// One audit object is recorded per CSV row, named by the found value;
					// audit_info carries its id into modifyUser and the status write.
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, mandatoryAttrVal,domainName,auditDataObj);
					audit_info.put("object_id", object_id);
					ArrayList setAttributeList = new ArrayList();

					String message = "";
					
					// GUID values are stored wrapped in braces
					if(nativeParamName.equalsIgnoreCase("OBJECT_GUID") && !mandatoryAttrVal.startsWith("{")){
						mandatoryAttrVal = "{"+mandatoryAttrVal+"}";
					}
					
					
					if(reportId.intValue() != 6058){
						// Looks up the mailbox by the same column and value that identify the
						// user; the GUID wrapping above has to happen first so the lookup matches
						// stored values.
						String[] details = getMailDetails(nativeParamName, mandatoryAttrVal);
						if(details == null){
							details = new String[2];
						}
						Properties exchangeServerDetails = null;
						
						// Both entries are null when getMailDetails failed with an exception or
						// when no mailbox row matched, and then exchangeServerDetails stays null.
						String mailBoxServer = details[0];
						String mailbox = details[1];
						
						if(details[0] != null && details[1] != null){
							exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer);
						}
						Criteria crit1 = new Criteria(new Column("ADSMUserGeneralDetails", nativeParamName), mandatoryAttrVal,0);
						// Fetches the user's columns by the identifying column; only the first
						// match is used, and with no match the row gets the
						// "upn_or_objectid_is_must" message.
						ArrayList list = DBObjectUtil.getObjects("ADSMUserGeneralDetails", "OBJECT_GUID", attributeListnaming, crit1);
						if(list != null && list.size() > 0)
						{
							Hashtable r= (Hashtable)list.get(0);
							String dnValue = (String) r.get(1004);
							String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
							// Records GUID to OU for the orchestration trigger; objectOUList keeps
							// each OU once, in first-seen order.
							guidOUName.put(r.get("OBJECT_GUID").toString(), ouName); 
							if(!objectOUList.contains(ouName)){
								objectOUList.add(ouName);
							}
							Thread.sleep(1000);
							message = modifyUser((String)r.get("OBJECT_GUID"),nativeParamName,audit_info,auditDataObj,null,exchangeServerDetails,setAttributeList,r);
						}
						else{
							message = "admp.mgmt.o365.errors.upn_or_objectid_is_must";
						}
						
					}else{
						// Spreads computer triggers over 1 to 5 minutes in blocks of ten: len is
						// rounded up to tens and cycled. For example, i=0 gives 1, i=10 gives 2,
						// i=40 gives 5 (5%5=0, plus 5), and i=50 gives 6%5=1.
						int len = i+1;
						int randomDelay = (len/10) + ((len%10) != 0 ? 1 : 0);
						randomDelay = (randomDelay%5) + (((randomDelay%5) == 0) ? 5 : 0);
						Criteria crit1 = new Criteria(new Column("ADSMComputerGeneralDetails", nativeParamName), mandatoryAttrVal,0);
						// Computer lookup by the identifying column; the hashtable keys 3020 and
						// 3001 give the DN passed to the OU helper and the computer name sent as
						// "Computer".
						ArrayList list = DBObjectUtil.getObjects("ADSMComputerGeneralDetails", "COMPUTER_NAME", attributeListnaming, crit1);
						if(list != null && list.size() > 0)
						{
							Hashtable r= (Hashtable) list.get(0);
							String dnValue = (String) r.get(3020);
							String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
							if(!objectOUList.contains(ouName)){
								objectOUList.add(ouName);
							}
							Properties pr = new Properties();
							pr.setProperty("RandomDelayInMinutes", String.valueOf(randomDelay));
							pr.setProperty("Computer", (String)r.get(3001));
							Thread.sleep(1000);
							message = modifyComputer((String)r.get("OBJECT_GUID"),pr,audit_info,auditDataObj,setAttributeList,r);
						}
						else{
							message = "admp.mgmt.gpo_mgmt.error_object_not_found";
						}
					}
					
					// A non-empty message is a resource key for a failure or an informational
					// result. An empty or null message becomes the success key, and only then is
					// the audit object id kept for the triggers.
					if(message != null && message.trim().length() != 0){
						if(!informationStrings.contains(message)){
							isAllObjectsSucceeded = false;
						}
					}else{
						message = "admp.mgmt.common.statmsg.successfully_modified";
						auditObjectIdList.add(object_id);
						if(reportId.intValue() == 6058){
							message = "admp.mgmt.common.statmsg.triggered_successfully";
						}
					}

					// Writes the message key back to the uploaded row identified by USER_INDEX.
					Properties prop = new Properties();
					prop.setProperty("CREATION_STATUS", "WARNING");
					prop.setProperty("CREATION_MESSAGE", message);
					prop.put("USER_INDEX", userIndex);
					AddUserHandler.getInstance().updateCreationStatus(rb, prop);
					
					// rb.getString resolves the message key, so every message, including those
					// returned by subclasses, must be a key in the bundle.
					audit_info.put("error_msg",rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					
					// Sends the row's CSV values with the localized message to the CSV status
					// view, then waits three seconds before the next row.
					autorepStatusUpdator.updateCsvStatus(valuesList, rb.getString(message));	
					Thread.sleep(3000L);
				}
				
				// Order matters: the queue is posted and released first, then audit data is saved,
				// and only then are completion flags and the help link set.
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);
				isCompleted = true;
				autorepStatusUpdator.setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					autorepStatusUpdator.setHelpLink(getHelpLink(reportId));
				}
				// Adding orchestration trigger start 
                if(auditObjectIdList.size() > 0){
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener() ;
                    ArrayList<Long> auditIdList = new ArrayList<Long>();
                    auditIdList.add(audit_id); 
                    Integer objectId = 1;
                    AutoReplyAbstractListener.sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1016");
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, objectId, new Hashtable(), loginId, reportId, domainName,rb);
                    orchestrationTrigger.start();
                    notifyListener.triggerNotification(auditIdList, auditObjectIdList, objectId, new Hashtable(), loginId,reportId, domainName, rb,new ArrayList(), objectOUList);
                    new CustomActionTrigger(auditObjectIdList, objectId, null,loginId, reportId, domainName, rb, objectOUList).start();
                }
				// orchestration ends 
				statusUpdater.setIsCompleted(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Thread that modifies the users or computers selected by GUID in the UI, writing one result
	 * row per object to a result table keyed by generation id.
	 */
	protected class ModifyAction extends Thread {

		long generationId;
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;
		Integer reportId;
		Long loginId;
		String domainName;
		AdventNetResourceBundle rb;

		public ModifyAction(long generationId, JSONArray selectedUsersList, Long loginId, Integer reportId, String hostId, AdventNetResourceBundle rb, String domainName, String threadName) {
			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.hostId = hostId;
			this.loginId = loginId;
			this.reportId = reportId;
			this.rb = rb;
			this.domainName = domainName;
			// Sets the shared outer flag, overwriting whatever an earlier ModifyCSVAction set.
			isCsvMgmt = false;
			super.setName(threadName);
		}

		/**
		 * Builds one query over the mailbox table joined to the user table on OBJECT_GUID,
		 * selecting the displayed columns plus DOMAIN_NAME, HOME_MDB and OBJECT_GUID for the given
		 * GUIDs. Errors leave the map empty or partly filled.
		 */
		public Hashtable<String, Properties> getExchangeUserDetails(JSONArray columnList, String sortColumn, String[] objectIdArr){

			Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
			DataSet dataSet = null;
			Connection connection = null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();

				String baseTableName = "ADSMMailBoxObjects";
				String joinTableName = "ADSMUserGeneralDetails";
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				Join join = new Join(baseTableName, joinTableName,new String[] { "OBJECT_GUID"}, new String[] { "OBJECT_GUID" }, 2);
				query.addJoin(join);

				ArrayList<Column> selectColumnList = new ArrayList<Column>();
				ArrayList<String> selectColumnNames = new ArrayList<String>();
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				for(int i=0; i< columnList.length(); i++){
					org.json.JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					String tableName = column.getString("TABLE_NAME");
					Column selectColumn = Column.getColumn(tableName, columnName);
					selectColumnList.add(selectColumn);
					selectColumnNames.add(columnName);
				}
				selectColumnList.add( Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME"));
				selectColumnList.add( Column.getColumn("ADSMMailBoxObjects", "HOME_MDB"));
				selectColumnList.add( Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"));
				selectColumnNames.add("DOMAIN_NAME");
				selectColumnNames.add("HOME_MDB");
				selectColumnNames.add("OBJECT_GUID");

				query.addSelectColumns(selectColumnList);
				query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectIdArr, 8));
				dataSet = relationalAPI.executeQuery(query, connection);
				// Rows are keyed by OBJECT_GUID, so if a GUID appears more than once only the last
				// row is kept. Null column values are skipped, as in getComputerDetails.
				while(dataSet.next()){
					Properties userData = new Properties();
					String objectId = (String) dataSet.getValue("OBJECT_GUID");
					for(String columnName : selectColumnNames){
						if(dataSet.getValue(columnName) != null){
							userData.put(columnName, dataSet.getValue(columnName));
						}
					}
					userDetails.put(objectId, userData);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			return userDetails;
		}

		/**
		 * Same as getExchangeUserDetails but reads only the computer table and adds DOMAIN_NAME
		 * and OBJECT_GUID instead of mailbox data.
		 */
		public Hashtable<String, Properties> getComputerDetails(JSONArray columnList, String sortColumn, String[] objectIdArr){

			Hashtable<String, Properties> computerDetails = new Hashtable<String, Properties>();
			DataSet dataSet = null;
			Connection connection = null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();

				String baseTableName = "ADSMComputerGeneralDetails";
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

				ArrayList<Column> selectColumnList = new ArrayList<Column>();
				ArrayList<String> selectColumnNames = new ArrayList<String>();
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				for(int i=0; i< columnList.length(); i++){
					org.json.JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					String tableName = column.getString("TABLE_NAME");
					Column selectColumn = Column.getColumn(tableName, columnName);
					selectColumnList.add(selectColumn);
					selectColumnNames.add(columnName);
				}
				selectColumnList.add( Column.getColumn(baseTableName, "DOMAIN_NAME"));
				selectColumnList.add( Column.getColumn(baseTableName, "OBJECT_GUID"));
				selectColumnNames.add("DOMAIN_NAME");
				selectColumnNames.add("OBJECT_GUID");

				query.addSelectColumns(selectColumnList);
				query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectIdArr, 8));
				dataSet = relationalAPI.executeQuery(query, connection);
				// Keyed by OBJECT_GUID; a later row for the same GUID replaces the earlier one,
				// and null values are left out of the Properties.
				while(dataSet.next()){
					Properties computerData = new Properties();
					String objectId = (String) dataSet.getValue("OBJECT_GUID");
					for(String columnName : selectColumnNames){
						if(dataSet.getValue(columnName) != null){
							computerData.put(columnName, dataSet.getValue(columnName));
						}
					}
					computerDetails.put(objectId, computerData);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			return computerDetails;
		}


		public void run(){

			try{
				StatusUpdater statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
				String[] objectIdArr = StrUtil.getStringArray(selectedUsersList);
				Hashtable<String, Properties> objDetails;
				// Report 6058 reads computer data and every other report reads mailbox user data;
				// the displayed attributes decide the selected columns.
				if(reportId.intValue() == 6058){
					objDetails = getComputerDetails(statusUpdater.getDisplayAttributes(), null, objectIdArr);
				}else{
					objDetails = getExchangeUserDetails(statusUpdater.getDisplayAttributes(), null, objectIdArr);
				}
				queueRegID =  QueueHandler.getInstance().registerForUpdate(getObjIdList(), attributeListHash);
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id =  HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb);
				boolean isAllObjectsSucceeded = true;

				ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
				attributeList.add(getSIDProps());
				attributeList.add(addUserDNProps());

				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				String guid = null;
				LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
				// Each selected GUID is expected to appear in objDetails, since its Properties
				// supply the name, domain and mailbox used below.
				for(int i=0; !((AutoReplyMgmtStatusUpdator)statusUpdater).isStopped() && i< selectedUsersList.length(); i++){
					guid = selectedUsersList.getString(i);
					Properties prop = objDetails.get(guid);
					// Computers are audited under COMPUTER_NAME and users under NAME.
					String objName = prop.getProperty(reportId.intValue() == 6058 ? "COMPUTER_NAME" : "NAME");
					String domainname = prop.getProperty("DOMAIN_NAME");
					Hashtable audit_info = new Hashtable();
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,objName,guid,domainname,auditDataObj,objectClass);
					audit_info.put("object_id", object_id);
					String message = null;
					ArrayList setAttributeList = new ArrayList();
					String resultTable;
					if(reportId.intValue() != 6058){
						String mailbox = prop.getProperty("HOME_MDB");
						String mailBoxServer = ExchangeUtil.getMailboxServer(mailbox, domainname);
						Properties exchangeServerDetails = null;
						// Exchange server details are loaded only when the resolved server name is
						// longer than five characters; otherwise modifyUser receives null.
						if(mailBoxServer.length() > 5){
							exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainname, mailBoxServer);
						}
						Hashtable r = new Hashtable();
						Criteria crit = new Criteria(new Column("ADSMUserGeneralDetails", "OBJECT_GUID"), guid,0);
						// Expects at least one user row for the GUID; the first row supplies the
						// DN under key 1004 and the columns passed to modifyUser.
						ArrayList list = DBObjectUtil.getObjects("ADSMUserGeneralDetails", "OBJECT_GUID", attributeList, crit);
						r = (Hashtable)list.get(0);
						String dnValue = (String) r.get(1004);
						String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
						guidOUName.put(guid, ouName);
						if(!objectOUList.contains(ouName)){
							objectOUList.add(ouName);
						}
						message = modifyUser(guid,objName,audit_info,auditDataObj,prop,exchangeServerDetails,setAttributeList,r);
						resultTable = "ADSMModifyUserResult";
					}else{
						int len = i+1;
						// Same delay formula as the CSV action: blocks of ten objects get 1, 2, 3,
						// 4, 5 minutes, then the cycle repeats.
						int randomDelay = (len/10) + ((len%10) != 0 ? 1 : 0);
						randomDelay = (randomDelay%5) + (((randomDelay%5) == 0) ? 5 : 0);
						Hashtable r = new Hashtable();
						Criteria crit1 = new Criteria(new Column("ADSMComputerGeneralDetails", "OBJECT_GUID"), guid,0);
						// Narrows the computer lookup with a COMPUTER_NAME condition against null
						// in addition to the GUID match.
						crit1 = crit1.and(new Criteria(new Column("ADSMComputerGeneralDetails", "COMPUTER_NAME"), null,1));
						ArrayList list = DBObjectUtil.getObjects("ADSMComputerGeneralDetails", "COMPUTER_NAME", attributeList, crit1);
						r = (Hashtable)list.get(0);
						String dnValue = (String) r.get(3020);
						String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
						if(!objectOUList.contains(ouName)){
							objectOUList.add(ouName);
						}
						Properties pr = new Properties();
						pr.setProperty("RandomDelayInMinutes", String.valueOf(randomDelay));
						pr.setProperty("Computer", (String)r.get(3001));
						message = modifyComputer(guid,pr,audit_info,auditDataObj,setAttributeList,r);
						resultTable = "ADSMModifyComputerResult";
					}
					// Same success rule as the CSV action: empty means success, a listed
					// information string keeps the all-succeeded flag, and any other message
					// clears it.
					if(message != null && message.trim().length() != 0){
						if(!informationStrings.contains(message)){
							isAllObjectsSucceeded = false;
						}
					}else{
						message = "admp.mgmt.common.statmsg.successfully_modified";
						auditObjectIdList.add(object_id);
						if(reportId.intValue() == 6058){
							message = "admp.mgmt.common.statmsg.triggered_successfully";
						}
					}

					audit_info.put("error_msg",rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					// Updates the live status row with the object's displayed columns and the
					// localized message.
					updateStatus(prop,rb.getString(message),statusUpdater);
					// Persists the message key per object and generation in the user or computer
					// result table chosen above, one insert per object.
					Row row = new Row(resultTable);
					row.set("OBJECT_GUID", guid);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("MESSAGE", message);
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
					
				}
				// Same completion order as the CSV action: end the queue, save the audit data,
				// then set the flags and the help link.
				completedAction();
				CommonUtil.getPersistence().update(auditDataObj);
				isCompleted = true;
				((AutoReplyMgmtStatusUpdator)statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded){
					((AutoReplyMgmtStatusUpdator)statusUpdater).setHelpLink(getHelpLink(reportId));
				}
				// Adding orchestration trigger start 
                if(auditObjectIdList.size() > 0){
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener() ;
                    ArrayList<Long> auditIdList = new ArrayList<Long>();
                    auditIdList.add(audit_id); 
                    Integer objectId = 1;
                    AutoReplyAbstractListener.sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1016");
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, objectId, new Hashtable(), loginId, reportId, domainName,rb);
                    orchestrationTrigger.start();
                    notifyListener.triggerNotification(auditIdList, auditObjectIdList, objectId, new Hashtable(), loginId,reportId, domainName, rb,new ArrayList(), objectOUList);
                    new CustomActionTrigger(auditObjectIdList, objectId, null,loginId, reportId, domainName, rb, objectOUList).start();
                }
				// orchestration ends 
				statusUpdater.setIsCompleted(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
