/*
 * Sends one SMS text to a comma-separated list of numbers and records success or failure in the
 * status properties and the execution audit.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.sms.SMSAction;

import java.util.HashMap;
import java.util.Properties;

public class IMSMSNotification extends IMBlockAction {	

	public IMSMSNotification(){
	}
	
	
	@Override
	public void execute(HashMap input,Properties status) {		
		String[] numbers = ((String)input.get("number")).split(",");
		String sms = (String)input.get("sms");
		String statusMsg = SMSAction.sendSMS(numbers, sms);
		// Success is recognised only by this exact resource key; any other returned string is
		// itself looked up as the message key for the failure audit.
		if(statusMsg!=null && statusMsg.equals("ads.common.text.smssent")){
			addExecutionAudit(2,rb.getString("ads.incident_workflow.sms_sent"));
			status.put("status", "true");
		}else{
			addExecutionAudit(3,rb.getString(statusMsg));	
			status.put("status", "false");
		}		
	}
}
