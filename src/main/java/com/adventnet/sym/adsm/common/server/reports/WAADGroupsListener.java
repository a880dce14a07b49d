/*
 * Builds Office 365 group reports by reading groups for one linked tenant on a background thread,
 * feeding rows through registered queues and then writing one result row per collected object. One
 * entry point takes a CVC data object and starts O365Action, which finds the account in that
 * object and runs a group fetch chosen by report id. The other takes a filter config and an AD
 * domain, starts O365PreviewAction, which finds the tenant through the domain link, runs
 * per-domain syncs and refreshes the O365 reports, and blocks the caller until the status updater
 * says it is done. Both actions share the listener's fields (statusController, queues,
 * waadTenantId, immutableIdProps, processLogicalJoin, delegatedLinkedDomainNames) and end the same
 * way: dumpQueueData, updateResult, updateReportGenerationDetails, then completedAction.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.refresh.WAADRefreshListener;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

public class WAADGroupsListener extends AbstractWAADListener {

	/**
	 * Passes the fixed object class string "o365group" to the base listener along with the report
	 * id, login id and resource bundle.
	 */
	public WAADGroupsListener(Integer reportId, Long loginId,AdventNetResourceBundle rb) {
		super(reportId,loginId,rb,"o365group");
	}

	/**
	 * Returns at once, doing nothing, while isCompleted is false, so a second call cannot start a
	 * run over one still in progress. cvcDO is stored before the thread starts because O365Action
	 * reads WAADGroupsListener.this.cvcDO for its object list and account row. The call returns
	 * right after starting the thread; work and completion happen asynchronously.
	 */
	@Override
	public void start(DataObject cvcDO, StatusUpdater status) {
		try {
			if(!isCompleted) {
				return;
			}
			this.statusController = status;
			continueAction = true;
			isCompleted = false;
			this.cvcDO = cvcDO;
			initialize();
			statusController.setIsCompleted(false);
			Action o365Thread = new O365Action(loginId,cvcDO,statusController,this,this);
			o365Thread.start();
		}catch(Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Unlike the other start, this one blocks: it polls statusController every 200 ms until the
	 * preview thread marks it completed. cvcDO is not assigned here, and the show-only filter
	 * tables are replaced with empty ones before the run.
	 */
	@Override
	public void start(ReportFilterConfig reportFilterConfig,String domainName,String distinguishedName,StatusUpdater status) {
		try {
			if(!isCompleted) {
				return;
			}
			this.statusController = status;
			continueAction = true;
			isCompleted = false;
			initializeForPreview();
			this.showOnlyFilters = new Hashtable();
			this.hasShowOnlyLogicalFilters = new Hashtable();
			statusController.setIsCompleted(false);
			Action o365Thread = new O365PreviewAction(loginId,domainName,distinguishedName,reportFilterConfig,this,this);
			o365Thread.start();
			// An interrupted sleep is only printed; the loop keeps polling until the status
			// reports completion.
			while(!statusController.isCompleted()) {
				try {
					Thread.sleep(200);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Loads attribute details before domains; both are needed before the preview action builds its
	 * queues.
	 */
	protected void initializeForPreview()
	{
		loadAttributeDetails();
		loadDomains();
	}

	/**
	 * Fixed single object id 7, used when no CVC data object is present and by the preview run to
	 * build its object list.
	 */
	public ArrayList getObjectIds()
	{
		ArrayList objectIds = new ArrayList();
		objectIds.add(Integer.valueOf(7));
		return objectIds;
	}

	/**
	 * Registers for "O365GroupReportResult" updates, then for every guid key in resultData posts
	 * one row built from generationId, the guid and only that object's CRITERIA_FLAG. Posting and
	 * deregistering happen once after the loop, so all rows go out together. An empty resultData
	 * still registers, posts and deregisters.
	 */
	public void updateResult() {

		Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("O365GroupReportResult");
		for(Enumeration e = resultData.keys();e.hasMoreElements();){
			String guid = (String)e.nextElement();
			Hashtable resultProps = (Hashtable)resultData.get(guid);
			Hashtable addlResultIps = new Hashtable();
			addlResultIps.put("CRITERIA_FLAG",resultProps.get("CRITERIA_FLAG"));
			ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString("O365GroupReportResult",generationId,guid,addlResultIps));		
		}
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);	
	}

	/**
	 * Fetches every ADSMAttributeDetails row whose ATTRIB_ID is in the report's attribute list and
	 * stores their property sets as one list. If anything throws, attributeProps is left as the
	 * new empty table.
	 */
	protected void loadAttributeDetails()
	{
		try{
			attributeProps = new Hashtable();
			ArrayList objectIds = cvcDO != null ? CVCDataUtil.getObjectIds(cvcDO) : getObjectIds();
			ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId,objectClassName);
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails",new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attributeIds.toArray(),8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			ArrayList list = new ArrayList();
			while(it.hasNext()) {
				list.add(MultiDCUtil.getProps((Row)it.next()));
			}
			// Only the first object id is used as the key; getTableColumnHash reads the same entry
			// with objectIds.get(0).
			attributeProps.put(objectIds.get(0),list);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes null for the data object and status updater to its parent, so progress and errors go
	 * through the outer listener's statusController instead.
	 */
	public class O365PreviewAction extends O365Action{
		private ReportFilterConfig reportFilterConfig;
		private String domainName;
		private String distinguishedName;	

		public O365PreviewAction(Long loginId,String domainName,String distinguishedName,ReportFilterConfig reportFilterConfig, NativeListener listener, AbstractMultiDCTask task) {
			super(loginId,null,null,listener,task);
			this.reportFilterConfig = reportFilterConfig;
			this.domainName = domainName;
			this.distinguishedName = distinguishedName;
		}

		@SuppressWarnings("unchecked")
		public void run()
		{
			try {
				ADSyncStatusObject adSyncStatusObject = null;
				// The result table name is read first because updateReportGenerationDetails needs
				// it at the end of the run.
				DataObject reportDO = ReportHandler.getReportDetails(reportId);
				Row reportRow = reportDO.getFirstRow("ADSMReports");
				String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
				ArrayList objectsList = InputsUtil.getObjectsList(getObjectIds());
				// Queues must be initialized before registering, since registration uses objectIds
				// and the column hash built from attributeProps.
				initializeQueues(objectsList);
				queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumnHash());
				WAADGroupsListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_WAAD_GROUPS.getValue());
				ArrayList attributeList = getAttributeList();
				// Finds the link between the given AD domain and the Office 365 app; with no link
				// the run is completed at once and no results are written.
				DataObject waadIdDo= CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails",new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","AD_DOMAIN_NAME"),domainName,0).and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","IAMAPP_ID"),FcLayoutConstants.OFFICE_365_APPID,0)));
				if(waadIdDo.isEmpty()) {
					completedAction();
					return;
				}
				Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
				// Only the first link row is used if several match.
				Row r = (Row)it.next();
				long accId = (Long)r.get("WAAD_DOMAIN_ID");
				DataObject waadDO= CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration",new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_DOMAIN_ID"),accId,0));
				Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
				Row r2 = (Row)it2.next();
				waadTenantId = (String) r2.get("O365_TENANT");
				immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId, "group");
				// Without directory sync the ImmutableId attributes are dropped, and a logical
				// join is turned on only when the immutable-id settings name a WAAD attribute.
				boolean isDirSync = (boolean)r2.get("IS_DIR_SYNC_ENABLED");
				if(!isDirSync) {
					attributeList.remove("ImmutableId");
					attributeList.remove("DecodedImmutableId");
					if(immutableIdProps.get("WAAD_ATTRIB_NAME")!=null) {
						processLogicalJoin=true;
					}
				}
				ArrayList<String> o365LinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.OFFICE_365_APPID);
				ArrayList<String> hdtDelegatedDomains=HDTDomainHandler.getDomainNamesList(WAADGroupsListener.this.loginId);
				delegatedLinkedDomainNames = new ArrayList();
				// Keeps the tenant's linked domains that are also delegated to this login, in the
				// tenant list's order; e.g. linked [a, b, c] and delegated [c, a] give [a, c].
				for(int i=0;i<o365LinkedDomainNames.size();i++) {
					String linkedDomainName = o365LinkedDomainNames.get(i);
					if(hdtDelegatedDomains.contains(linkedDomainName)) {
						delegatedLinkedDomainNames.add(linkedDomainName);;
					}
				}
				// Runs a GROUP_REPORTS sync for each delegated domain in turn, waiting for each to
				// finish before starting the next.
				if(isDirSync || processLogicalJoin){
					for(int i=0; i<delegatedLinkedDomainNames.size();i++) {
						String domName = delegatedLinkedDomainNames.get(i);
						Properties props = new Properties();
						props.put("objectTypes", new String[] {"groupReport"});
						adSyncStatusObject = runSyncAndWaitForCompletion("GROUP_REPORTS",ADSyncConstants.GROUP_SYNC_ATTR,Boolean.FALSE,Boolean.FALSE,domName);
						waitForCompletion(adSyncStatusObject);
					}
				}
				String pwd = (String) r2.get("WAAD_TENANT_PASSWD");
				String message = null;
				try {
					WAADGroupsListener.this.statusController.setTaskObject(waadTenantId);
					// The account's WAAD domain id comes from the domain cache when present,
					// otherwise from the tenant id. Both the mapped group report and
					// DYNAMIC_DISTRIBUTION_GROUPS are refreshed; a non-empty message becomes a
					// LocalizedException recorded as the task error, which also skips any report
					// after the failing one.
					String reportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
					Long waadDomainId = null;
					Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
					if(o365AccountProps != null && o365AccountProps.size()>0){
						waadDomainId = (Long)o365AccountProps.get("WAAD_DOMAIN_ID");
					}
					if(waadDomainId==null){
						waadDomainId = O365MgmtHandler.getWaadDomainId(waadTenantId);
					}
					Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
					ArrayList<String> o365GroupReportNames = new ArrayList<String>(Arrays.asList(reportName, "DYNAMIC_DISTRIBUTION_GROUPS"));
					for(String o365ReportName:o365GroupReportNames){
						O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId, o365ReportName, rb);
						message = refreshListener.refreshO365Reports();
						if(message!=null && message.length()>0) {
							NativeError errHdlr = new NativeError();
							errHdlr.setErrorList(waadTenantId,"SEVERE","",rb.getString(message),null);
							ArrayList errorListVsObject = new ArrayList();
							errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
							throw new LocalizedException(errorListVsObject);
						}
					}
				}catch(LocalizedException e) {
					WAADGroupsListener.this.statusController.setTaskError(e);
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Results are written even after a refresh error, because the inner catches
				// swallow it.
				dumpQueueData(); 
				updateResult();
				ReportHandler.updateReportGenerationDetails( generationId, 1,"",resultTableName,WAADGroupsListener.this.loginId);
				completedAction();
			}catch (Exception e) {
				e.printStackTrace();
				// completedAction is wrapped in its own try so a failure there cannot escape the
				// thread.
				try {
					completedAction();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Starts one sync as the admin login for a single domain and returns its status object
		 * without waiting; the caller waits via waitForCompletion. Each call uses a new random
		 * long for the sync request. If synchronizeData throws, the error is printed and null is
		 * returned.
		 */
		private ADSyncStatusObject runSyncAndWaitForCompletion(String reportType, String[] attrList, Boolean isFullSync, Boolean isWaitForCompletion, String domainName) throws Exception{
			ADSyncStatusObject adSyncStatusObject = null;
			try{
				Random generateRdm = new Random();
				ArrayList reportTypes = new ArrayList();
				reportTypes.add(reportType);

				adSyncStatusObject=ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), (ArrayList)null, getDomainList(domainName,CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID,Boolean.FALSE, new Hashtable(), Integer.valueOf( 2 ), Long.valueOf( generateRdm.nextLong()), isFullSync);
			}catch (Exception e){
				e.printStackTrace();
			}
			return adSyncStatusObject;
		}
		
		/**
		 * Polls every 100 ms until the view sync is marked complete; a null status object returns
		 * at once.
		 */
		private void waitForCompletion(ADSyncStatusObject syncStatusObject) {
			while((syncStatusObject != null) && (syncStatusObject.isViewSyncCompleted == false)) {
				try {
					Thread.sleep(100);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Wraps one domain's configured properties in a one-element list, the form synchronizeData
		 * takes.
		 */
		private ArrayList getDomainList(String domainName2, Long loginId2) throws Exception{
			Properties domainDetails =HDTDomainHandler.getConfiguredValues(domainName2,loginId2);
			ArrayList domainList= new ArrayList<>();
			domainList.add(domainDetails);
			return domainList;
		}
	}

	/**
	 * Full report run driven by the CVC data object; getTableColumnHash and getAttributeList here
	 * are also used by the preview subclass.
	 */
	public class O365Action extends Action
	{
		public O365Action(Long loginId,DataObject cvcDO,StatusUpdater statusController,NativeListener listener, AbstractMultiDCTask task)  {
			super(loginId,cvcDO,statusController,listener,task,false);
		}
		@SuppressWarnings("unchecked")
		public void run()
		{
			try {
				DataObject reportDO = ReportHandler.getReportDetails(reportId);
				Row reportRow = reportDO.getFirstRow("ADSMReports");
				String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
				// The object list comes from the stored CVC data object, so start must have set
				// cvcDO before this thread runs.
				ArrayList objectsList = InputsUtil.getObjectsList(WAADGroupsListener.this.cvcDO);
				initializeQueues(objectsList);
				queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumnHash());
				WAADGroupsListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_WAAD_GROUPS.getValue());
				ArrayList attributeList = getAttributeList();
				// The first CVCO365AccountSelectData row's O365_ACCOUNT_ID is used as the
				// WAAD_DOMAIN_ID key for the tenant configuration.
				Iterator it = WAADGroupsListener.this.cvcDO.getRows("CVCO365AccountSelectData");
				Row r = (Row)it.next();
				long accId = (Long)r.get("O365_ACCOUNT_ID");
				DataObject waadDO= CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration",new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_DOMAIN_ID"),accId,0));
				Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
				Row r2 = (Row)it2.next();
				waadTenantId = (String) r2.get("O365_TENANT");
				immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId, "group");
				boolean isDirSync = (boolean)r2.get("IS_DIR_SYNC_ENABLED");
				// Unlike the preview run, ImmutableId is always kept; DecodedImmutableId is
				// removed only when no WAAD attribute is mapped for the join.
				if(!isDirSync) {
					if(immutableIdProps.get("WAAD_ATTRIB_NAME")!=null) {
						processLogicalJoin=true;
					}else{
						attributeList.remove("DecodedImmutableId");
					}
				}
				ArrayList<String> o365LinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.OFFICE_365_APPID);
				ArrayList<String> hdtDelegatedDomains=HDTDomainHandler.getDomainNamesList(WAADGroupsListener.this.loginId);
				delegatedLinkedDomainNames = new ArrayList();
				for(int i=0;i<o365LinkedDomainNames.size();i++) {
					String linkedDomainName = o365LinkedDomainNames.get(i);
					if(hdtDelegatedDomains.contains(linkedDomainName)) {
						delegatedLinkedDomainNames.add(linkedDomainName);;
					}
				}
				// Refreshes WAAD group data as the admin login before fetching, when directory
				// sync or the logical join needs it.
				if(isDirSync || processLogicalJoin){
					WAADRefreshListener rlistener = new WAADRefreshListener(CommonUtil.ADMIN_LOGIN_ID,waadTenantId,"o365group",67,rb);
					rlistener.refresh();
				}
				String pwd = (String) r2.get("WAAD_TENANT_PASSWD");
				String message = null;
				try {
					WAADGroupsListener.this.statusController.setTaskObject(waadTenantId);
					// Report ids 48, 49 and 50 select all, security or distribution groups; any
					// other id fetches nothing, leaves message null and still writes results.
					if(reportId.intValue() == 48) {
						message = ADHandler.getO365Groups(waadTenantId, pwd, listener, attributeList, (String)immutableIdProps.get("ATTRIB_LDAP_NAME"), (String)immutableIdProps.get("WAAD_ATTRIB_NAME"), processLogicalJoin, isDirSync);  
					}
					if(reportId.intValue() == 49) {
						message = ADHandler.getO365SecurityGroups(waadTenantId, pwd, listener, attributeList, (String)immutableIdProps.get("ATTRIB_LDAP_NAME"), (String)immutableIdProps.get("WAAD_ATTRIB_NAME"), processLogicalJoin, isDirSync);
					}
					if(reportId.intValue() == 50) {
						message = ADHandler.getO365DistributionGroups(waadTenantId, pwd, listener, attributeList, (String)immutableIdProps.get("ATTRIB_LDAP_NAME"), (String)immutableIdProps.get("WAAD_ATTRIB_NAME"),processLogicalJoin, isDirSync);
					}
					// A non-empty message is a resource key, looked up in rb to build the tenant's
					// error entry.
					if(message!=null && message.length()>0) {
						NativeError errHdlr = new NativeError();
						errHdlr.setErrorList(waadTenantId,"SEVERE","",rb.getString(message),null);
						ArrayList errorListVsObject = new ArrayList();
						errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
						throw new LocalizedException(errorListVsObject);
					}
				}catch(LocalizedException e) {
					WAADGroupsListener.this.statusController.setTaskError(e);
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				dumpQueueData();
				updateResult();
				ReportHandler.updateReportGenerationDetails( generationId, 1,"",resultTableName,WAADGroupsListener.this.loginId);
				completedAction();
			}catch (Exception e) {
				e.printStackTrace();
				completedAction();
			}
		}
		/**
		 * Groups attribute column names by their table name; e.g. attributes (A, c1), (A, c2), (B,
		 * c3) give {A: [c1, c2], B: [c3]}. Repeated columns are added again, not merged.
		 */
		public Hashtable getTableColumnHash()
		{
			Hashtable hash = new Hashtable();
			ArrayList attributeList = (ArrayList)attributeProps.get(objectIds.get(0));
			for(int j = 0;j < attributeList.size();j++){
				Properties p = (Properties)attributeList.get(j);
				String tableName = p.getProperty("TABLE_NAME");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				ArrayList columns = (ArrayList)hash.get(tableName);
				if(columns == null){
					columns = new ArrayList();
					hash.put(tableName,columns);
				}
				columns.add(columnName);
			}
			return hash;	
		}
		/**
		 * Collects each distinct ATTRIB_LDAP_NAME across the report's tables in table order; a
		 * name seen in an earlier table is not added twice.
		 */
		public ArrayList getAttributeList()
		{
			ArrayList attributeList = new ArrayList();
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId,objectClassName);
			for(int i = 0;i < tableNames.size();i++){
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i),reportId);
				for(int j = 0;j < l.size();j++){
					Properties p = (Properties)l.get(j);
					if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME")))
						attributeList.add(p.get("ATTRIB_LDAP_NAME"));
				}
			}
			return attributeList;
		}
	}
}
