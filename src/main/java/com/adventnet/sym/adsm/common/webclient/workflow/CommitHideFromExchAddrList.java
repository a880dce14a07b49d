/*
 * Shows or hides a user in Exchange address lists for request action 12. The chosen option is
 * turned into "true" or "false" and written to msExchHideFromAddressLists through
 * ADHandlerForMgmt.modifyUser. Depending on the mail server and Exchange version, the same
 * attribute is then also set through ADHandler.setExchangeAttribute. The outcome is audited,
 * recorded through updateResult, and returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class CommitHideFromExchAddrList extends WorkFlowCommitListener{
	/**
	 * The normalized option text. It is an instance field that commit never resets, so an earlier
	 * call's value remains if no input sets it.
	 */
	private  String value = "";

	public CommitHideFromExchAddrList() {
		reportId = ReportsUtil.HIDE_FROM_EXCH_ADDR_LIST_USER_MGTM_REPORT_ID.intValue();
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
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		Boolean errorOccured = true;
		String statusMessage = "";
		String guid = "";
		try{
			domainName = (String) result.get(1143);
			guid = (String) result.get(1145);
			final String sid = getValue(result,Integer.valueOf(1144));
			final String identity = getValue(result,Integer.valueOf(1004));
			final String samAccountName=(String)result.get(1006);
			String mailServer = getValue(result, Integer.valueOf(1101));
			Long versionNumber=0L;
			// The Exchange version comes from the result map when it is non-empty, and otherwise
			// from a lookup by GUID. Non-numeric text throws NumberFormatException, and the outer
			// catch then returns an empty message without calling updateResult.
			if(!"".equals(getValue(result, Integer.valueOf(1194)))) {
				versionNumber=Long.parseLong(getValue(result, Integer.valueOf(1194)));
			} else {
				versionNumber=UserMgmtUtil.getExchVersion(guid);
			}
			ArrayList setAttributeList = new ArrayList();
			final ArrayList<AdmpInput> inputsDetails= (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
			final Long actionToPerform= (Long)requestActionDetails.get("REQUEST_ACTION");
			// Any other action, or empty inputs, returns an empty message without updateResult.
			if(actionToPerform.equals(12L)){
				if(!inputsDetails.isEmpty()){
					Iterator<AdmpInput> it = inputsDetails.iterator();
					while(it.hasNext()){
						AdmpInput admpInput = it.next();
						if(admpInput.getIsMultiple()){
							ArrayList<FcOption> inputsList= admpInput.getMultipleInput();
							Iterator<FcOption> iterator = inputsList.iterator();
							while(iterator.hasNext()){
								FcOption fcOption =iterator.next();
								// break leaves only the option loop. The outer loop keeps going,
								// so a later input can overwrite value.
								if(fcOption.getLabel().equalsIgnoreCase("hideFromAddrList")){
									value = fcOption.getValue();
									// Only "1" maps to "true". Every other value, including the
									// text "true", becomes "false", and a null value throws.
									if (value.equalsIgnoreCase("1")) {
										value = "true";
									}
									else {
										value = "false";
									}
									break;
								}
							}
						}else{
							value = admpInput.getValue();
							if (value.equalsIgnoreCase("1")) {
								value = "true";
							}
							else {
								value = "false";
							}
						}
					}
					
					// A multi-valued input with no hideFromAddrList option leaves value as it was.
					// The initial empty string skips this block, and updateResult then records an
					// empty message with the error flag set.
					if(value != null && !value.equals("")){
						if (value.equalsIgnoreCase("1")) {
							value = "true";
						}
						else if (!value.equalsIgnoreCase("true")) {
							value = "false";
						}
						final Properties p = new Properties();
						p.put("ATTRIB_VALUE_COUNT", new Long(1));
						p.put("ATTRIB_LDAP_NAME", "msExchHideFromAddressLists");
						p.put("DATA_HANDLER_TYPE", new Long(6));
						// DW_CONTROL_CODE 1 is added only for "false"; "true" writes the value
						// without it.
						if(value.equalsIgnoreCase("false"))
						{
							p.put("DW_CONTROL_CODE", new Long(1));
						}
						p.put("ATTRIB_VALUE", value);
						setAttributeList.add(p);
						// A missing server from the result map is looked up again by GUID.
						if(mailServer == null || mailServer.equalsIgnoreCase("")) {
							mailServer = UserMgmtUtil.getMOBMailServer(guid);
						}
						ExchangeUtil.checkExchange2007(mailServer);
						try {
							ADHandlerForMgmt.modifyUser(domainName, loginId, sid, identity, setAttributeList, new ArrayList(), attributeList, null);
							// modifying the msExchHideFromAddressLists attribute.
							if (mailServer != null && ExchangeUtil.checkExchange2007(mailServer)
									&& !value.equalsIgnoreCase("")) {
								final Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
								String messageErr =ADHandler.setExchangeAttribute(domainName, loginId.longValue(), identity, "mailBox", value,exchangeServerDetails,"msExchHideFromAddressLists");
								// The returned key replaces message. Any non-empty text here is
								// treated as a failure below and gets the unable-to-modify prefix;
								// only an empty message counts as success.
								message = new StringBuffer(rb.getString(messageErr));
							}
							else if(value.equalsIgnoreCase("") ||versionNumber == 0L ) {
								
							}
							else {
								String exchVersion = ExchangeUtil.getExchangeVersion(versionNumber);
								final Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetails(domainName,exchVersion);
								String messageErr =ADHandler.setExchangeAttribute(domainName, loginId.longValue(),identity, "mail", value,exchangeServerDetails,"msExchHideFromAddressLists");
								message = new StringBuffer(rb.getString(messageErr));
							}
						
							if (message.length() == 0) {
								message.append(rb.getString("groupmanagement.messages.successfully_modified"));
								errorOccured = false;
							}
							else {
								message.insert(0, rb.getString("usermanagement.messages.unable_modify_user"));
							}
						}catch(LocalizedException le){
							// Both catches replace message with a failure prefix plus the
							// exception text, so the error flag stays true.
							message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGroup.unable_to_modify_the_user_error") + le.getMessage(rb));
						}catch(Exception e){
							message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGroup.unable_to_modify_the_user_error") + e.getMessage());
						}
						if(message.length() == 0){
							message.append(rb.getString("groupmanagement.messages.successfully_modified"));
							errorOccured = false;
						}	
						// The audit records the set descriptor and the final message on every path
						// that reaches this point, successful or not.
						TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("usermanagement.exch_naming_attributes.hide_from_exchange_address_lists"),getValue(result,Integer.valueOf(1010))
								,domainName, setAttributeList,new ArrayList(),new ArrayList(), message.toString(),(Long) audit_info.get("object_id"), auditDataObj, rb);
						out.log(Level.INFO,"Hide from exchange address list completed for the user name "+samAccountName);
					}
					updateResult(guid,message.toString(),errorOccured);
					return message.toString();
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return message.toString();	
	}
}
