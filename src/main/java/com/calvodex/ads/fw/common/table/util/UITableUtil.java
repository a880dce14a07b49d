/*
 * Looks up the TABLEID of the ADSUITableDetails row whose NAME equals the given table name,
 * returning null instead of throwing when the lookup fails.
 */
package com.calvodex.ads.fw.common.table.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UITableUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	public static Long getUITableID(String tableName) {
		try {
			// comparator 0: equal
			Criteria tableCrit = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSUITableDetails", tableCrit);
			return (Long)dataObject.getFirstValue("ADSUITableDetails", "TABLEID");
		}
		catch (Exception e) {
			// Any failure is logged with the table name only, and null is returned, so callers
			// must check for it.
			out.log(Level.INFO, "Exception while fetching tableId for {0}", tableName);
			return null;
		}
	}
}
