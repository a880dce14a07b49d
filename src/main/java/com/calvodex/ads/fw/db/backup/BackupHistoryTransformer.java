/*
 * Supplies cell formatters for the backup history table. One turns a stored epoch-millisecond
 * timestamp into text in the user's date format and time zone, and the other maps a numeric backup
 * status to a localized label. Both return null on any failure.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.request.handler.data.RequestDataAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupHistoryTransformer {

    private static final Logger LOGGER = Logger.getLogger(BackupHistoryTransformer.class.getName());

    /**
     * The column to read is the first entry of the defaultargs array in additionalArgs, and its
     * row value must be a Long. When the adapter supplies no DATE_FORMAT, the user's
     * personalization settings are used, and their TIME_ZONE entry selects the zone.
     */
    public String formatDateForUI(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        try {
            JSONObject dateFormat = new JSONObject();
            RequestDataAdapter requestDataAdapter = ObjectFactory.getInstance().getRequestDataAdapter();
            requestDataAdapter.getDateTimeFormat(UserHandler.getUserId(), SecurityUtil.getCurrentRequest(), dateFormat, TimeUtil.getConfiguredTimeZone());
            if (!dateFormat.has("DATE_FORMAT")) {
                dateFormat.put("DATE_FORMAT", PersonalizeUtil.getPersonalizeSettings(UserHandler.getUserId()));
            }
            Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
            Date date = new Date((Long) row.get(defaultArgs[0]));
            return TimeUtil.convertToTimeZone(dateFormat.optJSONObject("DATE_FORMAT").optString("TIME_ZONE"), date, dateFormat.optJSONObject("DATE_FORMAT"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in convertToUIDataFormat", e);
        }
        return null;
    }

    public String convertStatusMessage(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // Codes 1 to 5 map to success, failed, running, halted and unsupported database; 5 is
            // the value BackupThread stores for an unsupported database. Any other code, or a
            // value that is not an Integer, yields null.
            int status = (int) obj;
			switch (status) {
			case 1:
				return rb.getString("ads.admin.autobackup.status.success");
			case 2:
				return rb.getString("ads.admin.autobackup.status.failed");
			case 3:
				return rb.getString("ads.admin.autobackup.status.backup_running");
			case 4:
				return rb.getString("ads.admin.autobackup.status.halted");
			case 5:
				return rb.getString("ads.admin.autobackup.status.unsupported_db");
			}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in convertStatusMessage", e);
        }
        return null;
    }
}
