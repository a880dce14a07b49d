package com.calvodex.rmp.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * Roles that help desk technicians are delegated.
 */
public class HDTRoleHandler {

	/** Name of the role with the id, or an empty string when there is none or the lookup fails. */
	public static String getRoleName(Long roleId) {
		// An unknown id and a failed lookup both give this empty string.
		String roleName = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles", criteria);
			if (!dataObject.isEmpty()) {
				// ROLE_ID picks a single role, so only the first row is read.
				Row row = dataObject.getFirstRow("ADSRoles");
				roleName = (String) row.get("ROLE_NAME");
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in HDTRoleHandler.getRoleName : " + LogWriter.getStackTrace(e));
		}
		return roleName;
	}
}
