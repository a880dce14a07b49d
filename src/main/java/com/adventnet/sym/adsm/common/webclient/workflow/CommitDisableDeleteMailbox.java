/*
 * Commits a workflow request that disables, disconnects or deletes a user's Exchange mailbox.
 * commit reads the user's DN, SID, domain and GUID from the result map and takes the chosen
 * operation from the request's inputs. It then finds the mailbox server, first from
 * ExchangeHandler and otherwise by an LDAP search on objectGUID, and calls the matching ADHandler
 * operation. The status text is audited, recorded through updateResult against the GUID, and
 * returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class CommitDisableDeleteMailbox extends WorkFlowCommitListener{

	/**
	 * Holds the chosen operation ("disable", "disconnect" or "delete"). It is an instance field
	 * that commit never resets, so a value set by an earlier call stays if no input sets it again.
	 */
	private  String value = "";
	public CommitDisableDeleteMailbox() {
		this.reportId = ReportsUtil.DISABLE_DELETE_MAILBOX_REPORT_ID;
	}

	/**
	 * Executes the corresponding commit operation
	 * @param result object details
	 * @param requestActionDetails 
	 * @param loginId login id of the operation
	 * @param rb
	 * @param audit_info
	 * @param auditDataObj
	 */
	protected String commit(HashMap result, HashMap requestActionDetails,Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		// Starts true and is cleared only when a returned status key equals the matching success
		// key, or when no message was produced at all.
		boolean errorOccured = true;
		String statusMessage = "";
		String guid = "";
		try{			
			// The map is keyed by Integer ids, and each read is cast to String; a non-String value
			// throws ClassCastException, which the outer catch reports as a failure.
			String dn = (String) result.get(1004);
			String sid = (String) result.get(1144);
			domainName = (String) result.get(1143);
			guid = (String) result.get(1145);
			final String samAccountName=(String)result.get(1006);
			isPostSyncNeeded = false;	
			final ArrayList<AdmpInput> inputsDetails= (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
			final Long actionToPerform= (Long)requestActionDetails.get("REQUEST_ACTION");
			System.out.println("ACTTOPER"+actionToPerform);
			System.out.println("inputsDetails"+inputsDetails);
			// Only request action 11 is handled. For any other action, or for empty inputs, the
			// method returns an empty message and never calls updateResult; a null action throws
			// and goes to the outer catch.
			if(actionToPerform.equals(11L)){
				if(!inputsDetails.isEmpty()){
					Iterator<AdmpInput> it = inputsDetails.iterator();
					// Every input is visited, so the last one that sets value wins. A multi-valued
					// input contributes only its option labelled DisableDeleteMailbox, matched
					// ignoring case.
					while(it.hasNext()){
						AdmpInput admpInput = it.next();
						if(admpInput.getIsMultiple()){
							ArrayList<FcOption> inputsList= admpInput.getMultipleInput();
							Iterator<FcOption> iterator = inputsList.iterator();
							while(iterator.hasNext()){
								FcOption fcOption =iterator.next();
								if(fcOption.getLabel().equalsIgnoreCase("DisableDeleteMailbox")){
									value = fcOption.getValue();
								}
							}
						}else{
							value = admpInput.getValue();
						}
					}
					// With no operation chosen, no mailbox work or audit happens, but updateResult
					// still runs below with an empty message and the error flag still true.
					if(value != null && !value.equals("")){
						String mailServer = ExchangeHandler.getMailServer(guid);
                        // A null, empty or "-" server falls back to reading msExchHomeServerName
                        // from the directory.
                        if (mailServer == null || mailServer.equalsIgnoreCase("") || mailServer.equalsIgnoreCase("-")) {
                            logger.log(Level.INFO, "Mailbox server not found in DB, hence getting value from native");
                            // The GUID is turned into hex form for an objectGUID filter, and the
                            // search runs from the domain's default naming context.
                            String hexcode = StrUtil.getHexCodeForGuid(guid);
                            String searchStr = ("(&(objectClass=*)(objectGUID=" + hexcode + "))");
                            ArrayList<String> attributeList = new ArrayList<>();
                            attributeList.add("msExchHomeServerName");
                            attributeList.add("objectGUID");
                            Properties domainDetail = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                            final ArrayList propsList = ADHandler.getObjectsWithOutListener(domainDetail, domainDetail.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchStr);
                            // Only the first match, and only the first server name it lists, are
                            // used. With no match or no attribute, the server stays unset, so the
                            // check below fails and writes the no-mailbox message again.
                            if (propsList.size() > 0) {
                                final Properties props = (Properties) propsList.get(0);
                                final ArrayList mailServerList = (ArrayList) props.get("msExchHomeServerName");
                                if (mailServerList != null) {
                                    mailServer = (String) mailServerList.get(0);
                                } else {
                                    message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox"));
                                }
                            } else {
                                message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox"));
                            }
                        }
						if(mailServer != null && !mailServer.equalsIgnoreCase("") && !mailServer.equalsIgnoreCase("-") ){
							// The result picks the path. When it is true, the value selects
							// disable, disconnect or delete against that server's properties. When
							// it is false, deleteMailBox2003 runs whatever the value is.
							boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
							try{
								if(usePowershell){
									Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
									// The value is compared case-sensitively. Any other text
									// leaves message empty, and the empty-message fallback below
									// then reports generic success.
									if(value.equals("disable")){
										String statMessage = ADHandler.disableMailBox(domainName, loginId, guid, exchangeServerDetails,dn);
										// Success is judged by the returned resource key. Any
										// other key is still localized and appended, but the error
										// flag stays true.
										if(statMessage.equalsIgnoreCase("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")){
											errorOccured = false;
										}
										message.append(rb.getString(statMessage));
									}else if(value.equals("disconnect")){
										// The boolean argument separates the two operations: false
										// for disconnect, true for delete.
										String statMessage = ADHandler.deleteMailBox(domainName, loginId, guid, exchangeServerDetails,false,dn);
										if(statMessage.equalsIgnoreCase("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disconnected_mailbox")){
											errorOccured = false;
										}
										message.append(rb.getString(statMessage));
									}else if(value.equals("delete")){
										String statMessage = ADHandler.deleteMailBox(domainName, loginId, guid, exchangeServerDetails,true,dn);
										if(statMessage.equalsIgnoreCase("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_mailbox")){
											errorOccured = false;
										}
										message.append(rb.getString(statMessage));
									}
								}
								if(!usePowershell){
									ADHandler.deleteMailBox2003(domainName, loginId, sid,dn);
									message.append(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_2003_mailbox"));
									errorOccured = false;
								}
							}catch(LocalizedException le){
								le.printStackTrace();
								message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"), new Object[]{le.getMessage(rb)}));
							}catch(Exception e){
								e.printStackTrace();
								message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"), new Object[]{e.getMessage()}));
							}
						}else{
							message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox"));
						}
						// The audit runs before the empty-message fallback, so an empty message is
						// audited as empty.
						TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.mgmtname.disable_del_mailbox"),getValue(result,Integer.valueOf(1010)), domainName,message.toString(), rb);
						if(message.length() == 0){
							message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
							errorOccured = false;
						}
						out.log(Level.INFO,"Disable/Delete Mailbox completed for the user name "+samAccountName);
					}
					updateResult(guid,message.toString(),errorOccured);
					return message.toString();
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
			message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"), new Object[]{ex.getMessage()}));
			updateResult(guid,message.toString(),true);
		}
		return message.toString();    
	}
}
