package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

/** Reads backed-up object data of a domain. */
public class BackupRetriever {

	/**
	 * The object's current info in the domain's RMPObjCurrentInfo table: dn, name, type and guid;
	 * empty when the GUID is not backed up.
	 */
	public static JSONObject getCurrentDataFromGuid(Long domainId, String objectGuid) throws Exception {
		String table = "RMPObjCurrentInfo_" + domainId;
		JSONObject data = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
		// Only the first matching row is read; with no row the result stays empty.
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(table);
			data.put("guid", objectGuid);
			data.put("dn", row.get("OBJECT_DN"));
			data.put("name", row.get("OBJECT_NAME"));
			data.put("type", row.get("OBJECT_TYPE"));
		}
		return data;
	}
}
