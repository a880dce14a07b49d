/*
 * Keeps downtime alert settings in two places: the ADSDownTimeSettings table and an encrypted
 * properties file, conf/DownTimeAlert.properties. storeConfig copies several items into that file:
 * the database settings, the mail settings, a prebuilt crash mail and the class names of the
 * cipher and the mail implementation. It also resets IS_MAIL_SENT to false. notifyCrash, also
 * reached through main, reads only that file and recreates those classes by name, so it can send
 * the crash mail without the database. It then marks the mail as sent so it goes out at most once
 * per stored snapshot. storeConfig must run first, because setCrashMailConfig and notifyCrash need
 * ENCRYPTOR_CLASS from the file. triggerMail and notifyDowntime work from live settings instead.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.security.SecurityCipher;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownTimeAlarm {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * The path is fixed once, at class load, from the server.home property.
     */
    private static String configFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DownTimeAlert.properties";
    
    /**
     * A shared static cipher that each file method reassigns before use.
     */
    private static SecurityCipher encryptor;
    
    /**
     * Returns null when no settings row exists for the product or when any exception occurs. Only
     * non-null columns are copied into the result.
     */
    public static JSONObject getDownTimeSettings(String productName){
        JSONObject downTimeSettings = null;

        try{
            Persistence per = DBHandler.getPersistenceObject();

            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            DataObject obj = per.get(Arrays.asList("ADSDownTimeSettings", "ADSProducts"), c);

            if (obj.containsTable("ADSDownTimeSettings")) {
                downTimeSettings = new JSONObject();
                // Only the first matching settings row is used.
                Row row = obj.getFirstRow("ADSDownTimeSettings");
                List<String> columns = row.getColumns();

                for (String col : columns) {
                    if (row.get(col) != null) {
                        downTimeSettings.put(col, row.get(col));
                    }
                }
            }
        }catch (Exception e) {
            out.log(Level.INFO," ",e);
        }

        return downTimeSettings;
    }
    
    /**
     * Upserts the product's row: a new row is created if none matches, otherwise the existing row
     * is updated. Only columns present in the input are set, each converted from its string form
     * to the column's type.
     */
    public static void updateDownTimeSettings(JSONObject downTimeSettings){
        try{
            String productName = downTimeSettings.optString("PRODUCT_NAME", null);
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            DataObject dO = DBHandler.getPersistenceObject().get("ADSDownTimeSettings", c);
            Row row;

            if (dO.isEmpty()) {
                row = new Row("ADSDownTimeSettings");
            } else {
                row = dO.getRow("ADSDownTimeSettings");
            }

            List<String> columns = row.getColumns();

            for (String col : columns) {
                if (downTimeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(downTimeSettings.optString(col, null), row.getColumnType(col)));
                }
            }
            
            if (dO.isEmpty()) {
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }

            DBHandler.getPersistenceObject().update(dO);
            // IS_ENABLED is mirrored into the properties file so notifyCrash sees the current flag
            // without the database.
            if (downTimeSettings.has("IS_ENABLED")) {
                setCrashMailConfig("IS_ENABLED", downTimeSettings.optString("IS_ENABLED"));
            }
        }catch (Exception ex) {
            // Failures are only logged; the caller is not told that the update did not happen.
            out.log(Level.INFO," ",ex);
        }
    }
    
    public static void triggerMail() {
        String toAddress = null;
        String selfProductName = CommonUtil.getProductName();

        try {
        	JSONObject downTimeSettings = getDownTimeSettings(selfProductName);

            // getBoolean throws if IS_ENABLED is missing or not boolean. The exception is caught
            // and logged below.
            if( downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED") ) {
            	// The banner flag comes from the security hardening parameters and is read by
            	// AlarmHandler.getMailSettings.
            	downTimeSettings.put("ADD_SECURITY_ALERT_BANNER", SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_DOWNTIME_MAIL_BANNER_ENABLED"));
            	JSONObject settings = AlarmHandler.getMailSettings(downTimeSettings, true);
                
                if (settings != null) {
                    MailAction.sendMail(settings);
                }
                else {
                    // A null settings object means no recipient was found, so nothing is sent.
                    Date date = new Date();
                    out.log(Level.INFO, "Accidently shutdown on " + date.toString());
                }
            }
            else {
                out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
            }
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
    
	/**
	 * Sends the parent product a payload such as
	 * {"NOTIFICATION_NAME":"PRODUCT_DOWN_NOTIFIER","PRODUCT_STATUS":[{"PRODUCT_ID":"42","DOWN_STATUS":"true"}]}.
	 * Both status values are strings.
	 */
	public static void notifyDowntime(String parentProduct, Boolean status){
        try{
        	String notificationName = "PRODUCT_DOWN_NOTIFIER";
        	JSONObject obj = new JSONObject();
        	
        	JSONObject statusObj = new JSONObject();
        	statusObj.put("PRODUCT_ID",Long.toString(CommonUtil.getProductId()));
        	statusObj.put("DOWN_STATUS",Boolean.toString(status));
        	
        	obj.put("NOTIFICATION_NAME",notificationName);
        	obj.put("PRODUCT_STATUS",new JSONArray().put(statusObj));
        	
        	NotificationHandler.remoteNotification(CommonUtil.getProductId(parentProduct),notificationName,obj.toString());
		}catch (Exception e) {
            out.log(Level.INFO,"Notification not sent to Parent product : " + e.getMessage());
        }
	}
    
    // Writes the encrypted crash alarm configuration to the properties file
    public static void storeConfig() {
        OutputStream file = null;

        try {
            file = new FileOutputStream(configFile);
            Properties prop = new Properties();

            encryptor = ADSObjectBuilder.getInstance().getEncryptionProvider();
            // The cipher's class name is stored so later readers can recreate the same cipher by
            // reflection.
            prop.setProperty("ENCRYPTOR_CLASS", encryptor.getClass().getName());
                        
            // Other details like email, message configured by user
            JSONObject downTimeSettings = getDownTimeSettings(CommonUtil.getProductName());
            
            // Without database settings, only ENCRYPTOR_CLASS and IS_MAIL_SENT are written, and
            // notifyCrash then treats IS_ENABLED as false.
            if (downTimeSettings != null) {
            	// Crash alarm configured by user
            	prop.setProperty("IS_ENABLED", encryptor.encrypt(downTimeSettings.optString("IS_ENABLED")));
            	
                // MAIL_SETTINGS and CRASH_MAIL_CONTENT are written only when mail is configured.
                // notifyCrash will not send without MAIL_SETTINGS.
                if (MailHandler.isMailConfigured()) {
                    JSONObject mailSettings = MailHandler.getMailSettings();
                    prop.setProperty("MAIL_SETTINGS", encryptor.encrypt(mailSettings.toString()));

                    JSONObject crashAlarmSettings = new JSONObject();
                    crashAlarmSettings.put("SUBJECT", downTimeSettings.optString("CRASH_SUBJECT"));
                    crashAlarmSettings.put("CONTENT", downTimeSettings.optString("CRASH_CONTENT"));
                    // The crash mail is built now, from the CRASH_SUBJECT and CRASH_CONTENT keys,
                    // using the downtime recipient rules, so no database lookup is needed at crash
                    // time.
                    JSONObject crashMailContent = AlarmHandler.getMailSettings(crashAlarmSettings, true);
                    
                    prop.setProperty("CRASH_MAIL_CONTENT", encryptor.encrypt(crashMailContent.toString()));
                }
                
                MailInterface mailHandler = ADSObjectBuilder.getInstance().getMailImpl();
                String mailHandlerClassName = mailHandler.getClass().getName();
                prop.setProperty("MAIL_HANDLER", encryptor.encrypt(mailHandlerClassName));
            }
            
            // Resetting the flag allows the next crash to send exactly one mail.
            prop.setProperty("IS_MAIL_SENT", encryptor.encrypt("false"));

            prop.store(file, null);
            file.close();
            out.log(Level.INFO, "DownTimeAlarm initialised");
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in instantiating class: DownTimeAlarm " + e.getMessage());
        } finally {
        	try {
	            if(file != null) {
	            	file.close();
	            }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }
    
    // Sets the crash mail configuration
    public static void setCrashMailConfig(String key, String value) {
        FileReader in = null;
        OutputStream file = null;

        try {
            Properties props = new Properties();

            in = new FileReader(configFile);
            // Reads the whole file, changes one key and writes the whole file back, so every other
            // key is kept.
            props.load(in);
            in.close();

            // ENCRYPTOR_CLASS must already be in the file, and the class needs a public
            // no-argument constructor.
            encryptor = (SecurityCipher) Class.forName(props.getProperty("ENCRYPTOR_CLASS")).newInstance();

            // The value is encrypted with the stored cipher so notifyCrash can decrypt it.
            props.setProperty(key, encryptor.encrypt(value));

            file = new FileOutputStream(configFile);
            props.store(file, null);
            file.close();

        } catch (Exception e) {
            out.log(Level.INFO, " " + e.getMessage());
        } finally {
        	try {
	            if(in != null) {
	            	in.close();
	            }
	            
	            if(file != null) {
	            	file.close();
	            }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }
    
    // Sends the crash mail from the stored configuration if it has not been sent yet
    public static void notifyCrash() {
        FileReader in = null;
        try {
            in = new FileReader(configFile);
            Properties props = new Properties();
            props.load(in);
            in.close();

            encryptor = (SecurityCipher) Class.forName(props.getProperty("ENCRYPTOR_CLASS")).newInstance();
            
            // Defaults for missing keys: SKIP_DOWNTIME false, IS_MAIL_SENT true (which blocks
            // sending) and IS_ENABLED false.
            boolean skipDownTimeAlarm = props.getProperty("SKIP_DOWNTIME") != null ? Boolean.parseBoolean(encryptor.decrypt(props.getProperty("SKIP_DOWNTIME"))) : false;
            boolean isMailSent = props.getProperty("IS_MAIL_SENT") != null ? Boolean.parseBoolean(encryptor.decrypt(props.getProperty("IS_MAIL_SENT"))) : true;
            boolean isEnabled = props.getProperty("IS_ENABLED") != null ? Boolean.parseBoolean(encryptor.decrypt(props.getProperty("IS_ENABLED"))) : false;

            // All four conditions must hold. For example, right after storeConfig with alerts
            // enabled and mail configured: skip false, sent false, enabled true, settings present,
            // so the mail is sent.
            if( !skipDownTimeAlarm && !isMailSent && isEnabled && props.getProperty("MAIL_SETTINGS")!=null ) {
            	String mailHandlerClass = encryptor.decrypt(props.getProperty("MAIL_HANDLER"));

            	JSONObject mailContent = new JSONObject(encryptor.decrypt(props.getProperty("CRASH_MAIL_CONTENT")));
            	JSONObject mailSettings = new JSONObject(encryptor.decrypt(props.getProperty("MAIL_SETTINGS")));

            	// The mail implementation is rebuilt from its stored class name, which must have a
            	// public no-argument constructor.
            	MailInterface mailHandler = (MailInterface) Class.forName(mailHandlerClass).newInstance();
            	mailHandler.sendMail(mailContent, mailSettings, null);

            	// Marks the mail as sent so later runs do not resend until storeConfig resets the
            	// flag.
            	setCrashMailConfig("IS_MAIL_SENT", "true");
            	out.log(Level.INFO, "Crash Mail Sent");
            } else {
            	out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        } finally {
        	try {
        		if(in != null) {
        			in.close();
        		}
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }
    
    /**
     * Lets a separate process send the crash mail from the properties file alone.
     */
    public static void main(String[] args) {
    	try {
			notifyCrash();
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
    }
}
