/*
 * Looks up a user's principal name in an application's user base table by matching OBJECT_ID to a
 * given manager id, and returns "-" when no undeleted row of that application matches.
 */
package com.calvodex.wsmfw.apf.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.Arrays;

import org.json.JSONObject;

public class APFUserUtil {

	/**
	 * The table name comes from APFCommonUtil.getBaseTableNames for the USER entity type;
	 * getString throws JSONException if that result lacks the USER key. A row must meet all three
	 * criteria: OBJECT_ID equal to managerId, IS_DELETED false, and APP_CONFIG_ID equal to
	 * appConfigId.
	 */
	public static String getUPNValueForManager(Long appConfigId,String managerId) throws DataAccessException{
		String managerColumn="OBJECT_ID";
		String upnColumn="USER_PRINCIPAL_NAME";
		JSONObject baseTableNames=APFCommonUtil.getBaseTableNames(appConfigId, Arrays.asList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));
		String userBaseTableName=baseTableNames.getString(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
		SelectQueryImpl query=new SelectQueryImpl(Table.getTable(userBaseTableName));
		query.addSelectColumn(new Column(userBaseTableName, TableNameConstants.UNIQUE_ID));
		query.addSelectColumn(new Column(userBaseTableName, "APP_CONFIG_ID"));
		query.addSelectColumn(new Column(userBaseTableName, managerColumn));
		query.addSelectColumn(new Column(userBaseTableName, upnColumn));
		query.addSelectColumn(new Column(userBaseTableName, "IS_DELETED"));
		Criteria criteria=new Criteria(Column.getColumn(userBaseTableName, managerColumn), managerId, QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(Column.getColumn(userBaseTableName, "IS_DELETED"), false, QueryConstants.EQUAL));
		criteria=criteria.and(new Criteria(Column.getColumn(userBaseTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
		// No sort order is set, so if several rows match, the name comes from whichever row the
		// DataObject lists first. An empty result yields "-" rather than null.
		if(!dataObject.isEmpty()){
			Row row=dataObject.getFirstRow(userBaseTableName);
			return (String)row.getString(upnColumn);
		}
		return "-";
		
	}
	
}
