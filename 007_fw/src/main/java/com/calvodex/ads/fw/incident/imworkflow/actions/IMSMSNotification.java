/*
 * Sends the input "sms" text to the comma-separated numbers, writing "true" or "false" to status
 * under "status" and counting sends against a daily SMS limit.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.sms.SMSHandler;

import java.util.HashMap;
import java.util.Properties;

public class IMSMSNotification extends IMBlockAction {
	
	@Override
	public void execute(HashMap  input , Properties status)  {
		
		if(IMUtil.isDailyLimitExceeded("SMS")) {
			status.put("status", "false");
			addExecutionAudit(3, rb.getString("ads.incident_workflow.daily_limit_exceeded"));
			return;
		}
		//supports multiple numbers separated by comma
		String[] numbers = ((String)input.get("number")).split(",");
		String sms = (String)input.get("sms");
		String statusMsg = SMSHandler.sendSMS(numbers,sms);
		// Only this key means success; any other returned value serves as the audit message key.
		if(statusMsg!=null && statusMsg.equals("ads.common.text.smssent"))
		{
			addExecutionAudit(2,rb.getString("ads.incident_workflow.sms_sent"));
			status.put("status" , "true");
			// Only successful sends are counted.
			IMUtil.updateDailyCount("SMS");
		}else{
			addExecutionAudit(3,rb.getString(statusMsg));
			status.put("status" , "false");
		}
	}
	
}
