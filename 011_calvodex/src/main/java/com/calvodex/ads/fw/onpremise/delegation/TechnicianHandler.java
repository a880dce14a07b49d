package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianTableNameConstants.ADSTECHNICIANDELEGATEDROLES;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delegation of the technicians.
 */
public class TechnicianHandler {

	/**
	 * The technician's roles by domain (ADSTechnicianDelegatedRoles), each as DELEGATED_ROLE_ID,
	 * USER_ID, ROLE_ID and DOMAIN_NAME; a role for all domains has the DOMAIN_NAME
	 * "ads.fw.delegation.all_domains".
	 */
	public static JSONArray getDelegatedDomainRoles(long userId) throws Exception {
		JSONArray roles = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn(ADSTECHNICIANDELEGATEDROLES.TABLE, ADSTECHNICIANDELEGATEDROLES.USER_ID), userId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(ADSTECHNICIANDELEGATEDROLES.TABLE, criteria);
		for (Iterator<?> rows = dataObject.getRows(ADSTECHNICIANDELEGATEDROLES.TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			JSONObject role = new JSONObject();
			for (Object column : row.getColumns()) {
				Object value = row.get((String) column);
				if (value != null) {
					role.put((String) column, value);
				}
			}
			roles.put(role);
		}
		return roles;
	}
}
