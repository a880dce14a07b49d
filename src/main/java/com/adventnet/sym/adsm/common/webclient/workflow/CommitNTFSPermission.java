/*
 * Commits approved workflow and automation requests that change NTFS folder permissions and group
 * memberships. commitReqMonitorFollowRequestTask is the entry point. For automation actions it
 * resolves the domain, opens an audit and a report generation, and builds a FileServerMgmtTask. It
 * then takes one of three paths: a CSV bulk import through commitRequest and
 * bulkModifyPermissions, a queued removal across every share through addToDelayedTask, or a direct
 * SetFolderPermissions. Each path records CVC rows through completedModifyPermissions, writes
 * per-folder result rows and writes status messages back. Other requests are grouped from stored
 * CVC summary rows and handed to the inner Action class. Shared fields such as loginId, rb,
 * domainName, task and the SID maps are set by the entry call and read by the helpers.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.FileServerPermissionMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.AdditionalExecutionActionInterface;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * delayedTaskDO, isPostSyncNeeded, requestId and isCompleted are not declared here, so they are
 * inherited from WorkFlowCommitListener. The entry method fills loginId and rb before it calls any
 * helper, because most helpers read them.
 */
public class CommitNTFSPermission extends WorkFlowCommitListener{
	
	/**
	 * Login of the technician the commit runs for. It is copied in by
	 * commitReqMonitorFollowRequestTask and passed to report, audit, Active Directory and
	 * delayed-task calls.
	 */
	Long loginId;
	AdventNetResourceBundle rb;
	/**
	 * Starts at 8001. The automation path replaces it with 8010, or with 8011 for action 5005. The
	 * inner Action class reads this outer field when it saves the data model id.
	 */
	Integer reportId = 8001;
	/**
	 * Set only on the automation path, from the request id. getTrusteeList, processDelayedTask and
	 * addCVCPermissionData read this field. Several methods declare a local domainName per folder
	 * that shadows it.
	 */
	String domainName;
	/**
	 * Holds the JSON text of a "duration" option, captured by SetFolderPermissions. When it is
	 * non-null after an add, the entry method starts the revert action with it.
	 */
	String revertDuration =null;
	
	// Request actions handled through the automation flow
	Long[] AUTOMATION_ACTION_IDS = new Long[] {
			 5003L,
			 5004L,
			 5005L,
			 5006L,
			 5007L,
			 5008L,
			 5009L,
	};
	
	/**
	 * Created by the automation branch of the entry method before it dispatches.
	 * SetFolderPermissions and bulkModifyPermissions call task.SetPermissions, so they depend on
	 * that order.
	 */
	FileServerMgmtTask task = null;
	/**
	 * Maps a trustee SID to the object type stored in CVCPermissionData.ACCOUNT_TYPE.
	 * getTrusteeList fills it from directory lookups and bulkModifyPermissions fills it with
	 * "User". Entries pile up across calls on the same instance, and a SID missing from the map
	 * gives a null type.
	 */
	Hashtable sidVsObjectType = new Hashtable();
	/**
	 * Maps a trustee SID to its object GUID. It is filled next to sidVsObjectType in
	 * getTrusteeList.
	 */
	Hashtable sidVsGUID = new Hashtable();
	
	/**
	 * Turns one permission option's JSON into ACE property sets. Advanced permission ids are
	 * appended after the basic ones and parsed to Long. FileServerMgmtUtil.updatePermissionVals
	 * then adjusts them for the applies-to value. Each returned mask becomes one Properties entry,
	 * with ACE_ID counting up from 0. A missing key or a non-numeric id lands in the catch, and
	 * the method returns whatever was built, which may be an empty list.
	 */
	public ArrayList getPermissionList(JSONObject value,String operation)
	{
		ArrayList permissionList = new ArrayList();
		try
		{
			ArrayList<String> advPermissions = (ArrayList)FcJSONUtility.JSONArrayToList((JSONArray) value.get("advancedPermissionId"));
			ArrayList<String> basicPermissions = (ArrayList)FcJSONUtility.JSONArrayToList((JSONArray) value.get("basicPermissionId"));
			// The ACE type arrives as a string and is parsed once. The same value is shared by
			// every ACE built below.
			Long aceType = Long.parseLong((String) value.get("aceTypeId"));
			basicPermissions.addAll(advPermissions);
			ArrayList<Long> permList = new ArrayList<Long>();
			for(String perm : basicPermissions)
			{
				permList.add(Long.valueOf(perm));
			}
			Long appliesToVal = Long.valueOf((String) value.get("appliesTo"));
			// For deletes the applies-to value is forced to -1 before it reaches
			// updatePermissionVals. The same -1 is stored as INHERIT_TYPE_FLAG on every produced
			// entry.
			if(operation.equalsIgnoreCase("delete"))
			{
				appliesToVal = -1L;
			}
			ArrayList<Long> permissions = FileServerMgmtUtil.updatePermissionVals(permList,appliesToVal,"folder");
			// ACE ids start at 0 here. bulkModifyPermissions numbers its ACEs from 1. Example: two
			// masks give ACE_ID 0 and 1, both with the same ACE_TYPE and INHERIT_TYPE_FLAG.
			Long aceId = 0L;
			for(Long permission : permissions)
			{
				Properties prop = new Properties();
				prop.put("operation",operation);
				prop.put("ACE_ID",aceId++);
				prop.put("ACE_TYPE",aceType);
				prop.put("ACCESS_MASK",permission);
				prop.put("INHERIT_TYPE_FLAG",appliesToVal);
				permissionList.add(prop);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return permissionList;
	}
	
	/**
	 * Resolves the objects attached to a request monitor task into a JSON object of SID to SAM
	 * account name. GUIDs from the task's ReqMonitorTaskResultDetails rows are looked up with the
	 * domainName field, so that field must already be set. As a side effect it records each SID's
	 * object class and GUID in the shared maps. On an exception it returns the JSON as far as it
	 * was filled, possibly empty.
	 */
	public JSONObject getTrusteeList(Long reqMonitorTaskId)
	{
		JSONObject trusteeJSON = new JSONObject();
		try
		{
			ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
			reqMonitorTaskIdList.add(reqMonitorTaskId);
			DataObject dataObj = AutomationUtil.getReqMonitorTaskIdVsGuidListDO(reqMonitorTaskIdList);
			Iterator itr = dataObj.getRows("ReqMonitorTaskResultDetails");
			ArrayList guidList = new ArrayList();
			while(itr.hasNext())
			{
				Row r = (Row)itr.next();
				String guid = (String)r.get("OBJECT_GUID");
				guidList.add(guid);
			}
			// A single batch lookup covers all GUIDs. An empty GUID list yields no trustees, and
			// callers then loop over nothing.
			ArrayList objectList = FileServerMgmtHandler.getUserDetailsFromGUID(guidList,domainName);

			for (int i = 0; i < objectList.size(); i++) 
			{
				Properties prop = (Properties) objectList.get(i);
				String sid = prop.getProperty("SID_STRING");
				String name = prop.getProperty("SAM_ACCOUNT_NAME");
				String objectClass = prop.getProperty("OBJECT_CLASS");
				String guid = prop.getProperty("OBJECT_GUID");
				if (!sidVsObjectType.contains(sid)) 
				{
					sidVsObjectType.put(sid, objectClass);
				}

				if (!sidVsGUID.contains(sid)) 
				{
					sidVsGUID.put(sid, guid);
				}

				// The keys of this object drive every later loop over trustees. A SID that appears
				// twice keeps the name of its last occurrence.
				trusteeJSON.put(sid, name);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return trusteeJSON;
	}
	
	/**
	 * Linear search of AUTOMATION_ACTION_IDS using compareTo. A null id makes compareTo throw
	 * NullPointerException, which the entry method's catch absorbs.
	 */
	public boolean isAutomationAction(Long automation_id)
	{
		for (Long auto_id : AUTOMATION_ACTION_IDS) 
		{
			if (auto_id.compareTo(automation_id) == 0) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the fixed pair of delete entries used to strip a trustee's access: ACE_TYPE 0 (allow)
	 * with ACE_ID 0, and ACE_TYPE 1 (deny) with ACE_ID 1. Both carry ACCESS_MASK -1 and
	 * INHERIT_TYPE_FLAG -1. A mask of -1 is what Action.setFolderPermission shows as the
	 * all-permission label. Only addToDelayedTask uses this pair, to record CVC data for the
	 * queued removal.
	 */
	public ArrayList getRemoveACE()
	{
		ArrayList permissionList = new ArrayList();
		
		Properties permission = new Properties();
		permission.put("operation", "delete");
		permission.put("ACE_ID", 0);
		permission.put("ACCESS_MASK", -1);
		permission.put("ACE_TYPE", 0L);		//allow
		permission.put("INHERIT_TYPE_FLAG", -1);
		permissionList.add(permission);
		
		permission = new Properties();
		permission.put("operation", "delete");
		permission.put("ACE_ID", 1);
		permission.put("ACCESS_MASK", -1);
		permission.put("ACE_TYPE", 1L);		//deny
		permission.put("INHERIT_TYPE_FLAG", -1);
		permissionList.add(permission);
		return permissionList;
	}
	
	/**
	 * Replaces delayedTaskDO with one background-queue row plus the input rows that describe a
	 * single folder. It adds a REMOVE_FROM_SIDS multi-value input that lists every trustee SID.
	 * Nothing is persisted or queued here; addDelayedTask stamps and queues the object afterwards.
	 */
	public void processDelayedTask(Long reqMonitorTaskId,Properties shareProp,JSONObject trusteeJSON) throws Exception
	{
		// Assigning a fresh object discards the previous folder's pending task. addDelayedTask
		// must therefore run after each call, before the next one, as addToDelayedTask does.
		delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			String sourceAction = getSourceAction();
			Row r = new Row("ADSMBackgroundTaskQueue");
			r.set("LOGIN_ID", loginId);
			r.set("SOURCE_ACTION", sourceAction);
			r.set("ACTION_NAME", "admp.mgmt.fileserver.mgmtname.modify_permission");
			r.set("DOMAIN_NAME", domainName);
			r.set("TASK_ID", Integer.valueOf(10));
			delayedTaskDO.addRow(r);
			// Filling generated values now gives the queue row its TASK_QUEUE_ID. Every input row
			// below is keyed by that id.
			DataAccess.fillGeneratedValues(delayedTaskDO);
			Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");

			DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
					"DOMAIN_NAME", domainName);
			// OBJECT_NAME and FOLDER_PATH both receive the folder path.
			DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
					"OBJECT_NAME", (String) shareProp.get("FOLDER_PATH"));
			DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
					"FOLDER_NAME", (String) shareProp.get("FOLDER_NAME"));
			DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
					"FOLDER_PATH", (String) shareProp.get("FOLDER_PATH"));
			DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
					"FOLDER_TYPE", (String) shareProp.get("FOLDER_TYPE"));
			// LOCAL_PATH is present only for shares whose local path could be resolved by the
			// caller.
			if (shareProp.containsKey("LOCAL_PATH")) 
			{
				DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId,
						"LOCAL_PATH", (String) shareProp.get("LOCAL_PATH"));
			}

			r = new Row("BackgroundTaskInputDetails");
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "REMOVE_FROM_SIDS");
			// The parent input row holds an empty VALUE. The actual SIDs live in
			// BackgroundTaskMultiInputDetails child rows that point to its generated
			// TASK_INPUT_ID.
			r.set("VALUE", "");
			r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
			delayedTaskDO.addRow(r);
			DataAccess.fillGeneratedValues(delayedTaskDO);
			Long taskInputId = (Long) r.get("TASK_INPUT_ID");

			// One child row per trustee SID. An empty trustee object leaves the SID list empty.
			Iterator<String> itr = trusteeJSON.keys();
			while (itr.hasNext()) 
			{
				String sid = itr.next();
				r = new Row("BackgroundTaskMultiInputDetails");
				r.set("TASK_INPUT_ID", taskInputId);
				r.set("VALUE", sid);
				delayedTaskDO.addRow(r);
			}
	}
	
	/**
	 * Used for actions 5006 and 5009. It walks every share on every file server of the domain. For
	 * each share it records CVC data for removing all ACEs of the request's trustees, writes audit
	 * entries and result rows with error code 0, and queues a background task that performs the
	 * removal. CVC and result rows collect in one data object that is saved after both loops. An
	 * exception stops the remaining shares and skips that save, though tasks already queued stay
	 * queued.
	 */
	public void addToDelayedTask(Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId)
	{
		try
		{
			ArrayList serverList = ManageFileServerList.getFileServerList(domainName);
			
			JSONObject trusteeJSON = getTrusteeList(reqMonitorTaskId);
			ArrayList permissionList = getRemoveACE();
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			for (int i = 0; i < serverList.size(); i++) {
				Properties server = (Properties) serverList.get(i);
				String serverName = (String) server.get("NAME");
				// Each share's Properties carries "Name" and "Location" as lists; only their first
				// elements are used.
				Properties prop = ADHandler.getSharesForServer(domainName,
						loginId, serverName);
				ArrayList list = (ArrayList) prop.get("shares");

				for (int j = 0; j < list.size(); j++) 
				{
					Properties shareDetails = new Properties();
					Properties shareProp = (Properties) list.get(j);
					ArrayList values = (ArrayList) shareProp.get("Name");
					String folderName = (String) values.get(0);
					shareDetails.put("FOLDER_NAME", folderName);
					shareDetails.put("FOLDER_TYPE", "FOLDER");
					values = (ArrayList) shareProp.get("Location");
					// An empty or null location becomes "-". That value is then used as the folder
					// path everywhere below.
					String folderPath = (values.isEmpty() || values.get(0) == null) ? "-" : (String) values.get(0);
					shareDetails.put("FOLDER_PATH", folderPath);
					if (FileServerMgmtUtil.getFolderType(folderPath).equalsIgnoreCase("SHARE")) 
					{
						String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
						if (shareRemoteLocalPath != null) 
						{
							shareDetails.put("LOCAL_PATH", shareRemoteLocalPath);
						}
					}
					// Because the permission list is the fixed allow and deny pair, each trustee
					// adds two CVC permission rows. Example: three trustees give six access-mask
					// ids, and so six result rows per share.
					Hashtable cvcResultId = completedModifyPermissions(dataObject, reqMonitorTaskId, shareDetails, permissionList, trusteeJSON);
					Long cvcFolderId =  (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
					ArrayList<Long> cvcAccessMaskList = (ArrayList)cvcResultId.get("CVC_PERMISSION_INPUT_ID");
					
					String message = "admp.auto.automations.perm_mgmt_remove_all_perm_background_task";

					// The message is the resource key itself, not localized text. The returned
					// audit object id links the queued task to this share's audit entry.
					Long object_id = setAuditObjectDetails(audit_id,cvcFolderId, auditDataObj,message,folderPath,domainName);

					for(Long accessMask : cvcAccessMaskList)
					{
						setFolderModificationResults(dataObject,generationId,accessMask,cvcFolderId,folderPath,folderName,0L);
					}
					// processDelayedTask must come before addDelayedTask, since the latter queues
					// whatever the former just built. The status message is rewritten with the
					// same key for every share.
					processDelayedTask(reqMonitorTaskId,shareDetails,trusteeJSON);
					addDelayedTask(object_id);
					setStatusMessageForPermission(reqMonitorTaskId,message);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the permission options of an automation request directly to folders. Only the first
	 * AdmpInput's options are read. A "duration" option stores revertDuration. Each label
	 * containing "permission_" supplies a permission set and a selectedFolders map of path to
	 * name; that set is applied to every listed folder for all trustees, and CVC, audit and result
	 * rows are recorded. Afterwards the report generation is marked with TASK_SUCCESS whatever the
	 * folder error codes were, and the last folder's message is written to the task.
	 */
	public void SetFolderPermissions(HashMap inputDetails,String operation,Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId)
	{
		Hashtable statusMessage = new Hashtable();
		try
		{			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// All file-server rows are read once so that each folder path can be mapped to its
			// domain without another query.
			DataObject fileServerDO = CommonUtil.getPersistence().get("ADSMFileServers", (Criteria) null);
			
			ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			JSONObject trusteeJSON = getTrusteeList(reqMonitorTaskId);
			String message = "";
			for (FcOption fcOption : multipleInput) 
			{
				String label = fcOption.getLabel();
				if (label.equalsIgnoreCase("duration")) 
				{
					JSONObject value = new JSONObject(fcOption.getValue());
					// The duration is kept as normalized JSON text and is only acted on by the
					// entry method after this returns.
					revertDuration = value.toString();
				} else if (label.contains("permission_")) 
				{
					JSONObject value = new JSONObject(fcOption.getValue());
					// selectedFolders is a JSON string nested inside the option value, mapping
					// folder path to display name.
					JSONObject selectedFolders = new JSONObject(value.optString("selectedFolders"));
					ArrayList permissionList = getPermissionList(value,operation);
					Iterator<String> trusteeItr = trusteeJSON.keys();
					// Every trustee receives the same permission list, one entry per SID.
					ArrayList permDetails = new ArrayList();
					while(trusteeItr.hasNext())
					{
						String sid = trusteeItr.next();
						Properties permProp = new Properties();
						permProp.put("PERMISSION", permissionList);
						permProp.put("TRUSTEE", sid);
						permDetails.add(permProp);
					}
					Iterator<String> keys = selectedFolders.keys();
					while(keys.hasNext())
					{
						String folderPath = keys.next();
						Properties folderProp = new Properties();
						String folderName = selectedFolders.getString(folderPath);
						folderProp.put("FOLDER_NAME", folderName);
						String folderType = FileServerMgmtUtil.getFolderType(folderPath);
						// FOLDER_TYPE is stored as "folder" even when getFolderType reports SHARE.
						// The computed type only decides whether LOCAL_PATH is looked up.
						folderProp.put("FOLDER_TYPE", "folder");
						folderProp.put("FOLDER_PATH", folderPath);
						// This local domainName is the folder's own domain from fileServerDO and
						// shadows the field. It is used for SetPermissions and auditing, while
						// addCVCPermissionData still writes the field's domain into CVC rows.
						String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);
						if (folderType.equalsIgnoreCase("SHARE")) 
						{
							String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
							if (shareRemoteLocalPath != null) 
							{
								folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
							}
						}
						
						// The returned error code drives both the localized message and the
						// ERROR_CODE stored on each result row for this folder.
						Long errorCode = task.SetPermissions(domainName, permDetails, folderProp);
						Hashtable cvcResultId = completedModifyPermissions(dataObject, reqMonitorTaskId, folderProp, permissionList, trusteeJSON);
						Long cvcFolderId =  (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
						ArrayList<Long> cvcAccessMaskList = (ArrayList)cvcResultId.get("CVC_PERMISSION_INPUT_ID");
						
						// message is overwritten for every folder, so only the last folder's
						// message reaches setStatusMessageForPermission.
						message = FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);
						
						setAuditObjectDetails(audit_id,cvcFolderId, auditDataObj,message,folderPath,domainName);
						
						for(Long accessMask : cvcAccessMaskList)
						{
							setFolderModificationResults(dataObject,generationId,accessMask,cvcFolderId,folderPath,folderName,errorCode);
						}
					}
				}
			}
			
			CommonUtil.getPersistence().update(dataObject);
			ReportHandler.updateReportGenerationDetails(generationId,FileServerMgmtUtil.TASK_SUCCESS.intValue(), "",loginId);
			setStatusMessageForPermission(reqMonitorTaskId,message);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Adds one ADSMFolderModificationResult row per access-mask id to the caller's data object. It
	 * does not persist; the caller's later update does.
	 */
	public void setFolderModificationResults(DataObject dataObj,Long genId,Long cvcPermId,Long cvcfolderId,String folderPath,String folderName,Long errorCode)
	{
		try
		{
			Row row = new Row("ADSMFolderModificationResult");
			row.set("REPORT_GENERATION_ID", genId);
			row.set("FOLDER_NAME", folderName);
			row.set("FOLDER_PATH", folderPath);
			row.set("CVC_FOLDER_ID", cvcfolderId);
			row.set("CVC_PERMISSION_ID", cvcPermId);
			row.set("ERROR_CODE", errorCode);
			
			dataObj.addRow(row);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an audit object entry keyed by the CVC folder id, with the "fsm" type, and attaches
	 * the status message to it. It returns the new object id, which addToDelayedTask stores on the
	 * queued task.
	 */
	private Long setAuditObjectDetails(Long audit_id,Long folderId,DataObject auditDataObj,String message,String folderPath,String domainName)
	{
		Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,folderId,null,folderPath,domainName,"fsm",false,auditDataObj);
	    Hashtable audit_info = new Hashtable();
	    audit_info.put("object_id", object_id);
	    audit_info.put("error_msg", message);
	    HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
	    
	    return object_id;
	}
	
	/**
	 * Records one folder change as CVC data. A CVConfigurationData row is added first. The
	 * permission rows for every trustee are added next, then the folder row; all of them reference
	 * the new row's CVC_DATA_ID. The result holds CVC_DATA_ID, CVC_PERMISSION_INPUT_ID (the list
	 * of access-mask unique ids) and CVC_FOLDER_INPUT_ID. On an exception the table is returned
	 * partly filled, so callers read null for missing keys.
	 */
	public Hashtable completedModifyPermissions(DataObject dataObj,Long reqMonitorTaskId,Properties folderProp,ArrayList permissionList,JSONObject trusteeJSON)
	{
		UniqueValueHolder cvcDataId = null;
		Hashtable cvcResultId = new Hashtable();
		try
		{
			Row cvcDataRow = new Row("CVConfigurationData");
			dataObj.addRow(cvcDataRow);
			// Before generation the row's CVC_DATA_ID is a UniqueValueHolder placeholder. Passing
			// that holder lets the child rows reference the parent before any id exists.
			cvcDataId = (UniqueValueHolder)cvcDataRow.get("CVC_DATA_ID");
			
			ArrayList accessMaskList = addCVCPermissionData(dataObj,cvcDataId,permissionList,trusteeJSON);
			Long folderId = addCVCFolderPermissionData(dataObj,cvcDataId,folderProp);
			
			// The holder yields a real id here because the helper calls above ran
			// fillGeneratedValues on the same data object.
			cvcResultId.put("CVC_DATA_ID",(Long)cvcDataId.getValue());
			cvcResultId.put("CVC_PERMISSION_INPUT_ID", accessMaskList);
			cvcResultId.put("CVC_FOLDER_INPUT_ID", folderId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return cvcResultId;
	}
	
	/**
	 * Adds one CVCFolderSelectionData row and fills generated values so its INPUT_ID can be
	 * returned. The method returns 0 if anything fails.
	 */
	public Long addCVCFolderPermissionData(DataObject dataObj, Object cvcDataId,Properties folderProp) 
	{
		Long folderSelectionId = 0L;
		try {
			Row folderSelectionRow = new Row("CVCFolderSelectionData");
			folderSelectionRow.set("CVC_DATA_ID", cvcDataId);
			folderSelectionRow.set("FOLDER_TYPE", folderProp.get("FOLDER_TYPE"));
			folderSelectionRow.set("FOLDER_PATH", folderProp.get("FOLDER_PATH"));
			folderSelectionRow.set("FOLDER_NAME", folderProp.get("FOLDER_NAME"));
			dataObj.addRow(folderSelectionRow);
			DataAccess.fillGeneratedValues(dataObj);
			folderSelectionId = (Long) folderSelectionRow.get("INPUT_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderSelectionId;
	}

	/**
	 * Adds a CVCPermissionData row, with a child CVCAccessMaskData row, for every pairing of
	 * trustee and permission entry. Generated values are filled after each add so each child can
	 * point to its parent's INPUT_ID. Mask unique ids are returned in trustee-then-permission
	 * order. Example: two trustees and three entries give six permission rows, six mask rows and a
	 * list of six ids.
	 */
	public ArrayList addCVCPermissionData(DataObject dobj, Object cvcDataId, ArrayList<Properties> permissionList,JSONObject trusteeJSON) 
	{
		ArrayList accessMaskUniqueIdList = new ArrayList();
		try
		{
			Iterator<String> trusteeItr = trusteeJSON.keys();
			while(trusteeItr.hasNext())
			{
				String sid = trusteeItr.next();
				String name = (String)trusteeJSON.get(sid);
				for(Properties permProp : permissionList)
				{
					Row columnRow = new Row("CVCPermissionData");
					columnRow.set("CVC_DATA_ID", cvcDataId);
					columnRow.set("ACCOUNT_GUID", sid);
					columnRow.set("ACCOUNT_NAME", name);
					columnRow.set("DOMAIN_NAME", domainName);
					// A SID absent from sidVsObjectType is stored with a null account type.
					columnRow.set("ACCOUNT_TYPE", sidVsObjectType.get(sid));
					columnRow.set("INHERIT_TYPE_FLAG", permProp.get("INHERIT_TYPE_FLAG"));
					columnRow.set("ACE_TYPE", permProp.get("ACE_TYPE"));
					dobj.addRow(columnRow);
					DataAccess.fillGeneratedValues(dobj);
					Long permId = (Long) columnRow.get("INPUT_ID");
					Row permRow = new Row("CVCAccessMaskData");
					permRow.set("ACCESS_MASK", permProp.get("ACCESS_MASK"));
					permRow.set("PERM_DATA_ID", permId);
					dobj.addRow(permRow);
					DataAccess.fillGeneratedValues(dobj);
					accessMaskUniqueIdList.add((Long) permRow.get("UNIQUE_ID"));
				}	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return accessMaskUniqueIdList;
	}
	
	/**
	 * CSV-import path. It loads every naming row for user_creation_id, together with its folder
	 * paths, permissions and object SIDs, joined on USER_CREATION_ID and USER_INDEX. For each
	 * naming row it derives the ACE type, masks and inheritance flag, and collects that row's SIDs
	 * as trustees. It then applies the permissions to each of the row's folders and records CVC,
	 * audit and result rows. Messages keyed by USER_INDEX are written back to the naming rows at
	 * the end.
	 */
	public void bulkModifyPermissions(Long requestMonitorTaskId,Long user_creation_id,Long auditId,DataObject auditDataObj,Long generationId)
	{
		Hashtable statusMessage = new Hashtable();
		try
		{			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			DataObject fileServerDO = CommonUtil.getPersistence().get("ADSMFileServers", (Criteria) null);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUFolderPath", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUPermissionDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUObjectSid", "*"));
            query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUFolderPath",new String[] { "USER_CREATION_ID","USER_INDEX" }, new String[] { "USER_CREATION_ID","USER_INDEX" },1));
            query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUPermissionDetails",new String[] { "USER_CREATION_ID","USER_INDEX" }, new String[] { "USER_CREATION_ID","USER_INDEX" },1));
            query.addJoin(new Join("ADSMAUNamingAttributes", "ADSMAUObjectSid",new String[] { "USER_CREATION_ID","USER_INDEX" }, new String[] { "USER_CREATION_ID","USER_INDEX" },1));
                      
            Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),user_creation_id, 0);
            
            query.setCriteria(crit);
            
            DataObject joinDataObj = CommonUtil.getPersistence().get(query);
            
            Iterator namingTableIterator = joinDataObj.getRows("ADSMAUNamingAttributes");
            
            while(namingTableIterator.hasNext())
            {
            	Row namingRow = (Row)namingTableIterator.next();
            	Long user_index = (Long)namingRow.get("USER_INDEX");
            	String appliesTo = (String)namingRow.get("APPLIES_TO");
            	String type = (String)namingRow.get("TYPE");
            	// Deny (1) is the default; only TYPE "allow", in any case, gives 0. A null TYPE
            	// throws and ends the whole import in the outer catch.
            	Long aceType = 1L;
            	if(type.equalsIgnoreCase("allow"))
            	{
            		aceType = 0L;
            	}
            	
            	// Sub-rows are filtered by USER_INDEX alone. That is enough because joinDataObj
            	// already holds only this user_creation_id.
            	Criteria permissionCrit = new Criteria(Column.getColumn("ADSMAUPermissionDetails", "USER_INDEX"),user_index, 0);
            	
            	Iterator permissionIterator = joinDataObj.getRows("ADSMAUPermissionDetails",permissionCrit);
            	ArrayList permissionList = new ArrayList();
            	while(permissionIterator.hasNext())
            	{
            		Row permRow = (Row)permissionIterator.next();
            		String permString = (String)permRow.get("BULK_PERMISSION");
            		permissionList.add(permString);
            	}
            	
            	// Permission names from the CSV become mask values, and APPLIES_TO becomes the
            	// inherit flag. The masks are then adjusted with that flag, as in
            	// getPermissionList.
            	ArrayList permissionMaskList = FileServerMgmtUtil.getLongValueForPermission(permissionList);
				Long inherit_type_flag = FileServerMgmtUtil.getLongValueForInheritType(appliesTo);
				ArrayList<Long> permissions = FileServerMgmtUtil.updatePermissionVals(permissionMaskList,inherit_type_flag,"folder");
				ArrayList permissionPropList = new ArrayList();
				// ACE ids start at 1 on this path, and every entry is an add.
				Long aceId = 1L;
				for(Long permission : permissions)
				{
					Properties prop = new Properties();
					prop.put("operation","add");
					prop.put("ACE_ID",aceId++);
					prop.put("ACE_TYPE",aceType);
					prop.put("ACCESS_MASK",permission);
					prop.put("INHERIT_TYPE_FLAG",inherit_type_flag);
					permissionPropList.add(prop);
				}
            	
            	Criteria folderCrit = new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_INDEX"),user_index, 0);
            	
            	Iterator folderIterator = joinDataObj.getRows("ADSMAUFolderPath",folderCrit);
            	
            	Criteria sidCrit = new Criteria(Column.getColumn("ADSMAUObjectSid", "USER_INDEX"),user_index, 0);
            	
            	Iterator sidIterator = joinDataObj.getRows("ADSMAUObjectSid",sidCrit);
            	
            	boolean isObjectExists = false;
            	
                ArrayList permDetails = new ArrayList();
                // Trustees here come from the CSV's BULK_OBJECT_SID and BULK_OBJECT_NAME columns,
                // not from the request's objects. Each one is typed "User" for the CVC rows.
                JSONObject trusteeJSON = new JSONObject();
                while(sidIterator.hasNext())
                {
                	isObjectExists = true;
                    Row trusteeRow = (Row)sidIterator.next();
                    String sid = (String)trusteeRow.get("BULK_OBJECT_SID");
                    String name = (String)trusteeRow.get("BULK_OBJECT_NAME");
                    trusteeJSON.put(sid,name);
                    if(!sidVsObjectType.contains(sid))
					{
						sidVsObjectType.put(sid,"User");
					}
                    Properties permProp = new Properties();
					permProp.put("PERMISSION", permissionPropList);
					permProp.put("TRUSTEE", sid);
					permDetails.add(permProp);
                }

                // Folders are touched only when at least one SID row exists for this USER_INDEX.
                // Otherwise the row gets a not-found message.
                if(isObjectExists)
                {
                	while(folderIterator.hasNext())
                	{
                		Row folderRow = (Row)folderIterator.next();
                		String folderPath = (String)folderRow.get("BULK_FOLDER_PATH");
                		Properties folderProp = new Properties();
                		// The folder name is the last path segment only when the split yields more
                		// than one part; otherwise it stays empty. Example: a path split into
                		// ["srv","share","dir"] gives "dir".
                		String folderName = "";
                		ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folderPath);
    					if(folderPathSplitted.size()>1)
    					{
    						folderName = folderPathSplitted.get(folderPathSplitted.size()-1);
    					}
    					folderProp.put("FOLDER_NAME", folderName);
    					String folderType = FileServerMgmtUtil.getFolderType(folderPath);
    					folderProp.put("FOLDER_TYPE", "folder");
    					folderProp.put("FOLDER_PATH", folderPath);
    					String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);
    					if (folderType.equalsIgnoreCase("SHARE")) 
    					{
    						String shareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath, domainName, loginId);
    						if (shareRemoteLocalPath != null) 
    						{
    							folderProp.put("LOCAL_PATH", shareRemoteLocalPath);
    						}
    					}
    					Long errorCode = task.SetPermissions(domainName,permDetails, folderProp);
    					Hashtable cvcResultId = completedModifyPermissions(dataObject, requestMonitorTaskId, folderProp, permissionPropList, trusteeJSON);
						
						Long cvcFolderId =  (Long) cvcResultId.get("CVC_FOLDER_INPUT_ID");
						ArrayList<Long> cvcAccessMaskList = (ArrayList)cvcResultId.get("CVC_PERMISSION_INPUT_ID");
						
						String message = FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);
						
						setAuditObjectDetails(auditId, cvcFolderId, auditDataObj,message,folderPath,domainName);
						// One message is kept per USER_INDEX. When a row lists several folders,
						// the last folder's message wins.
						statusMessage.put(user_index,message);
						for(Long accessMask : cvcAccessMaskList)
						{
							setFolderModificationResults(dataObject,generationId,accessMask,cvcFolderId,folderPath,folderName,errorCode);
						}
                	}
                }
                else
                {
                	statusMessage.put(user_index, "User object(s) not found.");
                }
            }
			CommonUtil.getPersistence().update(dataObject);
			ReportHandler.updateReportGenerationDetails(generationId,FileServerMgmtUtil.TASK_SUCCESS.intValue(), "",loginId);
			setStatusMessageForCSVImport(user_creation_id,statusMessage);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Copies each naming row's message into CREATION_MESSAGE for the given import. A USER_INDEX
	 * with no entry in the map gets a null message. Nothing is written when the import has no
	 * rows.
	 */
	public void setStatusMessageForCSVImport(Long user_creation_id,Hashtable statusMessage)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),user_creation_id, 0);
			DataObject statusDO = CommonUtil.getPersistence().get("ADSMAUNamingAttributes",criteria);
			if(!statusDO.isEmpty())
			{
				Iterator rows = statusDO.getRows("ADSMAUNamingAttributes");
				while(rows.hasNext())
				{
					Row r = (Row)rows.next();
					Long userIndex = (Long)r.get("USER_INDEX");
					String msg = (String)statusMessage.get(userIndex);
					r.set("CREATION_MESSAGE",msg);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the same message into MESSAGE on every result row of the request monitor task.
	 * Nothing is written when the task has no rows.
	 */
	public void setStatusMessageForPermission(Long reqMonitorTaskId,String statusMessage)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
			DataObject statusDO = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails",criteria);
			if(!statusDO.isEmpty())
			{
				Iterator rows = statusDO.getRows("ReqMonitorTaskResultDetails");
				while(rows.hasNext())
				{
					Row r = (Row)rows.next();
					String guid = (String)r.get("OBJECT_GUID");
					r.set("MESSAGE",statusMessage);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the CSV import linked to the request monitor task through the first
	 * ReqMonitorTaskCSVImportResult row. It then runs bulkModifyPermissions for that import. Any
	 * failure is caught and printed.
	 */
	public void commitRequest(Long requestMonitorTaskId,Long auditId,DataObject dataObj,Long generationId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), requestMonitorTaskId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"ReqMonitorTaskCSVImportResult", criteria);
			Row r = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");
			Long user_creation_id = (Long) r.get("USER_CREATION_ID");
			bulkModifyPermissions(requestMonitorTaskId,user_creation_id,auditId,dataObj,generationId);
		}
		catch (Exception e) 
		{
            e.printStackTrace();
        }
	}
	
	/**
	 * Add to background task queue
	 */
	@Override
	protected void addDelayedTask(Long object_id) {
		// Stamps OBJECT_ID and QUEUED_TIME on every queue row of the data object built by
		// processDelayedTask. It then wraps the object in a FileServerPermissionMgmtTask for
		// BGTaskUtil. A null or empty object queues nothing.
		try {
			if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
				Iterator itr = delayedTaskDO
						.getRows("ADSMBackgroundTaskQueue");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					r.set("OBJECT_ID", object_id);
					r.set("QUEUED_TIME", Long.valueOf(System.currentTimeMillis()));
				}
				DelayedTask task = new FileServerPermissionMgmtTask(delayedTaskDO);
				BGTaskUtil.addToQueue(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for committing one request monitor task. Fields are assigned first because every
	 * helper reads them. Errors are printed, not rethrown. isCompleted is set after the try block,
	 * so it becomes true even when processing failed.
	 */
	@Override
	public void commitReqMonitorFollowRequestTask(Long reqId,
			Long reqMonitorTaskId, Long loginId, HashMap inputDetails,
			AdventNetResourceBundle rb) 
	{
		try
		{
			this.loginId = loginId;
			this.rb = rb;
			isPostSyncNeeded = false;
			requestId = reqId;
			/**
			 * Handle the final commit for the automation flow.
			 */
			Long automationActionId = (Long)inputDetails.get("REQUEST_ACTION");
			// Automation actions take this branch; any other action runs the stored CVC workflow
			// actions below.
			if(isAutomationAction(automationActionId))
			{
				reportId = 8010;
				if(automationActionId == 5005L){
					reportId = 8011;
				}
				domainName = AutomationUtil.getDomainNameForRequestId(requestId);
				
				String operation = "";
				// Actions 5003 and 5007 add; every other automation action is treated as a delete.
				// Since 5005, 5006 and 5009 take their own paths, the delete only reaches
				// SetFolderPermissions for 5004 and 5008.
				if(automationActionId == 5003L || automationActionId == 5007L)
				{
					operation = "add";
				}
				else
				{
					operation = "delete";
				}
				
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, System.getProperty("user.name"),reportId, auditDataObj, rb, "Automation",requestId);
				Long generationId = ReportHandler.addReportGenerationDetails(reportId, "" , loginId);
				// The task field must exist before dispatch, because SetFolderPermissions and
				// bulkModifyPermissions apply permissions through it.
				task = new FileServerMgmtTask(generationId, loginId, true, rb);
				
				if(automationActionId == 5005L){
					reportId = 8011;
					commitRequest(reqMonitorTaskId,audit_id,auditDataObj,generationId);
				}else if(automationActionId == 5006L || automationActionId == 5009L){
					addToDelayedTask(reqMonitorTaskId,audit_id,auditDataObj,generationId);
				}else{
					SetFolderPermissions(inputDetails,operation,reqMonitorTaskId,audit_id,auditDataObj,generationId);
					// Adding Permission Revert Duration, if any provided
					if(operation.equalsIgnoreCase("add") && revertDuration != null)
					{
						// The revert action runs only after an add that carried a duration.
						// RevertNTFSPermission is loaded by name and created through its
						// no-argument constructor, and the duration JSON text is passed as its
						// value.
						Properties actionProp = new Properties();
						actionProp.put("actionId", 1L);
						actionProp.put("actionName", "REVERT_PERMISSION_DURATION");
						actionProp.put("value", revertDuration);
						actionProp.put("requestId", requestId);
						String actionClassName = "com.adventnet.sym.adsm.common.webclient.workflow.RevertNTFSPermission";
						Class actionClass = Class.forName(actionClassName);
						AdditionalExecutionActionInterface action = (AdditionalExecutionActionInterface)actionClass.newInstance();
						action.setActionProps(actionProp);
						action.setIsAutomationTask(Boolean.TRUE);
						action.executeAction();
					}
				}
				
				// The audit object, filled by whichever path ran, is saved once here, before
				// notifications read it.
				CommonUtil.getPersistence().update(auditDataObj);
				
				// A notification is sent only when a macro is registered for this request id and
				// its automation has notification turned on.
				NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
				if(macro!=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId")))
				{
					long automationId = (Long)macro.getIds().get("automationId");
		    		//audit-data/Notification
		    		String filePath = new File( System.getProperty("server.home") ).getAbsolutePath();
		    		// Rewrites a server home ending in a backslash-bin-backslash-dot-dot segment
		    		// into an audit-data folder beside it. Example: X:\srv\bin\.. becomes
		    		// X:\srv\audit-data. A path without that segment is left unchanged.
		    		filePath = filePath.replaceFirst("\\\\bin\\\\..","\\\\audit-data");
		    		filePath = filePath + File.separator + "Notification";
		    		
		    		String storageDir = NotificationProfileHandler.createNotificationDirectory(
		    								"Technician_"+loginId, filePath);
		    		
		    		// Copying macro details from automation to propagate automationId
		    		NotificationMacro notificationMacro = new AutomationNotificationMacro();
		    		// The table passed to init carries the saved audit object, the audit id, the
		    		// report and automation ids, the storage directory and the ids copied from the
		    		// existing macro.
		    		Hashtable auditDO = new Hashtable();
		    		auditDO.put("auditDO",auditDataObj);
		    		ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
		    		auditObjectIdList.add(audit_id);
		    		Hashtable nameVsValue = new Hashtable();
		    		
		    		auditDO.put("objectId",1);
		    		auditDO.put("auditObjectIdList",auditObjectIdList);
		    		auditDO.put("list",nameVsValue);
		    		auditDO.put("storageDir", storageDir);
		    		auditDO.put("reportId", reportId);
		    		auditDO.put("automationId", automationId);
		    		auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
		    		auditDO.put("requestId", macro.getIds().get("requestId"));
		    		auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
		    		auditDO.put("reqTaskId", reqMonitorTaskId);
		    		
		    		notificationMacro.init(auditDO);
		    		
		    		// Each template selected for the automation is loaded with its localized
		    		// details and attached to the trigger.
		    		ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList(automationId);
		    		ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
		    		for(Long notificationTemplateId : templateList)
		    		{
		    		    JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
		    		    NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
		    		    associatedTemplates.add(notificationTemplate);
		    		}
		    		
		    		String automationName = AutomationUtil.getAutomationNameFromAutomationId(automationId);
		    		
		    		NotificationTrigger trigger = new NotificationTrigger(domainName,rb,loginId, notificationMacro,"Automation",automationName);
		    		trigger.setNotificationTemplates(associatedTemplates);
		    		trigger.start();
				}
			}
			else
			{
				// Only CVC summary rows of this task that are not flagged as removed are loaded.
				Criteria criCVC = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
				criCVC = criCVC.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, 0));
				DataObject dataObj = WorkFlowUtil.getCVCWorkFlowObjectsDO(criCVC);		
				
				Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId);								
				// cvcInputData maps action name to CVC folder id to CVC permission id to the
				// selected access-mask ids. cvcUniqueIdHash maps folder id to permission id to the
				// summary row's UNIQUE_ID, which Action uses to find that row again.
				HashMap<String,HashMap<Long,HashMap<Long,ArrayList<Long>>>> cvcInputData = new HashMap<String,HashMap<Long,HashMap<Long,ArrayList<Long>>>>();
				Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash = new Hashtable<Long, Hashtable<Long, Long>>();
				
				// The edit actions defined for the request's subcategory decide which summary rows
				// are read and which action name they are grouped under.
				ArrayList<Hashtable> editActionsList = WorkFlowUtil.getResultRowEditActions(new Criteria(Column.getColumn("WFRequestRowEditActions", "SUB_CATEGORY"), subCategory, 0));
				for(Hashtable editAction : editActionsList)
				{
					Long actionId = (Long)editAction.get("ACTION_ID");
					String actionName = (String)editAction.get("ACTION_NAME");			
					Iterator it = dataObj.getRows("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "ACTION_ID"), actionId, 0));
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						Long uniqueId = (Long)r.get("UNIQUE_ID");
						String cvcDataJSONStr = (String)r.get("CVC_DATA_SUMMARY");
						JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
						Long cvcFolderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? Long.valueOf(cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID")) : null;
						Long cvcPermissionId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? Long.valueOf(cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID")) : null;
						JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray();
					
						// Rows lacking a folder id or a permission id are skipped. A missing mask
						// array becomes an empty list.
						if(cvcFolderId==null || cvcPermissionId == null)
						{
							continue;
						}
						HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList = cvcInputData.get(actionName)!=null ? cvcInputData.get(actionName) : new HashMap<Long,HashMap<Long,ArrayList<Long>>>();
						HashMap<Long,ArrayList<Long>> permList = folderPermList.get(cvcFolderId)!=null ? folderPermList.get(cvcFolderId) : new HashMap<Long,ArrayList<Long>>();
						
						ArrayList<Long> maskIdList = new ArrayList<Long>();
						for(int i=0; i<cvcMaskIdArray.length(); i++)
						{
							Long cvcMaskId = cvcMaskIdArray.getLong(i);
							maskIdList.add(cvcMaskId);
						}
						// Example: a row under ASSIGN_PERMISSION_TO_FOLDER whose JSON has folder
						// 7, permission 12 and masks [30,31] gives
						// cvcInputData[ASSIGN_PERMISSION_TO_FOLDER][7][12] = [30,31], plus
						// cvcUniqueIdHash[7][12] holding that row's UNIQUE_ID. A repeated folder
						// and permission pair overwrites the earlier entry.
						permList.put(cvcPermissionId, maskIdList);
						folderPermList.put(cvcFolderId, permList);
						cvcInputData.put(actionName, folderPermList);
						
						Hashtable<Long,Long> permVsUniqueId = cvcUniqueIdHash.get(cvcFolderId)!=null ? cvcUniqueIdHash.get(cvcFolderId) : new Hashtable<Long,Long>();
						permVsUniqueId.put(cvcPermissionId,uniqueId);
						cvcUniqueIdHash.put(cvcFolderId,permVsUniqueId);
					}
				}
				
				// This branch does not change the reportId field, so it uses the field's current
				// value, 8001 by default.
				Long generationId = ReportHandler.addReportGenerationDetails(reportId, "" , loginId);
				String tableName = FileServerMgmtHandler.getModifyFolderResultTableName(generationId);
				FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data");
				// The output file name combines the generation's result table name with a
				// timestamp. setFolderPermission writes to it and completeExecution post-processes
				// it.
				String outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data"+ File.separator + tableName+"_"+System.currentTimeMillis();
								
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance()
						.getQueryGenerator();
				String uniqueID = queryGen.getUniqueId();
				String delimiter = queryGen.getFieldDelimiter();
				
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, System.getProperty("user.name"),reportId, auditDataObj, rb, rb.getString("admp.home.feature.heading.workflow"),requestId);
								
				// This local task shadows the field. Only Action uses it.
				FileServerMgmtTask task = new FileServerMgmtTask(generationId,loginId, true, rb);
				
				Action action = new Action(task,loginId,dataObj,auditDataObj,audit_id,outputFileName,uniqueID,delimiter,reqMonitorTaskId,generationId,cvcUniqueIdHash,rb);
				// execute applies every grouped action and saves the CVC data object. Only the
				// audit object is saved afterwards.
				action.execute(cvcInputData);
				
				CommonUtil.getPersistence().update(auditDataObj);
			}
		} 
		catch (Exception e) 
		{
            e.printStackTrace();
        }
		isCompleted = true;
	}

	
	/**
	 * Applies the grouped CVC actions of one workflow request. It changes the shared cvcDO
	 * (results, executed flags, generation map) and saves it once in completeExecution. Audit
	 * entries go to auditDataObj, which the outer method saves after execute returns.
	 */
	class Action {

		
		private String outputFileName = "";
		private String uniqueID = null;
		private String delimiter = "";

		private DataObject auditDataObj = null;
		private Long audit_id = null;
		private AdventNetResourceBundle rb = null;
		private DataObject cvcDO = null;
		private FileServerMgmtTask task = null;
		private Long loginId = null;
		private Long reqMonitorTaskId = null;
		private Long generationId = null;
		/**
		 * Resource key used as the action label in tech-audit entries for folder permission
		 * changes. execute sets it before the two plain folder-permission branches.
		 */
		private String requestRowText = "";
		Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash = null;

		public Action(FileServerMgmtTask task,Long loginId,DataObject cvcDO,DataObject auditDataObj,Long audit_id,String outputFileName,String uniqueID,String delimiter,Long reqMonitorTaskId,Long generationId,Hashtable<Long, Hashtable<Long, Long>> cvcUniqueIdHash,AdventNetResourceBundle rb)
		{
			this.task=task;
			this.loginId=loginId;
			this.cvcDO=cvcDO;
			this.auditDataObj=auditDataObj;
			this.audit_id=audit_id;
			this.outputFileName=outputFileName;
			this.uniqueID=uniqueID;
			this.delimiter=delimiter;
			this.reqMonitorTaskId=reqMonitorTaskId;
			this.generationId=generationId;
			this.rb = rb;
			this.cvcUniqueIdHash = cvcUniqueIdHash;
			
		}
		
		
		/**
		 * HashMap key order is not fixed, so the order in which action groups run is not fixed
		 * either. Unknown action names are ignored. Only the two folder-permission branches set
		 * requestRowText; the group-and-folder branch reads whatever value it holds.
		 * completeExecution runs once after all groups.
		 */
		public void execute(HashMap<String,HashMap<Long,HashMap<Long,ArrayList<Long>>>> cvcInputData)
		{
			for(String actionName : cvcInputData.keySet())
			{
				HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList = cvcInputData.get(actionName);
				if(actionName.equals("ASSIGN_PERMISSION_TO_FOLDER"))
				{
					requestRowText = "admp.workflow.view_request.fsm.adding_user_permission_to_folder";
					setFolderPermission(folderPermList);				
				}
				else if(actionName.equals("ADD_TO_GROUP_HAVING_SAME_PERMISSION"))
				{
					addToGroup(folderPermList);
				}
				else if(actionName.equals("ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP"))
				{
					addToGroupAndAssignToFolder(folderPermList);
				}
				else if(actionName.equals("REMOVE_PERMISSION_FROM_FOLDER"))
				{
					requestRowText = "admp.workflow.view_request.fsm.removing_user_permission_from_folder";
					removeFolderPermission(folderPermList);				
				}
				else if(actionName.equals("REMOVE_USER_FROM_GROUP"))
				{
					removeFromGroup(folderPermList);
				}
			}
			completeExecution();
		}
		
		
		private void setFolderPermission(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList)
		{
			setFolderPermission(folderPermList,cvcDO,"add");
		}
		
		private void removeFolderPermission(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList)
		{
			setFolderPermission(folderPermList,cvcDO,"remove");
		}
		
		/**
		 * Shared by add, remove and group-and-folder. For each CVC folder it loads the folder
		 * properties. For each permission id it narrows the access masks, builds the permission
		 * details for the action, applies them through the task, audits the result, and writes a
		 * tech-audit entry listing the permissions. An exception ends the remaining folders of
		 * this call.
		 */
		private void setFolderPermission(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList,DataObject cvcDO,String action)
		{
			try
			{
				ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList("folder");
				ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList("folder",true);
				
				for(Long folderId : folderPermList.keySet())
				{
					HashMap<Long,ArrayList<Long>> permList = folderPermList.get(folderId);
					Criteria folderCri = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, 0);
					ArrayList<Properties> folderPropList = FileServerDataUtil.getFolderPropList(cvcDO, folderCri);
					// Only the first matching folder entry is used. An empty list throws into the
					// catch below.
					Properties folderProp = folderPropList.get(0);
					for(Long permId : permList.keySet())
					{
						ArrayList<Long> maskIdList = permList.get(permId);
						
						// Masks are deleted on a clone rather than on cvcDO itself, which
						// completeExecution later saves. An empty mask list leaves every mask row
						// in place.
						DataObject cvcDO1 = (DataObject)cvcDO.clone();
						if(!maskIdList.isEmpty())
						{
							// keep only the selected access masks
							cvcDO1.deleteRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"),
									StrUtil.getLongArray(maskIdList), 9));
						}
						Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);
						ArrayList permPropList = FileServerDataUtil.getPermissionDetails(cvcDO1,permCri,action);
						
						task.setAction(action);
						// The returned message feeds both the audit object and the tech-audit
						// entry for this permission.
						String message = task.setFolderPermission(folderProp,permPropList, new Properties(), 0,outputFileName, uniqueID, delimiter,true);
						setAuditObjectDetails(folderId, permId, message);
						
						String folderPath = getFolderPath(folderId);
						String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
						// The trustee and mask list for the log come from the first permission
						// entry only.
						Properties permProp = (Properties)permPropList.get(0);
						String trustee = (String)permProp.get("TRUSTEE");
						Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, trustee);
	            		String objName = objProp.getProperty("OBJECT_NAME")!=null ? objProp.getProperty("OBJECT_NAME") : trustee;
	            		
	                    HashMap objLogProps = new HashMap();
	        			objLogProps.put("Folder",folderPath);
	        			objLogProps.put(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"),objName);
	        			objLogProps.put("User",objName);
	        			objLogProps.put("Action",rb.getString(requestRowText));
	        			ArrayList maskList = (ArrayList) permProp.get("PERMISSION");
	        			String permStr = "";
						for (int i = 0; i < maskList.size(); i++) 
						{
							Properties prop = (Properties) maskList.get(i);
							String addRemoveStr = (String) prop.get("operation");
							// Every entry writes the same add/remove key, so the last entry's
							// operation decides the label shown.
							if(addRemoveStr.equals("add")){
								objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"),rb.getString("o365.input_fields.add_permissions"));
							}else if(addRemoveStr.equals("delete")){
								objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"),rb.getString("o365.input_fields.remove_permissions"));
							}
							Long accessMaskVal = (Long) prop.get("ACCESS_MASK");
							String accessMaskStr = "";
							// A mask of -1, as built by getRemoveACE, is shown with the
							// all-permission label. Other masks are looked up among basic folder
							// masks first, then advanced ones.
							if(accessMaskVal.equals(-1L))
							{
								accessMaskStr = "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission";
							}
							else
							{
								accessMaskStr = FileServerMgmtUtil.getPermissionFromVal(
										accessMaskMapList, accessMaskVal,
										"ACCESS_MASK", "ACCESS_MASK_STRING");
								if (accessMaskStr.equals("")) 
								{
									accessMaskStr = FileServerMgmtUtil.getPermissionFromVal(
											advancedAccessMaskMapList,accessMaskVal, "ACCESS_MASK","ACCESS_MASK_STRING");
								}
							}
							
							// Labels are resolved through the bundle and joined with ", ".
							permStr = permStr.equals("")?rb.getString(accessMaskStr):permStr+", "+rb.getString(accessMaskStr);
						}
						objLogProps.put("Permissions",permStr);
						TechAuditAPI.getInstance().auditNTFSPermissions(loginId, rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"), rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, message, rb);
					}
				}
			}
			catch (Exception e) 
			{
                e.printStackTrace();
            }
		}
		
		private void addToGroup(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList)
		{
			addToGroup(folderPermList,true);
		}
		
		/**
		 * For each folder and permission it reads the account SID and domain from
		 * CVCPermissionData, and the group SID from the summary's ACTION_VALUE_ID. When
		 * ACTION_VALUE_DOMAIN is set and differs from the account's domain, the group is found by
		 * LDAP search in that domain and the member DN is added through searchAndModifyGroup.
		 * Otherwise modifyGroup runs in the account's domain. Results are collected per folder and
		 * permission, and failures are written to the summary rows after all folders.
		 * isAuditRequired is false when called from addToGroupAndAssignToFolder, but the
		 * tech-audit entry is still written.
		 */
		private void addToGroup(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList,Boolean isAuditRequired)
		{
			HashMap<Long,HashMap<Long,Hashtable>> result = new HashMap<Long, HashMap<Long,Hashtable>>();					
			for(Long folderId : folderPermList.keySet())
			{
				try
				{
					HashMap<Long,ArrayList<Long>> permList = folderPermList.get(folderId);
					for(Long permId : permList.keySet())
					{
						String actionValueId = getActionValueId(folderId,permId);
						
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);
						Row permRow = cvcDO.getRow("CVCPermissionData", c);
						if(permRow!=null)
						{
							String message = rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
							String accountId = (String)permRow.get("ACCOUNT_GUID");
							String domainName = (String)permRow.get("DOMAIN_NAME");
							
							ArrayList addToGroupSidList = new ArrayList();
							addToGroupSidList.add(actionValueId);
							
							Row dataSummaryRow = cvcDO.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), getCVCUniqueId(folderId, permId), 0));
							String dn = CommonUtil.getDistinguishedName(domainName, accountId);
							ArrayList<String> groupList = new ArrayList<String>();
							NativeError errHdlr = new NativeError();
							if(dataSummaryRow.get("ACTION_VALUE_DOMAIN")!=null && !domainName.equalsIgnoreCase((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN")))
							{
								groupList = GroupHandler.getDNList((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), addToGroupSidList);  
								// The filter matches the group by its distinguished name, taken
								// from the first resolved DN.
								String searchString = "(&(objectClass=group)(distinguishedName=" + groupList.get(0) + "))";
								ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		                        Hashtable props = new Hashtable();
		                        props.put("DW_CONTROL_CODE", 3L);
		                        props.put("ATTRIB_VALUE", dn);
		                        props.put("DATA_HANDLER_TYPE", 1L);
		                        props.put("ATTRIB_LDAP_NAME", "member");
		                        props.put("ATTRIB_VALUE_COUNT", 1L);
		                        propList.add(props);
		                        errHdlr = ADHandler.searchAndModifyGroup((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), loginId, groupList.get(0), searchString, null, propList, new ArrayList(), false);                       		                        
							}
							else
							{
								groupList = GroupHandler.getDNList(domainName, addToGroupSidList);
								errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, accountId, dn, new ArrayList(), groupList, true);
							}
							
							// Severity and error details are keyed by the group DN. A null
							// severity means success.
							String errorSeverity = errHdlr.getSeverityLevel(groupList.get(0));
							String userName = accountId;
							Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, accountId);
							userName = objProp.getProperty("OBJECT_NAME")!=null ? objProp.getProperty("OBJECT_NAME") : accountId;							
							String actionValue = getActionValue(folderId, permId);
							// Falls back to the group SID when the summary row has no display
							// value.
							if(actionValue==null || actionValue.equals(""))
							{
								actionValue = actionValueId;
							}
							if(errorSeverity==null)
							{
								HashMap<Long,Hashtable> permIdResult = result.get(folderId)!=null ? result.get(folderId) : new HashMap<Long,Hashtable>();								
								permIdResult.put(permId, new Hashtable());	
								result.put(folderId, permIdResult);
							}
							else
							{
								message = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
								Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(0));
								// A failure without stored details gets an empty table, which
								// updateAddRemoveGroupResultSummary then skips.
								if(errorDetails==null)
								{
									errorDetails = new Hashtable();
								}
								HashMap<Long,Hashtable> permIdResult = result.get(folderId)!=null ? result.get(folderId) : new HashMap<Long,Hashtable>();								
								permIdResult.put(permId, errorDetails);
								result.put(folderId, permIdResult);				
							}		
							
							if(isAuditRequired)
							{
								setAuditObjectDetails(folderId, permId, message);
							}
							
							HashMap objLogProps = new HashMap();
							objLogProps.put(rb.getString("admp.common.attrib_disp_name.user_name"),userName);
							objLogProps.put(rb.getString("admp.common.attrib_disp_name.group_name"),actionValue);
							objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"),rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
							TechAuditAPI.getInstance().auditNTFSPermissions(loginId, rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"), rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, message, rb);							
						}
					}							
				}                       
				catch (Exception e) 
				{
	                e.printStackTrace();
	            }
			}
			
			updateAddRemoveGroupResultSummary(result);
		}
		
		/**
		 * Mirrors addToGroup for removing a user's DN from the group's member attribute, using the
		 * same cross-domain rule. Each removal runs in its own try: a LocalizedException supplies
		 * its first NATIVE_ERROR_MESSAGE, and any other exception supplies its own message. Every
		 * removal is audited, and failures update the summary rows right away.
		 */
		private void removeFromGroup(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList)
		{
			HashMap<Long,HashMap<Long,Hashtable>> result = new HashMap<Long, HashMap<Long,Hashtable>>();					
			for(Long folderId : folderPermList.keySet())
			{
				try
				{
					HashMap<Long,ArrayList<Long>> permList = folderPermList.get(folderId);
					for(Long permId : permList.keySet())
					{
						String actionValueId = getActionValueId(folderId,permId);
						
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);							
						Row permRow = cvcDO.getRow("CVCPermissionData", c);
						if(permRow!=null)
						{
							String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
							String accountId = (String)permRow.get("ACCOUNT_GUID");
							String domainName = (String)permRow.get("DOMAIN_NAME");
							
							ArrayList removeFromGroupSidList = new ArrayList();
							removeFromGroupSidList.add(actionValueId);
							
							String dn = CommonUtil.getDistinguishedName(domainName, accountId);
                            // The member-removal attribute list is built once per permission and
                            // reused for each group in the loop.
                            ArrayList list = new ArrayList();
                            Properties p = new Properties();
                            p.put("ATTRIB_VALUE", dn);
                            p.put("ATTRIB_VALUE_COUNT", new Long(1L));
                            p.put("DATA_HANDLER_TYPE", new Long(3L));
                            p.put("ATTRIB_LDAP_NAME", "member");
                            p.put("DW_CONTROL_CODE", new Long(4L));
                            list.add(p);
                            
                            for (int index = 0; index < removeFromGroupSidList.size(); index++) 
                            {
                                Boolean status = true;
                                String message = "";
                                NativeError errHdlr = new NativeError();
                                try 
                                {
                                	Row dataSummaryRow = cvcDO.getRow("WFCVCDataSummary", new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), getCVCUniqueId(folderId, permId), 0));
                                	String groupDN = null;                                	
                                	if(dataSummaryRow.get("ACTION_VALUE_DOMAIN")!=null && !domainName.equalsIgnoreCase((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN")))                                	
                                	{
                                		groupDN = CommonUtil.getDistinguishedName((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"),
                                				(String)removeFromGroupSidList.get(index));
                                		String searchString = "(&(objectClass=group)(distinguishedName=" + groupDN + "))";
	                                    errHdlr = ADHandler.searchAndModifyGroup((String)dataSummaryRow.get("ACTION_VALUE_DOMAIN"), loginId, groupDN, searchString, null, list, new ArrayList(), true);
                                	}   
                                	else
                                	{
                                        groupDN = CommonUtil.getDistinguishedName(domainName, (String)removeFromGroupSidList.get(index));
                                        errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, (String)removeFromGroupSidList.get(index), groupDN, list, null, true);		
                                	}
                                	// A non-null severity marks a failure. The message falls back
                                	// to "" when no native error text is stored.
                                	if(errHdlr.getSeverityLevel(groupDN)!=null)
                                	{
                                		Hashtable errorDetails = errHdlr.getErrorDetails(groupDN);
                                		message = (errorDetails!=null && errorDetails.get("NATIVE_ERROR_MESSAGE")!=null) ? (String)errorDetails.get("NATIVE_ERROR_MESSAGE") : "";
                                		status = false;
                                	}
                                }
                                catch (LocalizedException le) 
                                {
                                    Hashtable errorDetails = (Hashtable)le.getErrorMsgList().get(0);
                                    message = (String)errorDetails.get("NATIVE_ERROR_MESSAGE");
                                    status = false;
                                }                                
                                catch(Exception ex)
                                {
                                	message = ex.getMessage();
                                	status = false;
                                }
                                
                                String userName = accountId;
    							Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, accountId);
    							userName = objProp.getProperty("OBJECT_NAME")!=null ? objProp.getProperty("OBJECT_NAME") : accountId;
    							
    							String actionValue = getActionValue(folderId, permId);
    							if(actionValue==null || actionValue.equals(""))
    							{
    								actionValue = actionValueId;
    							}
                                if(!status){
                                	// ERROR_MESSAGE is set along with NATIVE_ERROR_MESSAGE because
                                	// updateAddRemoveGroupResultSummary acts only on entries that
                                	// carry it.
                                	Hashtable errorDetails = new Hashtable();
                                	errorDetails.put("NATIVE_ERROR_MESSAGE", message);
                                	errorDetails.put("ERROR_MESSAGE", message);
                                			
    								HashMap<Long,Hashtable> permIdResult = result.get(folderId)!=null ? result.get(folderId) : new HashMap<Long,Hashtable>();								
                                    permIdResult.put(permId, errorDetails);
                                    result.put(folderId, permIdResult);
                                    
                                    statusMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                                    // The accumulated map is written on each failure. Earlier
                                    // failures are written again, and each ACTION_RESULT is set as
                                    // soon as its failure occurs.
                                    updateAddRemoveGroupResultSummary(result);
                                }
								
								setAuditObjectDetails(folderId, permId, statusMessage);
								
								HashMap objLogProps = new HashMap();
								objLogProps.put(rb.getString("admp.common.attrib_disp_name.user_name"),userName);
								objLogProps.put(rb.getString("admp.common.attrib_disp_name.group_name"),actionValue);
								objLogProps.put(rb.getString("admp.deleg.hdt_deleg.edit_hdt.link.add_remove_groups"),rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp"));
								TechAuditAPI.getInstance().auditNTFSPermissions(loginId, rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"), rb.getString("admp.mgmt.fileserver.mgmtname.modify_permission"), objLogProps, domainName, statusMessage, rb);
                            }
						}
					}							
				}                       
				catch (Exception e) 
				{
	                e.printStackTrace();
	            }
			}
		}
		
		/**
		 * First adds each user to the target group without audit. Then, on a clone of cvcDO, it
		 * rewrites each permission row's account to the group SID with type "group" and grants the
		 * folder permissions on that clone. The resulting ACEs therefore name the group, not the
		 * user. The rewrite happens on the clone, not on cvcDO.
		 */
		private void addToGroupAndAssignToFolder(HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermList)
		{
			addToGroup(folderPermList,false);
			
			DataObject cvcDO1 = (DataObject)cvcDO.clone();
			
			for(Long folderId : folderPermList.keySet())
			{
				try
				{					
					HashMap<Long,ArrayList<Long>> permList = folderPermList.get(folderId);
					for(Long permId : permList.keySet())
					{
						Criteria c = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);
						Row permRow = cvcDO1.getRow("CVCPermissionData", c);
						if(permRow!=null)
						{					
							permRow.set("ACCOUNT_GUID", getActionValueId(folderId,permId));
							// ACCOUNT_NAME also receives the group SID, not a display name.
							permRow.set("ACCOUNT_NAME", getActionValueId(folderId,permId));
							permRow.set("ACCOUNT_TYPE", "group");
							cvcDO1.updateRow(permRow);							
						}
					}	
					
					// Folders are applied one at a time, so an exception affects only the folder
					// being processed.
					HashMap<Long,HashMap<Long,ArrayList<Long>>> folderPermListTemp = new HashMap<Long, HashMap<Long,ArrayList<Long>>>();
					folderPermListTemp.put(folderId, permList);
					setFolderPermission(folderPermListTemp,cvcDO1,"add");
				}
				catch (Exception e) 
				{
	                e.printStackTrace();
	            }
			}
		}
		
		/**
		 * For each entry carrying ERROR_MESSAGE, copies NATIVE_ERROR_MESSAGE into the matching
		 * summary row's ACTION_RESULT. Success entries hold empty tables and are skipped. The
		 * changes reach the database only through completeExecution.
		 */
		private void updateAddRemoveGroupResultSummary(HashMap<Long,HashMap<Long,Hashtable>> result)
		{
			for(Long folderId : result.keySet())
			{
				HashMap<Long,Hashtable> permResult = result.get(folderId);
				for(Long permId : permResult.keySet())
				{
					try
					{
						Hashtable errorDetails = permResult.get(permId);
						if(errorDetails.get("ERROR_MESSAGE")!=null)
						{
							Long uniqueId = getCVCUniqueId(folderId,permId);
							Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, 0);
							Row r = cvcDO.getRow("WFCVCDataSummary", c);
							if(r!=null)
							{
								String errorMessage = (String)errorDetails.get("NATIVE_ERROR_MESSAGE");
								r.set("ACTION_RESULT", errorMessage);
								cvcDO.updateRow(r);
							}
							
						}	
					}
					catch (Exception e) 
					{
		                e.printStackTrace();
		            }
				}
			}
		}

		/**
		 * Finishes the run. It marks every summary row as executed, maps the task to the report
		 * generation, and saves the data model id using the first CVConfigurationData row and the
		 * outer reportId. It then post-processes the output file, saves cvcDO and clears the CVC
		 * cache. An exception skips every later step.
		 */
		private void completeExecution()	
		{
			try
			{
				Iterator it = cvcDO.getRows("WFCVCDataSummary");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					r.set("IS_EXECUTED", true);
					cvcDO.updateRow(r);
				}
				
				Row generationMap = new Row("RequestCVCResultGenerationMap");
				generationMap.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId); 
				generationMap.set("REPORT_GENERATION_ID", generationId);
				cvcDO.addRow(generationMap);
				
				Row cvConfigurationDataRow = cvcDO.getFirstRow("CVConfigurationData");
				Long cvcDataId = (Long)cvConfigurationDataRow.get("CVC_DATA_ID");
				CVCUtil.saveDataModelId(Long.toString(reqMonitorTaskId), loginId, reportId, cvcDataId, generationId);
				
				task.postNativeTask(outputFileName);
				CommonUtil.getPersistence().update(cvcDO);
				// The cache is cleared after the save, so later reads see the executed flags and
				// results.
				WorkFlowUtil.cvcMgmtDataObjectCache.clear();
			}
			catch (Exception e) 
			{
                e.printStackTrace();
            }
		}
		
		/**
		 * Two-level lookup into cvcUniqueIdHash. A folder id absent from the map throws
		 * NullPointerException; an absent permission id returns null.
		 */
		private Long getCVCUniqueId(Long folderId,Long permId)
		{
			return cvcUniqueIdHash.get(folderId).get(permId);
		}
		
		/**
		 * Returns the summary row's ACTION_VALUE_ID, which the group actions use as the group SID.
		 * Returns null when the row is missing or the lookup fails.
		 */
		private String getActionValueId(Long folderId,Long permId)
		{
			try
			{
				Long uniqueId = getCVCUniqueId(folderId, permId);
				Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, 0);
				Row r = cvcDO.getRow("WFCVCDataSummary", c);
				if(r==null)
				{
					return null;
				}
				return (String)r.get("ACTION_VALUE_ID");
			}
			catch (Exception e) 
			{
                e.printStackTrace();
            }	
			return null;
		}
		
		/**
		 * Returns the summary row's ACTION_VALUE, which is used as the group's display name.
		 * Returns null when the row is missing or the lookup fails.
		 */
		private String getActionValue(Long folderId,Long permId)
		{
			try
			{
				Long uniqueId = getCVCUniqueId(folderId, permId);
				Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, 0);
				Row r = cvcDO.getRow("WFCVCDataSummary", c);
				if(r==null)
				{
					return null;
				}
				return (String)r.get("ACTION_VALUE");
			}
			catch (Exception e) 
			{
                e.printStackTrace();
            }	
			return null;
		}
		
		/**
		 * Reads FOLDER_PATH from the CVC folder row. Returns null when the row is missing or the
		 * lookup fails.
		 */
		private String getFolderPath(Long folderId)
		{
			try
			{
				Row folderRow = cvcDO.getRow("CVCFolderSelectionData",new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, 0));
				if(folderRow==null)
				{
					return null;
				}
				return (String)folderRow.get("FOLDER_PATH");
			}
			catch (Exception e) 
			{
                e.printStackTrace();
            }	
			return null;
		}
		
		/**
		 * Unlike the outer variant, the audit object is keyed by the summary row's unique id, not
		 * the folder id, and passes true as the flag. The domain is derived from the folder path
		 * alone.
		 */
		private void setAuditObjectDetails(Long folderId,Long permId,String message)
		{
			String folderPath = getFolderPath(folderId);
			String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,getCVCUniqueId(folderId, permId),null,folderPath,domainName,"fsm",true,auditDataObj);
		    Hashtable audit_info = new Hashtable();
		    audit_info.put("object_id", object_id);
		    audit_info.put("error_msg", message);
		    HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
		}
		
	}

}
