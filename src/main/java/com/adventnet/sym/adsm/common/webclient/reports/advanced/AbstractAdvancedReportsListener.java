/*
 * Runs a bulk modify-or-delete action over the objects of an already generated report and feeds
 * changed directory data back into the report tables. modifyAction resets the run flags, loads
 * domain policy values and starts a ModifyAction thread. That thread loads the report's configured
 * ModifyUserListener and applies the change to each authorised saved row, auditing each one. It
 * then syncs the directory, flushes its queue registrations and starts orchestration. addRow
 * depends on outer fields that the thread sets. setStatusController must come before modifyAction,
 * and stopReport waits on the isCompleted field that the thread sets in its finally block.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.AdvancedReportsInterface;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AbstractAdvancedReportsListener implements AdvancedReportsInterface{

	protected static Logger reportLogger = Logger.getLogger("ReportLogger");
	protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	protected StatusUpdater statusController = null;

	public AdventNetResourceBundle rb=null;

	protected Long generationId = null;

	protected Long queueRegID = null;
	protected Long resultRegID = null;

	protected Hashtable attributeProps = null;
	protected Hashtable dbProps = null;
	protected String domainName = null;
	/**
	 * continueAction is the stop switch read by the worker loop. The isCompleted field tells
	 * stopReport whether a run is active; it starts true, so stopping with no run returns at once.
	 */
	protected boolean continueAction = true;
	protected Boolean isCompleted = true;
	protected int totalCount = 0;
	protected boolean isMultiDC =false;
	protected ArrayList authOUList = null;
	/**
	 * updateDBOnly skips the per-row status update in addRow, and updateResultTable gates
	 * result-table writes; a ModifyAction run sets them to true and false.
	 */
	protected boolean updateDBOnly = false;
	protected boolean updateResultTable = true;
	protected String objectClass = "";
	protected ADMPAuthObject authObject;
	protected boolean isExcludeChildOU =false;

	protected String resultTableName = "ADSMUserSyncReportResult";

	public void startNative(String dcName, NativeListener listener, boolean isFirstDC) {
	}


	/**
	 * Turns one record into report rows. The GUID is read under the class's first native mandatory
	 * attribute id, and records without it are dropped before counting. Rows are queued under
	 * queueRegID, and a result row keyed by generationId and GUID is added only while
	 * updateResultTable is set. Exceptions are printed and the record is skipped.
	 */
	@Override
	public void addRow(Properties prop) {

		try{
			String objectClass = getObjClass(prop);
			ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);

			ArrayList objAttribList = object.getNativeMandatoryAttributes();

			Properties dbProp = new Properties();

			Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop,(ArrayList)attributeProps.get(object.getId()),domainName,dbProp,dbProps,rb);

			String guid = getGuid(dbProp,(Integer)objAttribList.get(0));

			if(guid==null){
				return;
			}

			if(!updateDBOnly){
				statusController.updateStatus(dbProp,objectClass,guid);
			}

			totalCount++;
			QueueHandler.getInstance().getQueue(object.getId()).updateData(queueRegID, tableStringMap);

			if(updateResultTable){
				ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString(resultTableName,generationId,guid));
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Takes the last objectClass value, e.g. ["top","person","user"] gives "user". If the record
	 * has none, the configured objectClass is written into it as a one-element list.
	 */
	public String getObjClass(Properties prop){
		ArrayList values = (ArrayList)prop.get("objectClass");
		if(values==null){
			ArrayList a = new ArrayList();
			a.add(objectClass);
			prop.put("objectClass",a);
			return objectClass;
		}

		return (String)values.get(values.size()-1);
	}

	/**
	 * Returns the first value under the attribute key, or null when the key is absent, which makes
	 * addRow skip the record.
	 */
	public String getGuid(Properties prop,Integer nativeKey){
		ArrayList guids = (ArrayList)prop.get(nativeKey);

		if(guids==null ){
			return null;
		}



		String guid = (String)guids.get(0);
		return guid;
	}

	/**
	 * Returns whether the Action on the Users is completed.
	 */
	@Override
	public boolean isCompleted(){
		// Reports only whether stopReport has cleared continueAction, not the isCompleted field.
		return !continueAction;
	}

	/**
	 * Returns the status updater of the report in progress.
	 */
	public StatusUpdater getStatusController(){
		return statusController;
	}

	/**
	 * Set status updater to print the status of the report.
	 */
	public void setStatusController(StatusUpdater statusController){
		this.statusController=statusController;
	}

	/**
	 * Sets the generation id. This is used to identify the records of a particular report generated.
	 */
	@Override
	public void setGenerationId(Long genId) {
		generationId = genId;
	}

	public void start(DataObject cvcDO, StatusUpdater status) {

	}



	/**
	 * Performs the action.
	 */
	public void modifyAction(Integer mgmtReportId,Integer reportId,Long generationID,AdmpInput admpInput,String domainName,Long loginID,String hostId,AdventNetResourceBundle rb) {
		// domainName is stored first because loadDomainProps reads it. isCompleted is cleared
		// before the thread starts, so an immediate stopReport waits. statusController must
		// already be set.
		this.rb = rb;
		this.domainName = domainName;
		continueAction = true;
		isCompleted = false;
		statusController.setIsCompleted(false);

		loadDomainProps();
		ModifyAction thread = new ModifyAction(mgmtReportId,reportId,generationID,admpInput,domainName,loginID,hostId,rb,this);
		thread.start();
	}

	/**
	 * Worker thread that writes the enclosing listener's fields (objectClass, attributeProps,
	 * registration ids, update flags) so addRow shares its state. It passes the enclosing listener
	 * to modifyUser as the callback.
	 */
	class ModifyAction extends Thread{

		Integer mgmtReportId = 0;
		Integer reportId = 0;
		Long generationID = 0L;
		Long loginID = 0L;
		AdmpInput admpInput = null;
		AdventNetResourceBundle rb=null;
		String domainName;
		String hostId;
		NativeListener callBackListener = null;

		public ModifyAction(Integer mgmtReportId,Integer reportId,Long generationID,AdmpInput admpInput,String domainName,Long loginID,String hostId,AdventNetResourceBundle rb,NativeListener callBackListener){
			this.mgmtReportId = mgmtReportId;
			this.reportId = reportId;
			this.generationID = generationID;
			this.admpInput = admpInput;
			this.rb=rb;
			this.loginID = loginID;
			this.hostId = hostId;
			this.domainName = domainName;
			this.callBackListener = callBackListener;
			super.setName("AdvReportMgmtActionThread");
		}

		@Override
		public void run(){
			try
			{
				// One audit DataObject gathers the header and every per-object entry. It is stored
				// only at the end of the try block, so a run that throws earlier never persists
				// it.
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginID,hostId,mgmtReportId,auditDataObj,rb);
				ADMPAuthObject authObject = new ADMPAuthObject(loginID);
				DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String)r.get("CLASS_NAME");
				// The class named in CLASS_NAME is created reflectively and must be a
				// ModifyUserListener with a no-argument constructor, or the run ends in the catch
				// blocks.
				Class classToInvoke = Class.forName(className.trim());
				ModifyUserListener listener = (ModifyUserListener)classToInvoke.newInstance();
				String resultTableName =(String)r.get("RESULT_TABLE_NAME");
				String baseTableName = (String)r.get("BASE_TABLE_NAME");
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				listener.init(r);
				listener.setDomainName(domainName);
				listener.setAuthorizedDomainOUHash(authObject.getDomainOUsMap());
				listener.setDomainVsIds(authObject.getDomainActionMap());
				listener.setAuthObject(authObject);
				listener.setRb(rb);

				Properties mgmtStatus = null;
				// These columns, plus SID and DN properties, are both fetched from the saved
				// results and later handed to runSyncAndWaitForCompletion.
				ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId);
				attributeList.add(listener.getSIDProps());
				listener.addDNProps(attributeList);
				Properties p = new Properties();
				p.put("TABLE_NAME",resultTableName);
				p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
				Hashtable multipleValuesSids=new Hashtable();
				ArrayList list = ReportResultUtil.getRows(listener, generationID, resultTableName, attributeList, p, true, -1, -1,multipleValuesSids,null,null,"OBJECT_GUID",new ArrayList<String>());

				ArrayList objectIds = new ArrayList();
				ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
				objectIds.add(objClass.getId());

				objectClass = objClass.getObjectClass();
				ArrayList nativeAttributesList = ReportAttributesUtil.getAttributeDetailsList(reportId,objClass.getId());
				attributeProps = new Hashtable();
				attributeProps.put(objClass.getId(),nativeAttributesList);
				// Registering before the loop gives any data reported during modifyUser valid ids;
				// completedAction releases both.
				queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns(nativeAttributesList));
				resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
				updateDBOnly = true;
				updateResultTable = false;

				new HashMap();
				LinkedHashMap<String, String> guidOUName =new LinkedHashMap<>();
				// continueAction is checked before each object, so a stop ends the loop after the
				// current one, but the sync, completion and orchestration steps below still run.
				for(int i=0;i<list.size()&&continueAction;i++){
					statusController.setProgressTask(7);
					Hashtable result = (Hashtable)list.get(i);
					mgmtStatus = new Properties();
					String objName = listener.getObjectName(result);
					String guid = (String)result.get("OBJECT_GUID");

					Long object_id= HDTAuditUtil.fillAuditObjDetails(audit_id,objName,domainName,auditDataObj);
					Hashtable audit_info = new Hashtable();
					audit_info.put("object_id",object_id);
					String message = "";

					if(listener.checkAuthorization(domainName, loginID, guid)){
						message = listener.modifyUser(result,getAttributeList(nativeAttributesList), admpInput, callBackListener, domainName, loginID,audit_info,auditDataObj);
					}else{
						message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_user");
					}
					String dnValue=(String)result.get(1004);
					String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
					// Success is detected by the message containing the localised deleted or
					// modified text. Only those objects feed orchestration, and guidOUName keeps
					// their OU names in processing order.
					if(message.contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user")) || message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified"))){
						auditObjectIdList.add(object_id);
						guidOUName.put(guid,ouName);
					}
					if(audit_info.get("auditMessage") != null){
						message += audit_info.get("auditMessage");
					}
					mgmtStatus.put("message", message);
					// The final message, including any audit text, goes to live status, the
					// result-table row for this GUID and the audit entry.
					statusController.updateStatus(mgmtStatus,"",guid);

					ReportHandler.updateSIDMessage(resultTableName, generationID, guid, message);

					audit_info.put("error_msg",message);
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
				}

				// The order is: sync, then completedAction flushes and deregisters, then
				// orchestration for successful objects, then the audit write.
				isCompleted = true;
				runSyncAndWaitForCompletion(domainName, loginID, objectClass,attributeList);
				completedAction();

				if(auditObjectIdList.size() > 0){
					sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+mgmtReportId+" :: 1026 ::"+mgmtReportId);
					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj, auditObjectIdList, guidOUName, objClass.getId(), new Hashtable(), loginID, mgmtReportId, domainName, rb);
					orchestrationTrigger.start();
				}

				CommonUtil.getPersistence().update(auditDataObj);
			}catch(DataAccessException dae){
				dae.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Result-table writes are turned back on for later reports only after the run is
				// done, whether it succeeded or failed.
				isCompleted = true;
				statusController.setIsCompleted(true);
				updateResultTable = true;
			}
		}
	}

	/**
	 * Maps objectClass case-insensitively to a report type ("user" gives USER_REPORTS; an unlisted
	 * class gives an empty type). It collects the distinct non-null ATTRIB_LDAP_NAME values and
	 * syncs only those attributes for this one domain.
	 */
	public void runSyncAndWaitForCompletion(String domainName, Long loginID, String objectClass, ArrayList modifiedList) throws Exception {
		try {
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginID);
			ArrayList domainList = new ArrayList();
			domainList.add(domainDetails);

			String reportType = "";
			if (objectClass.equalsIgnoreCase("OU")) {
				reportType = "OU_REPORTS";
			} else if (objectClass.equalsIgnoreCase("CONTACT")) {
				reportType = "CONTACT_REPORTS";
			} else if (objectClass.equalsIgnoreCase("Group")) {
				reportType = "GROUP_REPORTS";
			} else if (objectClass.equalsIgnoreCase("User")) {
				reportType = "USER_REPORTS";
			} else if (objectClass.equalsIgnoreCase("Computer")) {
				reportType = "COMPUTER_REPORTS";
			}
			ArrayList reportTypes = new ArrayList();
			reportTypes.add(reportType);

			ArrayList attributeList = new ArrayList();
			for (int j = 0; j < modifiedList.size(); j++) {
				Properties p = (Properties) modifiedList.get(j);
				String ldap = (String) p.get("ATTRIB_LDAP_NAME");
				if(ldap != null) {
					if (! attributeList.contains(ldap)) {
						attributeList.add(ldap);
					}
				}
			}
			Random generateRdm = new Random();
			ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attributeList, (ArrayList) null, domainList, reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), Boolean.valueOf(false));//No I18N
			// Polls every 3 seconds until the view sync completes; a null status returns at once.
			// Any exception is printed and swallowed, so the caller goes on to completedAction.
			while (adSyncStatusObject != null && !adSyncStatusObject.isViewSyncCompleted){
				Thread.sleep(3000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pending data is posted before each registration is dropped, queue first and then result
	 * processor; totalCount resets for the next run.
	 */
	protected void completedAction(){
		QueueHandler.getInstance().postNativeData(queueRegID);
		QueueHandler.getInstance().deRegister(queueRegID);
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
		isCompleted = true;
		statusController.setIsCompleted(isCompleted);
		totalCount = 0;		
	}


	/**
	 * Returns the tablename with the corresponding attribute columns.
	 */
	public static Hashtable getTableColumns(ArrayList attributeList){
		// Groups distinct columns by TABLE_NAME, skipping attributes that
		// MultiDCUtil.isSupportedAttribute accepts, then adds OBJECT_GUID to each table. For
		// example, (T1,A),(T1,A),(T2,B) gives {T1:[A,OBJECT_GUID], T2:[B,OBJECT_GUID]}.
		Hashtable hash = new Hashtable();

		String keyColumn = "OBJECT_GUID";

		for(int i=0;i<attributeList.size();i++){
			Properties attributeProp = (Properties)attributeList.get(i);
			String tableName = attributeProp.getProperty("TABLE_NAME");
			String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
			String ldap = attributeProp.getProperty("ATTRIB_LDAP_NAME");

			if(MultiDCUtil.isSupportedAttribute(ldap,null)){
				continue;
			}

			ArrayList columns = (ArrayList)hash.get(tableName);

			if(columns==null){
				columns = new ArrayList();
				hash.put(tableName, columns);
			}
			if(!columns.contains(columnName)){
				columns.add(columnName);
			}
		}
		Enumeration e = hash.keys();
		while(e.hasMoreElements()){
			String tableName = (String)e.nextElement();
			ArrayList columns = (ArrayList)hash.get(tableName);
			if(!columns.contains(keyColumn)){
				columns.add(keyColumn);
			}
		}
		return hash;
	}

	/**
	 * Constructs the attribute list with LDAP names.
	 */
	public ArrayList getAttributeList(ArrayList attribDetailsList){
		// Keeps the first occurrence of each LDAP name and appends objectSID and objectGUID if
		// missing: [mail, cn, mail] becomes [mail, cn, objectSID, objectGUID].
		ArrayList attributeList = new ArrayList();
		for(int i=0;i<attribDetailsList.size();i++){
			Properties p = (Properties)attribDetailsList.get(i);
			if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))){
				attributeList.add(p.get("ATTRIB_LDAP_NAME") );
			}
		}

		if(!attributeList.contains("objectSID")){
			attributeList.add("objectSID");
		}

		if(!attributeList.contains("objectGUID")){
			attributeList.add("objectGUID");
		}

		return attributeList;
	}

	public void stopReport() {
		// After clearing continueAction, this blocks and polls every 100 ms until the worker's
		// finally block runs, which can include the directory sync wait.
		continueAction=false;
		if(isMultiDC){
			MultiDCHandler.getInstance().stop(this.queueRegID);
		}
		while(!isCompleted){
			try{
				Thread.sleep(100);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	protected void loadDomainProps(){
		try{
			// dbProps is rebuilt for addRow's transformer. A null maxPwdAge makes Hashtable.put
			// throw; the exception is caught, leaving dbProps empty.
			dbProps = new Hashtable();
			Properties props = PolicyHandler.getPolicies(domainName,1L);
			String maxPwdAge = props.getProperty("maxPwdAge");
			dbProps.put("maxPwdAge",maxPwdAge);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	public boolean isExcludeChildOU() {
		return isExcludeChildOU;
	}

	public boolean isReturnData() {
		return false;
	}

	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		this.isExcludeChildOU = isExcludeChildOU;
	}

	public void setNativeError(String domainName, Hashtable errorHash) {
		return;

	}

	public void setNativeError(String domainName, String dCName,
			Hashtable errorHash) {
		return;

	}

	@Override
	public ArrayList getObjectIds() {
		return null;
	}

	@Override
	public void start(ReportFilterConfig reportFilterConfig,String domainName, String distinguishedName,
			StatusUpdater statusController){
	}


	public void setErrorMessageKeys(String error) {

	}

	public String getErrorMessageKeys() {
		return null;
	}

	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}


	/**
	 * The argument is ignored; domainName is set only by modifyAction.
	 */
	@Override
	public void setDomainName(String domain) {
		return;
	}

	public void executeTask(String filterConfId, Long loginId) {
		return;
	}

}
