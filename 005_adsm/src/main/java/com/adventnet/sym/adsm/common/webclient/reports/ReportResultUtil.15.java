package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil {
	public static String TABLE_KEY = "OBJECT_GUID";
	
	public static ArrayList getTableAttribute(JSONArray attributeList,String tableName){
		ArrayList tableValues = new ArrayList();
		try {
			ArrayList<Integer> attribList = new ArrayList<Integer>();
			for (int i = 0; i < attributeList.length(); i++) {
				JSONObject attribProp = attributeList.getJSONObject(i);
				Integer attribId = attribProp.getInt("ATTRIB_ID");
				attribList.add(attribId);
			}
			Integer[] attribIds = new Integer[attribList.size()];
			attribIds = attribList.toArray(attribIds);
			String baseTable = "ADSMAttributeDetails";
			SelectQueryImpl sq = new SelectQueryImpl(new Table(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable, "*"));
			Criteria c = new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0);
			c = c.and(new Criteria(Column.getColumn(baseTable, "ATTRIB_ID"), attribIds, 8));
			sq.setCriteria(c);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(baseTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();

					JSONObject p = new JSONObject();
					p.put("ATTRIB_ID", (Integer) r.get("ATTRIB_ID"));
					p.put("ATTRIB_COLUMN_NAME", (String) r.get("ATTRIB_COLUMN_NAME"));
					p.put("RELATIONAL_TYPE", (Integer) r.get("RELATIONAL_TYPE"));
					tableValues.add(p);
				}
			}
		}
			catch(Exception e) {
			e.printStackTrace();
		}
		return tableValues;
	}

	/**
	 * This method gets the report group results based on the request parameters.
	 * The returned JSONObject holds "uniqueColumn" and "count", and, when rows exist,
	 * "resultRows", "primaryColumnList", "primaryColumnValues" and "multipleValuesSids"
	 * (plus "replErrSummary" for replication reports).
	 * @param loginId
	 * @param reportId
	 * @param generationId
	 * @param reqParams
	 * @param request
	 * @return JSONObject
	 */
	public static JSONObject getReportGroupResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams,
			HttpServletRequest request) {
		JSONObject resultTable = new JSONObject();
		try {
			String baseTableName = null;
			String resultTableName = null;
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			Integer objectId = (Integer) reqParams.get("tabId");
			if (objectId != null && reportId.intValue() != 528) {
				ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				baseTableName = objectClass.getBaseTable();
				resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
			} else {
				baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
				resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
			}
			Long viewId = new Long(reqParams.get("viewId").toString());
			JSONObject primaryColumn = getPrimaryViewColumn(reportId, viewId, objectId);
			JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
			JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
			JSONArray primColArray = new JSONArray();
			primColArray.put(primUniqueCol);
			primColArray.put(primValueCol);
			String className = (String) reportRow.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			JSONArray attributeList = reqParams.getJSONArray("columns");
			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.updateAttributeList(generationId, reportId, request, primColArray);
			//callback for the listener to perform report specific changes to the attribute list
			HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request,attributeList);
			if(modifiedData!=null && modifiedData.containsKey("baseTableName")){
				baseTableName=(String) modifiedData.get("baseTableName");
			}
			JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
			ArrayList columnList = new ArrayList();
			boolean isRelationTypeExists = false;
			ArrayList tableNames = new ArrayList();
			tableNames.add(baseTableName);
			Hashtable additionalJoins = new Hashtable();
			JSONObject attributeProp = null;
			Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<>();
			for (int i = 0; i < attributeList.length(); i++) {
				attributeProp = (JSONObject) attributeList.get(i);
				if (((Integer) attributeProp.get("ATTRIB_ID")).intValue() == 74221) {
					continue;
				}
				String tableName = (String) attributeProp.get("TABLE_NAME");
				String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
				Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
				if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)){
					ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
					if(attribList == null){
						attribList = new ArrayList<>();
						linkedAttributes.put(ldapName, attribList);
					}
					attribList.add(attributeProp);
				}
				if (relationalType.equals(new Integer(1))) {
					isRelationTypeExists = true;
				} else {
					Column column = Column.getColumn(tableName, (String) attributeProp.get("ATTRIB_COLUMN_NAME"));
					columnList.add(column);
					if (!tableNames.contains(tableName)) {
						tableNames.add(tableName);
					}
					if (!additionalJoins.containsKey(tableName)
							&& (tableName.contains("ADSMFolderPermissionDetails") || tableName
									.contains("ADSMNTSSharePermDetails"))) {
						ArrayList columns = new ArrayList();
						columns.add("INPUT_ID");
						additionalJoins.put(tableName, columns);
					}
				}
			}
			Criteria crit = null;
			Criteria columnSearchCriteria = null;
			JSONArray totalColList = attributeList;
			if(ReplicationUtil.isReplicationReport(reportId)){
				totalColList = ReportAttributeHandler.getInstance().getTotalColumnJSON(reportId, Boolean.TRUE);
			}
			columnSearchCriteria = getColumnSearchCriteria(totalColList,reqParams, tableNames,reportId);
			if((reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length() != 0) || reqParams.has("viewFilter")){
				reqParams.put("generationId", generationId);
				Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria",
						new Class[] { Criteria.class, JSONObject.class, ArrayList.class });
				columnSearchCriteria = (Criteria) getReportFilterCriteria.invoke(null, new Object[] { columnSearchCriteria,
						reqParams, tableNames });
			}
			if (columnSearchCriteria != null) {
				crit = columnSearchCriteria;
			}
			if (reqParams.has("summaryFilter")) {
				JSONObject summaryFilter = reqParams.getJSONObject("summaryFilter");
				Long filterId = null;
				Long filterCriId = null;
				String criTable = resultTableName;
				if (summaryFilter.has("FILTER_ID")) {
					filterId = summaryFilter.getLong("FILTER_ID");
				}
				if (summaryFilter.has("FILTER_CRITERIA_ID")) {
					filterCriId = summaryFilter.getLong("FILTER_CRITERIA_ID");
				}
				if (summaryFilter.has("CRITERIA_FLAG_TABLE")) {
					criTable = summaryFilter.getString("CRITERIA_FLAG_TABLE");
				}
				if(reportId.intValue() == 957){
					criTable = criTable + "_" + generationId;
				}
				if (filterId != null && filterId > 0L) {
					Long criteriaFlagId = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
					Column critFlagCol = Column.createFunction("LOGICAL_AND",
							new Object[]{ Column.getColumn(criTable,"CRITERIA_FLAG"),criteriaFlagId});
					critFlagCol.setType(Types.BIGINT);
					Criteria filterCri= new Criteria(critFlagCol,criteriaFlagId,0);
					crit = (crit != null) ? crit.and(filterCri):filterCri;
				}
			}
			String RESULT_TABLE_KEY = TABLE_KEY;
			if ((reportId.intValue() >= 55 && reportId.intValue() <= 57)
					|| (reportId.intValue() >= 44 && reportId.intValue() <= 50)
					|| (reportId.intValue() == 53)) {
				RESULT_TABLE_KEY = "OBJECT_ID";
			} else if((reportId.intValue() == 801) || reportId.intValue() == 951){
				RESULT_TABLE_KEY = "SHARE_ID";
			} else if(reportId.intValue() == 528 || reportId.intValue() == 957){
				RESULT_TABLE_KEY = "ACLS_ID";
			} else if(ReplicationUtil.isReplicationReport(reportId)){
				RESULT_TABLE_KEY = "UNIQUE_ID";
			}
			resultTable.put("uniqueColumn", RESULT_TABLE_KEY);
			if(ReplicationUtil.isReplicationReport(reportId) && tableNames.contains("ADSMReplErrorDetails")){
				tableNames.remove("ADSMReplErrorDetails");
			}
			String primUniqueColTableName = primUniqueCol.getString("TABLE_NAME");
			if(!tableNames.contains(primUniqueColTableName)){
				tableNames.add(primUniqueColTableName);
			}
			SelectQuery sq = getCountSQ(crit, generationId, resultTableName, tableNames, RESULT_TABLE_KEY, primUniqueCol
					.getString("ATTRIB_COLUMN_NAME"), primUniqueColTableName,additionalJoins);
			Integer count = DBUtil.getCount(sq);
			resultTable.put("count", count);
			if (count == null || count == 0) {
				return resultTable;
			}
			tableNames.remove(baseTableName);
			
			ArrayList<Integer> excludeAttribForSort = new ArrayList<>();
			excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
			Integer sortAttributeId = reqParams.optInt("sortAttribId", -1);
			if(sortAttributeId.equals(new Integer(-1))){
				sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList, excludeAttribForSort);
			}
			JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
			if(sortAttributeProp == null){
				sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList, excludeAttribForSort);
				sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);	
			}
			reqParams.put("sortAttribId", sortAttributeId);
			JSONObject multipleValuesSids = new JSONObject();
			JSONObject primaryColumnValues = new JSONObject();
			JSONArray primaryColumnList = new JSONArray();
			ArrayList<Long> uniqueIdList = new ArrayList<>();
			JSONObject result = getGroupResultRows(generationId, baseTableName, resultTableName, tableNames, columnList,attributeList, crit,
					sortAttributeProp, reqParams.getBoolean("sortingOrder"), (Integer) pageNavigateData.get("startIndex"),
					(Integer) pageNavigateData.get("range"), multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY,
					reportId, loginId, primaryColumn,reqParams.getBoolean("primaryColumnSortOrder"), uniqueIdList);
			JSONObject resultRowMap = result.has("resultRowMap") ? result.getJSONObject("resultRowMap") : new JSONObject();
			Hashtable guidVsTableKey = result.has("guidVsTableKey") ? (Hashtable)result.get("guidVsTableKey"):new Hashtable();
			JSONObject replErrSummary = result.has("replErrSummary") ? result.getJSONObject("replErrSummary") : new JSONObject();
			if((reportId.intValue() != 957 && reportId.intValue() != 528) || guidVsTableKey.isEmpty()){
				getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY,(Criteria) null);
			}else {
				getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY,(Criteria) null, guidVsTableKey);	
				if(!linkedAttributes.isEmpty()){
					LinkedAttributesUtil.getValuesForNTFSReport(loginId,guidVsTableKey, linkedAttributes, multipleValuesSids, uniqueIdList, true);
				}
			}
			resultTable.put("resultRows", resultRowMap);
			if(ReplicationUtil.isReplicationReport(reportId)){
				resultTable.put("replErrSummary", replErrSummary);
			}
			resultTable.put("primaryColumnList", result.has("primaryColumnList") ? result.getJSONArray("primaryColumnList") : new JSONArray());
			resultTable.put("primaryColumnValues", result.has("primaryColumnValues") ? (Object) result.getJSONObject("primaryColumnValues") : (Object) new JSONArray());
			resultTable.put("multipleValuesSids", multipleValuesSids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultTable;
	}
}
