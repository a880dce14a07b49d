/*
 * Scheduled task that probes each configured product marked as integrated and, if any probes fail,
 * mails one combined list of them to the administrator. Product keys are sorted so the list has a
 * stable order. A product is listed when JumpToHandler.testConnection throws, and the entry holds
 * its display name and URL. The mail goes to ADMIN_MAIL_ID or, if that is absent, LICENSE_MAIL_ID,
 * using resource-bundle templates.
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
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentDownTimeTask implements Task{
	
	Logger logger = Logger.getLogger("ComponentDownTimeTask");
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		String downTimeSubject = "ads.home.layout.tab.consolidated_product_downtime.subject";
		String downTimeBody = "ads.home.layout.tab.consolidated_product_downtime.body";
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		// Holds one entry per failed product in the form name - URL followed by the separator,
		// e.g. "Foo - " plus its URL plus <br> in HTML mode.
		StringBuffer productStatus = new StringBuffer();
		String seperatorText = null;
		
		// This lookup and the key loop run outside the try, so an exception thrown here leaves
		// executeTask without being logged by it.
		JSONObject connectionSettings = JumpToHandler.getProductSettingsWOPC();
		List list = new ArrayList();
		for (Iterator it = connectionSettings.keys(); it.hasNext();)
		{
			list.add((String) it.next());
		}
		// Sorting the keys gives the mail a fixed product order whatever the JSON key order is.
		Collections.sort(list);
		
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject mailSettings = MailHandler.getMailSettings();
			// In HTML mode, entries are joined with <br>. Otherwise they are separated by newlines
			// and the _plain_text body template is used.
			if(mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT")){
				seperatorText = "<br>";
			}
			else{
				seperatorText = "\n";
				downTimeBody = downTimeBody+"_plain_text";
			}
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				String key = (String) it.next();
				JSONObject settings = connectionSettings.getJSONObject(key);
				boolean status = false;
				String productName = settings.getString("DISPLAY_NAME");
				String url = settings.getString("URL");
				// Only the presence of IS_INTEGRATED is checked, not its value; products without
				// the key are skipped.
				if(settings.has("IS_INTEGRATED")){
					try {
						// Only an exception adds a product to the list. A false return is logged
						// but not listed.
						status = JumpToHandler.testConnection(settings, false);
					}
					catch(Exception e) {
						productStatus.append(productName +" - "+url +seperatorText);
					}
					logger.log(Level.INFO, "Product Name: "+productName+" Product is up/down: "+status);
				}
			}
			// No mail is sent when the list is empty.
			if(productStatus.length()>0){
				logger.log(Level.INFO, "Components DownTime Consolidated Status: "+productStatus);
					// If neither ADMIN_MAIL_ID nor LICENSE_MAIL_ID is set, toAddress stays null
					// and nothing is sent.
					if(mailSettings.has("ADMIN_MAIL_ID"))
					{
						toAddress = mailSettings.getString("ADMIN_MAIL_ID");
					}
					else
					{
						JSONObject licenseDetails = LicenseManager.getLicenseDetails();
						toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
					}
					logger.log(Level.INFO, "Inside DownTimeTask Class. toAddress: "+toAddress);
					if(toAddress != null)
					{
						JSONObject settings = new JSONObject();
						settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
						settings.put("TO_ADDRESSES", toAddress);
						settings.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject), selfProductName));
						// {0} is this product's name and {1} is the collected list of failed
						// products.
						settings.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName,productStatus.toString()));
						MailAction.sendMail(settings);
					}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * There is nothing to stop; executeTask keeps no resources open between runs.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
}
