/*
 * Reads node settings back from ADSESNodeDetails and forwards live cluster lookups to ESHandler.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NodeHandler {
	public static Logger logger = Logger.getLogger("ESLogger");

	public static NodeConfiguration getNodeProperties(String hostName) {
		// Defaults to the host's non-master row.
		return getNodeProperties(hostName, false);
	}

	/**
	 * Only the first matching row is used, and it is rebuilt through the full constructor. The
	 * node name and component are therefore recomputed from PRODUCT_NAME and HOST_NAME rather than
	 * read from NODE_NAME. A stored Linux directory such as "/home/es/opt/es" already contains
	 * "home" and is not prefixed again. Heap size and roles keep their defaults.
	 */
	public static NodeConfiguration getNodeProperties(String hostName, boolean isMaster) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"), hostName, 0, false)
				.and(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), isMaster, 0);
		selectQuery.setCriteria(criteria);
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get(selectQuery);
			if (dObj.isEmpty()) {
				return null;
			}
			Row row = dObj.getFirstRow("ADSESNodeDetails");
			NodeConfiguration nodeConf = new NodeConfiguration(row.get("HOST_NAME").toString(), row.get("USER_NAME").toString(),
					row.get("PASSWORD").toString(), row.get("OS").toString(), row.get("DOMAIN_NAME").toString(), row.get("DIRECTORY").toString(),
					(int) row.get("TCP_PORT"), row.get("PRODUCT_NAME").toString());
			nodeConf.setSuccessfulStart((boolean) row.get("IS_SUCCESSFUL"));
			return nodeConf;
		} catch (DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Live node details and the node id map come from ESHandler, not from this table.
	 */
	public static JSONArray getLiveNodeDetails() {
		return ESHandler.getAllNodeDetails();
	}

	public static Map<String,String> getNodeIdMap(){
		return ESHandler.getNodeIdMap();
	}
}
