/*
 * Runs a weekly maintenance job as a task-engine task. On days the business-hours check selects,
 * it clears computer rows under the Managed Service Accounts OU and then starts full directory
 * syncs whose refresh interval has elapsed. On every run it resets and resyncs PSO data, re-adds a
 * userAccountControl attribute mapping when a flag asks for it, refreshes deleted Google Workspace
 * users and calls ClusterHandler's peer-cache initialisation. Several cleanup steps are one-shot
 * flags in the temp parameter store, deleted once handled. Syncs go through ADSyncLoadBalancer,
 * and the caller polls the returned status object, so steps run strictly one after another.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.util.BusinessHoursHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weekly full refresh sync task
 *
 */
public class WeeklyReportSyncTask  implements Task
{
	/**
	 * Shared by every step below to log progress; failures themselves go to printStackTrace, not
	 * to this logger.
	 */
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Set by the first call of checkAndRemoveDuplicateGUIDs and never reset, so the duplicate-GUID
	 * check runs at most once per class load, even if that call returned early or failed.
	 */
	private static boolean isDuplicatesRemoved = false;
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		reportLogger.log(Level.INFO,"Scheduling the Weekly Full Sync Scheduler Task.....");
		// Only the GMSA cleanup and the full sync depend on the day check, and GMSA rows are
		// removed before the full sync starts. The steps after this block run on every invocation,
		// and each catches its own exceptions, so a failure in one does not stop the later ones.
		if(isNonBusinessHour())
		{
			checkAndRemoveGMSAFromComputerBaseTable();
			runFullSync();
		}
		reportLogger.log(Level.INFO,"Weekly Full Sync Task Completed.....");

		reportLogger.log(Level.INFO,"Weekly PSO update starts...");
		// Runs before the PSO-dependent sync, and both block until each domain's sync completes,
		// so the dependent sync starts only after every PSO sync has finished.
		doWeeklyPSOUpdate();
		reportLogger.log(Level.INFO,"Weekly PSO update Finished...");

		reportLogger.log(Level.INFO,"PSO dependent Attribute sync starts.....");
		runPSODepAttrSync();
		reportLogger.log(Level.INFO,"PSO dependent Attribute sync Finished.....");

		reportLogger.log(Level.INFO,"Moved attributes sync starts.....");
		syncForMovedAttributes();
		reportLogger.log(Level.INFO,"Moved attributes sync Finished.....");

		reportLogger.log(Level.INFO,"GApps deleted users sync starts.....");
		checkForDeletedGAppsUser();
		reportLogger.log(Level.INFO,"GApps deleted users sync Finished.....");

		reportLogger.log(Level.INFO,"ML Peer Model Update Starts.....");
		// Unlike the steps above, this call has no local catch, so an exception here leaves
		// executeTask.
		ClusterHandler.getInstance().initializeMLPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION");
		reportLogger.log(Level.INFO,"ML Peer Model Update Finished.....");
	}

	/**
	 * Does nothing, so a running executeTask is not interrupted and keeps polling until its syncs
	 * complete.
	 */
	@Override
	public void stopTask() throws TaskExecutionException
	{
	}

	/**
	 * Resets PSO_RESULTANT on the user base table, then, for each configured domain in turn, adds
	 * that domain's policies and runs a full PSO attribute sync, waiting for it to finish.
	 */
	public static void doWeeklyPSOUpdate()
	{
		try
		{
			//initially set the value to "-"
			String baseTableName = "ADSMUserGeneralDetails";
			// The object class for the table name selects the queue that owns the user base table;
			// the update is called with null where other callers could pass a row filter.
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			baseQueue.updateBaseTableColumnString(baseTableName,null, "PSO_RESULTANT", "-");

			ArrayList domainList = DomainInfoCache.getInstance().getconfiguredDomainList();
			// An exception thrown directly in this loop lands in the outer catch and skips the
			// remaining domains; sync failures are swallowed inside runSyncAndWaitForCompletion.
			for(int i=0; i< domainList.size(); i++){
				String domainName = (String) domainList.get(i);
				PolicyHandler.addPolicies(domainName, CommonUtil.ADMIN_LOGIN_ID);
				runSyncAndWaitForCompletion("USER_REPORTS",ADSyncConstants.PSO_SYNC_ATTR,Boolean.TRUE,Boolean.TRUE,domainName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs a full sync of the PSO-dependent attributes for each configured domain, one domain at a
	 * time, waiting for each before starting the next.
	 */
	public static void runPSODepAttrSync()
	{
		try
		{

			ArrayList domainList = DomainInfoCache.getInstance().getconfiguredDomainList();
			for(int i=0; i< domainList.size(); i++)
			{
				String domainName = (String) domainList.get(i);
				runSyncAndWaitForCompletion("USER_REPORTS",ADSyncConstants.PSO_DEP_SYNC_ATTR,Boolean.TRUE,Boolean.TRUE,domainName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns TRUE when today's Calendar.DAY_OF_WEEK value (Sunday = 1 through Saturday = 7)
	 * appears in the admin's business-hours "DAYS" array, or, with no business-hours object, only
	 * on Saturday. Example: on a Tuesday day is 3, so DAYS [1,7] gives FALSE and DAYS [3] gives
	 * TRUE. Any exception yields FALSE.
	 */
	public Boolean isNonBusinessHour()
	{
		Boolean isNonBusinessHour = Boolean.FALSE;
		try
		{
			Long userId = CommonUtil.ADMIN_LOGIN_ID;
			JSONObject businessHour = BusinessHoursHandler.getBusinessHours(userId);
			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			// Calendar.getInstance() already holds the current time, so day is today's value even
			// though setTime is called after it.
			int day = cal.get(Calendar.DAY_OF_WEEK);
			cal.setTime(today);
			if( businessHour != null)
			{
				JSONArray days = businessHour.getJSONArray("DAYS");
				for(int i = 0; i< days.length(); i++)
				{
					if(days.getInt(i) == day){
						isNonBusinessHour = Boolean.TRUE;
						break;
					}
				}
			}else{
				if(day == 7){
					isNonBusinessHour = Boolean.TRUE;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isNonBusinessHour;
	}

	/**
	 * Starts a blocking full sync for every domain entry of sync id 2 or 3 whose last full refresh
	 * is older than that id's configured interval.
	 */
	public static void runFullSync()
	{
		try
		{
			//Fetching sync settings
			Integer[] syncIds = new Integer[]{2,3};
			// Settings are fetched only for ids 2 and 3, the only ids the loop below acts on; each
			// value is compared with a difference of currentTimeMillis readings, so it is in
			// milliseconds.
			HashMap<Integer, Long> syncSettings = ADSyncUtil.getSyncSettings(new ArrayList(Arrays.asList(syncIds)));

			HashMap<String, ArrayList> syncDetails = ADSyncUtil.getSynchronizationDetails();
			HashMap<Long, HashMap> syncObjectDetails = ADSyncUtil.getSyncObjectDetails();

			// syncDetails maps a domain name to its sync entries, each with DATA_SYNC_ID,
			// FULL_REFRESHED_TIME and OBJECT_ID; OBJECT_ID keys syncObjectDetails, which supplies
			// REPORT_TYPE and ATTRIB_LIST.
			for (String domainName : syncDetails.keySet())
			{
				ArrayList<HashMap> list = syncDetails.get(domainName);
				for (HashMap h : list)
				{
					Integer dataSyncId = (Integer) h.get("DATA_SYNC_ID");
					if(dataSyncId.equals(2) || dataSyncId.equals(3))
					{
						Boolean isMultiDCSync = Boolean.FALSE;
						// Id 3 takes the multi-DC path for each report type; id 2 takes the
						// attribute-list sync.
						if(dataSyncId.equals(3))
						{
							isMultiDCSync = Boolean.TRUE;
						}
						Long lastFullRefreshTime = (Long) h.get("FULL_REFRESHED_TIME");
						Long objectId = (Long) h.get("OBJECT_ID");
						HashMap syncObject = syncObjectDetails.get(objectId);
						ArrayList<String> reportTypes = (ArrayList<String>) syncObject.get("REPORT_TYPE");
						ArrayList objectAttrib = (ArrayList)syncObject.get("ATTRIB_LIST");
						Long fullSyncInterval = syncSettings.get(dataSyncId);
						
						// Example: with an interval of 86,400,000 and a last refresh 100,000,000
						// ms ago, 100,000,000 > 86,400,000, so every report type of this entry is
						// synced. A null time or interval makes unboxing throw, which ends all
						// remaining domains through the outer catch.
						if((System.currentTimeMillis() - lastFullRefreshTime) > fullSyncInterval)
						{
							for(String reportType : reportTypes)
							{
								if(isMultiDCSync)
								{
									ArrayList<String> reportDomains = new ArrayList<>();
									reportDomains.add(domainName);
									// COMPUTER_REPORTS uses the computer base table; every other
									// report type uses the user table.
									String baseTableName = "ADSMUserGeneralDetails";
									if(reportType.equalsIgnoreCase("COMPUTER_REPORTS")){
						   	  			baseTableName = "ADSMComputerGeneralDetails";
									}

									// Called before each sync, but the static flag lets only the
									// first call do any work.
									checkAndRemoveDuplicateGUIDs();
									// Fully qualified because the imported ADSyncUtil belongs to a
									// different package.
									com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.runMultiDCSyncAndWaitForCompletion(reportDomains,baseTableName,CommonUtil.ADMIN_LOGIN_ID,Boolean.TRUE,Boolean.TRUE,Boolean.FALSE);
								}
								else
								{
									checkAndRemoveDuplicateGUIDs();
									// This sync works on a copy of the list. primaryGroupID is
									// added when member is present and it is not yet in the list,
									// and isDeleted is removed before the array is built.
									ArrayList attribList = new ArrayList(objectAttrib);
									if(attribList.contains("member") && !(attribList.contains("primaryGroupID"))){
										attribList.add("primaryGroupID");
									}
									attribList.remove("isDeleted");
									// Each report type gets its own blocking sync for this one
									// domain.
									runSyncAndWaitForCompletion(reportType, (String[])attribList.toArray(new String[attribList.size()]),Boolean.TRUE, Boolean.TRUE, domainName);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Wraps the report type in a one-element list and the domain's configuration in another,
	 * submits them with the admin login id and a fresh random long, and optionally blocks until
	 * the sync finishes. Exceptions are printed, not rethrown, so callers go on to the next
	 * domain.
	 */
	private static void runSyncAndWaitForCompletion(String reportType, String[] attrList, Boolean isFullSync, Boolean isWaitForCompletion, String domainName)
		{
			try
			{
				Random generateRdm = new Random();
				ArrayList reportTypes = new ArrayList();
				reportTypes.add(reportType);
				ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), (ArrayList)null, getDomainList(domainName,CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), 2, generateRdm.nextLong(), isFullSync);
				if(isWaitForCompletion)
				{
				    waitForCompletion(adSyncStatusObject);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * Polls the public isViewSyncCompleted field every 100 ms with no timeout; it returns only
	 * when that flag is set, or at once for a null object. An interrupt is printed and the loop
	 * keeps waiting.
	 */
	private static void waitForCompletion(ADSyncStatusObject syncStatusObject)
	{
		while( syncStatusObject != null && !syncStatusObject.isViewSyncCompleted)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the domain's configured Properties as a one-element list, the form synchronizeData
	 * takes for domains.
	 */
	private static ArrayList getDomainList(String domainName, Long loginId) throws Exception {
        Properties domainDetails =  HDTDomainHandler.getConfiguredValues( domainName,  loginId);
        ArrayList domainList = new ArrayList();
        domainList.add(domainDetails);
        return domainList;
    }

     public static void syncForMovedAttributes(){
	     try{
	     	// The flag is compared without case; any other value, or none, skips the move, but the
	     	// parameter is still deleted below.
	     	String moveFlag = ADSMPersUtil.getTempParameter("RE_ADD_NECESSARY_ATTR");
	     	if( moveFlag!= null && moveFlag.equalsIgnoreCase("true") ){
		     	reportLogger.log(Level.INFO, "Getting destination ObjectID");
		     	Column column = Column.getColumn("ADSADSyncObjects","OBJECT_TYPE");
		     	// Finds the destination sync object; only the first matching row is used.
		     	Criteria destinationnCriteria = new Criteria(column, "user_report_general_attributes",0);
		     	DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncObjects", destinationnCriteria);

		     	if(dataObject != null && !dataObject.isEmpty()){
		     		Row destnRow = dataObject.getRow("ADSADSyncObjects");
		     		Long destnObjectID = (Long)destnRow.get("OBJECT_ID");

			     	// Joins attributes to their sync objects on OBJECT_ID to see whether
			     	// userAccountControl is mapped to the built-in attributes object.
			     	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjAttributes"));
		    		Column objectTypeColumn = Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE");
			        Criteria crit = new Criteria(objectTypeColumn , "user_report_builtin_attributes" , 0);

			 		Criteria nameCriteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes","ATTRIB_LDAP_NAME" ) , "userAccountControl",0);
			 		crit = crit.and(nameCriteria);

					Join join = new Join("ADSADSyncObjAttributes", "ADSADSyncObjects", new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 1);
					selectQuery.addJoin(join);
					selectQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes","ATTRIB_LDAP_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes","OBJECT_ID"));
					selectQuery.setCriteria(crit);

					DataObject attribDataObject = CommonUtil.getPersistence().get(selectQuery);
					// Only when that mapping exists is a new row linking userAccountControl to the
					// destination object added and saved through the fetched DataObject; then
					// accountExpires is fully resynced for each domain.
					if(attribDataObject != null && !attribDataObject.isEmpty())
					{
						Row newRow = new Row("ADSADSyncObjAttributes");
						newRow.set("OBJECT_ID", destnObjectID);
						newRow.set("ATTRIB_LDAP_NAME", "userAccountControl");
						attribDataObject.addRow(newRow);
						CommonUtil.getPersistence().update(attribDataObject);

						ArrayList domainList = DomainInfoCache.getInstance().getconfiguredDomainList();
						for(int i=0; i< domainList.size(); i++){
							String domainName = (String) domainList.get(i);
							runSyncAndWaitForCompletion("USER_REPORTS", new String[]{"accountExpires"}, true, true, domainName);
						}
					}
					reportLogger.log(Level.INFO, "Successfully moved userAccountControl attributes");
			 	}
			}
			// Reached after any run without an exception, so the move is tried once; an exception
			// skips the deletion, and the next weekly run tries again.
			ADSMPersUtil.deleteTempParameter("RE_ADD_NECESSARY_ATTR");
		}catch(Exception e){
			e.printStackTrace();
		}
	 }

	 /**
	  * When the REMOVE_DUPLICATE_GUID parameter is present, finds objects whose GUID occurs more
	  * than once and deletes their rows from the base, mapping and link tables, then deletes the
	  * parameter.
	  */
	 private static void checkAndRemoveDuplicateGUIDs()
	 {
		 try
		 {
		 	if(isDuplicatesRemoved)
		 	{
		 		return;
		 	}
		 	// Set before any check, so a missing parameter or a failure below still counts as done
		 	// for this class load.
		 	isDuplicatesRemoved = true;
		 	String paramValue = ADSMPersUtil.getTempParameter("REMOVE_DUPLICATE_GUID");
		 	//Cleaning duplicate guids in all objects
			if(paramValue == null)
			{
				return;
			}

			// An empty list leads only to deleting the parameter.
			ArrayList<Long> uniqueIdList = getDuplicteGUIDList();
			if(!uniqueIdList.isEmpty())
			{
				reportLogger.log(Level.INFO,"Total duplicate guids count  :: "+uniqueIdList.size());
				String[] tableNames = { "ADSMUserGeneralDetails", "ADSMComputerGeneralDetails","ADSMContactGeneralDetails","ADSMOUDetails", "ADSMADUVHVsGuidMapping"};
				for (int i = 0; i < tableNames.length; i++) {
					reportLogger.log(Level.INFO,"delete duplicate guid starts for   ::: "+tableNames[i]);
					DeleteQuery deleteQuery = new DeleteQueryImpl(tableNames[i]);
					// Base tables and the UVH mapping table are matched on UNIQUE_ID against the
					// whole list.
					deleteQuery.setCriteria(new Criteria(Column.getColumn(tableNames[i], "UNIQUE_ID"), uniqueIdList.toArray(), 8));
					CommonUtil.getPersistence().delete(deleteQuery);
					reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " + tableNames[i]);
				}


				String tableName = "ADSMLinkedAttrMemberDetails";
				reportLogger.log(Level.INFO,"delete duplicate guid starts for   ::: "+tableName);
				DeleteQuery delQuery = new DeleteQueryImpl(tableName);
				// Linked-attribute rows are removed when either link column holds one of the ids.
				Criteria crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
				crit = crit.or(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), uniqueIdList.toArray(), 8));
				delQuery.setCriteria(crit);
				CommonUtil.getPersistence().delete(delQuery);
				reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " + tableName);

				tableName = "ADSMLinkedAttrManagerDetails";
				reportLogger.log(Level.INFO,"delete duplicate guid starts for   ::: "+tableName);
				delQuery = new DeleteQueryImpl(tableName);
				crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
				crit = crit.or(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), uniqueIdList.toArray(), 8));
				delQuery.setCriteria(crit);
				CommonUtil.getPersistence().delete(delQuery);
				reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " + tableName);

				tableName = "ADSMCrossDomainMemberDetails";
				reportLogger.log(Level.INFO,"delete duplicate guid starts for   ::: "+tableName);
				delQuery = new DeleteQueryImpl(tableName);
				// Cross-domain rows are matched on the front link only.
				crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
				delQuery.setCriteria(crit);
				CommonUtil.getPersistence().delete(delQuery);
				reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " + tableName);

				reportLogger.log(Level.INFO,"Reinit Object UVH Cache");
				reportLogger.log(Level.INFO,"Delete entry from ADSMTempParams started");
				// Deleted only after every delete above succeeded; an exception leaves the
				// parameter set, but the static flag blocks a retry until the class is loaded
				// again.
				ADSMPersUtil.deleteTempParameter("REMOVE_DUPLICATE_GUID");
				reportLogger.log(Level.INFO,"Delete entry from ADSMTempParams completed");
			}
			else
			{
				ADSMPersUtil.deleteTempParameter("REMOVE_DUPLICATE_GUID");
			}
		 }
		 catch(Exception e)
		 {
		 	e.printStackTrace();
		 }
	 }

	 /**
	  * Collects the unique ids of objects whose OBJECT_GUID is repeated in any of the four base
	  * tables, by grouping each table on the GUID and filtering the groups on a row count.
	  */
	 private static ArrayList getDuplicteGUIDList() throws Exception
	 {
		 	ArrayList<Long> uniqueIdList = new ArrayList<Long>();
		 	String[] baseTables = { "ADSMUserGeneralDetails", "ADSMComputerGeneralDetails","ADSMContactGeneralDetails","ADSMOUDetails"};
		 	int countLimit = 1;
		 	String guidColumnName = "OBJECT_GUID";
			Connection con = null;
			DataSet ds = null;

		 	try
			{
				RelationalAPI relapi = RelationalAPI.getInstance();
				con = relapi.getConnection();
				for(int i =0; i< baseTables.length; i++){
					String tableName = baseTables[i];
					reportLogger.log(Level.INFO,"Going to fetch duplicate guid in  :: "+tableName);
					SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
					Column guidColumn = Column.getColumn(tableName, guidColumnName);
					sq.addSelectColumn(guidColumn);

					// Aliased count(*) that the group-by criteria compares with countLimit 1 to
					// keep only repeated GUIDs.
					Column countColumn = Column.getColumn(null,"*").count();
					countColumn.setColumnAlias("DUPLICATE_GUID_COUNT");

					List groupList = new ArrayList();
					groupList.add(guidColumn);

					GroupByClause gr = new GroupByClause(groupList, new Criteria(countColumn,countLimit,5));
					sq.setGroupByClause(gr);
					ds = RelationalAPI.getInstance().executeQuery(sq,con);

					while(ds.next())
					{
						String guid = (String) ds.getValue(guidColumnName);
						if(guid != null && !guid.isEmpty()){
							// Null or empty GUIDs are skipped; the id comes from ObjectUVHCache
							// using this table and GUID.
							uniqueIdList.add(ObjectUVHCache.getUniqueId(tableName,guid));
						}
					}
					// One connection serves all four tables; each DataSet is closed after its
					// table, and the finally block closes the last one and the connection even
					// after a failure.
					if(ds != null)
					{
						ds.close();
					}
					reportLogger.log(Level.INFO,"Fetch duplicate guid completed in   :: "+tableName);
				}
			}catch (Exception e)
			{
				// Rethrown so checkAndRemoveDuplicateGUIDs catches it and deletes nothing.
				throw e;
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(ds,con);
			}
		return uniqueIdList;
	 }

	 /**
	  * When the DELETE_GMSA_FROM_BASETABLE parameter exists, deletes the UVH mapping rows and base
	  * rows of computer objects in the Managed Service Accounts OU, then deletes the parameter.
	  */
	 private static void checkAndRemoveGMSAFromComputerBaseTable()
	 {
		 try
		 {
		 	String paramName = "DELETE_GMSA_FROM_BASETABLE";
		 	String paramValue = ADSMPersUtil.getTempParameter(paramName);
		 	if(paramValue != null){
		 		String baseTable = "ADSMComputerGeneralDetails";
		 		String ouName = "Managed Service Accounts";

		 		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
				sq.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
				Criteria criteria = new Criteria(Column.getColumn(baseTable, "OU_NAME"),ouName,0);
				sq.setCriteria(criteria);
				// Wraps the subquery so the delete matches mapping rows by the UNIQUE_IDs of those
				// computer rows.
				DerivedColumn derivedColumn = new DerivedColumn("UNIQUE_ID",sq);

				String uvhTable = "ADSMADUVHVsGuidMapping";
		 		DeleteQuery dquery = new DeleteQueryImpl(uvhTable);
				Criteria delCriteria = new Criteria(Column.getColumn(uvhTable, "UNIQUE_ID"),derivedColumn,8);
				dquery.setCriteria(delCriteria);

		 		//delete from UVH Mapping first
		 		CommonUtil.getPersistence().delete(dquery);
		 		// The mapping delete must come first because its subquery reads the computer
		 		// table; reversing the order would leave it with no ids. The same OU_NAME criteria
		 		// then deletes the computer rows directly.
		 		CommonUtil.getPersistence().delete(criteria);
		 		// Removed only after both deletes succeed; a failure leaves it set, so the next
		 		// qualifying run retries.
		 		ADSMPersUtil.deleteTempParameter(paramName);
		 	}
		 }
		 catch(Exception e)
		 {
		 	e.printStackTrace();
		 }
	 }

	 /**
	  * Finds every domain configuration whose IAMAPP_ID is the Google Apps app id and runs a GApps
	  * report for each one's WAAD_DOMAIN_ID.
	  */
	 private static void checkForDeletedGAppsUser()
	 {
	 	try
	 	{
	 		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
	 		Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),FcLayoutConstants.GOOGLE_APPS_APPID, 0);
	 		query.setCriteria(criteria);
	 		query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"));
	 		query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"));
	 		query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"));

	 		DataObject dataObj = CommonUtil.getPersistence().get(query);

	 		if(!dataObj.isEmpty())
	 		{
	 			Iterator it = dataObj.getRows("ADSMWAADDomainConfiguration");
	 			// Domains are handled one after another; an exception for one goes to the outer
	 			// catch and skips the rest.
	 			while(it.hasNext())
	 			{
	 				Row r = (Row) it.next();
	 				Long waadDomainId = (Long) r.get("WAAD_DOMAIN_ID");

	 				//Getting Resource Bundle Object
	 				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	 				GAppsRefreshListener.runGAppsReport(68,CommonUtil.ADMIN_LOGIN_ID, waadDomainId, rb, false);
	 				reportLogger.log(Level.INFO,"Google workspace deleted users are updated for WaadDomainId :: " + waadDomainId);
	 			}
	 		}
	 	}
	 	catch(Exception e)
	 	{
	 		e.printStackTrace();
	 	}
	 }
}
