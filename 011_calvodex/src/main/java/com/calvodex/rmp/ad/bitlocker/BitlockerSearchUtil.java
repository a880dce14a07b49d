package com.calvodex.rmp.ad.bitlocker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * Helpers of the BitLocker recovery key searches.
 */
public class BitlockerSearchUtil {

    /** Name of the computer with the current info id in the domain's backup; null when it is unknown. */
    public static String getComputerName(int computerId, long domainId) {
        String tableName = "RMPObjCurrentInfo_" + domainId;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CURRENTINFO_ID"), computerId, QueryConstants.EQUAL);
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
}
