/*
 * Wraps the persistence calls behind agent registration and password sync. Global settings come
 * from the first row of ADSPSAgentSettings: the OTP algorithm and secret, the PasswordManager
 * implementation class and the new-user flag. Each agent's key is a row in ADSAgentDetails matched
 * on domain and machine name. Every method catches its own exceptions and reports failure as null,
 * false or a log line, so callers cannot tell a missing row from an error.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class PMHandler 
{
    private static Logger logger  = Logger.getLogger(PMHandler.class.getName());

    public static String getClassName()
    {
        try
        {
            // The table is read without criteria and only its first row is used, even if there are
            // several.
            DataObject o = CommonUtil.getPersistence().get("ADSPSAgentSettings",(Criteria)null);/* No I18N */
	        Row r = null;
	        if(o.isEmpty())
	        {
	            return null;
	        }
	       r = o.getFirstRow("ADSPSAgentSettings");/* No I18N */
	        return (String)r.get("PWD_MGR_IMPL_CLASS");/* No I18N */
        }
         catch(Exception e)
        {
            logger.log(Level.INFO,"No rows Found for Agent ID 1");/* No I18N */
        }
        return null;
    }

    public static boolean isNewUserAllowed()
    {    	
        try
        {
            String tableName = "ADSPSAgentSettings";/* NO $18N*/
            DataObject dObj = CommonUtil.getPersistence().get("ADSPSAgentSettings",(Criteria)null);/* NO $18N */
            if(dObj.isEmpty())
            {
                return false;
            }
            Row r = dObj.getFirstRow("ADSPSAgentSettings");/* NO $18N */
            // A null IS_NEW_USER_ALLOWED value fails on unboxing, and the catch turns it into
            // false.
            return (Boolean)r.get("IS_NEW_USER_ALLOWED");/* NO $18N */
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public static JSONObject getOTPAlgorithm()
    {
        try
        {
            // A new object per call lets callers change ALGORITHM locally without touching the
            // database row.
            org.json.JSONObject otpDetails = new JSONObject();
            DataObject obj = CommonUtil.getPersistence().get("ADSPSAgentSettings",(Criteria)null);
            if(obj.isEmpty())
                return null;
            Row r = obj.getFirstRow("ADSPSAgentSettings");
            otpDetails.put("ALGORITHM",(String)r.get("ALGORITHM"));
            otpDetails.put("SECRET_KEY",(String)r.get("SECRET_KEY"));
            return otpDetails;
        }
        catch(Exception e)
        { logger.log(Level.INFO,"Exception occured during retrieval of secretKey and Algorithm");
          return null;
        }
    }
    
    public static void deleteAgentDetails(String domainName, String machineName)
    {
        try
        {
            // Both conditions must match, so only the entry for this exact domain and machine pair
            // is removed.
            Criteria crit = new Criteria(Column.getColumn("ADSAgentDetails", "DOMAIN_NAME"), domainName,0)/* NO $18N*/;
	        crit = crit.and(new Criteria(Column.getColumn("ADSAgentDetails", "MACHINE_NAME"), machineName,0));/* NO $18N*/
            CommonUtil.getPersistence().delete(crit);
            logger.log(Level.INFO,"Encryption key configured for the agent running in "+machineName+" has been removed from DB."+domainName);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in removeEntry. No rows Found for IP_ADDRESS given");/* NO $18N */
        }
    }
    
    /**
     * Inserts a new row rather than updating one. ENCRYPTION_SALT receives the generated agent key
     * and IP_ADDRESS the requesting host. getHashCode calls this only after finding no row for the
     * pair.
     */
    public static void addAgentDetails(String ipAddr,String machineName,String domainName,String encryptionType,String encryptionSalt)
    {
        try
        {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSAgentDetails");
            r.set("IP_ADDRESS",ipAddr);
            r.set("MACHINE_NAME",machineName);
            r.set("DOMAIN_NAME",domainName);
            r.set("ENCRYPTION_TYPE",encryptionType);
            r.set("ENCRYPTION_SALT",encryptionSalt);
            dObj.addRow(r);
            CommonUtil.getPersistence().update(dObj);

        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in addEntry. No rows Found for IP_ADDRESS given");/* NO $18N */
        }
    }

    /**
     * Returns ENCRYPTION_SALT of the first matching row, or null when none exists or the lookup
     * fails; callers treat null as an unregistered agent.
     */
    public static String getEncryptionKey(String domainName, String machineName)
    {
        try
        {	
	        Criteria crit = new Criteria(Column.getColumn("ADSAgentDetails", "DOMAIN_NAME"), domainName,0)/* NO $18N*/;
	        crit = crit.and(new Criteria(Column.getColumn("ADSAgentDetails", "MACHINE_NAME"), machineName,0));/* NO $18N*/
	        DataObject o = CommonUtil.getPersistence().get("ADSAgentDetails",crit);/* NO $18N*/
	        Row r = null;
	        if(o.isEmpty())
	        {
	            return null;
	        }
	       r = o.getFirstRow("ADSAgentDetails");/* NO $18N*/
	        return (String)r.get("ENCRYPTION_SALT");/* NO $18N*/
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Computes an HMAC of the salt keyed by the salt itself, using the MAC algorithm from the
     * settings row, Base64-encodes it and compares it with the presented key. An agent that
     * received key K must therefore send Base64(HMAC(K, K)). A null salt, a null or unknown
     * algorithm, or an empty settings table all give false.
     */
    public static boolean isValidKey(String key, String salt)
    {
        try
        {
            DataObject obj =CommonUtil.getPersistence().get("ADSPSAgentSettings",(Criteria)null);
            if(obj.isEmpty())
                return false;
            Row r = obj.getFirstRow("ADSPSAgentSettings");
            Mac mac = Mac.getInstance((String)r.get("ALGORITHM"));
            SecretKeySpec secret = new SecretKeySpec(salt.getBytes("US-ASCII"),mac.getAlgorithm());
            mac.init(secret);
            String signature = new String(Base64.encodeBase64(mac.doFinal(salt.getBytes("US-ASCII"))));
            return signature.equals(key) ? true : false;
        }
        catch(Exception e)
        {
             logger.log(Level.INFO,"Exception occured during Sercret key validation");
             return false;
        }
    }	
}
