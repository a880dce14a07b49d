/*
 * Runs as a scheduled task that probes the integrated product connections and mails one
 * consolidated downtime alert listing those that failed. Product entries from JumpToHandler are
 * visited in numeric id order, and each failing probe appends a line with the product's name and
 * URL. Mail is sent only if at least one line was added. Recipients and the HTML or plain-text
 * format come from the mail settings.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentDownTimeTask implements Task {
	
	Logger logger =Logger.getLogger("ComponentDownTimeTask");//No I18N

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		String downTimeSubject = "ads.home.layout.tab.consolidated_product_downtime.subject"; //No I18N
		String downTimeBody = "ads.home.layout.tab.consolidated_product_downtime.body"; //No I18N
		String toAddress = "";
		String selfProductName = CommonUtil.getProductName();
		StringBuffer productStatus = new StringBuffer();
		String seperatorText = null;
		
		JSONObject connectionSettings = JumpToHandler.getProductSettingsWOPC();
		// Keys are parsed to Long and sorted so products are listed by numeric id, e.g. 9 before
		// 10, which string order would reverse. A non-numeric key throws here, before the try
		// block, and ends the task.
		List list = new ArrayList();
		Iterator it = connectionSettings.keys();
		while(it.hasNext()){
			list.add(Long.parseLong((String)it.next()));
		}	    
		Collections.sort(list);
		it = (list).iterator();
		
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject mailSettings = MailHandler.getMailSettings();
			// HTML mail separates entries with <br>; otherwise entries end with newlines and the
			// _plain_text body key is used, so both templates must exist in the bundle.
			if(mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT")) { //No I18N
				seperatorText = "<br>"; //No I18N
			} else {
				seperatorText = "\n"; //No I18N
				downTimeBody += "_plain_text"; //No I18N
			}
			while(it.hasNext()){
			    Long key = (Long)it.next();
				JSONObject settings = (JSONObject) connectionSettings.getJSONObject(String.valueOf(key));
				boolean status = false;
				String productName = settings.optString("DISPLAY_NAME", null); //No I18N
				String url = settings.optString("URL", null); //No I18N
				if(settings.has("IS_INTEGRATED")) { //No I18N
					try {
						 status = JumpToHandler.testConnection(settings,false);
					} catch (Exception e) {					 
						productStatus.append(productName + " - "+ url+seperatorText); //No I18N
					}
					logger.log(Level.INFO,"Product Name: " + productName +" Product is up/down: "+status); //No I18N
				}
			}
		    
	        // An empty status buffer means no probe threw, so no mail is built.
	        if(productStatus.length() > 0 ) {
	        	logger.log(Level.INFO,"Components DownTime Consolidated Status: "+ productStatus); //No I18N
	    		String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification("DownTimeNotification", false); //No I18N
	    		if(alarmSpecificMailId != null && alarmSpecificMailId.length()>0) {
	    			// TO_ADDRESSES becomes the downtime-specific address plus a comma, followed by
	    			// the admin address or the licence mail id.
	    			toAddress = alarmSpecificMailId + ","; //No I18N
	    		}
	    		if(mailSettings.has("ADMIN_MAIL_ID")) { //No I18N
	    			toAddress += mailSettings.optString("ADMIN_MAIL_ID", ""); //No I18N
	    		} else {
	    			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
	    			toAddress += licenseDetails.optString("LICENSE_MAIL_ID", ""); //No I18N
	    		}
	    		logger.log(Level.INFO,"Inside DownTimeTask Class. toAddress: "+toAddress); 
	    		if(toAddress != null) {
	    			JSONObject settings = new JSONObject();
	    			settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null)); //No I18N
	    			settings.put("TO_ADDRESSES", toAddress); //No I18N
	    			settings.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject),selfProductName)); //No I18N
	    			// The body template takes the product name and the joined status lines.
	    			settings.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName, productStatus.toString()));
	    			MailAction.sendMail(settings);
	    		}
			}
		}catch (Exception e) {
			// Any failure while reading settings, probing or sending is logged and swallowed here,
			// so it does not propagate out of executeTask.
			logger.log(Level.INFO," ",e); //No I18N
		}
		
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
		
	}
}
