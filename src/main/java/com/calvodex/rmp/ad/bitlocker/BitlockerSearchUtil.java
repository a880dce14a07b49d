package com.calvodex.rmp.ad.bitlocker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Helpers of the BitLocker recovery key searches.
 */
public class BitlockerSearchUtil {

    /** Name of the computer with the current info id in the domain's backup; null when it is unknown. */
    public static String getComputerName(int computerId, long domainId) {
        String tableName = "RMPObjCurrentInfo_" + domainId;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CURRENTINFO_ID"), computerId, QueryConstants.EQUAL);
            // Read through the cached persistence.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(tableName, criteria);
            if (!dataObject.isEmpty()) {
                Object name = dataObject.getFirstRow(tableName).get("OBJECT_NAME");
                return name == null ? null : name.toString();
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in BitlockerSearchUtil.getComputerName : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * One row of the key search: the stored recovery attributes with the key's guid; AD generalized
     * times (yyyyMMddHHmmss.0Z) are shown in the user's date-time format and zone.
     */
    public static JSONObject parseRecoveryKey(JSONObject recoveryObject, String bitlockerGuid, Hashtable dateTimeTable) {
        JSONObject parsed = new JSONObject();
        try {
            Iterator keys = recoveryObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = recoveryObject.get(key);
                String text = String.valueOf(value);
                // Matches 14 digits, a dot, more digits and Z; other values are copied unchanged.
                if (text.matches("\\d{14}\\.\\d+Z")) {
                    SimpleDateFormat generalized = new SimpleDateFormat("yyyyMMddHHmmss");
                    generalized.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat userFormat = new SimpleDateFormat((String) dateTimeTable.get("DATE_TIME_FORMAT"));
                    userFormat.setTimeZone(TimeZone.getTimeZone((String) dateTimeTable.get("TIME_ZONE")));
                    // Only the 14 digits before the dot are parsed, as UTC; the fraction is
                    // dropped. An unknown TIME_ZONE id falls back to GMT.
                    value = userFormat.format(generalized.parse(text.substring(0, 14)));
                }
                parsed.put(key, value);
            }
            parsed.put("OBJECT_GUID", bitlockerGuid);
        } catch (Exception e) {
            LogWriter.general.severe("Exception in BitlockerSearchUtil.parseRecoveryKey : " + LogWriter.getStackTrace(e));
        }
        return parsed;
    }
}
