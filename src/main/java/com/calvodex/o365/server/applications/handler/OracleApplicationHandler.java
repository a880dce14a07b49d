/*
 * Reads and writes back table rows in a database-backed application through the GET_ORACLE_OBJECT
 * and UPDATE_ORACLE_OBJECT events. collectData turns a task's configured table and criteria list
 * into event properties and returns the resulting bucket IDs without reading them. On SUCCESS,
 * updateTaskStatus looks up the task's stored row by correlation ID through the two management
 * tables and copies mapped attributes plus fixed values into a write-back. It locates the target
 * row by a reference attribute from that stored row. Both methods share executeInstantEvent, which
 * turns any event failure into one message-key exception.
 */
package com.calvodex.o365.server.applications.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class OracleApplicationHandler extends ApplicationHandler {

	@Override
	public JSONArray collectData(Long appConfigId, String taskName, Long startTime, Long endTime) throws Exception {
		// Returns an empty array, not null, when nothing was fetched.
		JSONArray TicketIDs = new JSONArray();

		String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
		JSONObject ticketDetails = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath())
				.getJSONObject(appName);
		if (!ticketDetails.isEmpty()) {
			JSONObject taskObject = ticketDetails.getJSONObject(taskName);

			if (!taskObject.isEmpty()) {
				String eventName = "GET_ORACLE_OBJECT";
				HashMap<Object, Object> properties = new HashMap<>();
				properties.put("INPUT_TABLE_NAME", taskObject.getString("TABLE_NAME"));
				properties.put("COLUMNS", "*");
				if (taskObject.has("CRITERIA")) {
					JSONArray criteria = taskObject.getJSONArray("CRITERIA");

					// Each key is a list [position, combinator, operator], and the first criterion
					// omits the combinator. Example: two criteria with operators X and Y and no
					// CONDITION give keys [1, X] and [2, "AND", Y], each mapped to its column and
					// value.
					HashMap<Object, Object> criteriaObj = new HashMap<>();
					for (int i = 0; i < criteria.length(); i++) {
						JSONObject obj = criteria.getJSONObject(i);
						HashMap<Object, Object> condition = new HashMap<>();
						condition.put("WHERE_COLUMN", obj.getString("COLUMN_NAME"));
						condition.put("WHERE_COLUMN_VALUE", obj.getString("COLUMN_VALUE"));

						List<Object> arr = new ArrayList<>();
						arr.add(i + 1);
						if (i > 0) {
							arr.add(obj.optString("CONDITION", "AND"));
						}
						arr.add(obj.getString("OPERATOR"));
						criteriaObj.put(arr, condition);
					}

					properties.put("DATA", criteriaObj);
				}

				// Unlike the other handler's version, an event failure here propagates as an
				// exception out of collectData.
				JSONArray result = executeInstantEvent(appConfigId, eventName, properties, null);

				if (result != null && !result.isEmpty()) {
					JSONObject obj = new JSONObject();
					// At most one element is added, holding all bucket IDs and no ticket ID.
					obj.put("BUCKET_IDS", result);

					TicketIDs.put(obj);
				}
			}
		}
		return TicketIDs;
	}

	/**
	 * Replaces any failure with an exception carrying only a message key; the original cause is
	 * logged nowhere here.
	 */
	private static JSONArray executeInstantEvent(Long appConfigId, String eventName, HashMap<Object, Object> properties,
			APFEventActionCallbackInterface callback) throws Exception {
		try {
			APFEventBean instantEventPage = new APFEventBean(appConfigId, eventName, properties, callback).build();
			return instantEventPage.instantExecute();
		} catch (Exception e) {
			throw new Exception("o365.automation.status.application_error");
		}
	}

	@Override
	public void updateTaskStatus(String correlationId, JSONObject appDetails, TaskStatus taskStatus) {
		try {

			// Only SUCCESS triggers write-back. PROCESSED is set first, so a later call for the
			// same appDetails does nothing.
			if (!appDetails.optBoolean("PROCESSED") && taskStatus == TaskStatus.SUCCESS) {
				appDetails.put("PROCESSED", true);

				if (appDetails.has("FEEDBACK_DETAILS")) {
					JSONObject feedbackDetails = appDetails.getJSONObject("FEEDBACK_DETAILS");

					String actionKey = "SUCCESS";
					if (feedbackDetails.has(actionKey)) {
						JSONObject actionDetails = feedbackDetails.getJSONObject(actionKey);
						if (actionDetails.optBoolean("ENABLED")) {
							List<String> tables = new ArrayList<>();
							tables.add("O365MgmtTaskInputVsObjs");
							tables.add("O365MgmtInputDetails");

							// Loads the task-input row and its input-details row whose
							// CORRELATION_ID matches; only the first row of each table is used.
							DataObject obj = CommonUtil.getPersistenceLite().get(tables,
									new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "CORRELATION_ID"),
											correlationId, 0));

							if (!obj.isEmpty()) {
								Row mgmtInputDetailsRow = obj.getFirstRow("O365MgmtInputDetails");
								// DATA_TABLE_NAME names the table that stores the collected object
								// attributes read below.
								String dataTable = (String) mgmtInputDetailsRow.get("DATA_TABLE_NAME");

								String targetTableName = actionDetails.getString("TABLE_NAME");
								// UPDATE_ATTRIBUTES_MAPPING maps a target column to a source
								// attribute, resolved to a stored column by getDataColumnName.
								// UPDATE_VALUES_MAPPING maps a target column to a fixed value.
								// Both default to empty.
								JSONObject updateAttributesMapping = actionDetails
										.optJSONObject("UPDATE_ATTRIBUTES_MAPPING", new JSONObject());
								JSONObject updateValuesMapping = actionDetails.optJSONObject("UPDATE_VALUES_MAPPING",
										new JSONObject());
								JSONObject criteria = actionDetails.getJSONObject("CRITERIA");

								// Selects every mapped attribute's column plus
								// OBJECT_GENERATION_ID and the reference attribute used to locate
								// the target row.
								List<Column> columnList = new ArrayList<>();
								for (String columnName : updateAttributesMapping.keySet()) {
									columnList.add(Column.getColumn(dataTable,
											ApplicationUtil
													.getDataColumnName(updateAttributesMapping.getString(columnName))));
								}

								columnList.add(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"));
								columnList.add(Column.getColumn(dataTable,
										ApplicationUtil.getDataColumnName(criteria.getString("REFERENCE_ATTRIBUTE"))));

								Row mgmtTaskVInputVsObjRow = obj.getFirstRow("O365MgmtTaskInputVsObjs");
								Long objectGenerationId = (Long) mgmtTaskVInputVsObjRow.get("OBJECT_GENERATION_ID");

								SelectQuery query = new SelectQueryImpl(Table.getTable(dataTable));
								query.addSelectColumns(columnList);
								query.setCriteria(new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"),
										objectGenerationId, 0));

								DataObject resultObj = CommonUtil.getPersistenceLite().get(query);

								if (!resultObj.isEmpty()) {
									// Only the first matching row for the generation ID is written
									// back.
									Row resultRow = resultObj.getFirstRow(dataTable);

									HashMap<Object, Object> data = new HashMap<>();
									for (String columnName : updateAttributesMapping.keySet()) {
										data.put(columnName, resultRow.get(ApplicationUtil
												.getDataColumnName(updateAttributesMapping.getString(columnName))));
									}

									// Fixed values are put after copied attributes, so a key in
									// both mappings takes the fixed value.
									for (String columnName : updateValuesMapping.keySet()) {
										data.put(columnName, updateValuesMapping.get(columnName));
									}

									HashMap<Object, Object> properties = new HashMap<>();
									properties.put("DATA", data);
									properties.put("INPUT_TABLE_NAME", targetTableName);
									properties.put("WHERE_COLUMN", criteria.getString("COLUMN_NAME"));

									// The target row is found by matching COLUMN_NAME to this
									// reference value. A null value skips the update and is only
									// logged at FINE.
									Object criteriaValue = resultRow.get(ApplicationUtil
											.getDataColumnName(criteria.getString("REFERENCE_ATTRIBUTE")));
									if (criteriaValue != null) {
										properties.put("WHERE_COLUMN_VALUE", criteriaValue);
										Long appConfigId = appDetails.getLong("APP_CONFIG_ID");
										JSONArray result = executeInstantEvent(appConfigId, "UPDATE_ORACLE_OBJECT",
												properties, null);

										// Response buckets are drained from the cache unread.
										if (result != null) {
											for (int i = 0; i < result.length(); i++) {
												int bucketId = result.getInt(i);

												String bucketName = "apf-ds-" + bucketId;
												List<Object> dataList = APFCacheStorageUtil.getList(bucketName);
												APFCacheStorageUtil.remove(bucketName);

												for (Object d : dataList) {
													APFCacheStorageUtil.remove(d.toString());
												}
											}
										}
									} else {
										logger.log(Level.FINE,
												"OracleApplicationHandler - null value found in " + dataTable
														+ " for " + criteria.getString("COLUMN_NAME"));
									}
								} else {
									logger.log(Level.FINE,
											"OracleApplicationHandler - No rows found in " + dataTable
													+ " for objectGenerationId " + objectGenerationId);
								}

							} else {
								logger.log(Level.FINE,
										"OracleApplicationHandler - No rows found in O365MgmtTaskInputVsObjs for correlationId "
												+ correlationId);
							}
						}
					}
				}

			}
		} catch (Exception exception) {
			// Failures, including the wrapped event error, are logged and not rethrown, so task
			// status handling goes on.
			logger.log(Level.SEVERE, exception.getMessage(), exception);
		}
	}
}
