/*
 * Builds the security hardening report shown to administrators and reuses it for alert mails, mail
 * banners and an audit summary. getSecuritySettings reads the visible rows of
 * ADSSecurityHardening, asks a SecurityHardeningInterface implementation for each setting's state,
 * and sums the weightage of configured settings into a secure percentage. sendSecurityAlertMail,
 * getSecurityAlertBanner and getMETrackAudit each rebuild that report and combine it with name and
 * value pairs from ADSSecurityHardeningParams, which getSecurityHardeningParams loads and
 * updateSecurityHardeningParam rewrites. Failures are logged and turned into an empty or default
 * result rather than thrown.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityHardeningHandler 
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    public static JSONObject getSecuritySettings() 
    {
        // Uses the default resource bundle, which suits the mail, banner and audit paths that have
        // no request.
        return getSecuritySettings(null);
    }
    
    public static JSONObject getSecuritySettings(HttpServletRequest request) 
    {
        // If anything in the try block throws, this object is returned as far as it was filled,
        // which may mean without SETTINGS or SECURE_PERCENTAGE, since those are put only after the
        // loop.
        final JSONObject securitySettings = new JSONObject();
        
        try {
            // Accumulates raw weightage; when nothing is skipped it is reported as it stands, so
            // it reads as a percentage only if the counted weightages add up to 100.
            double configuredScore = 0;
            boolean isMandatorySecuritySettingsConfigured = true;
            String productDisplayName = CommonUtil.getProductDisplayName();
            JSONArray settings = new JSONArray();
            
            final ADSResourceBundle rb;
            
            // Localized texts follow the request's bundle when a request is given.
            if (request != null) {
                rb = I18N.getInstance().getBundle(request);
            }
            else {
                rb = I18N.getInstance().getBundle();
            }
            
            double skippedScores =0;
            // Rows come ordered by the PRIORITY column, which fixes the order of the SETTINGS
            // array.
            Iterator it = DBUtil.getRows("ADSSecurityHardening", "PRIORITY", true);
            while(it.hasNext()) 
            {
                Row row = (Row) it.next();
                
                // Hidden rows add neither to the score nor to the skipped weight, so they take no
                // part in the rescaling below.
                if ((Boolean)row.get("IS_HIDDEN")) 
                {
                    continue;
                }
                
                JSONObject securitySetting = new JSONObject();
                String settingName = row.get("SETTING_NAME").toString();
                securitySetting.put("SETTING_NAME", settingName);
                // Resource keys are built from the lower-cased setting name, and {0} in the title
                // and info texts is filled with the product display name.
                securitySetting.put("TITLE", MessageFormat.format(rb.getString("ads.admin.product_settings.securityhardening.title."+settingName.toLowerCase()),productDisplayName));
                securitySetting.put("INFO", MessageFormat.format(rb.getString("ads.admin.product_settings.securityhardening.info."+settingName.toLowerCase()),productDisplayName));
                securitySetting.put("REDIRECT_ROUTE", row.get("REDIRECT_ROUTE"));
                
                boolean hasPopup = (boolean) row.get("HAS_POPUP");
                securitySetting.put("HAS_POPUP", hasPopup);
                
                boolean isMandatory = (boolean) row.get("IS_MANDATORY");
                securitySetting.put("IS_MANDATORY", isMandatory);
                
                String className = (String) row.get("CLASS_NAME");
                
                JSONObject settingParams = new JSONObject();
                // The stored Long is passed on as a double; the score later uses the WEIGHTAGE in
                // the object the implementation returns, so an implementation can change it.
                double weightage = ((Long)row.get("WEIGHTAGE")).doubleValue();
                settingParams.put("WEIGHTAGE", weightage);
                settingParams.put("SETTING_NAME", settingName);
                
                // Without CLASS_NAME the product's default implementation answers; otherwise the
                // named class is loaded and a new instance is made through its no-argument
                // constructor, and a load failure ends the whole loop through the outer catch.
                if (className == null || className.isEmpty()) 
                {
                    SecurityHardeningInterface securityHardeningImpl = ADSObjectBuilder.getInstance().getSecurityHardeningImpl();
                    settingParams = securityHardeningImpl.getSettings(settingParams);
                }
                else 
                {
                    Class securityHardeningClass = Class.forName(className);
                    SecurityHardeningInterface securityHardeningImpl = (SecurityHardeningInterface) securityHardeningClass.newInstance();
                    settingParams = securityHardeningImpl.getSettings(settingParams);
                }
               
                // Skipped settings are left out of SETTINGS and cannot clear the mandatory flag;
                // their weightage is collected for the rescale below.
                if(settingParams.optBoolean("IS_SKIPPED"))
                {
                    skippedScores += settingParams.optDouble("WEIGHTAGE");
                    continue;
                }
                
                boolean isConfigured = settingParams.optBoolean("IS_CONFIGURED");
                securitySetting.put("IS_CONFIGURED", isConfigured);
                
                // Only configured settings add to the score; unconfigured ones carry the disabled
                // state and tooltip instead.
                if (isConfigured) 
                {
                    securitySetting.put("ACTION_TEXT", rb.getString("ads.admin.product_settings.securityhardening.button.enabled."+settingName.toLowerCase()));
                    configuredScore += settingParams.optDouble("WEIGHTAGE");
                }
                else 
                {
                    securitySetting.put("ACTION_TEXT", rb.getString("ads.admin.product_settings.securityhardening.button."+settingName.toLowerCase()));
                    securitySetting.put("IS_DISABLED", settingParams.optBoolean("IS_DISABLED"));
                    securitySetting.put("DISABLED_TOOLTIP", settingParams.optString("DISABLED_TOOLTIP"));
                }
                
                if(hasPopup)
                {
                    securitySetting.put("POPUP_PARAMS", settingParams.optJSONObject("POPUP_PARAMS"));
                }
                
                if(settingParams.optBoolean("IS_RECOMMENDED"))
                {
                    securitySetting.put("IS_RECOMMENDED", Boolean.TRUE);
                }
               
                if(settingParams.optBoolean("SHOW_ADVANCED_OPTION"))
                {
                    securitySetting.put("SHOW_ADVANCED_OPTION", true);
                    securitySetting.put("ADVANCED_TEXT", rb.getString("ads.admin.product_settings.securityhardening.advance.option." + settingName.toLowerCase()));
                    securitySetting.put("ADVANCED_OPTION_CSS", settingParams.optString("ADVANCED_OPTION_CSS"));
                }
                
                // IS_PENDING and ALLOW_RECONFIGURE are copied only when the implementation set
                // them, so the client sees them absent rather than false.
                if(settingParams.has("IS_PENDING"))
                {
                    securitySetting.put("IS_PENDING", settingParams.getBoolean("IS_PENDING"));
                }

                if(settingParams.has("ALLOW_RECONFIGURE"))
                {
                    securitySetting.put("ALLOW_RECONFIGURE", settingParams.getBoolean("ALLOW_RECONFIGURE"));
                }
                settings.put(securitySetting);
                
                // A single listed mandatory setting left unconfigured marks the whole set as
                // incomplete.
                if (isMandatory && (!isConfigured)) 
                {
                    isMandatorySecuritySettingsConfigured = false;
                }
            }
            // Rescale the score to the weightage of the settings that were not skipped
            if(skippedScores != 0)
            {
                // Example: weights of 40 configured, 30 unconfigured and 30 skipped give 40 / (100
                // - 30) * 100 = 57.14, which rounds to 57.
                configuredScore = Math.round((configuredScore / (100-skippedScores))*100);
            }
            
            securitySettings.put("SETTINGS", settings);
            securitySettings.put("SECURE_PERCENTAGE", configuredScore);
            securitySettings.put("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED", isMandatorySecuritySettingsConfigured); 
            // This flag comes from the params table, not from the rows above.
            securitySettings.put("SHOW_SECURITY_HARDENING_ALERTS", isShowSecurityHardeningAlert());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        
        return securitySettings;
    }
    
    public static void sendSecurityAlertMail() 
    {
        try {
            // Nothing is sent unless an admin address is set, mail alerts are enabled in the
            // params table and alerts are not switched off.
            JSONObject mailSettings = MailHandler.getMailSettings();
            
            if (!mailSettings.optString("ADMIN_MAIL_ID").equals("")) 
            {
                JSONObject securityHardeningParams = getSecurityHardeningParams();
                boolean isMailAlertEnabled = securityHardeningParams.optBoolean("IS_MAIL_ALERT_ENABLED");
                JSONObject securitySettings = getSecuritySettings();
                
                if (isMailAlertEnabled && securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS"))
                {
                    ADSResourceBundle rb = I18N.getInstance().getBundle();
                    String productName = CommonUtil.getProductName();
                    String productDisplayName = CommonUtil.getProductDisplayName();
                    
                    int securityPercentage = securitySettings.optInt("SECURE_PERCENTAGE");
                    String subject = "";
                    String message = "";
                    // Example: with a threshold of 70, a score of 57 selects the critical subject
                    // and body, while a score of 70 or more selects the normal ones.
                    if (securityPercentage < securityHardeningParams.optInt("SECURE_PERCENTAGE_THRESHOLD_VALUE")) 
                    {
                        subject = securityHardeningParams.optString("CRITICAL_SECURITY_ALERT_MAIL_SUBJECT");
                        message = securityHardeningParams.optString("CRITICAL_SECURITY_ALERT_MAIL_BODY");
                    }
                    else 
                    {
                        subject = securityHardeningParams.optString("SECURITY_ALERT_MAIL_SUBJECT");
                        message = securityHardeningParams.optString("SECURITY_ALERT_MAIL_BODY");
                    }
                    String helpLink = securityHardeningParams.optString("SECURITY_HELP_LINK");
                    
                    // The params hold resource keys, not text; the subject gets the product
                    // display name as {0}, and the body gets the score, help link text, display
                    // name and product name as {0} to {3}.
                    mailSettings.put("SUBJECT",MessageFormat.format(rb.getString(subject),productDisplayName));
                    mailSettings.put("MESSAGE",MessageFormat.format(rb.getString(message),securityPercentage,productDisplayName,rb.getString(helpLink),productName));
                    mailSettings.put("ENABLE_HTML_FORMAT",true);
                    
                    // The mail settings object itself serves as the send request, with subject,
                    // message and HTML flag added to it.
                    MailAction.sendMail(mailSettings);
                }
            }
            else 
            {
                logger.log(Level.INFO, " Mail settings not configured ");
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO," ",e);
        }
    }

    /**
     * Each row becomes one entry keyed by PARAM_NAME, so a later row with the same name overwrites
     * an earlier one; on failure the entries read so far are returned.
     */
    public static JSONObject getSecurityHardeningParams() 
    {
        JSONObject securityHardeningParams = new JSONObject();
        
        try {
            Iterator it = DBUtil.getRows("ADSSecurityHardeningParams", (Criteria) null);
            
            while (it.hasNext()) 
            {
                Row row = (Row)it.next();
                securityHardeningParams.put((String)row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO," ",e);
        }
        
        return securityHardeningParams;
    }

    /**
     * Returns an empty string unless the banner is enabled, some mandatory setting is unconfigured
     * and alerts are shown.
     */
    public static String getSecurityAlertBanner(boolean isHtmlFormat) 
    {
        String securityAlertBanner = "";
        
        try {
            JSONObject mailBannerDetails = getSecurityHardeningParams();
            
            if (mailBannerDetails.optBoolean("IS_MAIL_BANNER_ENABLED")) {
                
                JSONObject securitySettings = getSecuritySettings();
                
                if (!securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED") && securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS")) {
                    ADSResourceBundle rb = I18N.getInstance().getBundle();
                    
                    int securityScore = securitySettings.optInt("SECURE_PERCENTAGE");
                    String mailBanner = mailBannerDetails.optString("SECURITY_ALERT_MAIL_BANNER");
                    
                    if (!isHtmlFormat) 
                    {
                        // The plain-text banner is a separate resource key formed by appending
                        // _plain_text to the configured key.
                        mailBanner += "_plain_text";
                    }
                    
                    // The score is passed as a String so MessageFormat inserts its digits as they
                    // are instead of applying locale number formatting.
                    securityAlertBanner = MessageFormat.format(rb.getString(mailBanner),String.valueOf(securityScore),rb.getString(mailBannerDetails.optString("SECURITY_HELP_LINK")),CommonUtil.getProductDisplayName());
                }
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO," ",e);
        }
        
        return securityAlertBanner;
    }
    
    /**
     * Returns "NA" when the feature is off or any step fails; otherwise a JSON string with the
     * score, one IS_<name>_CONFIGURED flag per listed setting and one IS_<USER>_PASSWORD_CHANGED
     * flag per default account.
     */
    public static String getMETrackAudit()
    {
    	String auditData = "NA";
    	try {
    		if(FeatureUtil.isFeatureEnabled("SECURITY_HARDENING")) {
    			JSONObject data = new JSONObject();
    			JSONObject securitySettings = getSecuritySettings();
    			data.put("SECURITY_SCORE", securitySettings.optInt("SECURE_PERCENTAGE"));
    			JSONArray settings = securitySettings.optJSONArray("SETTINGS");
    			// Only visible, non-skipped settings are in SETTINGS; if the report failed and
    			// SETTINGS is missing, this loop throws and the result stays "NA".
    			for (int i = 0; i < settings.length(); i++)
                {
    			    String key = "IS_"+settings.optJSONObject(i).optString("SETTING_NAME")+"_CONFIGURED";
    			    data.put(key, settings.optJSONObject(i).optBoolean("IS_CONFIGURED"));
                }
    			JSONArray defaultAccounts = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getAllDefaultAccounts();
    			for (int i = 0; i < defaultAccounts.length(); i++)
                {
    			    JSONObject defaultAccount = defaultAccounts.optJSONObject(i);
    			    String key = "IS_"+defaultAccount.optString("USER_NAME").toUpperCase()+"_PASSWORD_CHANGED";
    			    Boolean isPasswordChanged =  ForcePasswordResetHandler.isDefaultPasswordChanged(defaultAccount);
                    data.put(key, isPasswordChanged);
                }
    			auditData = data.toString();
    		}
    	}
    	catch(Exception e)
        {
            logger.log(Level.INFO,"",e);
        }
    	return auditData;
    }
    
    /**
     * Alerts stay on unless a SHOW_SECURITY_HARDENING_ALERTS row matches the value "false"; a
     * missing row or a lookup error also leaves them on.
     */
    public static Boolean isShowSecurityHardeningAlert()
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSSecurityHardeningParams", "PARAM_NAME"), "SHOW_SECURITY_HARDENING_ALERTS", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSSecurityHardeningParams", "PARAM_VALUE"), "false", 0));
            final Row row = DBUtil.getRowFromTable("ADSSecurityHardeningParams", criteria);
            if (row != null)
            {
                return Boolean.FALSE;
            }
        }
        catch (final Exception e)
        {
            logger.log(Level.INFO,"Exception while get is ShowSecurity Alert: ",e);
        }
        return Boolean.TRUE;
    }
	
    /**
     * Reports the outcome under sSTATUS with the success resource key or under eSTATUS with the
     * failure key, so callers check which key is present.
     */
    public static JSONObject updateSecurityHardeningParam(final String paramName,final String paramValue)
	{
        final JSONObject status = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSSecurityHardeningParams", "PARAM_NAME"), paramName, 0);
            DBUtil.updateColumn("ADSSecurityHardeningParams", criteria, "PARAM_VALUE", paramValue);
            status.put("sSTATUS","ads.admin.logon_settings.saved_succesfully");
        }
        catch (final Exception e)
        {
            status.put("eSTATUS","ads.admin.logon_settings.save_failed");
            logger.log(Level.INFO,"Exception while updating SecurityHardening Option: ",e);
        }
        return status;
    }
}
