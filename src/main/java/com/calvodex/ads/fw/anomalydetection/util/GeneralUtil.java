package com.calvodex.ads.fw.anomalydetection.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * General helpers of anomaly detection.
 */
public class GeneralUtil
{
	/**
	 * Reads the given parameters from the ADSAnomalyDetectionSystemParams table.
	 * @param paramNames names (PARAM_NAME) to read
	 * @return PARAM_NAME to PARAM_VALUE; a name that has no row is not in the map.
	 * A failed read is logged and gives the values read so far (usually none).
	 */
	public static Map<String, Object> getSysParams(String[] paramNames)
	{
		Map<String, Object> params = new HashMap<>();
		if (paramNames == null || paramNames.length == 0) {
			return params;
		}
		try {
			String table = AnomalyDetectionConstants.ANOMALY_DETECTION_SYSTEM_PARAMS;
			Criteria criteria = new Criteria(Column.getColumn(table, AnomalyDetectionConstants.PARAM_NAME), paramNames, QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			Iterator<?> rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				params.put((String) row.get(AnomalyDetectionConstants.PARAM_NAME), row.get(AnomalyDetectionConstants.PARAM_VALUE));
			}
		} catch (Exception e) {
			LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe("Exception while reading anomaly detection system params : " + LogWriter.getStackTrace(e));
		}
		return params;
	}
}
