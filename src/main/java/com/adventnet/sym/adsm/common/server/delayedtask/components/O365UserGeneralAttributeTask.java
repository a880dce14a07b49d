/*
 * Applies queued Office 365 user changes through O365RestAPIExecutor: enabling per-user MFA and
 * replacing the user photo. executeTask reads OBJECT_NAME and OBJECT_ID from the inputs loaded by
 * the base class, gathers per-action errors into one message and sets status. It then builds audit
 * properties from every input and logs the modification through TechAuditAPI. After a successful
 * run, the stored photo input is rewritten to the path recorded in the audit.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class O365UserGeneralAttributeTask extends O365BackgroundTask {

	/**
	 * Queue row id, read from the task's DataObject; used to update this task's thumbnailPhoto
	 * input row.
	 */
	private Long taskQueueId ;
	
	public O365UserGeneralAttributeTask(DataObject dObj) throws Exception {
		super(dObj);
		this.taskName = "admp.deleg.hdt_deleg.cre_role.action_name.o365_general_attributes";
		this.subTaskName = "admp.delayed_task.category.o365_general_attributes";
		// Audit action id that the base run() passes to fillAuditDetails.
		this.actionId = 75505L;
		Row taskDetailsRow = dObj.getRow("ADSMBackgroundTaskQueue");
		this.taskQueueId = (Long)taskDetailsRow.get("TASK_QUEUE_ID");
	}

	@Override
	protected String executeTask(ArrayList auditPropList, Hashtable auditInfo, DataObject auditDataObj) {
		String message ="";
		boolean isSuccess = true;
		String objectName=(String) this.inputMap.get("OBJECT_NAME");
		String objectId=(String) this.inputMap.get("OBJECT_ID");
		
		// With no domain or no inputs, no API call is made and the task counts as successful.
		if(this.domainName != null && !this.inputMap.isEmpty()) {
			// Only the key's presence matters; MFA is always set to enabled.
			if(this.inputMap.containsKey("enableMFA")) {
				String response = O365RestAPIExecutor.updatePerUserMFAState(domainName, objectId, Boolean.TRUE, rb);
				// Success means the call returned the localized success text; any other response
				// is used as a resource key for the error.
				if(!response.equals(rb.getString("o365.mgmt.common.success"))){
					isSuccess=false;
					String attrib = rb.getString("o365.input_fields.mfa_settings");
					String error=rb.getString(response);
					// Errors accumulate, each prefixed with a space, so both actions failing gives
					// two formatted action/error parts in one message.
					message =message+" "+ MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"),attrib,error);
				} 
				}
			if(this.inputMap.containsKey("thumbnailPhoto") && this.inputMap.get("thumbnailPhoto")!=null ) {
				String filePath=(String) this.inputMap.get("thumbnailPhoto");
				String response = O365RestAPIExecutor.updateM365UserPhoto(domainName, objectId, filePath);
				// For the photo call, an empty response means success.
				if(!response.isEmpty()) {
					isSuccess=false;
					String attrib = rb.getString("admp.xml.componenttypes.user_photo");
					String error=rb.getString(response);
					message =message+" "+ MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"),attrib,error);
				}
			}
		}
	
		// Status 4 makes the base run() count a retry; status 0 marks the task 100% complete.
		if(!isSuccess){
			status = 4;
		}else{
			message = rb.getString("admp.common.text.succesfully_executed");
			status = 0;
		}
		// Must follow the status assignment, because setAuditPropList rewrites the stored photo
		// path only when status is 0.
		setAuditPropList(auditPropList);
		TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.delayedtask.category.mfa_mgmt"), objectName,domainName,auditPropList,new ArrayList(),new ArrayList(),rb.getString(message),(Long)auditInfo.get("object_id"),auditDataObj,rb);
		return message;
		
	}

	/**
	 * Overwrites VALUE of this task's thumbnailPhoto input row; errors are printed and ignored.
	 */
	private void updateValueForThumbnailPhoto(String urlPath) {
		try {
			Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
			crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "thumbnailPhoto", 0));
			UpdateQuery uQuery = new UpdateQueryImpl("BackgroundTaskInputDetails");
			uQuery.setUpdateColumn("VALUE", urlPath);
			uQuery.setCriteria(crit);
			DataAccess.update(uQuery);
		} catch(Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one Properties per inputMap key, labelled by the key's resource string. An exception
	 * stops the loop but is swallowed, so the audit proceeds with the entries added so far.
	 */
	private void setAuditPropList(ArrayList auditPropList){
		try{
			for(Object key: this.inputMap.keySet()){
				String keyStr=key.toString();
				Properties auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME", this.rb.getString(keyStr));
				if(keyStr.equals("thumbnailPhoto")){
					String userPhoto=(String) this.inputMap.get("thumbnailPhoto");
					File auditPhoto = new File(userPhoto);
					// An existing file is replaced by the copy returned from
					// cachePhotoFileForAudit; otherwise the original path is recorded.
					if(auditPhoto.exists())
					{
						auditPhoto=UserPhotoMgmtUtil.cachePhotoFileForAudit(auditPhoto);
						
					}
					auditProp.put("ATTRIB_VALUE",auditPhoto.getCanonicalPath());
					if (status == 0) {
						this.updateValueForThumbnailPhoto(auditPhoto.getCanonicalPath());
					}
				}else{
					auditProp.put("ATTRIB_VALUE", (String) this.inputMap.get(keyStr));
				}
				auditPropList.add(auditProp);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
