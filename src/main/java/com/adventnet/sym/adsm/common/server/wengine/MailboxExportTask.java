/*
 * Polls Exchange for the progress of mailbox export requests recorded in the export status table,
 * and stores each request's state and percent complete back into that table. Rows are grouped
 * first by HOME_MDB, which is resolved to a mail server, and then by batch name, so that one
 * status query runs per batch. When a request first reaches Completed, the mailbox is deleted or
 * disabled and the user is deleted, depending on the row's flags, and audit records are written.
 * After each pass, checkCompletedTasks disables this scheduled task once its export query returns
 * no rows. All row changes are collected on one DataObject and persisted together at the end.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxExportTask implements Task{
	private static Logger logger = Logger.getLogger("MailboxExportTask");
	private static final String EXPORT_TABLE = "ADSMExchangeExportStatus";
	private static final Long SchedulerDifferenceTime = 60L;

	/**
	 * Errors are caught separately per HOME_MDB group, per batch and per request, so one bad row
	 * or response never stops the others; only the outer catch ends the whole pass.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList modList = new ArrayList();
		try{
			logger.log(Level.INFO, "Mailbox Export Status update task started");
			// Loads the rows this pass works on; it is also the DataObject that collects every
			// status change until the single update at the end.
			DataObject exportStatusDO = ExchangeUtil.getExportDetails(1,1);
			ArrayList homeMDBList = new ArrayList();
			if(exportStatusDO != null && !exportStatusDO.isEmpty()){
				Iterator itr = exportStatusDO.getRows(EXPORT_TABLE);
				while(itr.hasNext()){
					try{
						Row r = (Row)itr.next();
						String homeMDB = (String)r.get("HOME_MDB");
						// Several rows can share a HOME_MDB, so each group is handled only on its
						// first row, and the inner loop covers every row in that group.
						if(homeMDBList.contains(homeMDB)){
							continue;
						}
						homeMDBList.add(homeMDB);
						String domainName = (String)r.get("DOMAIN_NAME");
						ArrayList batchList = new ArrayList();
						Criteria homeMDBCri = new Criteria(Column.getColumn(EXPORT_TABLE, "HOME_MDB"),homeMDB,0);
						Iterator<Row> rowItr = exportStatusDO.getRows(EXPORT_TABLE,homeMDBCri);
						String mailServer = ExchangeUtil.getMailboxServer(homeMDB, domainName);
						// An empty server name skips the whole HOME_MDB group, so its rows keep
						// their old status until a later run.
						if("".equals(mailServer)){
							logger.log(Level.INFO,"No ExchangeServer found for homeMDB :: " + homeMDB + " and domain :: " + domainName);
							continue;
						}
						Boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
						Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
						String statusCriteria = "";
						// Within one HOME_MDB group, each batch is queried once, however many
						// requests it holds.
						while(rowItr.hasNext()){
							try{
								Row row = rowItr.next();
								String batchName = (String)row.get("BATCH_NAME");
								if(batchList.contains(batchName)){
									continue;
								}
								batchList.add(batchName);
								String arguments = "-BatchName "+batchName;
								String result = ADHandler.getMailboxExportStatus(domainName, 1L, exchangeServerDetails, arguments, statusCriteria);
								if((result != null) && (!result.isEmpty())){
									// The result is expected to be a JSON array of strings, each
									// itself a JSON object with requestName, status and
									// percentCompleted.
									JSONArray resultArr = new JSONArray(result);
									for(int i =0;i< resultArr.length(); i++){
										try{
											String requestStr = (String)resultArr.get(i);
											JSONObject requestObj = new JSONObject(requestStr);
											String requestName = requestObj.getString("requestName");
											String status = requestObj.getString("status");
											String percentCompleted = requestObj.get("percentCompleted").toString();
											Criteria crite = new Criteria(Column.getColumn(EXPORT_TABLE, "REQUEST_NAME"),requestName,0);
											crite = crite.and(new Criteria(Column.getColumn(EXPORT_TABLE, "BATCH_NAME"), batchName, 0));
											// A request is matched by both REQUEST_NAME and
											// BATCH_NAME; if no row matches, the entry is ignored.
											Row requestRow = exportStatusDO.getRow(EXPORT_TABLE, crite);
											if(requestRow != null){
												if(status.equalsIgnoreCase("Completed")){
													String objectGUID = (String)requestRow.get("OBJECT_GUID");
													int prevStatus = (Integer)requestRow.get("STATUS");
													String dn = (String)requestRow.get("DISTINGUISHED_NAME");
													long loginId = (Long)requestRow.get("LOGIN_ID");
													// STATUS 1 is what this code writes on completion,
													// so a request already marked completed is skipped
													// and its mailbox and user actions never run twice.
													if(prevStatus == 1){
														continue;
													}
													String deleteUsrMbxMsg = "";	
													boolean isDeleteUserFailed = false;
													// If both the delete and the disable flags are set,
													// both actions run and the disable result replaces
													// the delete message.
													if((Boolean)requestRow.get("MAILBOX_DELETE_ON_COMPLETE")){
														deleteUsrMbxMsg = deleteMailbox(mailServer, objectGUID, dn, domainName, loginId,usePowershell, rb);
													}
													if((Boolean)requestRow.get("MAILBOX_DISABLE_ON_COMPLETE")){
														deleteUsrMbxMsg = disableMailBox(mailServer, objectGUID, dn, domainName, loginId,usePowershell,rb);	
													}
													String delUsrMsg = "";
													// User deletion happens only when IS_DISABLE_POLICY
													// is false; otherwise delUsrMsg stays empty.
													if(!((Boolean)requestRow.get("IS_DISABLE_POLICY"))){
														delUsrMsg = rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user");
														try{
															ADHandlerForMgmt.deleteUser(domainName, loginId,
																	CommonUtil.escapeDN(dn));
															UserHandler.deleteUser(domainName, loginId, dn);
														}
														catch(Exception e){
															// This flag keeps the user-deletion failure text as
															// the audit STATUS, so a later mailbox message does
															// not overwrite it.
															isDeleteUserFailed = true;
															delUsrMsg = rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.unable_delete_user") + e.getMessage();
															e.printStackTrace();
														}
													}
													Long objectId = (Long)requestRow.get("AUDIT_OBJECT_ID");
													// With no audit object id, nothing is written to the
													// audit tables, but the request is still marked
													// completed below.
													if(objectId == 0){
														logger.log(Level.INFO,"export mailbox audit object id not present for: "+ objectGUID);
													}
													else if(!((Boolean)requestRow.get("IS_DISABLE_POLICY"))){
														Criteria updateCri = new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),objectId,0);
														UpdateQuery uQuery = new UpdateQueryImpl("ADSMAuditObjs");
														uQuery.setCriteria(updateCri);
														uQuery.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(delUsrMsg));
													
														DataObject auditObjDO = CommonUtil.getPersistence().constructDataObject();
														
														Row objectRow = new Row("ADSMAuditObjProps");
														
														// deleteMailbox returns the raw success key, not
														// localized text, so both forms are checked before
														// the outcome is treated as success.
														if((Boolean)requestRow.get("MAILBOX_DELETE_ON_COMPLETE")){
															String successMsg = "admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox";
															if(deleteUsrMbxMsg.contains(rb.getString(successMsg)) == true || deleteUsrMbxMsg.contains(successMsg) == true) {
																objectRow.set("PROP_VALUE", rb.getString(successMsg));
															}else {
																deleteUsrMbxMsg = EscapeUtil.escapeNewLineChars(rb.getString(deleteUsrMbxMsg));
																objectRow.set("PROP_VALUE",deleteUsrMbxMsg);
																// When the user was deleted but the mailbox was not,
																// the mailbox failure becomes the audit STATUS in
																// place of the success text.
																if(!isDeleteUserFailed) {
																	uQuery.setUpdateColumn("STATUS", deleteUsrMbxMsg);																	
																}
															}
															objectRow.set("OBJECT_ID",objectId);
															objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_del_user_mailbox"));
															objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_del_user_mailbox"));
															auditObjDO.addRow(objectRow);
															objectRow = new Row("ADSMAuditObjProps");
														}
														
														// Holds the user-deletion outcome as its own audit
														// property row, after the optional mailbox row.
														objectRow.set("OBJECT_ID",objectId);
														objectRow.set("PROP_VALUE",EscapeUtil.escapeNewLineChars(delUsrMsg));
														objectRow.set("PROP_DISP_NAME", rb.getString("admp.deleg.hdt_deleg.mod_hdt.imgtitle_delete_user"));
														objectRow.set("PROP_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.mod_hdt.imgtitle_delete_user"));
														auditObjDO.addRow(objectRow);
														objectRow = new Row("ADSMAuditObjProps");
														
														objectRow.set("OBJECT_ID",objectId);
														objectRow.set("PROP_VALUE",rb.getString("admp.admin.export_mailbox.status.completed"));
														objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
														objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
														auditObjDO.addRow(objectRow);
														
														// The property rows are written before the STATUS
														// update on the audit object.
														CommonUtil.getPersistence().update(auditObjDO);
														CommonUtil.getPersistence().update(uQuery);
													}else {
														// Branch for IS_DISABLE_POLICY true: delUsrMsg is
														// empty here, and isDeleteUserFailed is always
														// false, so a failed disable always replaces STATUS.
														Criteria updateCri = new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),objectId,0);
														UpdateQuery uQuery = new UpdateQueryImpl("ADSMAuditObjs");
														uQuery.setCriteria(updateCri);
														uQuery.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(delUsrMsg));
														
														DataObject auditObjDO = CommonUtil.getPersistence().constructDataObject();
														
														Row objectRow = new Row("ADSMAuditObjProps");
														
														if((Boolean)requestRow.get("MAILBOX_DISABLE_ON_COMPLETE")){
															String successMsg = "admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox";
															if(deleteUsrMbxMsg.contains(rb.getString(successMsg)) == true || deleteUsrMbxMsg.contains(successMsg) == true) {
																objectRow.set("PROP_VALUE", rb.getString(successMsg));
															}else {
																deleteUsrMbxMsg = EscapeUtil.escapeNewLineChars(rb.getString(deleteUsrMbxMsg));
																objectRow.set("PROP_VALUE",deleteUsrMbxMsg);
																if(!isDeleteUserFailed) {
																	uQuery.setUpdateColumn("STATUS", deleteUsrMbxMsg);																	
																}
															}
															objectRow.set("OBJECT_ID",objectId);
															objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_disable_user_mailbox"));
															objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_disable_user_mailbox"));
															auditObjDO.addRow(objectRow);
															objectRow = new Row("ADSMAuditObjProps");
														}
														objectRow = new Row("ADSMAuditObjProps");
														objectRow.set("OBJECT_ID",objectId);
														objectRow.set("PROP_VALUE",rb.getString("admp.admin.export_mailbox.status.completed"));
														objectRow.set("PROP_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
														objectRow.set("PROP_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.input_export_mailbox"));
														auditObjDO.addRow(objectRow);													
														CommonUtil.getPersistence().update(auditObjDO);
														CommonUtil.getPersistence().update(uQuery);
													}
													// Marks the request completed so later runs skip it
													// through the prevStatus check.
													requestRow.set("COMPLETION_STATUS", percentCompleted);
													requestRow.set("STATUS", 1);
												
												}
												else if(status.equalsIgnoreCase("In-Progress")){
													requestRow.set("COMPLETION_STATUS", percentCompleted);
													requestRow.set("STATUS", 2);												
												}
												else if(status.equalsIgnoreCase("Queued")){
													requestRow.set("COMPLETION_STATUS", percentCompleted);
													requestRow.set("STATUS", 3);	
												}
												else if(status.equalsIgnoreCase("Suspended")){
													requestRow.set("COMPLETION_STATUS", percentCompleted);
													requestRow.set("STATUS", 4);	
												}
												
											}
											if(requestRow != null){
												exportStatusDO.updateRow(requestRow);
											}
										}
										catch(Exception ex){
											ex.printStackTrace();
										}
									}
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				// Single write that persists every row change made in this pass.
				CommonUtil.getPersistence().update(exportStatusDO);
			}
			// Runs even when no rows were loaded, so an empty export table disables the task at
			// once.
			checkCompletedTasks();
			logger.log(Level.INFO, "Mailbox export status task completed");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when the server is null or usePowershell is false. On success it
	 * returns the bare success key unformatted. Otherwise it wraps the localized form of the
	 * returned key in the unable-to-delete message. An exception gives that same message built
	 * from the exception text.
	 */
	private String deleteMailbox(String mailServer, String guid, String dn, String domainName, Long loginId, Boolean usePowershell, AdventNetResourceBundle rb) {
		String message = "";
		try {
			if(mailServer != null && usePowershell) {
				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
				message = ADHandler.deleteMailBox(domainName, loginId, guid, exchangeServerDetails, true, dn);
				if(!message.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox")){
					message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"), rb.getString(message));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			message =  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"), exception.getMessage());
		}
		return message;
	}
	
	
	/**
	 * Behaves like deleteMailbox, except that success is returned as localized text, and a
	 * LocalizedException is formatted through its localized message.
	 */
	private static String disableMailBox(String mailServer, String guid, String distinguishedName, String domainName, Long loginId, Boolean usePowershell, AdventNetResourceBundle rb) {
		String message = "";
		try {
			if(mailServer != null && usePowershell) {
				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
				message = ADHandler.disableMailBox(domainName, loginId, guid, exchangeServerDetails, distinguishedName);
				if(!message.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")){
					message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"), rb.getString(message));
				}
				else{
					message = rb.getString(message);
				}
			}
		} catch (LocalizedException localeException){
			localeException.printStackTrace();
			message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"), localeException.getMessage(rb));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_to_disable_mailbox"), exception.getMessage());
		}
		return message;
	}
	
	/**
	 * When the export query with this status set returns nothing, the scheduler task named
	 * MailboxExportTask is disabled and no further polling runs until it is enabled again
	 * elsewhere.
	 */
	private void checkCompletedTasks(){
		try{
			DataObject exportStatusDO = ExchangeUtil.getExportDetails(new int[]{1,4}, 1);
			if(exportStatusDO == null || exportStatusDO.isEmpty()){
				SchedulerUtil.enableDisableTaskByName("MailboxExportTask", false);
				logger.log(Level.INFO, "Mailbox Export task is disabled - since all the mailboxes are exported");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void stopTask() throws TaskExecutionException {
	}

}
