/*
 * Builds audit entries as JSON objects and stores them as technician activity rows or admin audit
 * rows, and lets callers rewrite a stored entry's status and parameters later. Builder methods set
 * module, category and activity ids, the activity object, the status and an AUDIT_PARAMS object
 * whose NORMAL part holds the displayed values. fillAuditDetails fills in the domain, host and
 * login name from the current credential, stamps the time and inserts the row under a shared lock,
 * then returns the generated key. When either integration flag is on, no local row is written:
 * activities listed in integratedActivityIds go to an external handler that is resolved by
 * reflection once, at class load, and both updateAuditDetails methods return at once. The key that
 * fillAuditDetails returns is what the update methods take to find the row again.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.domaincontroller.DCBackupInfo;
import com.calvodex.rmp.gsuite.util.GConstants;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPAuditHandler {
    
	/**
	 * Table for admin audits (isAdminAudit true in fillAuditDetails). Its key column is AUDIT_ID,
	 * and its parameters live as child rows in ADSHDDAuditParameters.
	 */
	public static final String TECHNICIAN_AUDIT="ADSHDDAuditDetails";
    /**
     * Table for all other activities. Its key column is UNIQUE_ID, and AUDIT_PARAMS is kept as a
     * column of the row itself, which the update methods read back and rewrite.
     */
    public static final String TECHNICIAN_ACTIVITY="RMPHDTActivityDetails";
    
    /*
     * Module Constants
     */
    public static final Long RMP_TECHNICIAN=1l;
    public static final Long RMP_TECHNICIAN_GROUP=2l;
    /*
     * Sub Category Constants
     */
    public static final Long DOMAIN_VS_ROLES=1l;
    
    
    /*
     * Technician  Action constants
     */
    public static final Long TECHNICIAN_CREATED=1l;
    public static final Long TECHNICIAN_MODIFIED=2l;
    public static final Long TECHNICIAN_DELETED=3l;
    public static final Long TECHNICIAN_ENABLED=4l;
    public static final Long TECHNICIAN_DISABLED=5l;
    /*
     * Module Constants
     */
    public static final Long ACTIVE_DIRECTORY=1l;
    public static final Long OFFICE_365=2l;
    public static final Long ADMIN=3l;
    public static final Long SHAREPOINT=4l;
    public static final Long DELEGATION = 5l;
    public static final Long GSUITE = 6l;
    public static final Long MICROSOFT_365 = 7l;
    public static final Long AZURE_AD = 8l;
    public static final Long WORKDRIVE = 9l;
    /*
     * Category Constants
     */
    public static final Long RMP_SETTINGS=1L;
    public static final Long RMP_BACKUP=2L;
    public static final Long RMP_RECOVERY=3L;
    public static final Long RMP_LICENSE=4L;
    public static final Long RMP_EXPORT=5L;
    /*
     * Active Directory activity constants
     */
    public static final Long RMP_AD_SETTINGS_DOMAIN_ADDED=1L;
    public static final Long RMP_AD_SETTINGS_DOMAIN_EDITED=2L;
    public static final Long RMP_AD_SETTINGS_DOMAIN_ENABLED=3L;
    public static final Long RMP_AD_SETTINGS_DOMAIN_DISABLED=4L;
    public static final Long RMP_AD_SETTINGS_BACKUP_MODIFIED=5L;
    public static final Long RMP_AD_SETTING_RECOVERY_MODIFIED=6L;
    public static final Long RMP_AD_BACKUP_FULLBACKUP=7L;
    public static final Long RMP_AD_BACKUP_INCREMENTALBACKUP=8L;
    public static final Long RMP_AD_RECOVERY_RESTORE=9L;
    public static final Long RMP_AD_RECOVERY_REVERT=10L;
    public static final Long RMP_AD_RECOVERY_ROLLBACK=11L;
    public static final Long RMP_AD_RECOVERY_RECYCLE=12L;
    
    /**
     * Has the same number as RMP_AD_SETTINGS_BACKUP_MODIFIED, but it is an int, so it cannot be
     * used directly in the Long-based integratedActivityIds list.
     */
    public static final int BACKUP_MODIFIED=5;
    /**
     * Used by prepareReportAudit. It is added to integratedActivityIds only when integrated to
     * ADAP.
     */
    public static final Long RMP_AD_AUDIT_RESTORE=13L;
    /*
     * Activity Constants
     */
    public static final int ADD_TENANT						= 13;
    public static final int ADD_ORGANIZATION				= 14;
    public static final int UPDATE_TENANT					= 15;
    public static final int UPDATE_ORGANIZATION				= 16;
    public static final int REFRESH_TENANT					= 17;
    public static final int REFRESH_ORGANIZATION			= 18;
    public static final int DELETE_TENANT					= 19;
    public static final int DELETE_ORGANIZATION				= 20;
    public static final int CREATE_BACKUP_JOB				= 21;
    public static final int UPDATE_BACKUP_JOB				= 22;
    public static final int DELETE_BACKUP_JOB				= 23;
    public static final int ENABLE_BACKUP_JOB				= 24;
    public static final int DISABLE_BACKUP_JOB				= 25;
    public static final int TRIGGER_BACKUP					= 26;
    public static final int CHANGE_REPOSITORY				= 27;
    public static final int MANAGE_MBXS						= 28;
    public static final int MANAGE_CSV_MBXS					= 29;
    public static final int REVIEW_AND_RESTORE				= 30;
    public static final int RESTORE							= 31;
    public static final int REFRESH_MBXS					= 32;
    public static final int EXPORT							= 55;
    public static final int STOP_BACKUP_JOB					= 135;
    public static final int STOP_RESTORE					= 136;
    public static final int STOP_EXPORT_TO_PST				= 139;
    
    /**
     * Admin settings ids 33 to 54, with ES_RETRY_UPGRADE added later as 56. ADMIN_REPOSITORY_ADD,
     * EDIT and DELETE (50, 51, 54) also appear as the literals 50L, 51L and 54L in
     * integratedActivityIds.
     */
    public static final int ADMIN_SETTINGS_MAILSERVER						= 33;
    public static final int ADMIN_SETTINGS_CONNECTION						= 34;
    public static final int ADMIN_SETTINGS_PROXY							= 35;
    public static final int ADMIN_SETTINGS_NOTIFICATION_CREATE_OR_EDIT		= 36;
    public static final int ADMIN_SETTINGS_NOTIFICATION_DELETE				= 37;
    public static final int ADMIN_SETTINGS_INSTALL_AS_SERVICE				= 38;
    public static final int ES_NODE_ADD										= 39;
    public static final int ES_NODE_VERIFY_CREDENTIALS						= 40;
    public static final int ES_NODE_DELETE									= 41;
    public static final int ES_NODE_EDIT									= 42;
    public static final int ES_NODE_MOVE									= 43;
    public static final int ES_NODE_START_SERVICE							= 44;
    public static final int ES_NODE_STOP_SERVICE							= 45;
    public static final int ES_NODE_RETRY_INSTALL							= 46;
    public static final int ES_NODE_DEFAULT									= 47;
    public static final int ES_RETRY_UPGRADE                                = 56;
    public static final int ADMIN_DB_BACKUP									= 48;
    public static final int ADMIN_CHANGE_PASSWORD							= 49;
    public static final int ADMIN_REPOSITORY_ADD							= 50;
    public static final int ADMIN_REPOSITORY_EDIT							= 51;
    public static final int ADMIN_REPOSITORY_ENABLE							= 52;
    public static final int ADMIN_REPOSITORY_DISABLE						= 53;
    public static final int ADMIN_REPOSITORY_DELETE							= 54;
    
    /**
     * Ids 57 to 73 carry on the sequence. RMP_AD_SETTINGS_DELETE is a Long 74 placed among them,
     * and the two stop ids jump to 137 and 138.
     */
    public static final int SP_ADD_TENANT			                        = 57;
    public static final int SP_UPDATE_TENANT                                = 58;
    public static final int SP_REFRESH_TENANT                               = 59;
    public static final int SP_DELETE_TENANT                                = 60;
    public static final int SP_CREATE_BACKUP_JOB                            = 61;
    public static final int SP_UPDATE_BACKUP_JOB                            = 62;
    public static final int SP_DELETE_BACKUP_JOB                            = 63;
    public static final int SP_ENABLE_BACKUP_JOB                            = 64;
    public static final int SP_DISABLE_BACKUP_JOB                           = 65;
    public static final int SP_TRIGGER_BACKUP                               = 66;
    public static final int SP_CHANGE_REPOSITORY                            = 67;
    public static final int SP_MANAGE_SITES  								= 68;
    public static final int SP_REVIEW_AND_RESTORE                           = 69;
    public static final int SP_RESTORE                               		= 70;
    public static final int SP_REFRESH_SITES                                = 71;
    public static final int OD_MANAGE_SITES                                 = 72;
    public static final int SP_DOWNLOAD                                     = 73;
    public static final Long RMP_AD_SETTINGS_DELETE                         =74L;
    public static final int SP_STOP_BACKUP_JOB								= 137;
    public static final int SP_STOP_RESTORE									= 138;
    
    /****Delegation Activities ********/
    public static final int ROLE_CREATE						= 75;
    public static final int ROLE_EDIT						= 76;
    public static final int ROLE_DELETE						= 77;
    
    /**** Office 365 specific ********/
    public static final int ENABLE_ONLINE_ACCOUNT			= 78;
    public static final int DISABLE_ONLINE_ACCOUNT			= 79;
    public static final int ENABLE_ONPREMISE_ACCOUNT		= 80;
    public static final int DISABLE_ONPREMISE_ACCOUNT		= 81;
    
    /**** G Suite Activites ********/
    public static final int GSUITE_ADD_USER				= 82;
    public static final int GSUITE_UPDATE_USER			= 83;
    public static final int GSUITE_REFRESH_USER			= 84;
    public static final int GSUITE_DELETE_USER			= 85;	
    public static final int GSUITE_CREATE_BACKUP_JOB	= 86;
    public static final int GSUITE_UPDATE_BACKUP_JOB	= 87;
    public static final int GSUITE_DELETE_BACKUP_JOB	= 88;	
    public static final int GSUITE_ENABLE_BACKUP_JOB	= 89;
    public static final int GSUITE_DISABLE_BACKUP_JOB	= 90;	
    public static final int GSUITE_TRIGGER_BACKUP		= 91;
    public static final int GSUITE_STOP_BACKUP			= 92;	
    public static final int GSUITE_BACKUP_CHANGE_REPOSITORY	  			= 93;
    public static final int GSUITE_BACKUP_UPDATE_AUTOMATION_SETTINGS	= 94;
    public static final int GSUITE_UNMANAGE_USER		= 95;
    public static final int GSUITE_REVIEW_AND_RESTORE	= 96;
    public static final int GSUITE_RESTORE				= 97;
    public static final int GSUITE_STOP_RESTORE			= 98;
    
    /**** 	Common activity ****/
    public static final int RMP_COMMON_SET_DEFAULT_DOMAIN	= 99;
    
    /****	Auto Provision ****/
    public static final int AUTOMATION_POLICY_ADDED			= 100;
    public static final int AUTOMATION_POLICY_UPDATED		= 101;
    public static final int AUTOMATION_POLICY_DELETED		= 102;
    public static final int AUTOMATION_POLICY_TRIGGERED		= 103;
    public static final int AUTOMATION_POLICY_ENABLED		= 104;
    public static final int AUTOMATION_POLICY_DISABLED		= 105;
    
    /***** Active Directory Archive ****/
    public static final int RMP_INDEX_ARCHIVE				= 106;
    public static final int RMP_DEINDEX_ARCHIVE				= 107;
    public static final int RMP_MODIFY_ARCHIVE_SETTINGS		= 108;
    
    /**** Workdrive Activities ****/
    public static final int WORKDRIVE_ADD_TEAM					= 109;
    public static final int WORKDRIVE_ENABLE_TEAM				= 110;
    public static final int WORKDRIVE_DISABLE_TEAM				= 111;
    public static final int WORKDRIVE_REFRESH_USER				= 112;
    public static final int WORKDRIVE_DELETE_TEAM				= 113;	
    public static final int WORKDRIVE_CREATE_BACKUP_JOB			= 114;
    public static final int WORKDRIVE_UPDATE_BACKUP_JOB			= 115;
    public static final int WORKDRIVE_DELETE_BACKUP_JOB			= 116;	
    public static final int WORKDRIVE_ENABLE_BACKUP_JOB			= 117;
    public static final int WORKDRIVE_DISABLE_BACKUP_JOB		= 118;	
    public static final int WORKDRIVE_TRIGGER_BACKUP			= 119;	
    public static final int WORKDRIVE_BACKUP_CHANGE_REPOSITORY	= 120;
    public static final int WORKDRIVE_REVIEW_AND_RESTORE		= 121;
    public static final int WORKDRIVE_RESTORE					= 122;
    public static final int WORKDRIVE_STOP_RESTORE				= 123;
    public static final int WORKDRIVE_STOP_BACKUP				= 124;
    public static final int WORKDRIVE_UNMANAGE_USER				= 125;
    public static final int WORKDRIVE_UNMANAGE_TEAM				= 126;
    
    /***** BMR activities ******/
    public static final int BMR_ADD_DC						= 127;
    public static final int BMR_EDIT_DC						= 128;
    public static final int BMR_ENABLE_DC					= 129;
    public static final int BMR_DISABLE_DC					= 130;	
    public static final int BMR_DELETE_DC					= 131;
    public static final int BMR_FULL_BACKUP					= 132;
    public static final int BMR_CREATE_ISO					= 133;	
    public static final int BMR_REFRESH_DC					= 134;
    
    /**
     * Makes the integration check and the row insert in fillAuditDetails run one caller at a time
     * within this class. Writes done elsewhere to the same tables do not take this lock.
     */
    private static final Object HDT_AUDIT_LOCK = new Object(); //serializes inserts into RMPHDTActivityDetails table
    
    /*
     * Dynamic binding to the external audit handler for ADMP/ADAP integration
     */
    public static Method extHDTAuditHandlerMethod = null;
    /**
     * Activity ids that fillAuditDetails forwards to the external handler. The list is built in
     * the static block and read on every non-admin audit.
     */
    public static ArrayList<Long> integratedActivityIds=null;
    static{
    	// Runs once, at class load. Any exception is printed and swallowed, which leaves
    	// extHDTAuditHandlerMethod null. With a flag on but no handler, fillAuditDetails then
    	// returns -1 without writing a row.
    	try
        {
    		LogWriter.general.info("static called //");
    		// Base set of forwarded ids: 3, 4, 9, 5 and 6, plus the repository ids as 50L, 51L and
    		// 54L. The L suffix makes them Long, matching what contains() receives.
    		integratedActivityIds = new ArrayList<Long>(Arrays.asList(RMP_AD_SETTINGS_DOMAIN_ENABLED,RMP_AD_SETTINGS_DOMAIN_DISABLED,RMP_AD_RECOVERY_RESTORE,RMP_AD_SETTINGS_BACKUP_MODIFIED,RMP_AD_SETTING_RECOVERY_MODIFIED,50L,51L,54L));
            // Only for ADAP, the backup, audit restore and recycle ids (7, 8, 13, 12) are
            // forwarded as well.
            if(GeneralUtil.isRMPIntegratedToADAP()){
            	integratedActivityIds.add(RMP_AD_BACKUP_FULLBACKUP);
            	integratedActivityIds.add(RMP_AD_BACKUP_INCREMENTALBACKUP);
            	integratedActivityIds.add(RMP_AD_AUDIT_RESTORE);
            	integratedActivityIds.add(RMP_AD_RECOVERY_RECYCLE);
            }
            // Class name of the external handler. The default null means no handler is configured.
            String extHDTAuditHandlerClassname = GeneralUtil.getIntegrationParam("HDT_AUDIT_HANDLER", null);
            // Resolved only when an integration flag is on and the name is not blank. Otherwise
            // the method field stays null.
            if((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) && StringUtils.isNotBlank(extHDTAuditHandlerClassname)) {
	            Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
	            Class<?>[] argTypes = new Class[] { JSONObject.class };
	            // getMethod finds only public methods, so a non-public updateHDDAudit throws
	            // NoSuchMethodException, which is caught below.
	            extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit",argTypes);
            }
        }
        catch(Exception e)
        {
        	LogWriter.general.info(e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * @param operationInfo DCBackupInfo instance that holds the basic attributes of Backup
     * @param moduleId Module Id of operation
     * @param categoryId Category Id of operation
     * @param activityId Activity Id of operation
     * @return audit object used for filling in audit as backup information
     */
    public static JSONObject prepareAuditObjectForDCBackup(DCBackupInfo operationInfo, Long moduleId, Long categoryId, Long activityId) {
    	// Returns the object without storing it. Unlike prepareAuditObject it sets no LOGIN_ID,
    	// puts Status and DC into NORMAL instead of Count, and never adds HIDDEN. If the domain
    	// lookup fails, the exception is printed and the fields put before it are still returned.
    	JSONObject auditObject = new JSONObject();
    	try {
    		auditObject.put("TECHNICIAN_NAME", operationInfo.initiator);
    		auditObject.put("MODULE_ID", moduleId);
    		auditObject.put("CATEGORY_ID", categoryId);
    		auditObject.put("ACTIVITY_TYPE_ID", activityId);
    		// ACTIVITY_OBJECT is the domain's DOMAIN_NAME, looked up by domainId, rather than a
    		// name supplied by the caller.
    		auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
    		auditObject.put("STATUS", operationInfo.status);
    		auditObject.put("CLIENT_IP", operationInfo.clientIp);
    		auditObject.put("DOMAIN_NAME", operationInfo.loggedInUserDomainName);
    		
    		JSONObject auditParamsObject = new JSONObject();
    		JSONObject normalParamsObject = new JSONObject();
    		normalParamsObject.put("Start Time", operationInfo.startTime);
    		// The duration is passed as milliseconds and stored in the form
    		// DateUtil.millisecondsToTime returns.
    		normalParamsObject.put("Time Taken", DateUtil.millisecondsToTime(operationInfo.timeTaken));
    		normalParamsObject.put("Status", operationInfo.statusMessage);
    		normalParamsObject.put("DC", operationInfo.dcName);
    		auditParamsObject.put("NORMAL", normalParamsObject);
    		auditObject.put("AUDIT_PARAMS", auditParamsObject);
			
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return auditObject;
    }

    public static JSONObject prepareAuditObject(OperationInfo operationInfo, Long moduleId, Long categoryId, Long activityId, Long loginID) {
    	
    	// Returns the object without storing it. If any step throws, such as a failed domain
    	// lookup or a null categoryId, the exception is printed and the partly filled object is
    	// returned.
    	JSONObject auditObject = new JSONObject();
    	try {
    		//Audit columns common to both Backup and Recovery
    		auditObject.put("TECHNICIAN_NAME", operationInfo.initiator);
    		auditObject.put("LOGIN_ID", loginID);
    		auditObject.put("MODULE_ID", moduleId);
    		auditObject.put("CATEGORY_ID", categoryId);
    		auditObject.put("ACTIVITY_TYPE_ID", activityId);
    		auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
    		auditObject.put("STATUS", operationInfo.status);
    		auditObject.put("CLIENT_IP", operationInfo.clientIp);
    		auditObject.put("DOMAIN_NAME", operationInfo.loggedInUserDomainName);
    		
    		//Audit Parameter Columns
    		JSONObject auditParamsObject = new JSONObject();
    		JSONObject normalParamsObject = new JSONObject();
    		normalParamsObject.put("Start Time", operationInfo.startTime);
    		normalParamsObject.put("Time Taken", DateUtil.millisecondsToTime(operationInfo.timeTaken));
    		normalParamsObject.put("Count", operationInfo.count);
    		
    		//Addl info stored as hidden paramaters
    		if(categoryId.compareTo(RMP_RECOVERY) == 0 && operationInfo.status != OperationStatus.Initiated && operationInfo.count > 0) {
    			JSONObject hiddenParams = new JSONObject();
        		// Operation id, activity id and domain id are kept next to NORMAL in the same
        		// AUDIT_PARAMS, not among the displayed values.
        		hiddenParams.put("id", operationInfo.operationId);//operation id
        		hiddenParams.put("type", activityId);//activity id
        		hiddenParams.put("domainId", operationInfo.domainId);
        		auditParamsObject.put("HIDDEN", hiddenParams);
    		}
    		
    		auditParamsObject.put("NORMAL", normalParamsObject);
    		auditObject.put("AUDIT_PARAMS", auditParamsObject);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return auditObject;
    }
    
    public static Long fillAzureAuditObject(Long categoryId, String technicianName, String activityName, int activityType, int status) {
    	// Passes null parameters and a null domain, so no AUDIT_PARAMS is set and fillAuditDetails
    	// fills DOMAIN_NAME from the current credential.
    	return fillAzureAuditObject(categoryId, technicianName, activityName, activityType, status, null, null);
    }
    
    public static Long fillAzureAuditObject(Long categoryId, String technicianName, String activityName, int activityType, int status, JSONObject parameters, String domainName) {
    	// Stores the entry at once and returns the key from fillAuditDetails (-1 if nothing was
    	// stored). It returns null only if building the object throws here.
    	try {
    		//Azure activity info
			JSONObject auditObject = new JSONObject();
			auditObject.put("TECHNICIAN_NAME", technicianName);
			auditObject.put("MODULE_ID", AZURE_AD);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_OBJECT", activityName);
			// DOMAIN_NAME is set only when given. Leaving it out lets fillAuditDetails take it
			// from the credential, because that method checks whether the key exists.
			if(domainName != null)
				auditObject.put("DOMAIN_NAME", domainName);
			
    		auditObject.put("ACTIVITY_TYPE_ID", activityType);
    		// The int status code is stored as the string that
    		// GConstants.OperationStatus.getStatusString gives for it.
    		auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));
    		
    		if(parameters != null) {
    			// The caller's parameters become the NORMAL part of AUDIT_PARAMS, the same shape
    			// the other builders use.
    			auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", parameters));
    		}
    		
    		return fillAuditDetails(auditObject, false);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }

    /*Fills an audit entry for admin settings related activities*/
    public static void  prepareSettingsAuditObject(String technicianName, int activityId, String objectName, String status, JSONObject normalParams) {
    	
    	// Stores a non-admin activity under module ADMIN and category RMP_SETTINGS, so it goes to
    	// the activity table, not the admin audit table.
    	try {
    		JSONObject auditObject = new JSONObject();
    		JSONObject auditParams  = new JSONObject();
    		
    		auditObject.put("TECHNICIAN_NAME", technicianName);
    		auditObject.put("MODULE_ID", ADMIN);
    		auditObject.put("CATEGORY_ID", RMP_SETTINGS);
    		auditObject.put("ACTIVITY_TYPE_ID", activityId);
    		auditObject.put("ACTIVITY_OBJECT", objectName);
    		auditObject.put("STATUS", status);
    		
    		if(normalParams != null) {
    			auditParams.put("NORMAL", normalParams);
    		} 
    		// An empty params object is replaced by null. org.json's put with a null value removes
    		// the key, so fillAuditDetails leaves the AUDIT_PARAMS column unset.
    		auditObject.put("AUDIT_PARAMS", auditParams.length() == 0 ? null : auditParams);
    		
    		fillAuditDetails(auditObject, false);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void updateAuditEntryForRepository(JSONObject repoObject,boolean isChanged){
    	// repoObject must hold AUDIT_ID, OLD_REPO_NAME and NEW_REPO_NAME, and the stored row must
    	// already have a NORMAL object. A missing key or row throws, the exception is printed, and
    	// nothing is updated. Unlike updateAuditDetails, this method does not check the
    	// integration flags.
    	try{
    		Long auditId=repoObject.getLong("AUDIT_ID");
    		
    		Criteria criteria=new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "UNIQUE_ID"),auditId,0);
        	
        	DataObject dataObject = CommonUtil.getPersistence().get(TECHNICIAN_ACTIVITY, criteria);
    		Row updateRow  = dataObject.getFirstRow(TECHNICIAN_ACTIVITY);
    		JSONObject auditParams=new JSONObject(updateRow.get("AUDIT_PARAMS").toString());
    		JSONObject normalParams=auditParams.getJSONObject("NORMAL");
    		String updatedString="";
    		// Example: old "RepoA", new "RepoB", changed true gives the value "RepoA to
    		// RepoB[Success]". With changed false the suffix is "[Failed]".
    		if(isChanged){
    			updatedString=repoObject.get("OLD_REPO_NAME").toString()+" to "+repoObject.get("NEW_REPO_NAME").toString()+"[Success]";
    		}else{
    			updatedString=repoObject.get("OLD_REPO_NAME").toString()+" to "+repoObject.get("NEW_REPO_NAME").toString()+"[Failed]";
    		}
    		// Replaces or adds only the Repository value. The other NORMAL entries that were
    		// stored keep their values.
    		normalParams.put("Repository",updatedString);
    		auditParams.put("NORMAL",normalParams);
    		updateRow.set("AUDIT_PARAMS", auditParams);
    		dataObject.updateRow(updateRow);
    		CommonUtil.getPersistence().update(dataObject);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public static void fillADBackupAuditObject(String technicianName, Long activityId, Long domainId, JSONObject normalParams, Long loginID) {
    	// Stores a non-admin AD backup entry whose status is always "Failed", with the domain's
    	// name as ACTIVITY_OBJECT.
    	try {
    		JSONObject auditObject = new JSONObject();
    		JSONObject auditParams  = new JSONObject();
    		
    		auditObject.put("TECHNICIAN_NAME", technicianName);
    		auditObject.put("LOGIN_ID", loginID);
    		auditObject.put("MODULE_ID", ACTIVE_DIRECTORY);
    		auditObject.put("CATEGORY_ID", RMP_BACKUP);
    		auditObject.put("ACTIVITY_TYPE_ID", activityId);
    		auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
    		auditObject.put("STATUS", "Failed");
    		
    		if(normalParams != null) {
    			auditParams.put("NORMAL", normalParams);
    		}
    		// Same empty-to-null rule as prepareSettingsAuditObject: with no normal params, the
    		// AUDIT_PARAMS key is removed and the column is left unset.
    		auditObject.put("AUDIT_PARAMS", auditParams.length() == 0 ? null : auditParams);
    		
    		fillAuditDetails(auditObject, false);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void updateAuditDetails(long primaryKey, String status, JSONObject parameters)
	{
		try
		{
			// When integrated, fillAuditDetails never writes a local row, so there is nothing here
			// to update.
			if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP())
			{
				return;
			}
			Criteria criteria=new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "UNIQUE_ID"),primaryKey,0);
        	
        	DataObject dataObject = CommonUtil.getPersistence().get(TECHNICIAN_ACTIVITY, criteria);
    		Row updateRow  = dataObject.getFirstRow(TECHNICIAN_ACTIVITY);
    		updateRow.set("STATUS",status);
    		// A null parameters argument keeps the AUDIT_PARAMS already stored and changes only
    		// STATUS.
    		if(parameters !=null)
    		updateRow.set("AUDIT_PARAMS",parameters);
    		dataObject.updateRow(updateRow);
    		CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    public static void updateRunningAuditDetails(String activityObject)
	{
		try
		{
			// Matches rows for this activity object whose status is still "Running".
			Criteria criteria=new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_OBJECT"),activityObject,0);
        	criteria=criteria.and(new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "STATUS"),"Running",0));
        	DataObject dataObject = CommonUtil.getPersistence().get(TECHNICIAN_ACTIVITY, criteria);
    		// Only the first row returned is set to "Interrupted". Any other matching rows keep
    		// "Running". If no row matches, the resulting exception is printed and nothing
    		// changes.
    		Row updateRow  = dataObject.getFirstRow(TECHNICIAN_ACTIVITY);
    		updateRow.set("STATUS","Interrupted");
    		dataObject.updateRow(updateRow);
    		CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    public static Long fillAuditDetails(JSONObject auditObject, boolean isAdminAudit) {
        // Stays -1 when no row is written and the external handler is not called, or when an
        // exception occurs before a key is read.
        Long auditId = -1L;
    	try {
    		Credential credential = AuthUtil.getUserCredential();
            // The domain comes from the credential only for non-admin audits, and only when the
            // caller gave none. Failing to read it is logged and does not stop the insert.
            if(!isAdminAudit && !auditObject.has("DOMAIN_NAME") && credential != null){
            	try {
            	auditObject.put("DOMAIN_NAME", credential.getDomainName());
            	}catch(Exception e) {
            		LogWriter.general.info("Exception in filling domain name from AuthUtil");
            	}
            }

            // Host name and login name are filled only when CLIENT_IP is absent. Builders that set
            // CLIENT_IP, such as prepareAuditObject, therefore never get a TECHNICIAN_NAME from
            // the credential, even when theirs is null.
            if(credential != null && !auditObject.has("CLIENT_IP")){
            	auditObject.put("CLIENT_IP", credential.getHostName());
                if(!auditObject.has("TECHNICIAN_NAME"))
                	auditObject.put("TECHNICIAN_NAME", credential.getLoginName());
            }
    		
            String tableName,pk;
            // Admin audits go to TECHNICIAN_AUDIT with AUDIT_TIME and key AUDIT_ID. All others go
            // to TECHNICIAN_ACTIVITY with ACTIVITY_TIME and key UNIQUE_ID.
            if(isAdminAudit) {
            	auditObject.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
            	tableName = TECHNICIAN_AUDIT;
            	pk = "AUDIT_ID";//No I18N
            } 
            else 
            {
            	tableName = TECHNICIAN_ACTIVITY;
            	pk = "UNIQUE_ID";//No I18N
            	auditObject.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
            	try {
	            	// Forwarding happens only for non-admin audits, with a resolved handler and a
	            	// listed activity id. Example: under ADMP, activity 9 is reshaped by
	            	// getAuditObjectForADMP and the handler's Long becomes auditId. Activity 7 is
	            	// not listed for ADMP, so it is not forwarded. A missing ACTIVITY_TYPE_ID
	            	// throws, and the exception is printed here.
	            	if(extHDTAuditHandlerMethod != null){
	            		if(integratedActivityIds.contains(auditObject.getLong("ACTIVITY_TYPE_ID"))){
	            			LogWriter.general.info("entered");
	            			if(GeneralUtil.isRMPIntegratedToADMP()){
	            				auditId = (Long)extHDTAuditHandlerMethod.invoke(null,getAuditObjectForADMP(auditObject));
	            			}else if(GeneralUtil.isRMPIntegratedToADAP()){
	            				auditId = (Long)extHDTAuditHandlerMethod.invoke(null,auditObject);
	            			}
	            		}
	            	}
	            	
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	
            }
            
            synchronized(HDT_AUDIT_LOCK) 
            {
            	// Any integration flag ends here, before the insert, returning the handler's id or
            	// -1. Audits that are not forwarded are not stored anywhere.
            	if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP() )
    			{
    				return auditId;
    			}
	            DataObject dataObj = DBHandler.getPersistenceObject().constructDataObject();
	            Row newRow = new Row(tableName);
	            // Each JSON key that matches a column of the target table is converted to that
	            // column's type and set. Keys that are not columns are ignored.
	            List<String> columns = newRow.getColumns();
	            for(Iterator<String> columnIterator = columns.iterator(); columnIterator.hasNext();) {
	                String column = columnIterator.next();
	                if(auditObject.has(column)) {
	                    Object value = MetaDataUtil.convert(auditObject.get(column), newRow.getColumnType(column));
	                    newRow.set(column, value);
	                }
	            }
	            dataObj.addRow(newRow);
	            DBHandler.getPersistenceObject().add(dataObj);
	            // The generated key is read back from the row after add and then written into
	            // auditObject. updateAuditParams needs it there to stamp each child row.
	            auditId=Long.parseLong(newRow.get(pk).toString());
	            auditObject.put(pk, auditId);
	            // Only admin audits have their AUDIT_PARAMS written out as separate rows. For
	            // non-admin audits, AUDIT_PARAMS was already copied into the column above.
	            if(auditObject.has("AUDIT_PARAMS") && isAdminAudit) {
	                updateAuditParams(auditObject);
	            }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    	
    	return auditId;
    }
    
    public static void updateAuditParams(JSONObject auditObject) {
    	// AUDIT_PARAMS must be a JSONArray here, not the NORMAL/HIDDEN object the activity
    	// builders use, and auditObject must already hold AUDIT_ID. Each element becomes one
    	// ADSHDDAuditParameters row, and all rows are written in a single update.
    	try {
    		JSONArray auditParams = auditObject.getJSONArray("AUDIT_PARAMS");
            WritableDataObject writableDo = new WritableDataObject();
            String tableName = "ADSHDDAuditParameters";
            String primaryKey = "AUDIT_ID";
            for(int i = 0; i< auditParams.length(); i++) {
                JSONObject eachAuditObject = auditParams.getJSONObject(i);
                Row row = new Row(tableName);
                List<String> columns = row.getColumns();
                for(String col : columns){
                    if(eachAuditObject.has(col)) {
                    	Object value=MetaDataUtil.convert(eachAuditObject.get(col), row.getColumnType(col));
                        row.set(col, value);
                    }
                }
                // The parent's AUDIT_ID is set last, so it replaces any AUDIT_ID inside an
                // element.
                row.set(primaryKey,auditObject.get(primaryKey));
                writableDo.addRow(row);
            }
            CommonUtil.getPersistence().update(writableDo);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static JSONObject getAuditObjectForADMP(JSONObject auditObject)
	{
		// STATUS, ACTIVITY_OBJECT and CATEGORY_ID are required. If one is missing, the exception
		// is printed and the object built so far is returned. TECHNICIAN_NAME and OBJECT_NAME are
		// optional.
		JSONObject sendingObject = new JSONObject();
		try
		{
			sendingObject.put("ACTION_ID", auditObject.getLong("ACTIVITY_TYPE_ID"));
			if(auditObject.has("TECHNICIAN_NAME"))
			sendingObject.put("TECHNICIAN_NAME", auditObject.get("TECHNICIAN_NAME").toString());
			if(auditObject.has("OBJECT_NAME"))
			sendingObject.put("OBJECT_NAME", auditObject.get("OBJECT_NAME").toString());
			sendingObject.put("STATUS", auditObject.get("STATUS").toString());
			sendingObject.put("ACTIVITY_OBJECT", auditObject.get("ACTIVITY_OBJECT").toString());
			sendingObject.put("CATEGORY_ID", auditObject.getLong("CATEGORY_ID"));
			// Only NORMAL is sent, flattened into KEY/VALUE pairs with string values. Example:
			// NORMAL {"Count":5} becomes [{"KEY":"Count","VALUE":"5"}]. HIDDEN is dropped. An
			// AUDIT_PARAMS without NORMAL throws, so EXTENDED_PROPERTIES is left out.
			if(auditObject.has("AUDIT_PARAMS"))
			{
				JSONArray  extendedProperties = new JSONArray();
				JSONObject normalParams     = auditObject.getJSONObject("AUDIT_PARAMS").getJSONObject("NORMAL");
				Iterator<String> keys = normalParams.keys();
				while(keys.hasNext()){
            		String key = keys.next();
            		JSONObject eachProperty = new JSONObject();
            		eachProperty.put("KEY", key);
            		eachProperty.put("VALUE", normalParams.get(key).toString());
            		extendedProperties.put(eachProperty);
            	}
				sendingObject.put("EXTENDED_PROPERTIES", extendedProperties);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sendingObject;
	}
    
    public static void updateAuditDetails(Long auditId, JSONObject auditObj)
	{
		try
		{
			// Skipped when integrated, for the same reason as the other updateAuditDetails.
			if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP())
			{
				return;
			}
			Criteria criteria=new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY, "UNIQUE_ID"),auditId,0);

			DataObject dataObject = CommonUtil.getPersistence().get(TECHNICIAN_ACTIVITY, criteria);
			Row updateRow  = dataObject.getFirstRow(TECHNICIAN_ACTIVITY);
			// Both STATUS and AUDIT_PARAMS must be present in auditObj. Both are stored as their
			// string form, and a missing one throws before the row is updated.
			updateRow.set("STATUS",auditObj.get("STATUS").toString());
			updateRow.set("AUDIT_PARAMS",auditObj.get("AUDIT_PARAMS").toString());
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    
    public static JSONArray getAdminAuditParams(Long auditId) {
    	// Returns one entry per parameter row of the given admin audit, in PARAM_ID order. It
    	// returns an empty array when there are none, or the entries built so far if a row fails.
    	JSONArray returnParams = new JSONArray();
    	try {
    		String tableName = "ADSHDDAuditParameters";
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
    		selectQuery.addJoin(new Join(tableName, "ADSHDDSubCategory", new String[] {
                    "SUB_CATEGORY_ID"
                }, new String[] {
                    "SUB_CATEGORY_ID"
                }, 1));
    		// The model column indexes follow the order of these select columns: 0 sub-category
    		// id, 1 name, 2 value, 3 display name. The loop below reads indexes 3, 1 and 2.
    		selectQuery.addSelectColumn(Column.getColumn(tableName, "SUB_CATEGORY_ID"));
    		selectQuery.addSelectColumn(Column.getColumn(tableName, "PARAMETER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "PARAMETER_VALUE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSHDDSubCategory", "DISPLAY_NAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSHDDAuditParameters", "PARAM_ID"), true));
            selectQuery.setRange(new Range(1, -1));
            Criteria criteria = new Criteria(Column.getColumn(tableName,"AUDIT_ID"),auditId,0);
            selectQuery.setCriteria(criteria);
            CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
            CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
            ViewData viewData= cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount=model.getRowCount();

            for(int eachParamRow=0;eachParamRow<rowcount;eachParamRow++){
            	String subCategoryName = model.getValueAt(eachParamRow, 3).toString();
            	String parameterName=model.getValueAt(eachParamRow, 1).toString();
            	// The stored value must be a number that fits in an int. HDTRoleHandler turns it
            	// into the role name that is returned in place of the id.
            	int parameterValue=Integer.parseInt(model.getValueAt(eachParamRow, 2).toString());
            	JSONObject eachParam = new JSONObject();
            	eachParam.put("SUB_CATEGORY_NAME", subCategoryName);
            	eachParam.put("PARAMETER_NAME", parameterName);
            	eachParam.put("PARAMETER_VALUE",HDTRoleHandler.getRoleName(new Long(parameterValue)));
            	returnParams.put(eachParam);
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return returnParams;
    }
    
    public static JSONArray mapRolesWithDomains(Long roleId, ArrayList<Properties> domainDetails)
    {
    	// Builds one parameter per domain: sub-category DOMAIN_VS_ROLES, the domain name, and the
    	// role id as a string. The keys match ADSHDDAuditParameters columns for updateAuditParams.
    	// Example: role 7 with domains A and B gives two entries whose value is "7". An empty list
    	// gives an empty array.
    	JSONArray returnResult = new JSONArray();
    	try
    	{
    		for(int eachDomain=0;eachDomain < domainDetails.size();eachDomain++)
    		{
    			JSONObject auditParam = new JSONObject();
    			auditParam.put("SUB_CATEGORY_ID", DOMAIN_VS_ROLES);
    			auditParam.put("PARAMETER_NAME", domainDetails.get(eachDomain).getProperty("DOMAIN_NAME"));
    			auditParam.put("PARAMETER_VALUE",Long.toString(roleId));
    			returnResult.put(auditParam);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return returnResult;
    }

	/**
	 * Stores a non-admin audit restore entry (activity 13, category RMP_RECOVERY) with the domain
	 * name as ACTIVITY_OBJECT. Under ADMP, 13 is not in integratedActivityIds, so nothing is
	 * forwarded or stored. REQUEST_NAME and RevertRequest are stored only if the activity table
	 * has columns with those names.
	 */
	public static void prepareReportAudit(String reqName, Long loginID,
			String loginName, String domainName, String status) {
		JSONObject auditObject = new JSONObject();
		auditObject.put("MODULE_ID", ACTIVE_DIRECTORY);
		auditObject.put("CATEGORY_ID", RMP_RECOVERY);
		auditObject.put("TECHNICIAN_NAME", loginName);
		auditObject.put("LOGIN_ID", loginID);
		auditObject.put("ACTIVITY_TYPE_ID", RMP_AD_AUDIT_RESTORE);
		auditObject.put("ACTIVITY_OBJECT", domainName);
		auditObject.put("STATUS", status);
		auditObject.put("REQUEST_NAME", reqName);
		auditObject.put("RevertRequest", true);
		fillAuditDetails(auditObject, false);
		
	}    
}
