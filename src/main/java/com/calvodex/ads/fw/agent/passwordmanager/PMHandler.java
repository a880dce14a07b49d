/*
 * Reads and writes the tables behind the password agent actions. ADSPSAgentSettings is read as one
 * global row, the first row of the whole table, and gives the implementation class, the OTP
 * algorithm and secret, and the new-user flag. ADSAgentDetails holds registered agents: rows are
 * found by remote host on lookup and by host plus machine name on delete. Their ENCRYPTION_SALT
 * serves as the HMAC input in isValidKey and as the decryption key in PasswordChangeNotifier.
 * Every method catches its own exceptions, so failures come back as null or false, or as nothing
 * from the void writers.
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

public class PMHandler {

	private static Logger logger = Logger.getLogger(PMHandler.class.getName());

	/**
	 * Returns the PWD_MGR_IMPL_CLASS value, or null when the settings table is empty or the read
	 * fails. Callers pass the result to Class.forName.
	 */
	public static String getClassName() {
		String methodToCall = "";
		try {
			DataObject o = CommonUtil.getPersistence().get("ADSPSAgentSettings", (Criteria) null);
			Row r = null;

			if (o.isEmpty())
				return null;

			r = o.getFirstRow("ADSPSAgentSettings");

			methodToCall = (String) r.get("PWD_MGR_IMPL_CLASS");
			return methodToCall;

		} catch (Exception e) {
			logger.log(Level.INFO, "No rows Found for Agent ID 1");
		}
		return null;
	}

	/**
	 * A null IS_NEW_USER_ALLOWED fails on unboxing and is caught, so it also yields false.
	 */
	public static boolean isNewUserAllowed() {
		try {
			String tableName = "ADSPSAgentSettings";
			DataObject dObj = CommonUtil.getPersistence().get("ADSPSAgentSettings", (Criteria) null);
			if (dObj.isEmpty()) {
				return false;
			}
			Row r = dObj.getFirstRow("ADSPSAgentSettings");
			return (Boolean) r.get("IS_NEW_USER_ALLOWED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Packs ALGORITHM and SECRET_KEY into a JSON object for OTPUtil. It returns null when no
	 * settings row exists or the read fails, and the registration and status checks turn that into
	 * "OTP Failed".
	 */
	public static JSONObject getOTPAlgorithm() {
		try {
			DataObject obj = null;
			Row r = null;
			JSONObject otpDetails = new JSONObject();
			obj = CommonUtil.getPersistence().get("ADSPSAgentSettings", (Criteria) null);
			if (obj.isEmpty())
				return null;

			r = obj.getFirstRow("ADSPSAgentSettings");
			otpDetails.put("ALGORITHM", (String) r.get("ALGORITHM"));
			otpDetails.put("SECRET_KEY", (String) r.get("SECRET_KEY"));
			return otpDetails;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured during retrieval of secretKey and Algorithm");
		}
		return null;
	}

	public static void deleteAgentDetails(String ipAddr, String machineName) {
		try {
			Criteria crit1, crit2, crit;

			// The two conditions are joined with and, so a row is removed only when both host and
			// machine name match.
			crit1 = new Criteria(Column.getColumn("ADSAgentDetails", "IP_ADDRESS"), ipAddr, 0);
			crit2 = new Criteria(Column.getColumn("ADSAgentDetails", "MACHINE_NAME"), machineName, 0);
			crit = crit1.and(crit2);

			CommonUtil.getPersistence().delete(crit);
			logger.log(Level.INFO, "Encryption key configured for the agent running in " + machineName + " has been removed from DB.");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in removeEntry. No rows Found for IP_ADDRESS given");
		}
	}

	public static void addAgentDetails(String ipAddr, String machineName, String domainName, String encryptionType, String encryptionSalt) {
		try {
			// Writes a fresh data object holding only the new row. A failure is logged and
			// swallowed, so callers cannot tell that it happened.
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row r = null;

			r = new Row("ADSAgentDetails");
			r.set("IP_ADDRESS", ipAddr);
			r.set("MACHINE_NAME", machineName);
			r.set("DOMAIN_NAME", domainName);
			r.set("ENCRYPTION_TYPE", encryptionType);
			r.set("ENCRYPTION_SALT", encryptionSalt);

			dObj.addRow(r);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in addEntry. No rows Found for IP_ADDRESS given");
		}
	}

	/**
	 * Callers pass getRemoteHost(), the same value stored as IP_ADDRESS at registration. When
	 * several rows match, only the first one's salt is returned.
	 */
	public static String getEncryptionKey(String ipAddr) {
		try {
			DataObject o = null;
			Criteria crit = new Criteria(Column.getColumn("ADSAgentDetails", "IP_ADDRESS"), ipAddr, 0);
			o = CommonUtil.getPersistence().get("ADSAgentDetails", crit);
			Row r = null;
			if (o.isEmpty())
				return null;
			r = o.getFirstRow("ADSAgentDetails");
			return (String) r.get("ENCRYPTION_SALT");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Checks that key is the Base64 HMAC of the salt, keyed with the salt itself, using the
	 * ALGORITHM setting as the Mac name. A null salt, an unknown algorithm or empty settings gives
	 * false.
	 */
	public static boolean isValidKey(String key, String salt) {
		try {
			DataObject obj = null;
			Row r = null;
			String signature = "";
			obj = CommonUtil.getPersistence().get("ADSPSAgentSettings", (Criteria) null);
			if (obj.isEmpty())
				return false;

			r = obj.getFirstRow("ADSPSAgentSettings");

			Mac mac = Mac.getInstance((String) r.get("ALGORITHM"));
			SecretKeySpec secret = new SecretKeySpec(salt.getBytes("US-ASCII"), mac.getAlgorithm());
			mac.init(secret);
			signature = new String(Base64.encodeBase64(mac.doFinal(salt.getBytes("US-ASCII"))));
			 if(signature.equals(key))
			   {
			     	   return true;
			   }
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured during Sercret key validation");
		}
		return false;
	}

}
