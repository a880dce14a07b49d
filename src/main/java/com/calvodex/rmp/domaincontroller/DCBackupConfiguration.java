package com.calvodex.rmp.domaincontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * The backup settings of the domain controllers (RMPDCBackupConfiguration, one row per DC_ID).
 */
public class DCBackupConfiguration {

	static final String CONFIGURATION_TABLE = "RMPDCBackupConfiguration";

	/** Key the DC's backups are encrypted with; null when none is set or the DC has no configuration. */
	public static String getSecretKey(long dcId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(CONFIGURATION_TABLE, new Criteria(Column.getColumn(CONFIGURATION_TABLE, "DC_ID"), dcId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				// A row with a null SECRET_KEY gives null, the same as having no row.
				Object secretKey = dataObject.getFirstRow(CONFIGURATION_TABLE).get("SECRET_KEY");
				return secretKey == null ? null : secretKey.toString();
			}
		} catch (Exception e) {
			// Only the message is logged, not the stack trace. A failure also returns null.
			LogWriter.bmr.severe("Exception at DCBackupConfiguration.getSecretKey: " + e.getMessage());
		}
		return null;
	}
}
