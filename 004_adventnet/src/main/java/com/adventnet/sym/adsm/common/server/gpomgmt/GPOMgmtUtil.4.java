package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.Iterator;
import org.json.JSONObject;

public class GPOMgmtUtil {

	/**
	 * Returns null on any failure, including a query error or a missing root folder.
	 */
	public static JSONObject getFolderDetailsJson(String domainName,AdventNetResourceBundle rb) {
		try {
			JSONObject json = new JSONObject();
			boolean flag = false;
			JSONObject folDetailsJson = new JSONObject();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"));
			sq.setCriteria(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, 0));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			SelectQuery gpoFolDetailsSq = new SelectQueryImpl(Table.getTable("GPOFolderDetails"));
			gpoFolDetailsSq.addSelectColumn(Column.getColumn("GPOFolderDetails", "*"));
			DataObject secSettingsDO = CommonUtil.getPersistence().get(gpoFolDetailsSq);

			Iterator iter = dataObj.getRows("GPOSettingFolderDetails");
			long windowsFolderId = 0;
			String tableName = "GPOSettingFolderDetails";
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				Long folderId = (Long) r.get("FOLDER_ID");
				Long parentId = (Long) r.get("PARENT_ID");
				boolean isMachineFolder = (Boolean) r.get("IS_MACHINE_FOLDER");
				// Only rows from GPOSettingFolderDetails can set the windows folder id; a folder
				// of type 2 must come before the security settings folder in iteration order, or
				// that folder's parent is compared against 0 or a stale id.
				if(tableName.equalsIgnoreCase("GPOSettingFolderDetails") && ((Integer)r.get("FOLDER_TYPE")).intValue() == 2) {
					windowsFolderId = folderId;
				}
				//Skip the security settings folder when its parent is not the windows folder
				if(folderId.compareTo(GPOConstants.SECURITY_SETTINGS_FOLDER) == 0 && parentId.compareTo(windowsFolderId) != 0) {
						continue;
				}
				String folType = "m";
				if (!isMachineFolder) {
					folType = "u";
				}
				// Each value is "m_" or "u_" followed by the parent id, so a machine folder 12
				// under root -1 gives "m_-1"; a later row with the same folder id overwrites the
				// earlier entry.
				folDetailsJson.put(folderId.toString(), folType + "_" + parentId);
				// When the first table's rows run out, the same loop continues over every
				// GPOFolderDetails row; the flag makes this switch happen only once, and if the
				// first query returned no rows the loop never starts and the second table is never
				// read.
				if (!iter.hasNext() && !flag) {
					iter = secSettingsDO.getRows("GPOFolderDetails");
					flag = true;
					tableName = "GPOFolderDetails";
				}
			}
			json.put("folDetails", folDetailsJson);

			Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), true, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"), -1L, 0));
			// The root folders have PARENT_ID -1, one for machine and one for user; if either is
			// missing, r is null and the exception sends the method to its null return.
			Row r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long compConfigFolId = (Long) r.get("FOLDER_ID");

			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), false, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"), -1L, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long userConfigFolId = (Long) r.get("FOLDER_ID");

			json.put("compConfigFolId", compConfigFolId);
			json.put("compConfigFolName", rb.getString("admp.mgmt.gpoedit.computer_configuration"));
			json.put("userConfigFolId", userConfigFolId);
			json.put("userConfigFolName", rb.getString("admp.mgmt.gpoedit.user_configuration"));
			
			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), true, 0);
			// FOLDER_TYPE 1 marks the all-settings folder for each side.
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long compAllSettingFolId = (Long) r.get("FOLDER_ID");
	
			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), false, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long userAllSettingFolId = (Long) r.get("FOLDER_ID");
	
			json.put("compAllSettingFolId", compAllSettingFolId);
			json.put("userAllSettingFolId", userAllSettingFolId);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
