package com.calvodex.ads.fw.common.adsync.util;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This interface is used as abstract for the attribute change value handler
 */
public interface AttributesValueHandler {
	/**
	 * Returns the values to store for one column of one table, for the given object class.
	 */
	ArrayList getDBCustomizedValues(String tableName, String columnName, String objectClass, Properties table);
}
