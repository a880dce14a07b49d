/*
 * Stores and reads the response parameters of webhooks in ADSMExternalAppResponseParams, where
 * each row ties a parameter name to one path in the webhook response and keeps its data type in a
 * CUSTOM_DETAILS JSON string ("1" text, "2" number, "3" timestamp plus a per-path time format).
 * saveParamDetails and updateParamDetails write rows from a name-to-paths JSON and a
 * name-to-(path-to-type) map. getResponseParams, getKeyVsPathJSON, getParamsPathWithDataType,
 * getWebhookIdVsParamsInfo and getAllWebhookParams read the rows back in different shapes. Before
 * writing, updateParamDetails uses getConfiguredPaths to refuse dropping a path still referenced
 * by a template's webhookParamMapping input, then upserts and prunes rows. Most methods print and
 * swallow exceptions and return whatever they had built so far.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and keeps no state; each method except getAllWebhookParams reaches the
 * database through CommonUtil.getPersistence().
 */
public class WebhookResponseParameterUtil {

	/**
	 * Inserts one row per (key, path) pair, each in its own add call. For example, childObj
	 * {"status":["a.b","c"]} with type map
	 * {"status":{"a.b":"Timestamp"},"status_timeFormat":{"a.b":"yyyy-MM-dd"}} gives two rows:
	 * "a.b" with CUSTOM_DETAILS {"DATA_TYPE":"3","a.b_timeFormat":"yyyy-MM-dd"} and "c" with
	 * {"DATA_TYPE":"1"}.
	 */
	public static void saveParamDetails(Long webhookId, Long appInstanceId, JSONObject childObj, JSONObject webhookParamVsDataType) {
		Iterator<String> keys = childObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Each value must be a JSONArray of path strings; a different value type throws here,
			// outside the try, and leaves the method.
			JSONArray pathArr = (JSONArray) childObj.get(key);
			try {
				for (int i = 0; i < pathArr.length(); i++) {
					// A fresh DataObject per path, so each add persists exactly one row and
					// earlier rows stay saved if a later one fails.
					DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
					Row newRow = new Row("ADSMExternalAppResponseParams");
					newRow.set("PARAM_NAME", key);
					newRow.set("PARAM_PATH", (String) pathArr.get(i));
					newRow.set("APP_INSTANCE_ID", appInstanceId);
					newRow.set("WEBHOOK_ID", webhookId);
					newRow.set("PARAM_DB_COLUMN_NAME", key);

					JSONObject customDetails = new JSONObject();
					// Text is the default; it stays when the key has no type map or the path is
					// not listed in it.
					customDetails.put("DATA_TYPE", "1");
					if (webhookParamVsDataType.has(key)) {
						// Fallback format, used only when the path is typed Timestamp and no
						// "<key>_timeFormat" entry gives one for this path.
						String timeFormat = "dd/MM/yyyy HH:mm";
						if (webhookParamVsDataType.has(key+"_timeFormat")) {
							JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key+"_timeFormat");
							// Time formats are keyed by path inside "<key>_timeFormat", so two
							// paths of one key can carry different formats.
							if (pathVsTimeFormat.has(((String) pathArr.get(i)))) {
								timeFormat = pathVsTimeFormat.getString(pathArr.getString(i));
							}
						}
						JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
						if (pathVsDataType.has(((String) pathArr.get(i)))) {
							String dataType = pathVsDataType.getString(pathArr.getString(i));
							if (dataType.equalsIgnoreCase("Number")) {
								customDetails.put("DATA_TYPE", "2");
							} else if (dataType.equalsIgnoreCase("Timestamp")) {
								customDetails.put("DATA_TYPE", "3");
								// The format is stored under "<path>_timeFormat", which
								// getResponseParams reads back with the stored PARAM_PATH.
								customDetails.put(pathArr.getString(i)+"_timeFormat", timeFormat);
							}
						}
					}

					newRow.set("CUSTOM_DETAILS", customDetails.toString());
					dataObject.addRow(newRow);
					CommonUtil.getPersistence().add(dataObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the stored parameters of a webhook with childObj in four steps: snapshot the stored
	 * name-to-paths, check that no template-configured path is dropped, upsert each new (key,
	 * path), then delete stored pairs absent from childObj. Only the configured-path check throws;
	 * it runs before any write, so a rejected update leaves the rows unchanged.
	 */
	public static void updateParamDetails(Long webhookId, JSONObject childObj, JSONObject webhookParamVsDataType, AdventNetResourceBundle rb) throws LocalizedException {
		try {
			// Read before any upsert so the pruning step compares against what was stored when the
			// call began.
			JSONObject oldChildObj = getKeyVsPathJSON(webhookId);
			Iterator<String> keys = childObj.keys();
			// Paths that templates map from this webhook; any of them missing from the new set
			// aborts the whole update.
			HashSet<String> configuredPaths = getConfiguredPaths(webhookId);
			HashSet<String> pathSet = new HashSet<>();
			while (keys.hasNext()) {
				JSONArray pathArray = (JSONArray)childObj.get(keys.next());

				for(int i=0; i < pathArray.length(); i++) {
					String entry = pathArray.getString(i);
					pathSet.add(entry);
				}
			}

			// Matching is exact and case sensitive, across all keys: a configured path survives if
			// any key still lists it.
			for (String path : configuredPaths) {
				if (!pathSet.contains(path)) {
					throw new LocalizedException(MessageFormat.format(rb.getString("admp.orchestration.template.webhook.webhook_param_mapping.mappped_param_missing"), path));
				}
			}
			// The iterator was used up while building pathSet, so a new one is taken for the
			// upsert pass.
			keys = childObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray pathArr = (JSONArray) childObj.get(key);

				for (int i = 0; i < pathArr.length(); i++) {
					try {
						String path = (String) pathArr.get(i);

						// A row is identified by webhook, path and name together, so the same path
						// under two names is two rows.
						Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
						Criteria criWithPath = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_PATH"), path, QueryConstants.EQUAL));
						Criteria criteriaWithKey = criWithPath.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), key, QueryConstants.EQUAL));

						DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criteriaWithKey);

						// An existing row only gets its CUSTOM_DETAILS recomputed; its name, path
						// and APP_INSTANCE_ID stay as they were.
						if (!dataObject.isEmpty()) {
							Row row = dataObject.getRow("ADSMExternalAppResponseParams");
							row.set("CUSTOM_DETAILS", getCustomDetails(key, path, webhookParamVsDataType));
							dataObject.updateRow(row);
							CommonUtil.getPersistence().update(dataObject);
						} else {
							DataObject dObject = CommonUtil.getPersistence().constructDataObject();
							Row newRow = new Row("ADSMExternalAppResponseParams");
							// Rows created on update get APP_INSTANCE_ID -1, unlike
							// saveParamDetails, which takes the instance id from its caller.
							newRow.set("APP_INSTANCE_ID", -1);
							newRow.set("PARAM_PATH", path);
							newRow.set("PARAM_NAME",key);
							newRow.set("PARAM_DB_COLUMN_NAME",key);
							newRow.set("WEBHOOK_ID", webhookId);
							newRow.set("CUSTOM_DETAILS", getCustomDetails(key, path, webhookParamVsDataType));
							dObject.addRow(newRow);
							CommonUtil.getPersistence().add(dObject);
						}


					} catch(Exception e) {
						e.printStackTrace();
					}
				}

			}
			// Pruning pass over the stored pairs: a whole key dropped from childObj removes all
			// its rows, and a kept key loses only the paths no longer listed.
			keys = oldChildObj.keys();
			// Set to each removed path in turn; it is only read when building the delete criteria
			// below.
			String path = "";
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray oldpathArr = (JSONArray) oldChildObj.get(key);

				try {
					if (!childObj.has(key)) {

						// deleteRows removes the matching rows from the fetched DataObject and
						// update writes those deletions back; the match is on webhook and
						// PARAM_DB_COLUMN_NAME, which both write paths set equal to the name.
						DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", (Criteria) null);
						Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
						Criteria criWithKey = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"), key, QueryConstants.EQUAL));
						dObj.deleteRows("ADSMExternalAppResponseParams", criWithKey);
						CommonUtil.getPersistence().update(dObj);

					} else {

						JSONArray newPathArr = (JSONArray) childObj.get(key);
						// Nested scan: an old path is kept when any new path of the same key
						// equals it ignoring case; otherwise flag stays 0 and its row is deleted.
						for(int i=0;i<oldpathArr.length();i++) {

							int flag = 0;
							for(int j=0;j<newPathArr.length();j++) {
								if(((String)newPathArr.get(j)).equalsIgnoreCase((String)oldpathArr.get(i))) {
									flag = 1;
									break;
								}
							}
							if(flag == 0) {
							
								DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", (Criteria) null);
								Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
								path = (String)oldpathArr.get(i);
								// The delete matches on webhook, path and key, so the same path
								// saved under another key of this webhook is kept.
								Criteria criWithKey = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_PATH"), path, QueryConstants.EQUAL));
								criWithKey = criWithKey.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), key, QueryConstants.EQUAL));
								dObj.deleteRows("ADSMExternalAppResponseParams", criWithKey);
								CommonUtil.getPersistence().update(dObj);
							}
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}


			}
		} catch (LocalizedException le) {
			throw le;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same CUSTOM_DETAILS JSON that saveParamDetails builds inline for one (key,
	 * path), or an empty string if building it fails. For example, key "n" and path "x" typed
	 * "Number" gives {"DATA_TYPE":"2"}.
	 */
	private static String getCustomDetails(String key, String path, JSONObject webhookParamVsDataType) {
		String result = "";
		try {
			JSONObject customDetails = new JSONObject();
			customDetails.put("DATA_TYPE", "1");
			if (webhookParamVsDataType.has(key)) {
				String timeFormat = "dd/MM/yyyy HH:mm";
				if (webhookParamVsDataType.has(key+"_timeFormat")) {
					JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key+"_timeFormat");
					if (pathVsTimeFormat.has((path))) {
						timeFormat = pathVsTimeFormat.getString(path);
					}
				}

				JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
				if (pathVsDataType.has((path))) {
					String objectType = (String) pathVsDataType.get(path);
					if (objectType.equalsIgnoreCase("Number")) {
						customDetails.put("DATA_TYPE", "2");
					} else if (objectType.equalsIgnoreCase("Timestamp")) {
						customDetails.put("DATA_TYPE", "3");
						customDetails.put(path+"_timeFormat", timeFormat);
					}
				}
			}
			result = customDetails.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as the three-argument form for a non-XML response, so the stored paths are used as is.
	 */
	public static JSONObject getResponseParams(Long webhookId) {
		return getResponseParams(webhookId, false, "");
	}

	/**
	 * Builds name -> {path: "Text"|"Number"|"Timestamp"} from the webhook's rows, adding
	 * "<path>_timeFormat" for timestamps. Two stored rows for "status" at "a.b" (type 3, format
	 * "yyyy-MM-dd") and "c" (type 1) give
	 * {"status":{"a.b":"Timestamp","a.b_timeFormat":"yyyy-MM-dd","c":"Text"}}; with isXMLResponse
	 * and head "root" both paths become "root.status".
	 */
	public static JSONObject getResponseParams(Long webhookId, boolean isXMLResponse, String XML_RESPONSE_TREE_HEAD) {
		JSONObject result = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMExternalAppResponseParams");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String path = (String) row.get("PARAM_PATH");
					String name = (String) row.get("PARAM_NAME");
					// The per-name object is created once and shared by every row with that name.
					if (!result.has(name)) {
						result.put(name, new JSONObject());
					}					
					String dataType = "1";
					String timeFormat = "";
					// For XML responses the stored path is replaced by "<tree head>.<name>", so
					// rows sharing a name collapse into one entry; the time format lookup below
					// uses the stored path.
					path = isXMLResponse ? (XML_RESPONSE_TREE_HEAD+"."+name) : path;
					
					// A row without CUSTOM_DETAILS keeps dataType "1" and so reaches the Text
					// branch below.
					if (row.get("CUSTOM_DETAILS") != null) {
						String customDetailsStr = (String) row.get("CUSTOM_DETAILS");
						JSONObject customDetails = new JSONObject(customDetailsStr);
						if (customDetails.has("DATA_TYPE")) {
							dataType = customDetails.getString("DATA_TYPE");
						}
						if (dataType.equalsIgnoreCase("3")) {
							// The format was saved under the stored path, so it is looked up by
							// that path.
							timeFormat = customDetails.optString(row.get("PARAM_PATH")+"_timeFormat");
							// An absent format yields an empty string from optString, not an
							// exception.
							dataType = "Timestamp";
						} else if (dataType.equalsIgnoreCase("2")) {
							dataType = "Number";
						} else {
							dataType = "Text";
						}
					}

					// The codes were turned into names above, so the checks here compare names;
					// anything else is written as "Text".
					if (dataType.equalsIgnoreCase("Timestamp")) {
						JSONObject pathVsDataTypeJson = result.getJSONObject(name);
						pathVsDataTypeJson.put(path, dataType);
						pathVsDataTypeJson.put(path+"_timeFormat", timeFormat);
						result.put(name, pathVsDataTypeJson);
					} else if (dataType.equalsIgnoreCase("Number")) {
						JSONObject pathVsDataTypeJson = result.getJSONObject(name);
						pathVsDataTypeJson.put(path, dataType);
						result.put(name, pathVsDataTypeJson);
					} else {
						JSONObject pathVsDataTypeJson = result.getJSONObject(name);
						pathVsDataTypeJson.put(path, "Text");
						result.put(name, pathVsDataTypeJson);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Rebuilds the name -> [paths] shape that saveParamDetails and updateParamDetails take, from
	 * the stored rows of one webhook; no rows gives an empty object.
	 */
	public static JSONObject getKeyVsPathJSON(Long webhookId) {
		JSONObject obj = new JSONObject();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
				while (it.hasNext()) {
					JSONArray arr;
					Row row = (Row) it.next();
					String key = (String) row.get("PARAM_NAME");
					String path = (String) row.get("PARAM_PATH");
					// Appends to the array already stored under the name, so paths keep the order
					// the rows were returned in.
					if (obj.has(key)) {
						arr = (JSONArray) obj.get(key);
						arr.put(path);
						obj.put(key, arr);
					} else {
						arr = new JSONArray();
						arr.put(path);
						obj.put(key, arr);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Builds PARAM_ID -> {path: "char"|"integer"|"date"}, one single-entry object per row;
	 * isWebhookDecisionConfigured reads only its keys.
	 */
	public static JSONObject getParamsPathWithDataType(Long webhookId) {
		JSONObject result = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMExternalAppResponseParams");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String path = (String) row.get("PARAM_PATH");
					// The id is turned into a string because JSON object keys must be strings;
					// isWebhookDecisionConfigured parses it back to an int.
					String paramId = String.valueOf(row.get("PARAM_ID"));
					String dataType = "1";
					if (row.get("CUSTOM_DETAILS") != null) {
						String customDetailsStr = (String) row.get("CUSTOM_DETAILS");
						JSONObject customDetails = new JSONObject(customDetailsStr);
						if (customDetails.has("DATA_TYPE")) {
							dataType = customDetails.getString("DATA_TYPE");
						}

						if (dataType.equalsIgnoreCase("3")) {
							dataType = "date";
						} else if (dataType.equalsIgnoreCase("2")) {
							dataType = "integer";
						} else {
							dataType = "char";
						}
					}
					JSONObject pathVsDataTypeJson = new JSONObject();
					pathVsDataTypeJson.put(path, dataType);
					result.put(paramId, pathVsDataTypeJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Groups the parameter rows whose PARAM_ID appears in the filters' attribId values by webhook:
	 * webhookId -> [{PARAM_PATH, PARAM_ID, PARAM_NAME, CUSTOM_DETAILS}, ...].
	 */
	public static JSONObject getWebhookIdVsParamsInfo(JSONArray filters) {
		JSONObject attribKeyMap = new JSONObject(); 

		try {
			// Ids are Integers read from each filter's "attribId"; a filter without one throws and
			// leaves an empty result.
			ArrayList param_ids = getParamIds(filters);


			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), param_ids.toArray(), QueryConstants.IN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMExternalAppResponseParams");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();

					JSONObject mapping = new JSONObject();
					mapping.put("PARAM_PATH", (String)row.get("PARAM_PATH"));
					mapping.put("PARAM_ID", (Long)row.get("PARAM_ID"));
					mapping.put("PARAM_NAME", (String)row.get("PARAM_NAME"));
					mapping.put("CUSTOM_DETAILS", (String)row.get("CUSTOM_DETAILS"));
					// String.valueOf makes the webhook id usable as a JSON key; rows of one
					// webhook share the same array.
					String webhookId = String.valueOf(row.get("WEBHOOK_ID"));
					JSONArray paramInfo = attribKeyMap.has(webhookId) ? attribKeyMap.getJSONArray(webhookId) : new JSONArray();
					paramInfo.put(mapping);
					attribKeyMap.put(webhookId, paramInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attribKeyMap;
	}

	/**
	 * Collects the "attribId" of each filter object as an Integer, in order and keeping
	 * duplicates; it has no try, so a missing or non-numeric attribId reaches the caller.
	 */
	public static ArrayList getParamIds(JSONArray filters) {
		ArrayList paramIds = new ArrayList();

		for (int i=0; i<filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			paramIds.add(filter.getInt("attribId"));
		}
		return paramIds;
	}


	/**
	 * Returns true when any parameter id of this webhook appears in the filters of a
	 * webhook_condition input of a template whose STATUS isn't 3, and false otherwise, including
	 * on any failure.
	 */
	public static boolean isWebhookDecisionConfigured(long webhookId) {
		try {
			// Only the keys of this result, the webhook's PARAM_IDs as strings, are used below.
			JSONObject webhookParamIds = getParamsPathWithDataType(webhookId);

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDBlockInput"), new String[]{"DATA_BLOCK_ID"}, new String[]{"DATA_BLOCK_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMBlockTypeInput"), new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, Join.INNER_JOIN));

			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "*"));
			query.addSelectColumn(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDBlockInput","VALUE"));
			query.addSelectColumn(Column.getColumn("ADSIMDBlockInput","DATA_BLOCK_INP_ID"));
			// Limits the joined rows to inputs named webhook_condition; each VALUE is expected to
			// be a JSON object with a "filters" array.
			Criteria criteria = new Criteria(Column.getColumn("ADSIMBlockTypeInput","ATTRIBUTE_NAME"), "webhook_condition", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL));
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			ArrayList filters = new ArrayList();
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSIMDBlockInput");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					try {
						String value = (String)row.get("VALUE");
						// Empty values are skipped; a VALUE that is not valid JSON is reported and
						// skipped without stopping the scan.
						if(value.length() < 1) continue;
						JSONObject temp = new JSONObject(value);

						ArrayList paramIds = getParamIds(temp.getJSONArray("filters"));
						filters.addAll(paramIds);
					} catch (Exception e) {
						System.out.println("invalid value for webhook condition: "+row.get("VALUE"));
						e.printStackTrace();
					}
				}
			}

			Iterator<String> keys = webhookParamIds.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				int paramId = Integer.parseInt(key);
				// filters holds boxed Integers from getParamIds, so the parsed int is boxed to
				// Integer and contains matches by value.
				if (filters.contains(paramId)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns webhookId -> {"webhookName": name, "webhookParameters": [paths]} for the given ids,
	 * one path per stored parameter row; a webhook with no parameter rows is absent because of the
	 * inner join.
	 */
	public static JSONObject getAllWebhookParams(String[] webhookStringArray) {
		JSONObject result = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
			query.addJoin(new Join(Table.getTable("ADSMExternalAppResponseParams"), Table.getTable("ADSMWebhooks"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWebhooks","WEBHOOK_ID"), webhookStringArray, QueryConstants.IN));
			query.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams","PARAM_PATH"));
			query.addSelectColumn(Column.getColumn("ADSMWebhooks","WEBHOOK_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWebhooks","WEBHOOK_NAME"));

			// Runs the query on a raw connection and DataSet instead of a DataObject, so both must
			// be released in the finally block.
			RelationalAPI relAPI = RelationalAPI.getInstance();
			Connection connection = relAPI.getConnection();
			DataSet dataSet = null;
			try {
				dataSet =  relAPI.executeQuery(query, connection);

				while(dataSet.next()) {
					String webhookName = (String)dataSet.getValue("WEBHOOK_NAME");
					String webhookId = Long.toString((Long)dataSet.getValue("WEBHOOK_ID"));				
					String paramPath = (String)dataSet.getValue("PARAM_PATH");

					// The first row of a webhook creates its entry; later rows only append their
					// path.
					if (!result.has(webhookId))
						result.put(webhookId,new JSONObject());

					JSONObject data = result.getJSONObject(webhookId);

					if (!data.has("webhookName")) {
						data.put("webhookName", webhookName);
					}

					if (!data.has("webhookParameters")) {
						data.put("webhookParameters", new JSONArray());
					}

					JSONArray paramsArray = (JSONArray)data.get("webhookParameters");
					paramsArray.put(paramPath);
					data.put("webhookParameters", paramsArray);
					result.put(webhookId, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Runs on success and on failure, so the connection is released even when reading
				// the DataSet throws.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects the "param" values of webhookParamMapping entries whose "webhookId" equals id,
	 * across every template whose STATUS isn't 3; a null id gives an empty set.
	 */
	public static HashSet<String> getConfiguredPaths(Long id) {
		HashSet<String> configuredPaths = new HashSet<String>();

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));

			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "*"));
			query.addSelectColumn(Column.getColumn("ADSIMDataBlock","DATA_BLOCK_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDBlockInput","DATA_BLOCK_INP_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDBlockInput", "VALUE"));
			query.addSelectColumn(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"));

			query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDBlockInput"), new String[]{"DATA_BLOCK_ID"}, new String[]{"DATA_BLOCK_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ADSIMDBlockInput", "ADSIMBlockTypeInput", new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, Join.INNER_JOIN));
			// Each matching VALUE is expected to be a JSON array of {webhookId, param} objects,
			// with webhookId held as a string.
			Criteria criteria = new Criteria(Column.getColumn("ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), "webhookParamMapping", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query); 
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSIMDBlockInput");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String valueStr = (String)row.get("VALUE");
					// only JSON arrays hold webhook parameter mappings
					if (valueStr == null || valueStr.isEmpty() || !valueStr.startsWith("[")) continue;
					JSONArray valueArray = new JSONArray(valueStr);
					for (int i=0; i<valueArray.length(); i++) {
						JSONObject valueObject = valueArray.getJSONObject(i);
						// The cast expects a string; a numeric webhookId throws and, because the
						// catch is outside the loops, stops the scan, so the set holds only the
						// paths found before it.
						String webhookIdStr = (String)valueObject.get("webhookId");
						Long webhookId = Long.valueOf(webhookIdStr);
						// Compared as Long values, so "12" in the mapping matches id 12.
						if (id != null && webhookId.equals(id)) {
							configuredPaths.add((String)valueObject.get("param"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configuredPaths;
	}

}
