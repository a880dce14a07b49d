package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the raw directory attribute values of an object into the values stored in report table
 * columns; the conversion itself is done by the sync row converter of the framework.
 */
public class RowUtil {

	private static Logger logger = Logger.getLogger(RowUtil.class.getName());

	/**
	 * Values to store in columnName for the LDAP attribute ldapName of the object in prop, or null
	 * when the attribute has no value and the column no default. A failed conversion is logged and
	 * also gives null.
	 */
	public static ArrayList getDBCustomizedValues(String domainName, String columnName, String ldapName, Properties prop, Hashtable dbProps, AdventNetResourceBundle rb) {
		try {
			return com.calvodex.ads.fw.common.adsync.util.RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while converting " + ldapName + " for column " + columnName, e);
		}
		return null;
	}

	/**
	 * Normalises the first value to "1" or "0" for a BOOLEAN column; null or empty gives ["0"].
	 */
	public static ArrayList getBooleanFieldValues(ArrayList values, AdventNetResourceBundle rb) {
		return com.calvodex.ads.fw.common.adsync.util.RowUtil.getBooleanFieldValues(values);
	}
}
