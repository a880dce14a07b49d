/*
 * Static helpers that store webhook templates in ADSWebhookTemplates, with their params and
 * headers as child rows in ADSWebhookParams and ADSWebhookHeaders keyed by WEBHOOK_ID, and that
 * update, delete and copy them. A template is created, updated or copied by building one
 * DataObject and writing it in a single persistence call. When a new row needs a generated key,
 * DataAccess.fillGeneratedValues runs before the key is read, so that child rows can carry it. An
 * execution is started by storing an audit row first and then queuing a task under that audit ID.
 * Failures are logged and reported through a flag or a JSON key, except in the copy, which throws.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebhookUtil {
	
	/**
	 * Every caught failure in this class is logged here at INFO with an empty message.
	 */
	protected static final Logger LOGGER = Logger.getLogger("ADSLogger"); 
	
	/**
	 * Mutates webhookDetails: it sets STATUS to 0, CREATED_ON and LAST_MODIFIED, and on success
	 * ID; the updated object goes into resultJson under "webhookDetails". On any exception,
	 * resultJson gets an eSTATUS key instead.
	 */
	public static void saveWebhookTemplate(JSONObject webhookDetails, JSONObject resultJson) {
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			
			webhookDetails.put("STATUS",0);
			webhookDetails.put("CREATED_ON", System.currentTimeMillis());
			webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());
			
			WebhookTemplate template = new WebhookTemplate(webhookDetails);
			
			Row row = new Row("ADSWebhookTemplates");
			template.setRow(row);
			
			dataObj.addRow(row);
			// The generated WEBHOOK_ID is read right after this call and stamped on every param
			// and header row.
			DataAccess.fillGeneratedValues(dataObj);
			
			Long webhookId = (Long)row.get("WEBHOOK_ID");
			
			// PARAMS and HEADERS must both be present as arrays, or getJSONArray throws and the
			// eSTATUS path runs; an empty array adds no rows.
			JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
			for (int i=0;i<jsonArray.length();i++) {
				// Each element must be a JSON object with string NAME and VALUE entries.
				JSONObject obj = (JSONObject)jsonArray.get(i);
				row = new Row("ADSWebhookParams");
				row.set("WEBHOOK_ID", webhookId);
				row.set("PARAM_NAME", obj.getString("NAME"));
				row.set("PARAM_VALUE", obj.getString("VALUE"));
				
				dataObj.addRow(row);
			}
			
			jsonArray = webhookDetails.getJSONArray("HEADERS");
			for (int i=0;i<jsonArray.length();i++) {
				JSONObject obj = (JSONObject)jsonArray.get(i);
				row = new Row("ADSWebhookHeaders");
				row.set("WEBHOOK_ID", webhookId);
				row.set("HEADER_NAME", obj.getString("NAME"));
				row.set("HEADER_VALUE", obj.getString("VALUE"));
				
				dataObj.addRow(row);
			}
			
			// The template and all its child rows are written in this one call; an exception
			// before it means nothing has been sent to the database.
			CommonUtil.getPersistence().add(dataObj);
			
			webhookDetails.put("ID", webhookId);
			resultJson.put("webhookDetails",webhookDetails);
		}catch(Exception ex) {
			LOGGER.log(Level.INFO,"",ex);
			try {
				resultJson.put("eSTATUS","ads.incident_workflow.error_occured");
			}catch(JSONException e) {
				LOGGER.log(Level.INFO,"", e);
			}
		}
	}

	/**
	 * Replaces all params and headers rather than merging them. It loads the template with its
	 * children, marks the old children for deletion, rewrites the template columns from
	 * webhookDetails, and adds rows from the arrays. Requires ID, PARAMS and HEADERS, and returns
	 * false on any exception.
	 */
	public static boolean updateWebhookTemplate(JSONObject webhookDetails) {
		boolean isSuccess = true;
		try {
			webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());
			
			Long webhookId = webhookDetails.getLong("ID");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
			
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 1));
			
			Criteria crit = new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0);
			query.setCriteria(crit);
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// These deletions only mark rows in the DataObject; they take effect with the update
			// at the end, together with the new rows.
			dataObj.deleteRows("ADSWebhookParams", new Criteria(Column.getColumn("ADSWebhookParams", "WEBHOOK_ID"), webhookId, 0));
			dataObj.deleteRows("ADSWebhookHeaders", new Criteria(Column.getColumn("ADSWebhookHeaders", "WEBHOOK_ID"), webhookId, 0));
			
			Row row = dataObj.getRow("ADSWebhookTemplates");
			WebhookTemplate template = new WebhookTemplate(webhookDetails);
			template.setRow(row);
			dataObj.updateRow(row);
			
			JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
			for (int i=0;i<jsonArray.length();i++) {
				JSONObject obj = (JSONObject)jsonArray.get(i);
				row = new Row("ADSWebhookParams");
				row.set("WEBHOOK_ID", webhookId);
				row.set("PARAM_NAME", obj.getString("NAME"));
				row.set("PARAM_VALUE", obj.getString("VALUE"));
				
				dataObj.addRow(row);
			}
			
			jsonArray = webhookDetails.getJSONArray("HEADERS");
			for (int i=0;i<jsonArray.length();i++) {
				JSONObject obj = (JSONObject)jsonArray.get(i);
				row = new Row("ADSWebhookHeaders");
				row.set("WEBHOOK_ID", webhookId);
				row.set("HEADER_NAME", obj.getString("NAME"));
				row.set("HEADER_VALUE", obj.getString("VALUE"));
				
				dataObj.addRow(row);
			}
			
			// The deletions, the template change and the new rows all go to the database in this
			// single update.
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception ex) {
			LOGGER.log(Level.INFO,"",ex);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Returns false if the fetch or the update throws.
	 */
	public static boolean deleteWebhookTemplate(Long webhookId) {
		boolean isSuccess = true;
		try {
			
			DataObject dataObj = CommonUtil.getPersistence().get("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
			
			dataObj.deleteRows("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
			
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception ex) {
			LOGGER.log(Level.INFO,"",ex);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Returns true once the task is queued, not when it finishes; the audit row starts with STATUS
	 * 1 and the "executing" message key.
	 */
	public static boolean startWebhookExecution(JSONObject template) {
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			
			Row row = new Row("ADSWebhookAudit");
			row.set("WEBHOOK_ID", template.getLong("ID"));
			row.set("START_TIME", System.currentTimeMillis());
			row.set("STATUS", 1);
			row.set("STATUS_MSG", "ads.incident_workflow.exec_status.executing");
			
			dataObj.addRow(row);
			DataAccess.fillGeneratedValues(dataObj);
			Long auditId = (Long)row.get("AUDIT_ID");
			
			// The audit row is persisted before the task is queued, so the row exists under
			// auditId by the time the task is handed over.
			CommonUtil.getPersistence().add(dataObj);
			
			WebhookExecuteAction task = new WebhookExecuteAction(template, auditId);
			WebhookExecutionHandler.getInstance().addTask(task, auditId);
			
			return true;
		} catch (Exception ex){
			LOGGER.log(Level.INFO,"",ex);
			return false;
		}
	}

	/**
	 * Stores a copy of the template with its params and headers under a new WEBHOOK_ID and returns
	 * that ID.
	 */
	public static Long copyWebhookTemplate(Long webhookId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 1));
		query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 1));
		query.setCriteria(new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
		DataObject source = CommonUtil.getPersistence().get(query);
		Row sourceRow = source.getRow("ADSWebhookTemplates");
		// Unlike the other methods, this one throws instead of logging and returning a flag.
		if (sourceRow == null) {
			throw new Exception("No webhook template with id " + webhookId);
		}

		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		// WEBHOOK_ID is left out so that a fresh key is generated. Other non-null columns such as
		// STATUS carry over, and the two timestamps are then reset.
		Row row = copyRow(sourceRow, "WEBHOOK_ID");
		row.set("CREATED_ON", System.currentTimeMillis());
		row.set("LAST_MODIFIED", System.currentTimeMillis());
		dataObj.addRow(row);
		DataAccess.fillGeneratedValues(dataObj);
		Long newWebhookId = (Long) row.get("WEBHOOK_ID");

		// Each entry gives a child table, its name column and its value column; every source child
		// row is copied under newWebhookId.
		String[][] children = {{"ADSWebhookParams", "PARAM_NAME", "PARAM_VALUE"}, {"ADSWebhookHeaders", "HEADER_NAME", "HEADER_VALUE"}};
		for (String[] child : children) {
			java.util.Iterator<?> it = source.getRows(child[0]);
			while (it.hasNext()) {
				Row sourceChild = (Row) it.next();
				Row childRow = new Row(child[0]);
				childRow.set("WEBHOOK_ID", newWebhookId);
				childRow.set(child[1], sourceChild.get(child[1]));
				childRow.set(child[2], sourceChild.get(child[2]));
				dataObj.addRow(childRow);
			}
		}
		CommonUtil.getPersistence().add(dataObj);
		return newWebhookId;
	}

	/**
	 * Builds a row for the same table holding every non-null column of source except skipColumn.
	 * For example, a source with WEBHOOK_ID, STATUS and CREATED_ON, where CREATED_ON is null,
	 * yields a row with only STATUS set.
	 */
	private static Row copyRow(Row source, String skipColumn) {
		Row row = new Row(source.getTableName());
		for (Object col : source.getColumns()) {
			String column = (String) col;
			if (!column.equals(skipColumn) && source.get(column) != null) {
				row.set(column, source.get(column));
			}
		}
		return row;
	}
}
