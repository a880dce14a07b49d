/*
 * Gathers usage statistics from the product database and from the backup, virtual, Exchange,
 * SharePoint, Azure and Google helper classes, turns them into Properties records, and hands each
 * record to MeTrackerUtil to be added to a named form. uploadData is the entry point: it runs
 * every collection step in a fixed order and then stamps the run time in SystemParams. Three
 * tables act as outgoing queues (RMPRecoveryTrackInfo, RMPLoginTrackInfo and RMPMETrackData). A
 * queued row is deleted only after the response confirms that its record was added, so any
 * unconfirmed row is read and sent again on the next run. The other steps rebuild their totals
 * from current data on each run. The class has no fields; the static helpers only map rows and
 * numeric codes to strings.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureDataRetriever;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ZCDataHandler. Only uploadData does real work; the other interface methods return
 * fixed values or ignore their input.
 */
public class METrackScheduler implements ZCDataHandler
{
    /**
     * Runs the steps one after another inside a single try. Most steps catch their own exceptions
     * and log them. updateOperationsInfo declares DataAccessException instead, so a database
     * failure there jumps to the catch below and skips the Azure and Google steps that follow it.
     * The method returns null in every case.
     */
    @Override
    public ApplicationData uploadData()
    {
        try
        {
        	LogWriter.general.info("MeTrackUpdateScheduler started uploading data..."); 
        	
        	updateRecoveryData();
        	updateAccountDetails();
        	updateBackupData();
            updateVirtualEnvironmentData();
            updateExchangeData();
            updateSharePointData();
            updateFailedExchangeConfigData();
            updateESConfigData();
            // Must not be moved ahead of steps that should still run when it throws, because it is
            // the only step that lets its exception escape.
            updateOperationsInfo();
            AzureDataRetriever.updateAzureBackupData();
            AzureDataRetriever.updateAzureRecoveryData();
            updateGoogleData();
            
            LogWriter.general.info("MeTrackUpdateScheduler completed uploading data..."); 
           
        }catch (Exception e) {
        	e.printStackTrace();
        }finally
        {
        	 // Runs even when a step threw, so METRACK_LAST_RUN_TIME records the attempt, not a
        	 // fully successful upload.
        	 try
             {
                 UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                 updateQuery.setUpdateColumn("PARAM_VALUE",DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
                 // An update query only changes existing rows, so the SystemParams row named
                 // METRACK_LAST_RUN_TIME must already exist for the time to be stored.
                 Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "METRACK_LAST_RUN_TIME", 0);
                 updateQuery.setCriteria(criteria);
                 CommonUtil.getPersistence().update(updateQuery);
             }catch (Exception e) {
				e.printStackTrace();
			}
        }
        return null;
    }

    /**
     * Returns null; this handler keeps no previous response.
     */
    @Override
    public Response getRecentResponse()
    {
        return null;
    }

	/**
	 * The response passed in is discarded.
	 */
	@Override
	public void setResponse(Response response) {
		
	}
	
	/**
	 * Only writes a log line; accountID is not read.
	 */
	public void uploadODData(long accountID)
	{
		LogWriter.general.severe("MeTrackUpdateScheduler func 2"); 
	}

	/**
	 * Reports 0 as the product version.
	 */
	@Override
	public int getProductVersion()
	{
		return 0;
	}

	/**
	 * Returns an empty name; no multi-query file is supplied.
	 */
	@Override
	public String getMultiQueryFile() {
		return "";
	}
	/**
	 * Sends each RMPRecoveryTrackInfo row as one recovery record made of its operation type, date
	 * and count, converted to strings. A row whose record is not confirmed, including when the
	 * call returns null, stays in the table and is sent again on the next run.
	 */
	private void updateRecoveryData()
    {
        try
        {
        	SelectQuery query = new SelectQueryImpl(Table.getTable("RMPRecoveryTrackInfo"));
        	query.addSelectColumn(Column.getColumn("RMPRecoveryTrackInfo", "*"));
        	DataObject dataObject = CommonUtil.getPersistence().get(query);
        	Iterator iterator = dataObject.getRows("RMPRecoveryTrackInfo");
        	while (iterator.hasNext())
        	{
        		Row row = (Row)iterator.next();
        		Properties data = new Properties();
        		// toString on a null column value throws, which ends the whole loop, and that row
        		// and all later rows wait for the next run.
        		data.put("operationtype", row.get("OPERATION_TYPE").toString());
        		data.put("operation_date", row.get("OPERATION_DATE").toString());
        		data.put("count_field", row.get("COUNTS").toString());
        		Response result = MeTrackerUtil.updateRecoveryDataToMetracker(data);
        		if (result != null) {
        			if (result.isRecordAdded(MeTrackFormName.recovery) == true) {
        				CommonUtil.getPersistence().delete(row);
        			}
        		}
        	}
        }
        catch (Exception e) {
			LogWriter.general.severe("Error in updateRecoveryData: " + e);
			e.printStackTrace();
		}
    }
    
    /**
     * Builds one record per domain returned by RMPDomainHandler. It combines the backup schedule,
     * object counts, recycle-bin state, BMR machine and backup counts, and restore outcomes, then
     * sends it. Nothing is deleted, so each run resends current totals.
     */
    private void updateBackupData()
    {
        try
        {
        	// Maps the numeric OBJECT_TYPE to the suffix used in key names. For example, type 1
        	// gives Total_Users and Tracked_Users. A code outside 0 to 8 returns null, which
        	// produces keys such as "Total_null".
        	HashMap<Integer, String> objType = new HashMap<Integer, String>();
        	objType.put(0, "Others");
        	objType.put(1, "Users");
        	objType.put(2, "Computers");
        	objType.put(3, "Contacts");
            objType.put(4, "Groups");
            objType.put(5, "OUs");
            objType.put(6, "DNSNodes");
            objType.put(7, "DNSZones");
            objType.put(8, "GroupPolicies");
            
        	// Three of the tables are read in full once, before the loop, and filtered per domain
        	// in memory with getRows and a criteria. The restore query further down is the only
        	// one issued again for each domain.
        	SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
        	query.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
        	DataObject dataObject = CommonUtil.getPersistence().get(query);
        	
        	SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
        	backupQuery.addSelectColumn(Column.getColumn("RMPBackupSettings", "*"));
        	DataObject backupdataObject = CommonUtil.getPersistence().get(backupQuery);
        	
        	SelectQueryImpl bmrQuery = new SelectQueryImpl(Table.getTable("BMRTotalBackupDetails"));
        	bmrQuery.addSelectColumn(Column.getColumn("BMRTotalBackupDetails", "*"));
        	DataObject bmrdataObject = CommonUtil.getPersistence().get(bmrQuery);
        	
        	SelectQueryImpl dcQuery = new SelectQueryImpl(Table.getTable("BMRDomainControllers"));
        	dcQuery.addSelectColumn(Column.getColumn("BMRDomainControllers", "*"));
        	DataObject dcdataObject = CommonUtil.getPersistence().get(dcQuery);
        	
        	ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
        	for(Properties props:domainDetails)
        	{
	    		Long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
        		Properties data = new Properties();
	    		data.put("domain_id", domainId.toString());
	    		
	    		Criteria settingsCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"),domainId,0);
	    		Row settingsRow = backupdataObject.getRow("RMPBackupSettings", settingsCriteria);
	    		// A domain with no RMPBackupSettings row is skipped entirely, and no record is
	    		// sent for it.
	    		if(settingsRow == null)
	    		{
	    			continue;
	    		}
	    		int backupFrequency = (int) settingsRow.get("BACKUP_FREQUENCY");
	    		String weeklyMask = (String) settingsRow.get("WEEKLY_MASK");
	    		
	    		 // Frequency 0 becomes Hourly. Frequency 1, or frequency 2 with WEEKLY_MASK equal
	    		 // to "127", becomes Daily. Any other value becomes Weekly; for example, frequency
	    		 // 2 with mask "62" is reported as Weekly.
	    		 if(backupFrequency == 0)
	    		{
	    			data.put("Backup_Scheduler", "Hourly");
	    		}else if(backupFrequency == 1 || (backupFrequency == 2 && weeklyMask.equalsIgnoreCase("127")))
	    		{
	    			data.put("Backup_Scheduler", "Daily");
	    		}else
	    		{
	    			//weekly or on selected days only
	    			data.put("Backup_Scheduler", "Weekly");
	    		}
	    		
	    		// The DC count is the size of the list stored under DOMAIN_CONTROLLER_LIST in the
	    		// domain Properties, not a count from BMRDomainControllers.
	    		data.put("DC_Count", Integer.toString(((List)props.get("DOMAIN_CONTROLLER_LIST")).size()));
	    		
            Criteria criteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"),domainId,0);
            Iterator iterator = dataObject.getRows("RMPADObjectsInfo", criteria);
            // Each object-type row adds four keys. If two rows share an OBJECT_TYPE, the later row
            // overwrites the earlier values.
            while (iterator.hasNext())
            {
            	Row row = (Row)iterator.next();
            	int objectId = (int) row.get("OBJECT_TYPE");
            	data.put("Total_"+objType.get(objectId), row.get("COUNT_INITIAL").toString());
            	data.put("Tracked_"+objType.get(objectId), row.get("COUNT_TRACKED").toString());
            	data.put("Disabled_"+objType.get(objectId), row.get("COUNT_DISABLED").toString());
            	data.put("Deleted_"+objType.get(objectId), row.get("COUNT_DELETED").toString());
            	}
            
            // The key is set only when the check is true, so a disabled recycle bin shows up as an
            // absent key, not "false".
            if(LdapUtil.isRecycleBinEnabled(props.getProperty("DOMAIN_NAME")))
            {
            	data.put("IsRecycleBinEnabled", "true");
            } 
            
            
            int totalDCs = 0, totalServers = 0; 
            if(dcdataObject.isEmpty() == false)
            {
            	Criteria dcCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"),domainId,0);
            	Iterator dcIterator = dcdataObject.getRows("BMRDomainControllers", dcCriteria);
        		while(dcIterator.hasNext())
        		{
        			Row row = (Row) dcIterator.next();
        			// A row whose OBJECT_TYPE is "DC", in any letter case, counts as a domain
        			// controller; every other value counts as a server.
        			if(row.get("OBJECT_TYPE").toString().equalsIgnoreCase("DC"))
        			{
        				totalDCs++;
        			}else
        			{
        				totalServers++;
        			}
        		}
            }
            data.put("BMR_DC_Count",Integer.toString(totalDCs));
            data.put("BMR_Server_Count",Integer.toString(totalServers));
    		
            int configuredDCs = 0, bmrBackedupDCs = 0, bmrBackupCnt = 0, configuredServers = 0, bmrBackedupServers = 0;
        		if(bmrdataObject.isEmpty() == false)
        		{
        			Criteria bmrCriteria = new Criteria(Column.getColumn("BMRTotalBackupDetails", "DOMAIN_ID"),domainId,0);
        			Iterator bmrIterator = bmrdataObject.getRows("BMRTotalBackupDetails", bmrCriteria);
        			while(bmrIterator.hasNext())
        			{
        				Row row = (Row) bmrIterator.next();
        				// The DC-or-server decision comes from BMRDatabase by DC_ID, not from this
        				// row. A machine can therefore be classified here differently from the
        				// loop above if the two sources disagree.
        				boolean isDC = BMRDatabase.getObjectTypeFromId(Long.parseLong(row.get("DC_ID").toString())).equalsIgnoreCase("DC");
        				if(isDC)
        				{
        					configuredDCs++;
        				}else
        				{
        					configuredServers++;
        				}
        				// A machine counts as backed up when its full and incremental counts add
        				// to more than zero. For example, FB_COUNT 2 and IB_COUNT 3 give 5, which
        				// is added to BMR_Backup_Count and marks that machine as backed up.
        				// FB_COUNT 0 and IB_COUNT 0 leave it configured but not backed up.
        				int rowBackupCnt = ((int)row.get("FB_COUNT")) + ((int)row.get("IB_COUNT")+0);
        				bmrBackupCnt += rowBackupCnt;
        				if(rowBackupCnt > 0)
    					{
            				if(isDC)
            				{
            					bmrBackedupDCs++;
            				}else
            				{
            					bmrBackedupServers++;
            				}
        				}
        			}
        		}
        		data.put("BMR_Configured_DC_Count",Integer.toString(configuredDCs));
        		data.put("BMR_Backedup_DC_Count",Integer.toString(bmrBackedupDCs));
        		data.put("BMR_Configured_Server_Count",Integer.toString(configuredServers));
        		data.put("BMR_Backedup_Server_Count",Integer.toString(bmrBackedupServers));
        		data.put("BMR_Backup_Count",Integer.toString(bmrBackupCnt));
        		
            int succVlrCount = 0, succFlrCount = 0, failVlrCount = 0, failFlrCount = 0;
        	SelectQueryImpl restoreQuery = new SelectQueryImpl(Table.getTable("BMRIndividualRestoreDetails"));
        	restoreQuery.addSelectColumn(Column.getColumn("BMRIndividualRestoreDetails", "*"));
    		Criteria joinCrit =  new Criteria(Column.getColumn("BMRIndividualRestoreDetails", "DC_ID"), 
        				Column.getColumn("BMRDomainControllers", "DC_ID"), 0 );
            // The restore table has no domain column of its own, so it is joined to
            // BMRDomainControllers on DC_ID, and the domain filter is applied to the joined table.
            Join join = new Join("BMRIndividualRestoreDetails", "BMRDomainControllers", joinCrit,2);
            Criteria domainCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"), domainId, 0);
            restoreQuery.addJoin(join);
            restoreQuery.setCriteria(domainCriteria);
            DataObject restoredataObject = CommonUtil.getPersistence().get(restoreQuery);
            if(restoredataObject.isEmpty() == false)
            {
            	Iterator rterator = restoredataObject.getRows("BMRIndividualRestoreDetails");
            	while(rterator.hasNext())
            	{
            		Row row = (Row) rterator.next();
            		// Any RESTORE_TYPE other than "VLR" is counted as FLR. A restore succeeds when
            		// STATUS contains "Completed" with that exact case. For example, "Completed"
            		// is a success and "Failed" is a failure.
            		boolean isVlr = row.get("RESTORE_TYPE").toString().equalsIgnoreCase("VLR");
            		boolean isSuccess = row.get("STATUS").toString().contains("Completed");
            		if(isVlr)
            		{
            			if(isSuccess)
            			{
            				succVlrCount++;
            			}else
            			{
            				failVlrCount++;
            			}
            		}else
            		{
            			if(isSuccess)
            			{
            				succFlrCount++;
            			}else
            			{
            				failFlrCount++;
            			}
            		}
            	}
            }
            
            data.put("Successful_VLR_Count",Integer.toString(succVlrCount));
            data.put("Failed_VLR_Count",Integer.toString(failVlrCount));
            data.put("Successful_FLR_Count",Integer.toString(succFlrCount));
            data.put("Failed_FLR_Count",Integer.toString(failFlrCount));
            
            // The response is ignored, since there is no queued row to delete.
            MeTrackerUtil.updateBackupDataToMetracker(data);
        	}
        }
        catch (Exception e) {
			LogWriter.general.severe("Error in updateBackupData: " + e);
			e.printStackTrace();
		}
        }
    
    /**
     * Used to collect the Login info and send it to ZC
     */
    private void updateAccountDetails()
    {
        try
        {
            // A null criteria reads every row of the login table.
            DataObject dobj = CommonUtil.getPersistence().get("RMPLoginTrackInfo", (Criteria)null);
            Iterator iter = dobj.getRows("RMPLoginTrackInfo");
            while (iter.hasNext())
            {
            	Row row = (Row)iter.next();
            	Properties data = new Properties();
            	data.put("login_date", row.get("LOGIN_DATE").toString());
                data.put("account_id", row.get("ACCOUNT_ID").toString());
                data.put("is_default_admin", row.get("IS_DEFAULT_ADMIN").toString());
        		// As with recovery rows, a login row is deleted only after confirmation and is
        		// otherwise resent on the next run.
        		Response result = MeTrackerUtil.updateAccountDetailsToMeTracker(data);
        		if (result != null)
        		{
            		if (result.isRecordAdded(MeTrackFormName.login) == true) {
            			CommonUtil.getPersistence().delete(row);
            		}
        		}
            }
        }
        catch (Exception e) {
            LogWriter.general.severe("Error in updateAccountDetails :" + e);
            e.printStackTrace();
		}
    }
    
    /**
     * send installation details
     */
    public Properties getInstallationDetails()
    {
    	Properties customProp = new Properties();
        try
        {
            customProp.setProperty("Deployment", "2");
            customProp.setProperty("DID", DidHandler.rmpDid);
        	Properties prop = new Properties();
        	InputStream input = new FileInputStream(DidHandler.customerInfoFileName);
    		prop.load(input);
        	customProp.setProperty("country", prop.getProperty("Country"));
            customProp.setProperty("Installed_Version", (String)LicenseManager.getLicenseDetails().get("BUILD_NO"));
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return customProp;
    }
    
    /**
     * Collects and sends one record for environment code 1 and then one for code 2, which the log
     * lines label VMWARE and HYPERV. If the first collection returns null, calling toString on it
     * throws, and the second environment is not sent on that run.
     */
    public static void updateVirtualEnvironmentData() 
	{
    	try {
    			Properties data = new Properties();
    			
    			data = collectVirtualEnvironmentData(1);
    			LogWriter.virtual.severe("ME Tracker data for VMWARE : "+data.toString());
    			MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);
    			
    			data = collectVirtualEnvironmentData(2);
    			LogWriter.virtual.severe("ME Tracker data for HYPERV : "+data.toString());
    			MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);
    			
		}
    	catch (Exception e) {
    		LogWriter.general.severe("Error in updateVirtualEnvironmentData: " + e);
			e.printStackTrace();
		}
	}
    
    /**
     * Merges the configuration, backup and restore summaries for one environment code into a
     * single flat record of strings. JSONObject.get throws when a key is missing, so any absent
     * key makes the whole method log the error and return null rather than a partial record.
     */
    public static Properties collectVirtualEnvironmentData(int virtualEnvironment)
    {
    	try {
    		Properties data = new Properties();
    		JSONObject configData = VirtualConfigurationServerUtil.updateMETracker(virtualEnvironment);
    		data.put("no_of_servers", configData.get("no_of_servers").toString());
			data.put("vcenters", configData.get("vcenters").toString());
			data.put("hosts", configData.get("hosts").toString());
			data.put("unconfigured_hosts", configData.get("unconfigured_hosts").toString());
			data.put("datacenter", configData.get("datacenter").toString());
			data.put("cluster", configData.get("cluster").toString());
			data.put("vApp", configData.get("vApp").toString());
			data.put("vms", configData.get("vms").toString());
			data.put("license_subscribed", configData.get("license_subscribed").toString());
			data.put("licensed_hosts", configData.get("licensed_hosts").toString());
			data.put("star_vms", configData.get("star_vms").toString());
			
			JSONObject backupData = VirtualBackupServerUtil.updataMEtrackerData(virtualEnvironment);
			data.put("backupoperation", backupData.get("backupoperation").toString());
			data.put("periodic_fb", backupData.get("periodic_fb").toString());
			data.put("no_of_star_fb", backupData.get("no_of_star_fb").toString());
			data.put("safeVMs", backupData.get("safeVMs").toString());
			data.put("unsafeVMs", backupData.get("unsafeVMs").toString());
			data.put("backup_success_percentage", backupData.get("backup_success_percentage").toString());
			
			JSONObject restoreData = VirtualRestoreServerUtil.updataMEtrackerData(virtualEnvironment);
			data.put("restore_success_percentage", restoreData.get("restore_success_percentage").toString());
			data.put("full_restore", restoreData.get("full_restore").toString());
			data.put("disk_restore", restoreData.get("disk_restore").toString());
			data.put("vms_restored", restoreData.get("vms_restored").toString());
			data.put("same_host_restoration", restoreData.get("same_host_restoration").toString());
			// Adds the environment's display name so the two calls from
			// updateVirtualEnvironmentData can be told apart.
			data.put("virtual_environment", VirtualMachineUtil.convertVirtualConstantToName(virtualEnvironment));
			return data;
		}
    	catch (Exception ex) {
			LogWriter.general.severe("Error in collectVirtualEnvironmentData: " + ex);
			ex.printStackTrace();
			return null; 
		}
    }
    
    /**
     * Sends one Exchange record per tenant. Because the try surrounds the loop, an exception on
     * one tenant stops the records for the tenants after it.
     */
    public static void updateExchangeData()
    {
    	try {
			List<Properties> tenantsData = TenantConfigurationServer.getMETrackData();
			for(Properties tenantData : tenantsData) 
			{
				MeTrackerUtil.updateExchangeDataToMetracker(tenantData);
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
    }
    
    /**
     * Sends one Google record per tenant. As with Exchange, a failure on one tenant ends the loop.
     */
    public static void updateGoogleData()
    {
    	try {
			List<Properties> tenantsData = GUtil.getMETrackData();
			for(Properties tenantData : tenantsData) 
			{
				MeTrackerUtil.updateGoogleDataToMetracker(tenantData);
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
    }
    
    /**
     * Sends one record per tenant whose Exchange configuration failed, using the list from
     * TenantConfigurationServer. A failure on one tenant ends the loop.
     */
    public static void updateFailedExchangeConfigData()
    {
    	try {
			List<Properties> tenantsData = TenantConfigurationServer.getFailedExchangeConfigData();
			for(Properties tenantData : tenantsData) 
			{
				MeTrackerUtil.updateFailedExchangeDataToMetracker(tenantData);
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
    }
    
    
    /**
     * Sends one SharePoint record per tenant. A failure on one tenant ends the loop.
     */
    public static void updateSharePointData()
    {
    	try {
			List<Properties> tenantsData = SPConfigurationServer.getMETrackData();
			for(Properties tenantData : tenantsData) 
			{
				MeTrackerUtil.updateSharePointDataToMetracker(tenantData);
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
    }
    
    /**
     * Builds a single record whose two values are JSON strings. One holds the search node count
     * and the startup failure count; the other holds repository counts from RepositoryUtil.
     */
    public static void updateESConfigData()
    {
    	try {
    		Properties properties = new Properties();
    		JSONObject jsonObject = new JSONObject();
    		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));
			DataObject dataObject = (DataObject) DataAccess.get(query);
			// The number of RMPESNodesDetails rows is reported as the running node count; for
			// example, three rows are sent as 3.
			jsonObject.put("TOTAL_RUNNING_NODES_COUNT", dataObject.size("RMPESNodesDetails"));
			SelectQuery query1 = new SelectQueryImpl(Table.getTable("SystemParams"));
			query1.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_STARTUP_FAILURE_COUNT", 0);
			query1.setCriteria(criteria);
			DataObject dataObject2 = (DataObject) DataAccess.get(query1);
			// Needs a SystemParams row named ES_STARTUP_FAILURE_COUNT. Without one, the row or its
			// value is null, the toString call throws, and nothing is sent.
			Row row = dataObject2.getFirstRow("SystemParams");
			jsonObject.put("ES_STARTUP_FAILURE_COUNT", row.get("PARAM_VALUE").toString());
			properties.put("ES_CONFIG_DETAILS", jsonObject.toString());
			properties.put("REPOSITORY_CONFIG_DETAILS", RepositoryUtil.getRepositoryCountInfo().toString());
			MeTrackerUtil.updateDataMigrationToMeTracker(properties);
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
    } 
    
    /**
     * Drains the RMPMETrackData queue. For each row it chooses a builder and a form from
     * MODULE_ID, OPERATION_TYPE and STATUS, sends the result, and deletes the row only when that
     * form confirms it. Rows that are filtered out, or whose builder returns null, are not sent
     * and stay in the table, so they are checked again on the next run.
     */
    public static void updateOperationsInfo() throws DataAccessException
    {
    	Persistence persistence = CommonUtil.getPersistence();
		DataObject dobj = persistence.get("RMPMETrackData", (Criteria)null);
		Iterator rows = dobj.getRows("RMPMETrackData");
		while (rows.hasNext()) 
		{
			Row row = (Row) rows.next();
			Properties props = null;
			int status = (int) row.get("STATUS");
			int moduleId = (int) row.get("MODULE_ID");
			String formName = "";
			switch (moduleId) {
			case 0:
				// Archive operation types are tested first, so in module 0 an archive row always
				// goes to the archive form, whatever its status. OPERATION_TYPE is compared with
				// Integer ordinals through equals, so the column must hold an Integer for a match.
				if(row.get("OPERATION_TYPE").equals(OperationType.BackupArchive.ordinal()) ||row.get("OPERATION_TYPE").equals(OperationType.DeindexArchive.ordinal())||row.get("OPERATION_TYPE").equals(OperationType.IndexArchive.ordinal())
					)
				{
					props = getMETrackDataForArchive(row);
					formName = MeTrackFormName.backupArchive;
				}
				else if(row.get("OPERATION_TYPE").equals(OperationType.DCFullBackup.ordinal()))
				{
					props = getMETrackDataForDCBackup(row);
					formName = MeTrackFormName.domainControllersOperationsInfo;
				}
				else
				{
					// Other module-0 rows are sent only for statuses 3, 5, 6 and 7. getStatusforAD
					// maps these to Completed, Failed, Interrupted and PartiallyCompleted.
					if (status == 3 || status == 5 || status == 6 || status == 7) 
					{
						props = getMETrackDataForAD(row);
						formName = MeTrackFormName.activeDirectoryOperationsInfo;
					}
				}
				break;
			case 1:
				if(row.get("OPERATION_TYPE").equals(OperationType.BackupArchive.ordinal())||row.get("OPERATION_TYPE").equals(OperationType.DeindexArchive.ordinal())||row.get("OPERATION_TYPE").equals(OperationType.IndexArchive.ordinal())
						)
				{
					props = getMETrackDataForArchive(row);
					formName = MeTrackFormName.backupArchive;
				}
				else if (status != 0 && status != 5 && status != 8) {
					props = getMETrackDataForAzure(row);
					formName = MeTrackFormName.azureOperationsInfo;
				}
				break;

			case 2:
				// Exchange rows with status -3, -1, 6, 13, 14 or 15 are held back. Every other
				// status is sent.
				if (status != -3 && status != -1 && status != 6
						&& status != 13 && status != 14 && status != 15) {
					props = getMETrackDataForExchange(row);
					formName = MeTrackFormName.exchangeOperationsInfo;
				}
				break;
			case 3:
				if (status != -3 && status != -1 && status != 6) {
					props = getMETrackDataForSharePoint(row);
					formName = MeTrackFormName.sharePointOperationsInfo;
				}
				break;
			case 4:
				// Google rows are sent only when status is between 0 and 6 inclusive.
				if (status >= 0 && status < 7){
					props = getMETrackDataForGSuite(row);
					formName = MeTrackFormName.gSuiteOperationsInfo;
				}
				break;
			case 5:
				// For module 5 the range check is inverted and skips the row with continue, which
				// has the same effect as leaving props null.
				if (status < 0 || status >= 7){
					continue;
				}
				
				props = getMETrackDataForWorkDrive(row);
				formName = MeTrackFormName.workdriveOperationInfo;
				break;

			// An unknown MODULE_ID leaves props null, so the row is neither sent nor deleted.
			default:
				break;
			}
			
			if (props != null) 
			{
				// The same formName is used both to send the record and to check that it was
				// added, so the delete depends on the form chosen in the switch.
				Response response = MeTrackerUtil.updateOperationsInfoToMeTracker(props,formName, null);
				if (response != null) {
					if (response.isRecordAdded(formName) == true) {
						CommonUtil.getPersistence().delete(row);
					}
				}
			}
		}
    }
    
    /**
     * Returns null on any exception, such as a null column or a value of an unexpected type. The
     * caller then leaves the row queued.
     */
    public static Properties getMETrackDataForAD(Row row) {
    	Properties data = new Properties();
		try {
			data.put("DOMAIN_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("OBJECTS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS_ID", row.get("STATUS_ID").toString());
			// The status passed to getStatusforAD has already been limited by the caller to 3, 5,
			// 6 or 7.
			data.put("STATUS", getStatusforAD((int) row.get("STATUS")));
			return data;
		} catch (Exception e) {
			return null;
		}

	}
    
    /**
     * Reads DC_ID, PARTITIONS_INFO and an optional REPOSITORY_TYPE from the row's MORE_INFO JSON.
     * Some values are stored as numbers rather than strings. A missing DC_ID or PARTITIONS_INFO
     * throws and yields null.
     */
    public static Properties getMETrackDataForDCBackup(Row row) 
    {
    	Properties data = new Properties();
    	try
    	{
			JSONObject moreInfo = new JSONObject(row.get("MORE_INFO").toString());

			// When MORE_INFO has no REPOSITORY_TYPE, the shared repository type is reported.
			int repoType = moreInfo.optInt("REPOSITORY_TYPE", RepositoryConstants.RepositoryTypes.SHARED.repositoryType);
			
    		data.put("DOMAIN_ID", row.get("ACCOUNT_ID").toString());
    		data.put("DC_ID", moreInfo.getLong("DC_ID"));
    		data.put("OPERATION_TYPE", ((int) row.get("OPERATION_TYPE")));
    		data.put("INITIATOR", row.get("INITIATOR").toString());
    		data.put("START_TIME", row.get("START_TIME").toString());
    		data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
    		data.put("REPOSITORY_TYPE", repoType);
    		data.put("SIZE", Long.parseLong(row.get("BACKUP_SIZE").toString()));
    		data.put("STATUS_ID", row.get("STATUS_ID").toString());
    		data.put("STATUS", getStatusforAD((int) row.get("STATUS")));
			// The full MORE_INFO is not sent; only the PARTITIONS_INFO array is sent under that
			// key.
			data.put("MORE_INFO", moreInfo.getJSONArray("PARTITIONS_INFO").toString()); //Data covered in partitions_info

    	 	return data;
    	}
    	catch(Exception ex) 
    	{
    		LogWriter.general.severe("Exception at getMETrackDataForDCBackup: " + ex.getMessage());
    		ex.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Uses the Azure operation-type mapping from AzureConstants, not getOperationType, and returns
     * null if any column is missing or has the wrong type.
     */
    public static Properties getMETrackDataForAzure(Row row) {
    	Properties data = new Properties();
		try {
			data.put("TENANT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE",
					AzureConstants.getOperationType((int) row
							.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row
					.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("OBJECTS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS", getStatusforAzure((int) row.get("STATUS")));
			return data;
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * Besides the row's counters, this reads the account's Exchange type with a second query
     * through getExchangeType. A failure there also yields null.
     */
    public static Properties getMETrackDataForExchange(Row row) {
    	Properties data = new Properties();
		try {
			data.put("TENANT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE",
					getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row
					.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("EXCHANGE_TYPE",
					getExchangeType((long) row.get("ACCOUNT_ID")));
			data.put("ITEMS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS", getStatusforExchange((int) row.get("STATUS")));
			return data;
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * The three site and team counts are stored as their raw column objects, not as strings like
     * the other values.
     */
    public static Properties getMETrackDataForSharePoint(Row row) {
    	Properties data = new Properties();
		try {
			data.put("TENANT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE",
					getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row
					.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("ITEMS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());

			data.put("STATUS", 
					getStatusforSharePoint((int) row.get("STATUS")));
			data.put("SP_SITES_COUNT", row.get("SP_SITES_COUNT"));
			data.put("OD_SITES_COUNT", row.get("OD_SITES_COUNT"));
			data.put("TEAMS_COUNT", row.get("TEAMS_COUNT"));
			return data;
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * OBJECTS_COUNT holds a JSON array read by position: index 0 mail, 1 calendar, 2 contacts, 3
     * drives. For example, "[10,2,5,1]" gives MAIL_COUNT 10, CALENDAR_COUNT 2, CONTACTS_COUNT 5
     * and DRIVES_COUNT 1. An array with fewer than four entries throws and yields null.
     */
    public static Properties getMETrackDataForGSuite(Row row) {
    	Properties data = new Properties();
		try {
			data.put("ACCOUNT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			JSONArray count = new JSONArray(row.get("OBJECTS_COUNT").toString());
			String mailCount = count.get(0).toString();
			String calendarCount = count.get(1).toString();
			String contactsCount = count.get(2).toString();
			String drivesCount = count.get(3).toString();
			data.put("MAIL_COUNT", mailCount);
			data.put("CONTACTS_COUNT", contactsCount);
			data.put("CALENDAR_COUNT", calendarCount);
			data.put("DRIVES_COUNT", drivesCount);
			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());

			data.put("STATUS", getStatusforGSuite((int) row.get("STATUS")));
			return data;
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * STATUS is sent as its raw number, unlike the other modules, which convert it to a name.
     */
    public static Properties getMETrackDataForWorkDrive(Row row)
	{
		Properties data = new Properties();

		try
		{
			
			data.put("ACCOUNT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((long) row.get("REPOSITORY_ID")));
			// START_TIME must be a Timestamp. It is formatted with a 24-hour clock and a short
			// month name.
			SimpleDateFormat currentDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Timestamp startTime = (Timestamp) row.get("START_TIME");
			data.put("START_TIME", currentDate.format(startTime.getTime()));
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			JSONArray objects= new JSONArray(row.get("OBJECTS_ARRAY").toString());
			JSONArray objectsCount= new JSONArray(row.get("OBJECTS_COUNT").toString());
			// The first two names in OBJECTS_ARRAY become keys, and the counts at the same
			// positions become their values. For example, ["a","b"] with [4,7] adds a=4 and b=7 as
			// Integer values.
			data.put(objects.getString(0),objectsCount.getInt(0));
			data.put(objects.getString(1),objectsCount.getInt(1));
			data.put("FILES_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS", row.get("STATUS").toString());
			return data;
		} 
		catch (Exception e) 
		{
			LogWriter.general.severe("Error in METrack getMETrackDataForWorkDrive :" + e);
			return null;
		}

	}
    
    /**
     * Here OBJECTS_ARRAY is parsed as a JSON object, not an array. It must contain FULLBACKUP_ID,
     * ARCHIVE_SIZE and LIVE_SIZE, or the method returns null.
     */
    public static Properties getMETrackDataForArchive(Row archiveRow)
	{
		Properties data = new Properties();

		try {

			JSONObject jObj = new JSONObject(archiveRow.get("OBJECTS_ARRAY").toString());
			data.put("MODULE_ID", archiveRow.get("MODULE_ID").toString());
			data.put("ARCHIVE_ID", archiveRow.get("OPERATION_ID").toString());
			data.put("FULLBACKUP_ID", jObj.get("FULLBACKUP_ID").toString());
			data.put("OPERATION_TYPE", archiveRow.get("OPERATION_TYPE").toString());
			data.put("STATUS", archiveRow.get("STATUS").toString());
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");

			// DateFormat.parse reads only the leading year-to-seconds part, so any fractional
			// seconds in the string form are ignored. The output pattern uses hh, a 12-hour field
			// with no AM/PM marker.
			Date date = inputFormat.parse(archiveRow.get("START_TIME").toString());
			String backupDate = outputFormat.format(date);

			data.put("BACKUP_DATE", backupDate);
			data.put("ARCHIVE_SIZE", jObj.get("ARCHIVE_SIZE").toString());
			data.put("LIVE_SIZE", jObj.get("LIVE_SIZE").toString());
			
			return data;
		} catch (Exception e)
		{
			LogWriter.general.severe("Error in METrack getMETrackDataForArchive :" + e);
			e.printStackTrace();
			return null;
		}

	}
    
	/**
	 * Exchange status names come from O365Constants.
	 */
	public static String getStatusforExchange(int status) {
		return O365Constants.getStatus(status);
	}
	
	/**
	 * Google status names come from the GConstants operation status.
	 */
	public static String getStatusforGSuite(int status) {
		return GConstants.OperationStatus.getStatusString(status);
	}

	/**
	 * Codes 0 to 6 have fixed names. Every other value, including 7 and negative numbers, returns
	 * "PartiallyCompleted".
	 */
	public static String getStatusforAD(int status) {
		switch (status) {
		case 0:
			return "Queued";
		case 1:
			return "Initiated";
		case 2:
			return "Processing";
		case 3:
			return "Completed";
		case 4:
			return "UnStarted";
		case 5:
			return "Failed";
		case 6:
			return "Interrupted";
		default:
			return "PartiallyCompleted";

		}
	}

	/**
	 * Codes 0 to 8 have fixed names. Any other value returns "INTERRUPTED".
	 */
	public static String getStatusforAzure(int status) {

		switch (status) {
		case 0:
			return "RUNNING";
		case 1:
			return "COMPLETED";
		case 2:
			return "COMPLETED_WITH_WARNING";
		case 3:
			return "FAILED";
		case 4:
			return "DELETED_IN_RETENTION";
		case 5:
			return "BACKING_UP_CURRENT_STATE";
		case 6:
			return "BACKUP_COMPLETED_FOR_ROLLBACK";
		case 7:
			return "BACKUP_FAILED_FOR_ROLLBACK";
		case 8:
			return "QUEUED";
		default:
			return "INTERRUPTED";

		}
	}

	/**
	 * Uses the enum constant's name for the code, so the text matches SPConstants.OperationStatus.
	 */
	public static String getStatusforSharePoint(int status) {
		return SPConstants.OperationStatus.fromInt(status).name();
	}
	
	/**
	 * Codes 0 to 7 map to operation names. Any other code returns a descriptive text, not an
	 * error.
	 */
	public static String getOperationType(int type) {
		switch (type) {
		case 0:
			return "Backup";
		case 1:
			return "Restore";
		case 2:
			return "Rollback";
		case 3:
			return "Recycle";
		case 4:
			return "Revert";
		case 5:
			return "FullBackup";
		case 6:
			return "Retention";
		case 7:
			return "Export";
		default:
			return "Not a specified Operation Type";
		}
	}
	
	/**
	 * Reads EXCHANGE_TYPE for the account: 1 becomes EXCHANGE_ONLINE, 2 becomes
	 * EXCHANGE_ONPREMISE, and any other value, such as 0, becomes OFFICE_365.
	 */
	public static String getExchangeType(long accountId) throws DataAccessException
	{
		Criteria criteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
		DataObject dobj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
		Row row = dobj.getFirstRow("RMPO365AccountConfiguration");
		int type = (int) row.get("EXCHANGE_TYPE");
		if (type == 1) {
			return "EXCHANGE_ONLINE";
		} else if (type == 2) {
			return "EXCHANGE_ONPREMISE";
		} else {
			return "OFFICE_365";
		}
	}

	/**
	 * A repository id of -1 returns NOT_APPLICABLE without querying. Any other id is looked up,
	 * and its numeric type is turned into a name by RepositoryConstants.
	 */
	public static String getRepositoryType(long repositoryId) throws DataAccessException {
		if (repositoryId == -1) {
			return "NOT_APPLICABLE";
		}
		Criteria criteria = new Criteria(new Column("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
		DataObject dobj = CommonUtil.getPersistence().get("RMPStorageRepository", criteria);
		Row row = dobj.getFirstRow("RMPStorageRepository");
		int type = (int) row.get("REPOSITORY_TYPE");
		return RepositoryConstants.RepositoryTypes.getRepositoryType(type);
	}
}
