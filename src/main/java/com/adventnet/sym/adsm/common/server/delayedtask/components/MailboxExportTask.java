/*
 * Polls Exchange for the progress of one mailbox export request and, once the request reports
 * Completed, finishes the follow-up work chosen in the task input. That work disables or deletes
 * the user's mailbox, and under the delete policy it also deletes the user. run calls
 * fillInputDetails first, so every field it uses comes from the stored BackgroundTaskInputDetails
 * rows. It then asks Exchange for the status of the request by name and passes control to
 * postRunAction, which stores progress, does the follow-up actions and writes a
 * BackgroundTaskResult row. Finally it extends the audit object's status and properties.
 * isConditionSatisfied holds the task back until an audit object exists for objectId.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This is delay task, that will monitor mailbox export status. 
 * After completion of Mailbox Export delayed task will delete UserMailbox & Policy or UserMailbox Enable/Disable based on Provided Input
 */
public class MailboxExportTask extends AbstractDelayedTask {

	/**
	 * Input values set by fillInputDetails. mailServer is set in run from homeMDB and reused by
	 * the mailbox actions in postRunAction.
	 */
	String homeMDB, requestName,guid,objectDN ,mailServer;
	/**
	 * Flags parsed from the input rows. They stay null when their row is absent, and postRunAction
	 * unboxes them.
	 */
	Boolean isDeletePolicy, isDeleteMailbox,isDisableMailbox,usePowershell;
	/**
	 * @param dObj
	 * @throws Exception
	 */
	public MailboxExportTask(DataObject dObj) throws Exception {
		super(dObj);
	}
	
	  /*
     * The task runs only when the audit object entry for it exists.
     */
    @Override
    public boolean isConditionSatisfied() {
    	
    	// The base condition must hold and HDTAuditUtil must return a non-empty detail map for
    	// objectId; a null or empty map keeps the task from running.
    	Boolean isSatisfied =Boolean.FALSE;
    	  if (super.isConditionSatisfied()) {
              HashMap details = HDTAuditUtil.getAuditObjDetails(objectId);
              if (details != null && !details.isEmpty()) {
            	  isSatisfied =Boolean.TRUE;
              }
          }
    	return isSatisfied;
    }
	
	/*
	 * Collect Request Name and Home mailbox Database from Input Details
	 * Call ADHandler.getMailboxExportStatus
	 * Based on Status update task's status & percent complete
	 * Call postRunAction
	 */
	
	@Override
	public void  run(){
		// this makes input available in the fields
		this.fillInputDetails();
		try {
			startTime=System.currentTimeMillis();
			// The export request is looked up by its stored name, passed as a -Name argument.
			String args="-Name "+requestName;
			mailServer = ExchangeUtil.getMailboxServer(homeMDB,this.domainName);
			// An empty server name means no Exchange server matched homeMDB. The exception thrown
			// here is caught below, so the status is not updated on this run.
			if("".equals(mailServer)) {
				throw new Exception("No ExchangeServer found for export task homeMDB :: " + homeMDB + " and domain :: " + domainName);
			}
			// The Exchange 2007 check sets usePowershell, and both mailbox actions do nothing
			// unless it is true.
			usePowershell=ExchangeUtil.checkExchange2007(mailServer);
			
			Properties exchangeServerDetails =ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
			String result=ADHandler.getMailboxExportStatus(domainName, CommonUtil.ADMIN_LOGIN_ID ,exchangeServerDetails,args , "");
			// A null or empty result skips postRunAction entirely, so status and progress stay as
			// they were.
			if(result !=null && !result.isEmpty()){
				JSONArray resultArr = new JSONArray(result);
				for(int i=0;i<resultArr.length();i++){
					// Each array element is a JSON string that is parsed again into an object.
					String requestStr = (String)resultArr.get(i);
					JSONObject requestObj=new JSONObject(requestStr);
					String exchStatus = requestObj.getString("status");
					String percentCompleted = requestObj.getString("percentCompleted");
					// Only a Completed status sets status to 0. With several elements,
					// completedPrecent ends with the last one's value, and any element reporting
					// Completed leaves status at 0.
					if(exchStatus.equalsIgnoreCase("Completed")){
						status=0;
					}
					completedPrecent = Integer.parseInt(percentCompleted);
				}
				this.postRunAction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public boolean postRunAction(){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		try {
			// Progress is saved on every call, but the mailbox, user and result steps below run
			// only once status is 0.
			BGTaskUtil.updateStatus(delayedTaskId, status, completedPrecent);
			String deleteUsrMbxMsg ="";
			String delUsrMsg = "";
			Boolean isDeleteUserFailed = Boolean.FALSE;
			if(status==0 ){
				delUsrMsg = rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user");
				// When both flags are set, the delete result overwrites the disable result in
				// deleteUsrMbxMsg.
				if(isDisableMailbox) {
					deleteUsrMbxMsg =disableMailBox(mailServer,guid,objectDN,domainName,loginId,usePowershell, rb);
				}	
				if(isDeleteMailbox) {
					deleteUsrMbxMsg = deleteMailbox(mailServer,guid,objectDN,domainName,loginId,usePowershell, rb);
				} 
				// deleteMailbox returns its success text as the raw bundle key, which is why it is
				// compared with the key here.
				if(isDeletePolicy && !deleteUsrMbxMsg.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox")){
					try{
						ADHandlerForMgmt.deleteUser(domainName,this.loginId,CommonUtil.escapeDN(objectDN));
					}catch(Exception e){
						isDeleteUserFailed = true;
						delUsrMsg = rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.unable_delete_user")+e.getMessage();
						e.printStackTrace();
					}
				}
				if(isDeletePolicy){
					UserHandler.deleteUser(domainName,this.loginId,objectDN);
				}
				
				endTime=System.currentTimeMillis();
		    	DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		    	Row r=new Row("BackgroundTaskResult");
				r.set("TASK_QUEUE_ID", delayedTaskId);
				r.set("START_TIME", startTime);
				r.set("END_TIME", endTime);
				// The stored result is the mailbox message when one exists, and otherwise the
				// user-deletion message.
				r.set("RESULT_MESSAGE", deleteUsrMbxMsg.isEmpty()?delUsrMsg:deleteUsrMbxMsg);
				dObj.addRow(r);
				CommonUtil.getPersistence().update(dObj);
				updateAuditEntries(deleteUsrMbxMsg,delUsrMsg,isDeleteUserFailed,rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * This will update Audit entries with the mailbox and user deletion results
	 * @param delUsrMbxMsg
	 * @param delUsrMsg
	 * @param isDelUsrFailed
	 * @param rb
	 */
	private void updateAuditEntries(String delUsrMbxMsg, String delUsrMsg,Boolean isDelUsrFailed, AdventNetResourceBundle rb) throws Exception{
		// An objectId of 0 has no audit object, so the audit update is skipped.
		if(objectId.equals(0L)){
			return ;
		}
		
		DataObject auditObjDO =  CommonUtil.getPersistence().constructDataObject();
		Criteria updateCri = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("ADSMAuditObjs", updateCri);
		UpdateQuery uQuery = new UpdateQueryImpl("ADSMAuditObjs");
		uQuery.setCriteria(updateCri);
		String prevStatus = "";
		if(dObj !=null){
			Row row = (Row)dObj.getFirstRow("ADSMAuditObjs");
			prevStatus = (String)row.get("STATUS");
		}
		// The stored status has escaped newlines; they are unescaped before text is appended and
		// escaped again when written back.
		prevStatus = EscapeUtil.deEscapeNewLineChars(prevStatus);
		StringBuilder statusMsg = new StringBuilder(prevStatus);
		statusMsg.append(" ");
		// Under the delete policy, delUsrMsg is already localized in postRunAction and is passed
		// through rb.getString again.
		statusMsg.append(delUsrMbxMsg.isEmpty()?rb.getString(delUsrMsg):rb.getString(delUsrMbxMsg));
		
		// Under the delete policy the rows are mailbox deletion (only when isDeleteMailbox is
		// set), user deletion and export completed. Otherwise they are mailbox disable (only when
		// isDisableMailbox is set) and export completed.
		if(isDeletePolicy){
			Row objectRow = new Row("ADSMAuditObjProps");
			if (isDeleteMailbox){
				String successMsg= "admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox";
				// The success text may be either localized or the raw key, because deleteMailbox
				// returns the key on success, so both forms are checked.
				if(delUsrMbxMsg.contains(rb.getString(successMsg)) || delUsrMbxMsg.contains(successMsg)){
					objectRow.set("PROP_VALUE", rb.getString(successMsg));
				}
				else{
					objectRow.set("PROP_VALUE", EscapeUtil.escapeNewLineChars(rb.getString(delUsrMbxMsg)));
					// A failed mailbox result is added to the overall status only when user
					// deletion did not fail.
					if(!isDelUsrFailed){
						statusMsg.append(" ");		
						statusMsg.append(rb.getString(delUsrMbxMsg));
					}
				}
				objectRow.set("OBJECT_ID", this.objectId);
				objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_del_user_mailbox"));
				objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_del_user_mailbox"));
				auditObjDO.addRow(objectRow);
				objectRow = new Row("ADSMAuditObjProps");
			}
			objectRow.set("OBJECT_ID", this.objectId);
			objectRow.set("PROP_VALUE", EscapeUtil.escapeNewLineChars(delUsrMsg));
			objectRow.set("PROP_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.mod_hdt.imgtitle_delete_user"));
			objectRow.set("PROP_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.mod_hdt.imgtitle_delete_user"));
			auditObjDO.addRow(objectRow);

			objectRow = new Row("ADSMAuditObjProps");
			objectRow.set("OBJECT_ID", this.objectId);
			objectRow.set("PROP_VALUE", rb.getString("admp.admin.export_mailbox.status.completed"));
			objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
			objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
			auditObjDO.addRow(objectRow);
			
		}else{
			Row objectRow = new Row("ADSMAuditObjProps");
			if (isDisableMailbox){
				String successMsg= "admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox";
				if(delUsrMbxMsg.contains(rb.getString(successMsg)) || delUsrMbxMsg.contains(successMsg)){
					objectRow.set("PROP_VALUE", rb.getString(successMsg));
				}
				else{
					objectRow.set("PROP_VALUE", EscapeUtil.escapeNewLineChars(rb.getString(delUsrMbxMsg)));
					if(!isDelUsrFailed){
						statusMsg.append(" ");		
						statusMsg.append(rb.getString(delUsrMbxMsg));
					}
				}
				objectRow.set("OBJECT_ID", this.objectId);
				objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_disable_user_mailbox"));
				objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_disable_user_mailbox"));
				auditObjDO.addRow(objectRow);
				objectRow = new Row("ADSMAuditObjProps");
			}
			objectRow = new Row("ADSMAuditObjProps");
			objectRow.set("OBJECT_ID", this.objectId);
			objectRow.set("PROP_VALUE", rb.getString("admp.admin.export_mailbox.status.completed"));
			objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
			objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
			auditObjDO.addRow(objectRow);
		}
		// The property rows and the new status are written in two separate persistence calls.
		uQuery.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(statusMsg.toString()));
		CommonUtil.getPersistence().update(auditObjDO);
		CommonUtil.getPersistence().update(uQuery);
	}
	
	/** This method disables the mailbox for specified user
	 * @param mailServer
	 * @param guid
	 * @param distinguishedName
	 * @param domainName
	 * @param loginId
	 * @param usePowershell
	 * @param rb
	 * @return
	 */
	private String disableMailBox(String mailServer,String guid,String distinguishedName,String domainName,Long loginId,Boolean usePowershell, AdventNetResourceBundle rb ) {
		// Returns the empty string when there is no server or usePowershell is false. On success
		// it returns localized success text. On failure it returns the unable-to-disable text,
		// formatted with the localized reason or the exception message.
		String message = "";
		try {
			if (mailServer != null && usePowershell) {
				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
				message = ADHandler.disableMailBox(domainName,loginId,guid,exchangeServerDetails,distinguishedName);
				// ADHandler returns a bundle key, so success is detected by comparing with the key
				// before it is localized.
				if(!message.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")) {
					message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"),
							rb.getString(message));
				}else{
					message =rb.getString(message);
				}
			}
		} catch (LocalizedException localeException) {
			localeException.printStackTrace();
		message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"),
				localeException.getMessage(rb));
		} catch (Exception exception) {
			exception.printStackTrace();
			message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"),
					exception.getMessage());
		}
		return message;
	}
	
	/** This method deletes the mailbox for specified user
	 * @param mailServer
	 * @param guid
	 * @param dn
	 * @param domainName
	 * @param loginId
	 * @param usePowershell
	 * @param rb
	 * @return
	 */
	private String deleteMailbox(String mailServer,String guid,String dn, String domainName,Long loginId,Boolean usePowershell, AdventNetResourceBundle rb) {
		// Unlike disableMailBox, success leaves the returned value as the raw bundle key.
		// postRunAction and updateAuditEntries match it in that form.
		String message = "";
		try {
			if (mailServer != null && usePowershell) {
				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
				message = ADHandler.deleteMailBox(domainName,loginId,guid,exchangeServerDetails,true,dn);
				if(!message.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox")) {
					message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"),
										rb.getString(message));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"),
					exception.getMessage());
		}
		return message;
	}
	
	/*
	 * calculateCompletionPercent is not used. Hence it's implementation left out blank
	 */
	@Override
	protected void calculateCompletionPercent() {
	}

	/*
	 * @see com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask#fillInputDetails()
	 * Here collecting input details home mailbox database, request name, Object's guid, dn, delete policy, isDeleteMailbox, isDisableMailbox
	 */
	@Override
	protected void fillInputDetails() {
		try {
			// Rows are read as ATTRIB_NAME and VALUE pairs, and the names are matched without
			// regard to case. Rows with other names are ignored.
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			if (inputDO != null && !inputDO.isEmpty()) {
				Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
				while (inputItr.hasNext()) {
					Row inputRow = (Row) inputItr.next();
					String name = (String) inputRow.get("ATTRIB_NAME");
					String value = (String) inputRow.get("VALUE");
					if(name.equalsIgnoreCase("HOME_MDB")){
						this.homeMDB = value;
					}
					if(name.equalsIgnoreCase("requestName")){
						this.requestName = value;
					}
					if(name.equalsIgnoreCase("object_guid")){
						this.guid = value;
					}
					// The DN is accepted under either attribute name; if both are present, the
					// later row wins.
					if (name.equalsIgnoreCase("objectDN") || name.equalsIgnoreCase("distinguishedName")) {
						this.objectDN= value;
					}
					if (name.equalsIgnoreCase("module")){
						// The delete policy applies only when the module value equals the
						// delete-policy heading key.
						this.isDeletePolicy = value.equalsIgnoreCase("admp.admin.custom_settgs.del_policy.sub_heading") ? Boolean.TRUE :Boolean.FALSE ;
					}
					if (name.equalsIgnoreCase("isMailboxDelete")) {
						this.isDeleteMailbox = value.equalsIgnoreCase("true") ? Boolean.TRUE :Boolean.FALSE ;
					}
					if (name.equalsIgnoreCase("isMailboxDisable")) {
						this.isDisableMailbox = value.equalsIgnoreCase("true") ? Boolean.TRUE :Boolean.FALSE ;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
