/*
 * Carries out the follow-up steps once tampered files are found: mailing the chosen recipients
 * and, optionally, restricting external access. fileTamperDetectionActions reads the feature's
 * settings, joins the tampered file names into one string and calls sendMail once for each enabled
 * recipient. sendMail works out the address and message keys from the recipient value, fills in
 * the localized subject and body, and passes them to MailAction.sendMail. Both methods log
 * exceptions and do not rethrow them.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileTamperDetectionActionImpl implements FileTamperDetectionActionInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * <p>
	 * This method is to perform file tamper Detection Actions like, send email notification and restrict external access
	 * </p>
	 * 
	 */
	
	public void fileTamperDetectionActions()
	{
		try 
		{
			JSONObject fileTamperDetectionParamValues = FileTamperDetectionUtil.getFileTamperDetectionParamValue();

			if(fileTamperDetectionParamValues.optBoolean("ENABLE_NOTIFICATION"))
			{
				JSONArray tamperedFiles = FileTamperDetectionHandler.getTamperedFiles();
				StringBuilder tamperFileNameList = new StringBuilder();
				// Names are joined with "</li><li>" between them but no outer tags, e.g. a.jsp and
				// b.jsp give "a.jsp</li><li>b.jsp". With no tampered files the string is empty,
				// yet mails are still sent.
				for(int i=0 ; i<tamperedFiles.length(); i++)
				{
					if(i!=0)
					{
						tamperFileNameList.append("</li><li>");
					}

					tamperFileNameList.append(tamperedFiles.getJSONObject(i).optString("FILE_NAME"));
				}

				JSONArray notifyUserList = FileTamperDetectionHandler.getNotifyUserDetails();
				for(int i=0 ; i<notifyUserList.length(); i++)
				{
					JSONObject userDetails = notifyUserList.getJSONObject(i);
					if (userDetails.optBoolean("IS_ENABLED"))
					{
						// SERVER_VALUE chooses the kind of recipient inside sendMail.
						sendMail(userDetails.optString("SERVER_VALUE", null), tamperFileNameList.toString());
					}
				}
			}

			// This check runs whether or not notification is enabled.
			if(fileTamperDetectionParamValues.optBoolean("SCAN_SCHEDULE_RESTRICT_ACCESS"))
			{
				FileTamperDetectionUtil.restrictExternalAccess(true);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, " ", e);
		}
	}

    public void sendMail(String notifyUserName, String tamperFileNameList)
    {
        try 
		{
			String mailSubject = "ads.admin.product_settings.file_tamper_detection.mail.subject";
			String mailBody = null;
			String toAddress = null;
			String selfProductName = CommonUtil.getProductName();
			String seperatorText = null;
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject mailSettings = MailHandler.getMailSettings();

			if(mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT"))
			{
				seperatorText = "<br>";
			}

			// Admin mails go to ADMIN_MAIL_ID only when mail settings have it, and Support mails
			// go to the address under a bundle key. Any other value, or Admin without that
			// setting, leaves toAddress null and sends nothing.
			if (notifyUserName.equalsIgnoreCase("Admin"))
			{
				if(mailSettings.has("ADMIN_MAIL_ID"))
				{
					mailBody = "ads.admin.product_settings.file_tamper_detection.user.mail.body";
					toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
				}
			}
			else if (notifyUserName.equalsIgnoreCase("Support"))
			{
				mailBody = "ads.admin.product_settings.file_tamper_detection.support.mail.body";
				toAddress = rb.getString("ads.common.text.email");
			}
			
			if(toAddress != null)
			{
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
				settings.put("TO_ADDRESSES", toAddress);
				// The product name fills placeholder {0} of the localized subject.
				settings.put("SUBJECT", MessageFormat.format(rb.getString(mailSubject), selfProductName));

				// In HA mode the body key gets a ".ha" suffix and takes product name, localized
				// server role (primary on the master, else secondary) and file list as {0}, {1},
				// {2}. Otherwise {0} is the product name and {1} the file list.
				if(HAHandler.isHAEnabled())
		        {
                    String serverType = null;
                    if(HAHandler.isMasterServer())
                    {
                        serverType = "ads.admin.product_settings.ha.primary_server";
                    }
                    else
                    {
                        serverType = "ads.admin.product_settings.ha.secondary_server";
                    }
                    settings.put("MESSAGE", MessageFormat.format(rb.getString(mailBody + ".ha"), selfProductName, rb.getString(serverType), tamperFileNameList));
		        }
		        else
		        {
                    settings.put("MESSAGE", MessageFormat.format(rb.getString(mailBody), selfProductName, tamperFileNameList));
		        }
				
				MailAction.sendMail(settings);
			}
		}
		catch (Exception e)  
		{
			logger.log(Level.INFO, " ", e);
		}
    }
}
