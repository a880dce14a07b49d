/*
 * Revokes NTFS folder permissions that an access certification review marked as revoked, run as a
 * follow-up task of a request monitor. commitReqMonitorFollowRequestTask fills the fields
 * inherited from the superclass (login, resource bundle, request id, file server task) and creates
 * the audit and report-generation records, then calls SetFolderPermissions. For each folder,
 * SetFolderPermissions asks getRevokedObjectIdsFromResults for the revoked trustees whose entries
 * are not inherited, sends delete entries through task.SetPermissions, and records results, audit
 * objects and tech-audit lines. Status messages are then written into the ACC task result table in
 * a fixed order, so later updates overwrite earlier ones on the same rows.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the entry point and setStatusMessageForPermission so that status is written to the ACC
 * result table, and only to rows whose certification status is revoked.
 */
public class CommitACCNTFSPermission extends CommitNTFSPermission
{
	/**
	 * Only getRevokedObjectIdsFromResults logs through this logger; the other methods use the
	 * inherited logger field.
	 */
	protected static Logger out = Logger.getLogger("WFLogger");
		
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void commitReqMonitorFollowRequestTask(Long reqId,Long reqMonitorTaskId,Long loginId,HashMap inputDetails,AdventNetResourceBundle rb)
	{
		try
		{
			// These shared fields are read later by SetFolderPermissions, setAuditObjectDetails
			// and the audit calls, so they must be set before any of those run.
			this.loginId = loginId;
			this.rb = rb;
			isPostSyncNeeded = false;
			requestId = reqId;
			// The same report id is used for the audit header and for the report generation record
			// below.
			reportId = 8010;
			
			DataObject auditDataObj	= CommonUtil.getPersistence().constructDataObject();
			// auditDataObj gathers the header here and per-folder objects inside
			// SetFolderPermissions, and is persisted only afterwards. SetFolderPermissions catches
			// its own exceptions, so whatever it added before a failure is still saved.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,System.getProperty("user.name"),reportId,auditDataObj,rb, "admp.auto.acc.heading",requestId);
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
			// The task is tied to the generation id, so the permission changes it makes belong to
			// this report run.
			task= new FileServerMgmtTask(generationId,loginId,true,rb);
			
			SetFolderPermissions(inputDetails, reqMonitorTaskId,audit_id,auditDataObj,generationId);
			CommonUtil.getPersistence().update(auditDataObj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in Removing NTFS Permission : "+e.getMessage());
		}
		// Sits outside the try, so the task is marked completed even when setup or processing
		// threw.
		isCompleted = true;
	}
		
	public void SetFolderPermissions(HashMap inputDetails, Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId)
	{
		Hashtable revokedUsers	= new Hashtable();
		try
		{
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// All file server rows are loaded once and reused to resolve each folder's domain.
			DataObject fileServerDO	= CommonUtil.getPersistence().get("ADSMFileServers", (Criteria)null);
			
			// Only the first AdmpInput is read. If the key is missing or the list is empty, the
			// exception ends processing in the catch below.
			ArrayList multipleInputs	= (ArrayList)inputDetails.get("MultipleInputs");
			AdmpInput admpInput			= (AdmpInput)multipleInputs.get(0);
			ArrayList<FcOption> multipleInput	= admpInput.getMultipleInput();
			String message									= "";
			JSONObject value								=	new JSONObject();
			ArrayList<Long> inheritedObjectsUniqIds			= new ArrayList<Long>();
			HashMap<String,String> folderMessages			= new HashMap<String,String>();
			
			
			// The first pass finds the permissionDetails option; if several exist, the last one
			// wins. If none exists, value stays an empty JSONObject, and
			// value.getString("permissionString") in the audit loop throws, which aborts the
			// remaining folders.
			for(FcOption fcOption : multipleInput)	
			{
				String label		= fcOption.getLabel(); 
				if(label.contains("permissionDetails"))
				{
					value				= new JSONObject(fcOption.getValue());
				}
			}
			
			// The second pass treats every other option as a folder: its value is the path and its
			// label is the display name.
			for(FcOption fcOption : multipleInput)	
			{
				String label		= fcOption.getLabel(); 
				if(label.contains("permissionDetails"))
				{
					continue;
				}
			
				// Recomputed for every folder from the same value; it is only handed to
				// completedModifyPermissions.
				ArrayList permissionList = getPermissionList(value);
				
				
				String folderPath									= fcOption.getValue();
				JSONObject trusteeJSON 								= new JSONObject();
				// The call fills trusteeJSON with SID to account name for this folder. Unique ids
				// of inherited entries accumulate across all folders.
				ArrayList<Properties> permDetails 					= getRevokedObjectIdsFromResults(requestId, reqMonitorTaskId,folderPath,trusteeJSON,inheritedObjectsUniqIds);
				// A folder with no revocable, non-inherited trustee gets no permission change, no
				// result rows, no audit object and no folder-specific message.
				if(permDetails.isEmpty())
				{
					continue;
				}
				Properties folderProp 								= new Properties();
				String folderName									= fcOption.getLabel();
				folderProp.put("FOLDER_NAME", folderName); //$NON-NLS-1$
				String folderType = FileServerMgmtUtil.getFolderType(folderPath);
				// FOLDER_TYPE is always "folder"; the looked-up type only decides whether a
				// share's local path is added.
				folderProp.put("FOLDER_TYPE", "folder");//$NON-NLS-1$
				folderProp.put("FOLDER_PATH", folderPath);//$NON-NLS-1$
				String domainName	= FileServerMgmtUtil.getDomainForFolder(folderPath,fileServerDO);
				
				if(folderType.equalsIgnoreCase("SHARE"))
				{
					String ShareRemoteLocalPath = FileServerMgmtUtil.getRemoteLocalPath(folderPath,domainName,loginId);
					// LOCAL_PATH is set only when the remote local path of the share can be
					// resolved.
					if(ShareRemoteLocalPath!=null)
					{
						folderProp.put("LOCAL_PATH", ShareRemoteLocalPath);
					}
				}

				
				
				// One call per folder carries the delete entries for all of that folder's trustees
				// together.
				Long errorCode					= task.SetPermissions(domainName,permDetails,folderProp);
				message							= FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);
				
				// Returns the id of the folder input row and the list of permission input ids
				// created in dataObject.
				Hashtable cvcResultId			= completedModifyPermissions(dataObject,reqMonitorTaskId,folderProp,permissionList,trusteeJSON);
				Long cvcFolderId				= (Long)cvcResultId.get("CVC_FOLDER_INPUT_ID");
				ArrayList<Long> cvcAccessMaskList		= (ArrayList)cvcResultId.get("CVC_PERMISSION_INPUT_ID");
	
				// Success yields the localized revoked-success text; any other code yields the
				// error handler's message.
				message							=	errorCode.equals(FileServerMgmtErrorHandler.SUCCESS)? rb.getString("admp.workflow.certification_status_revoked_success"): FileServerMgmtErrorHandler.getErrorMessage(rb,errorCode);
				folderMessages.put(folderPath, message);
				
				// One result row is written per permission input id, and each carries the folder's
				// single error code.
				for(Long accesMask : cvcAccessMaskList)
				{
					setFolderModificationResults(dataObject,generationId,accesMask,cvcFolderId,folderPath,folderName,errorCode);
				}
				setAuditObjectDetails(audit_id,cvcFolderId,auditDataObj,message,folderPath,domainName);
				
				// One tech-audit entry per trustee. The display name falls back to the raw SID
				// when the lookup has no OBJECT_NAME, and it is stored under both the localized
				// object-name key and "User".
				for(Properties permProp : permDetails)
				{
					String trustee					= (String)permProp.get("TRUSTEE");
					Properties objProp = UserMgmtUtil.getObjectPropertiesFromSID(domainName, trustee);
					String objName = objProp.getProperty("OBJECT_NAME")!=null?objProp.getProperty("OBJECT_NAME"):trustee ;
					HashMap objLogProps = new HashMap();
					objLogProps.put("Folder",folderPath);
					objLogProps.put(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"),objName);
					objLogProps.put("User",objName);
					objLogProps.put("Action",rb.getString("admp.workflow.view_request.fsm.removing_user_permission_from_folder"));
					objLogProps.put("Permissions",value.getString("permissionString"));
					objLogProps.put("Module Name",rb.getString("admp.auto.acc.heading"));
					TechAuditAPI.getInstance().auditNTFSPermissions(loginId, "admp.mgmt.fileserver.sub_heading.permission_mgmt", "admp.mgmt.fileserver.mgmtname.modify_permission", objLogProps,domainName, message, rb);
	
				}
								
				
			}
			// The result rows for all folders are persisted in a single update after the loop.
			CommonUtil.getPersistence().update(dataObject);
			// The report is marked with TASK_SUCCESS even when some folders returned error codes;
			// it is skipped only if an exception was thrown earlier.
			ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_SUCCESS.intValue(), "", loginId);
						
			// The message of the last processed folder is first written to all revoked rows of the
			// task, then each processed folder's rows get that folder's own message. It stays
			// empty when every folder was skipped.
			setStatusMessageForPermission(reqMonitorTaskId,message);
			for(String path : folderMessages.keySet())
			{
				// Narrowing by RESOURCE_ID equal to the folder path matches the filter used when
				// the revoked rows were selected, so each folder overwrites only its own rows.
				UpdateQuery folderQuery	=	new UpdateQueryImpl(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
				Criteria folderCriteria	=	new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
				folderCriteria	=	folderCriteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
				folderCriteria	=	folderCriteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.RESOURCE_ID), path, QueryConstants.EQUAL));
				folderQuery.setCriteria(folderCriteria);
				folderQuery.setUpdateColumn("STATUS_MESSAGE", folderMessages.get(path));
				CommonUtil.getPersistence().update(folderQuery);
			}
			
			// This runs after the revoked-row messages, so it does not overwrite them. Its scope
			// is decided inside the handler.
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId,rb);
			// Inherited entries were selected with revoked status, so their rows already received
			// a folder message. This last update replaces that message with the note that
			// inherited permissions were not removed.
			if(!inheritedObjectsUniqIds.isEmpty()){
				UpdateQuery updateQuery =	new UpdateQueryImpl(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
				updateQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), inheritedObjectsUniqIds.toArray(), QueryConstants.IN));
				updateQuery.setUpdateColumn("STATUS_MESSAGE", rb.getString("admp.auto.acc.fileserver.perm_mgmt.inherited_permissions_not_removed"));
				CommonUtil.getPersistence().update(updateQuery);
			}
			
		}
		catch(Exception e)
		{
			
			// Exceptions are only printed. The caller then still persists the audit data and marks
			// the task completed.
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Loads every revoked result row of the task and sets its STATUS_MESSAGE through the
	 * DataObject. Nothing is written when no row matches, and failures are only printed.
	 */
	@Override
	public void setStatusMessageForPermission(Long reqMonitorTaskId,String statusMessage)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria =	criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			
			DataObject statusDO =	null;
			Iterator rows 		=	null;
			statusDO 			= CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria);
			
			if(!statusDO.isEmpty())
			{
				for(rows = statusDO.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);rows.hasNext();)
				{
					Row r	= (Row)rows.next();
					r.set("STATUS_MESSAGE", statusMessage);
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
	 * Adds the folder as an audit object under the audit header, then records the message as that
	 * object's status.
	 */
	private Long setAuditObjectDetails(Long audit_id,Long folderId,DataObject auditDataObj,String message,String folderPath,String domainName) 
	{
		Long object_id	= HDTAuditUtil.fillAuditObjDetails(audit_id , folderId, null, folderPath, domainName, "fsm",false, auditDataObj); //NO I18N
		Hashtable audit_info				= new Hashtable();
		audit_info.put("object_id", object_id); //NO I18N
		audit_info.put("error_msg", message);	//NO I18N
		HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
		return object_id;
	}

	/**
	 * A missing key or a non-numeric id in either array throws. The error is logged and the
	 * returned list is empty instead of holding the delete entry. On success the list holds one
	 * delete entry.
	 */
	public ArrayList getPermissionList(JSONObject value)
	{
		ArrayList permissionList				= new ArrayList();
		
		try
		{
			
			ArrayList<String> advPermissions		= (ArrayList)FcJSONUtility.JSONArrayToList(new JSONArray(value.getString("advancedPermissionId")));
			ArrayList<String> basicPermissions		= (ArrayList)FcJSONUtility.JSONArrayToList(new JSONArray(value.getString("basicPermissionId")));
			basicPermissions.addAll(advPermissions);
			ArrayList<Long> permList				= new ArrayList<Long>();
			for(String perm:basicPermissions){
				
				permList.add(Long.valueOf(perm));
			}
			

			  Long permDetId 		= 0L;
			  Long aceId			= 0L;
			  Properties prop		= new Properties();
	
			 prop.put("operation","delete");
			 // The post-increment stores 0; with only one entry the incremented value is never
			 // used.
			 prop.put("ACE_ID",aceId++);
			 prop.put("ACE_TYPE",0L);
			 // Here ACCESS_MASK and INHERIT_TYPE_FLAG are both -1, whereas
			 // getRevokedObjectIdsFromResults takes the inherit flag from each stored entitlement.
			 prop.put("ACCESS_MASK",-1);
			 prop.put("INHERIT_TYPE_FLAG",-1);
			 permissionList.add(prop);
		}
		catch(Exception e)
		{
				logger.log(Level.SEVERE,"Error in getting Permission Details "+e.getMessage());
		}
		return permissionList;
	}
	
	/**
	 * Joins the request's details table to the ACC result table (OBJECT_GUID to OBJECT_ID) and
	 * keeps rows for this folder path, this task and revoked status. Each non-inherited row
	 * becomes one Properties holding the TRUSTEE SID and a single-entry delete PERMISSION list.
	 * The same loop also fills trusteeJSON, the inherited id list and the shared SID maps.
	 */
	public ArrayList<Properties> getRevokedObjectIdsFromResults(Long requestId,Long reqMonitorTaskId,String resourceId,JSONObject trusteeJSON,ArrayList<Long> inheritedObjectUniqIds)
	{
		ArrayList<Properties> permDetails = new ArrayList<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			String detailsTable 		= WorkFlowUtil.getDetailsTableName(requestId);
			SelectQuery selectQuery 	= new SelectQueryImpl(Table.getTable(detailsTable));
			selectQuery.addJoin(new Join(detailsTable,ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,new String[] {"OBJECT_GUID"},new String[]{ACCConstants.OBJECT_ID},Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"SID_STRING"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"SAM_ACCOUNT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"OBJECT_CLASS"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,"UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,ACCConstants.ENTITLEMENT_DETAILS));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,ACCConstants.OBJECT_ID));
			Criteria criteria	 = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,ACCConstants.RESOURCE_ID), resourceId , QueryConstants.EQUAL);			
			criteria	 		 = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS , QueryConstants.EQUAL));				
			criteria	 		 = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,"REQ_MONITOR_TASK_ID"), reqMonitorTaskId , QueryConstants.EQUAL));
			
			selectQuery.setCriteria(criteria);
			RelationalAPI relationalAPI	= RelationalAPI.getInstance();
			connection					= relationalAPI.getConnection();	
			dataSet  = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next())
			{
				
				// If ENTITLEMENT_DETAILS is null or not valid JSON, the catch below returns only
				// the entries collected so far.
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS).toString());
				// Inherited ACEs are not removed; only their result rows are collected
				if(entitlementDetails.optBoolean("INHERITED_ACE", false)){
					inheritedObjectUniqIds.add(dataSet.getAsLong("UNIQUE_ID"));
					continue;
				}
				// A missing INHERIT_TYPE_FLAG throws, with the same partial-result outcome.
				Long inheritTypeFlag = entitlementDetails.getLong("INHERIT_TYPE_FLAG");
		
				ArrayList permissionList				= new ArrayList();
				Properties prop					= new Properties();
				prop.put("operation","delete");
				prop.put("ACE_ID",0L);
				prop.put("ACE_TYPE",0L);
				prop.put("ACCESS_MASK",-1);
				prop.put("INHERIT_TYPE_FLAG",inheritTypeFlag);
				permissionList.add(prop);
				Properties permProp = new Properties();
				permProp.put("PERMISSION",permissionList);
				permProp.put("TRUSTEE",dataSet.getAsString("SID_STRING"));
				
				permDetails.add(permProp);
				
				
				String sid				= dataSet.getAsString("SID_STRING");
				String name				= dataSet.getAsString("SAM_ACCOUNT_NAME");
				String objectClass		= dataSet.getAsString("OBJECT_CLASS");
				String guid= dataSet.getAsString("OBJECT_GUID");
				// The SID's object class and GUID are kept in maps that persist across folders.
				if(!sidVsObjectType.contains(sid))
				{
					sidVsObjectType.put(sid,objectClass);
				}
				
				if(!sidVsGUID.contains(sid))
				{
					sidVsGUID.put(sid,guid);
				}
				// A SID seen again is simply overwritten with its account name.
				trusteeJSON.put(sid,  name);
				
			}
		}  
		catch (Exception e) 
		{
			// On any failure the list built so far is returned, so SetFolderPermissions may revoke
			// for only part of a folder's trustees.
			out.log(Level.SEVERE,e.getMessage());
			return permDetails;
		}
		finally
		{
			// Runs on both the normal and the error path, releasing the data set and the
			// connection taken at the start.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return permDetails;
	}
	
	
	
}
