/*
 * Removes every proxy address with an "eum:" prefix from a user as one orchestration block. It
 * searches the domain's default naming context for a user with exactly this DN, reads
 * proxyAddresses from the first result, and collects the matching entries. Status 2 and a success
 * message are set before any removal. So a user with no EUM entries, or with no proxyAddresses at
 * all, still reports success. When entries are found, the message returned by
 * DeleteUtil.removeEUMAddress replaces the success text, but the status stays 2.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveEUMAddressHandler extends ADMPIMBlockAction {
	
	@SuppressWarnings("unchecked")
	public void execute(HashMap input, Properties status) {
		
		try{
			init(input, status, getClass().getName());
			reportID=ReportsUtil.REMOVE_EMU_ADDRESS;
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
			// The DN is escaped before it goes into the filter, so special characters in it do not
			// change the query.
			String searchString = "(&(objectCategory=person)(objectClass=user)(distinguishedName="+CommonUtil.escapeSpecialCharacters(dn)+"))";
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,executedBy);
			ArrayList<String> attributeList =new ArrayList<String>();
			attributeList.add("proxyAddresses");
			ArrayList usersList = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString );
			// A null or empty result raises the localized "no user present" error.
			if (usersList == null || usersList.isEmpty()) {
				throw new LocalizedException(rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present"));
			}
			Properties props = (Properties) usersList.get(0);
			ArrayList proxyAddresses = (ArrayList)props.get("proxyAddresses"); 
			executionStatus = 2;
			executionStatusMsg = rb.getString("admp.admin.custom_settgs.del_policy.remove_eum_address_success");			
			if(proxyAddresses != null){
				int count = 0;
				ArrayList eumProxy = new ArrayList();
				for(int i=0;i<proxyAddresses.size();i++){
					String proxy = (String) proxyAddresses.get(i);
					// The comparison is case-insensitive, so ["SMTP:a@x", "EUM:123"] yields one
					// entry and a count of 1.
					if(proxy.toLowerCase().startsWith("eum:")){
						eumProxy.add(proxy);
						count++;
					}
				}
				if(count > 0){
					executionStatusMsg = DeleteUtil.removeEUMAddress(eumProxy,sid,dn,count,domainName,executedBy,rb);
					sIMFLogger.log(Level.INFO, "Remove EUM Address - Status Message: {0}" , executionStatusMsg);
				}
			} 
		}catch(LocalizedException ex)
		{
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}catch(Exception ex){
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		} 
		this.windUp(status);         
	}
}
